/*
 * A cancel listener that only dismisses the dialog being cancelled; the stored activity is not
 * read.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

final class WeiboTweetDismissCancelListener implements DialogInterface.OnCancelListener {
    private WeiboTweetActivity activity;

    WeiboTweetDismissCancelListener(WeiboTweetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
