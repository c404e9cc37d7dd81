package com.obdavio.android.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable list of subscriptions, starting empty.
 */
public final class SubscriptionList implements Serializable {
	public LinkedList items = new LinkedList();
}
