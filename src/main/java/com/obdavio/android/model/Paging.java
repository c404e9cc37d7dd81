/*
 * Paging position for a request: a page number that starts at 1, plus a cursor.
 */
package com.obdavio.android.model;

public final class Paging {
	public int page = 1;
	public String cursor;
}
