/*
 * Shared static pool that starts with one thread and adds threads, up to five, only once ten tasks
 * are queued. Extra threads stop after 60 idle seconds. A full pool silently drops the oldest
 * queued task.
 */
package com.obdavio.android.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 60,
			TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	public static void execute(Runnable command) {
		executor.execute(command);
	}
}
