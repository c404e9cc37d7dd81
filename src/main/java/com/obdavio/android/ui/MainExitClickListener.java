package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * "确定" of the exit dialog: leaves the app.
 */
final class MainExitClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    MainExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.exitApp();
    }
}
