package com.obdavio.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * Search query with its results; page numbering starts at 1.
 */
public final class SearchRequest implements Serializable {
	public String query;
	public int page = 1;
	
	public String title;
	public String description;
	public List tweets;
	public List users;
	public StatusGroupList result;
}
