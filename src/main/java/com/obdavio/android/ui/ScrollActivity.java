/*
 * Base activity whose subclasses must implement onScrolled(screenWidth, scrollX, currentScreen).
 */
package com.obdavio.android.ui;

public abstract class ScrollActivity extends AbstractActivity {
	public abstract void onScrolled(int screenWidth, int scrollX, int currentScreen);
}
