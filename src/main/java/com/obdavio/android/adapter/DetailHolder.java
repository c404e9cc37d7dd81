/*
 * Holds a detail row's body text and logo views.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class DetailHolder {
	public TextView bodyText;

	public ImageView logoImage;
}
