package com.obdavio.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Watches the search box of ImagineActivity. Typed text swaps the tabs and lists for the search
 * layout and posts a MentionTextUpdater that shows "@text" and filters the friends; empty text
 * brings the tabs and lists back.
 */
final class ImagineTextWatcher implements TextWatcher {
    ImagineActivity activity;
    private final TextView textView;

    ImagineTextWatcher(ImagineActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text.length() > 0) {
            activity.rootLayout.setVisibility(View.GONE);
            activity.searchLayout.setVisibility(View.VISIBLE);
            activity.handler.post(new MentionTextUpdater(this, textView, text));
        } else {
            activity.searchLayout.setVisibility(View.GONE);
            activity.rootLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
