/*
 * Holds a friend row's nickname, logo and flag views and its position.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class FriendHolder {
	public TextView nicknameText;

	public ImageView logoImage;
	
	public ImageView flagImage;
	
	public int position;
}
