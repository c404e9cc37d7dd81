package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of comments, starting empty.
 */
public final class CommentList implements Serializable {
	public LinkedList items = new LinkedList();
}
