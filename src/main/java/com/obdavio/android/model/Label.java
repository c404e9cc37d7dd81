/*
 * Serializable holder for one label's text.
 */
package com.obdavio.android.model;

import java.io.Serializable;

public final class Label implements Serializable {
	public String text;
}
