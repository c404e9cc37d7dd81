/*
 * Only fields, no logic: each view reference stays null until the code that builds a status row
 * assigns it, and any one that is never assigned stays null.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Caches the views of one status list row, including the related block and the shade overlay.
 */
final class ObdavioItemHolder {
	public TextView nicknameView;
	
	public TextView timeView;

	public TextView bodyView;

	public ImageView logoView;

	public ImageView gifView;

	public TextView moreView;

	public TextView countView;

	public TextView footerView;

	public RelativeLayout mainBodyLayout;
	
	public RelativeLayout relateLayout;
	
	public TextView shadeView;

	public TextView obdavioView;

	public TextView timeLinkView;

	public ImageView imageView;

	public RelativeLayout relate2Layout;

	public RelativeLayout relate3Layout;

	/**
	 * The three related-item slots are declared in parallel, with a logo and a body view for each
	 * number.
	 */
	public ImageView relate1LogoView, relate2LogoView, relate3LogoView;

	public TextView relate1BodyView, relate2BodyView, relate3BodyView;
}
