/*
 * A start and end pair of integers, both starting at 0.
 */
package com.obdavio.android.model;

public final class Range {
	public int start = 0;
	public int end = 0;
}
