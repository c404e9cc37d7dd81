package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of keywords, starting empty.
 */
public final class KeywordList implements Serializable {
	public LinkedList items = new LinkedList();
}
