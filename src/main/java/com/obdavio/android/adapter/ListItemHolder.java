package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Caches the views of one status list row, including the related block and the shade overlay.
 */
final class ListItemHolder {
	public TextView nameView;
	
	public TextView timeView;

	public TextView bodyView;

	public ImageView logoView;

	public ImageView gifView;

	public TextView moreView;

	public TextView countView;

	public TextView footerView;

	public RelativeLayout mainLayout;
	
	public RelativeLayout relateLayout;
	
	public TextView shadeView;
}
