package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of favorites, starting empty.
 */
public final class Favorites implements Serializable {
	public LinkedList items = new LinkedList();
}
