package com.obdavio.android.ui;

import android.widget.TextView;

/**
 * Shows the mention with a leading "@", then searches with the bare text, without the "@".
 */
final class MentionTextUpdater implements Runnable {
    private ImagineTextWatcher activity;
    private final TextView textView;
    private final String text;

    MentionTextUpdater(ImagineTextWatcher activity, TextView textView, String text) {
        this.activity = activity;
        this.textView = textView;
        this.text = text;
    }

    public void run() {
        textView.setText("@" + text);
        activity.activity.filterFriends(text);
    }
}
