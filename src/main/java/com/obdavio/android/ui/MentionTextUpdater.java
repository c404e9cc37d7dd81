/*
 * A Runnable that sets the view's text to the mention with an "@" in front and then filters the
 * friend list with the bare text; for "bob" the view shows "@bob" and the filter gets "bob".
 */
package com.obdavio.android.ui;

import android.widget.TextView;

final class MentionTextUpdater implements Runnable {
    private ImagineTextWatcher watcher;
    private final TextView textView;
    private final String text;

    MentionTextUpdater(ImagineTextWatcher watcher, TextView textView, String text) {
        this.watcher = watcher;
        this.textView = textView;
        this.text = text;
    }

    public void run() {
        textView.setText("@" + text);
        watcher.activity.filterFriends(text);
    }
}
