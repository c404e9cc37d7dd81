package com.obdavio.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * One status with its images, replies, retweets and recent statuses.
 */
public final class Channel implements Serializable {
	public int id;
	public int type;
	public String text;
	public String source;
	public String createdAt;
	public int count;
	public boolean favorited;
	public LabeledImageUrls images = new LabeledImageUrls();
	
	public List replies;
	public List retweets;
	public StatusGroupList recentStatuses;
}
