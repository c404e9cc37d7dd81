package com.obdavio.android.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds at most one scrap view per position; adding at an occupied position replaces the old view.
 */
final class RecycleBin {

	private final SparseArray scrapViews;
	private AbsSpinner spinner;

	RecycleBin(AbsSpinner spinner) {
		this.spinner = spinner;
		scrapViews = new SparseArray();
	}

	final View getScrapView(int position) {
		// Removed when handed out, so each scrap view is reused only once.
		View view = (View) scrapViews.get(position);
		if (view != null)
			scrapViews.delete(position);
		return view;
	}

	final void clear() {
		SparseArray arr = scrapViews;
		int i = arr.size();
		for (int j = 0; j < i; j++) {
			// Each view is detached through the spinner before the map is emptied.
			View view = (View) arr.valueAt(j);
			if (view != null)
				spinner.detachScrapView(view);
		}
		scrapViews.clear();
	}

	public final void addScrapView(int position, View scrap) {
		scrapViews.put(position, scrap);
	}
}
