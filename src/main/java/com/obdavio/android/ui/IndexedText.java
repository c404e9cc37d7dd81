package com.obdavio.android.ui;

/**
 * Holds a text together with a number.
 */
final class IndexedText {
	public String text;
	public int    number;
}
