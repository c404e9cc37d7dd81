/*
 * Runnable that sets an ImageView to the fixed bg_logo drawable when run. Because it changes a
 * view, it needs to run on the UI thread.
 */
package com.obdavio.android.util;

import android.widget.ImageView;

import com.obdavio.android.R;

final class SetImageResourceTask implements Runnable {

	/**
	 * ImageLoader对象
	 */
	private ImageLoader imageLoader;

	/**
	 * 指定ImageView
	 */
	private final ImageView imageView;

	SetImageResourceTask(ImageLoader imageLoader, ImageView imageView) {
		this.imageLoader = imageLoader;
		this.imageView = imageView;
	}


	@Override
	public final void run() {
		imageView.setImageResource(R.drawable.bg_logo);
	}
}
