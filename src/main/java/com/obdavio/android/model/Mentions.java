package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of mentions, starting empty.
 */
public final class Mentions implements Serializable {
	public LinkedList items = new LinkedList();
	
	public Mentions() {}
}
