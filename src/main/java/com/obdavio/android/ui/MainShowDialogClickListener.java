package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * "确定" of the upgrade dialog and "重试" after a failed download: shows download dialog 0, whose
 * onPrepareDialog starts the download.
 */
final class MainShowDialogClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    MainShowDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showDialog(0);
    }
}
