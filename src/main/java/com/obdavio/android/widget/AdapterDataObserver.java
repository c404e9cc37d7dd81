package com.obdavio.android.widget;

import android.database.DataSetObserver;
import android.os.Parcelable;

/**
 * Keeps an AdapterView's counts and selection in step with its adapter.
 */
final class AdapterDataObserver extends DataSetObserver {

    private Parcelable savedState = null;
	private AdapterView adapterView;

	AdapterDataObserver(AdapterView adapterView) {
		this.adapterView = adapterView;
	}

	@Override
	public final void onChanged() {
		adapterView.dataChanged = true;
		adapterView.oldItemCount = adapterView.itemCount;
		adapterView.itemCount = adapterView.getAdapter().getCount();
		// Saved state is restored only when a stable-id adapter goes from empty to non-empty, and
		// only once.
		if (adapterView.getAdapter().hasStableIds() && savedState != null
				&& adapterView.oldItemCount == 0 && adapterView.itemCount > 0) {
			adapterView.onRestoreInstanceState(savedState);
			savedState = null;
		} else {
			adapterView.rememberSyncState();
		}
		adapterView.checkFocus();
		adapterView.requestLayout();
	}

	@Override
	public final void onInvalidated() {
		adapterView.dataChanged = true;
		if (adapterView.getAdapter().hasStableIds()) {
			// Saved only for stable-id adapters; onChanged restores it.
			savedState = adapterView.onSaveInstanceState();
		}
		adapterView.oldItemCount = adapterView.itemCount;
		adapterView.itemCount = 0;
		// Selection cleared: position -1, row id Long.MIN_VALUE.
		adapterView.selectedPosition = -1;
		adapterView.selectedRowId = Long.MIN_VALUE;
		adapterView.nextSelectedPosition = -1;
		adapterView.nextSelectedRowId = Long.MIN_VALUE;
		adapterView.needSync = false;
		adapterView.checkFocus();
		adapterView.requestLayout();
	}
}
