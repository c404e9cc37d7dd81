/*
 * Holder that pairs a logo ImageView with a name TextView so a recycled row can reuse them.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 由ImageView和TextView构成的ViewHolder
 * 
 */
final class TextImageViewHolder {
    public ImageView logoView;

    public TextView nameView;
}
