package com.obdavio.android.ui;

public abstract class ScrollActivity extends AbstractActivity {
	public abstract void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
