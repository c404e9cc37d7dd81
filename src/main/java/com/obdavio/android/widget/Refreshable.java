package com.obdavio.android.widget;

/**
 * Called by PullToRefreshListView when its footer is pushed up: load the next (older) page.
 */
public interface Refreshable {
	void refresh();
}
