/*
 * Holds three TextView references for one recycled row.
 */
package com.obdavio.android.adapter;

import android.widget.TextView;

final class ThreeTextViewHolder {
    public TextView secondText;
    public TextView thirdText;
    public TextView firstText;
}
