package com.obdavio.android.adapter;

import android.widget.TextView;

/**
 * Caches the title and summary views of one trend row.
 */
final class TrendViewHolder {
	public TextView titleView;

	public TextView summaryView;
}
