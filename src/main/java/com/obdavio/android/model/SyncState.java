/*
 * Sync bounds: the since and max ids both start at 0, plus an item count.
 */
package com.obdavio.android.model;

public final class SyncState {
	public long sinceId = 0;
	public long maxId = 0;
	public int count;
	
	private String lastError = null;
	private String token = null;
	private boolean active = true;	
}
