/*
 * Listener for the tweet screen's dialog buttons: whichever button it is set on, and whatever
 * which holds, it only dismisses that dialog.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * Button handler that only closes the dialog.
 */
final class WeiboTweetDismissClickListener implements DialogInterface.OnClickListener {
    private WeiboTweetActivity activity;

    WeiboTweetDismissClickListener(WeiboTweetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
