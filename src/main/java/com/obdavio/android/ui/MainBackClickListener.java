package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * Declining the upgrade (cancel button or back). An enforced upgrade (number 1) cannot be declined,
 * so the app exits then.
 */
final class MainBackClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private MainActivity activity;

    MainBackClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onCancel(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        if (activity.upgradeInfo != null && activity.upgradeInfo.kind == 1) {
            activity.exitApp();
        }
    }
}
