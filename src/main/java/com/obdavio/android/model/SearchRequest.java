package com.obdavio.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * Search query with its results; page numbering starts at 1.
 */
public final class SearchRequest implements Serializable {
	public String query;
	public int page = 1;
	/** Cursor of the newest ("new") and oldest ("old") page fetched. */
	public String sinceTs;
	public String maxTs;
	
	public String title;
	public String description;
	public List imageUrls;
	public List avatarUrls;
	public StatusGroupList result;
}
