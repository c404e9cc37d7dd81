package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one friend row, along with the position it was bound to.
 */
final class FriendHolder {
	public TextView nameView;

	public ImageView logoView;
	
	public ImageView badgeView;
	
	public int position;
}
