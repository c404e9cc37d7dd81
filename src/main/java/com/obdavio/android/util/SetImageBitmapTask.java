/*
 * Runnable that puts a given Bitmap into an ImageView when run. Android views may only be changed
 * on their UI thread, so it needs to run there.
 */
package com.obdavio.android.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class SetImageBitmapTask implements Runnable {

	/**
	 * ImageLoader对象
	 */
	private ImageLoader imageLoader;

	/**
	 * 指定ImageView
	 */
	private final ImageView imageView;

	/**
	 * 将要显示的Bitmap对象
	 */
	private final Bitmap bitmap;

	SetImageBitmapTask(ImageLoader imageLoader, ImageView imageView,
			Bitmap bitmap) {
		this.imageLoader = imageLoader;
		this.imageView = imageView;
		this.bitmap = bitmap;
	}


	@Override
	public final void run() {
		imageView.setImageBitmap(bitmap);
	}
}
