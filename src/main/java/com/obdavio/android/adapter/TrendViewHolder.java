package com.obdavio.android.adapter;

import android.widget.TextView;

/**
 * Caches the name and rank views of one trend row.
 */
final class TrendViewHolder {
	public TextView nameView;

	public TextView rankView;
}
