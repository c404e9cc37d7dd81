/*
 * Holds the thumbnail, middle, original and profile URLs of one picture, with a state code and an
 * index.
 */
package com.obdavio.android.model;

import java.io.Serializable;

public class ImageUrls implements Serializable {
	public String thumbnailUrl;
	public String middleUrl;
	public String originalUrl;
	public String profileUrl;
	
	public int state = 0;
	public int index;
	
	/**
	 * True when any of the three picture URLs is null or empty; profileUrl is not checked.
	 */
	public final boolean hasEmptyUrl() {
		return thumbnailUrl == null || middleUrl == null || originalUrl == null 
				|| "".equals(thumbnailUrl) || "".equals(middleUrl) || "".equals(originalUrl);
	}
}
