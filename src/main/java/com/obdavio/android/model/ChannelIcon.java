package com.obdavio.android.model;

/**
 * ImageUrls with a text label; enabled defaults to true.
 */
public final class ChannelIcon extends ImageUrls {
	public String label;
	
	private boolean enabled = true;
}
