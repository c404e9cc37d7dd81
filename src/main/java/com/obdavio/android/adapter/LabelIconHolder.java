package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view cache for an item with an icon and label, plus the position the row was bound to.
 */
final class LabelIconHolder {
    public int position;
    public ImageView icon;
    public TextView label;

    LabelIconHolder() {
    }
}
