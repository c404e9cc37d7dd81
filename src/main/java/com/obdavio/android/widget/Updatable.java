package com.obdavio.android.widget;

/**
 * Called by PullToRefreshListView when its header is released: load what is newer.
 */
public interface Updatable {
	void update();
}
