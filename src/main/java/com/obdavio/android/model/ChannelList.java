package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of chenbao channels, starting empty.
 */
public final class ChannelList implements Serializable {
	public LinkedList items = new LinkedList();
	
	public ChannelList() {}
}
