package com.obdavio.android.ui;

/**
 * Holds a text together with a number.
 */
final class UpgradeInfo {
	public String text;
	public int    number;
}
