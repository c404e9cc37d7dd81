package com.obdavio.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable list of statuses, starting empty.
 */
public final class Statuses implements Serializable {
	public List items = new ArrayList(); 	
}
