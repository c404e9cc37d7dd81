/*
 * Turns each createdAt string into epoch milliseconds with the Date string constructor and
 * compares those numbers.
 */
package com.obdavio.android.task;

import com.obdavio.android.model.DirectMessage;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders direct messages newest first, by created_at.
 */
public final class DirectMessageComparator implements Comparator<DirectMessage> {

	public int compare(DirectMessage first, DirectMessage second) {
		long a = new Date(first.createdAt).getTime();
		long b = new Date(second.createdAt).getTime();
		// Reverse order: times 100 and 200 give 1, so the later message sorts ahead of the earlier
		// one.
		return a < b ? 1 : (a > b ? -1 : 0);
	}
}
