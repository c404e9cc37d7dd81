package com.obdavio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * "确定" of the network alert (message 72): opens the system network settings.
 */
final class NetworkSettingsClickListener implements DialogInterface.OnClickListener {
    private ActivityHandler handler;

    NetworkSettingsClickListener(ActivityHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        dialog.dismiss();
    }
}
