package com.obdavio.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Receives "com.obdavio.unread" (sent by VipListerenService): keeps the counts for the profile
 * screen and shows their sum on the toolbar badge in place of the "me" logo. A click on the
 * toolbar clears them again.
 */
final class UnreadCountReceiver extends BroadcastReceiver {
    private MainActivity activity;

    UnreadCountReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.unreadMentions = intent.getIntExtra("intent_unread_metions", 0);
        activity.unreadPrivate = intent.getIntExtra("intent_unread_private", 0);
        activity.unreadComment = intent.getIntExtra("intent_unread_comment", 0);
        int total = activity.unreadMentions + activity.unreadPrivate + activity.unreadComment;
        if (total > 0) {
            activity.unreadBadge.setText("" + total);
            activity.unreadBadge.setVisibility(View.VISIBLE);
            activity.meLogoLayout.setVisibility(View.GONE);
        }
    }
}
