/*
 * Holder that keeps a single TextView so recycled rows skip findViewById.
 */
package com.obdavio.android.adapter;

import android.widget.TextView;

/**
 * 由TextView构成的ViewHolder
 * 
 */
final class TextViewHolder {
    public TextView textView;
}
