package com.obdavio.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * One chenbao channel with its icon, paging ids and the pictures of its recent statuses.
 */
public final class Channel implements Serializable {
	public int id;
	public int iconId;
	public String name;
	public String maxId;
	public String sinceId;
	public int position;
	public boolean selected;
	public ChannelIcon icon = new ChannelIcon();
	
	public List avatarUrls;
	public List imageUrls;
	public StatusGroupList recentStatuses;
}
