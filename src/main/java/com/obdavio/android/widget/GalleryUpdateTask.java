package com.obdavio.android.widget;

final class GalleryUpdateTask implements Runnable {

	private Gallery gallery;

	GalleryUpdateTask(Gallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * selectionChanged must run before afterSelectionChanged.
	 */
	public final void run() {
		gallery.selectionChanged();
		gallery.afterSelectionChanged();
	}
}
