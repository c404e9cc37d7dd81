/*
 * Holder that keeps the two TextViews of a recycled row.
 */
package com.obdavio.android.adapter;

import android.widget.TextView;

/**
 * 由两个TextView组成的ViewHolder
 * 
 */
final class TwoTextViewHolder {
    public TextView firstText;

    public TextView secondText;
}
