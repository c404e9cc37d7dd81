package com.obdavio.android.model;

/**
 * Layout margins: spacing defaults to 14, and the four sides to 0.
 */
public final class ImageLoadState {
	public int spacing = 14;
	
	public int left;
	public int right;
	public int top;
	public int bottom;
}
