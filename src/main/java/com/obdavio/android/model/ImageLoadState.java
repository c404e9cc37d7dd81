package com.obdavio.android.model;

/**
 * What ImageLoader reads to pick the picture size and the positions to load: spacing defaults to
 * 14, and the other values to 0.
 */
public final class ImageLoadState {
	public int spacing = 14;
	
	public int imageSize;
	public int firstVisible;
	public int galleryPosition;
	public int lastVisible;
}
