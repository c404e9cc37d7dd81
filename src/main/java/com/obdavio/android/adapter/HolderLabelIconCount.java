package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view cache for an item with an icon, label and count.
 */
final class HolderLabelIconCount {
    public int count;
    public ImageView icon;
    public TextView label;

    HolderLabelIconCount() {
    }
}
