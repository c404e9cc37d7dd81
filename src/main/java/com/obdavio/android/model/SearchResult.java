/*
 * Serializable holder for the statuses, users and grouped StatusGroupList of a search.
 */
package com.obdavio.android.model;

import java.io.Serializable;
import java.util.List;

public final class SearchResult implements Serializable {
	public List statuses;
	public List users;
	public StatusGroupList meta;
}
