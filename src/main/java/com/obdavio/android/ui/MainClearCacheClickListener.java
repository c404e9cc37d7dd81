package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * "确定" of the cache-too-big dialog: shows the clearing progress and starts clearing.
 */
final class MainClearCacheClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    MainClearCacheClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showCacheClearDialog();
        new Thread(new CacheClearRunnable(activity)).start();
    }
}
