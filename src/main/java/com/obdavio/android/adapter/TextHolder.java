/*
 * Holds the primary and secondary text views of one row.
 */
package com.obdavio.android.adapter;

import android.widget.TextView;

final class TextHolder {
    public TextView primary;
    public TextView secondary;
}
