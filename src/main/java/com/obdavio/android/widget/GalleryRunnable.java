package com.obdavio.android.widget;

/**
 * Lets gallery.runPostedAction() be posted as a Runnable.
 */
final class GalleryRunnable implements Runnable {

	private Gallery gallery;

	GalleryRunnable(Gallery gallery) {
		this.gallery = gallery;
	}

	public final void run() {
		gallery.runPostedAction();
	}
}
