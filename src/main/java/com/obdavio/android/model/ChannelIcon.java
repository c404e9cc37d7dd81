package com.obdavio.android.model;

/**
 * ImageUrls of a channel icon with the icon's md5; enabled defaults to true.
 */
public final class ChannelIcon extends ImageUrls {
	public String md5;
	
	private boolean enabled = true;
}
