/*
 * One process-wide wrapper around the private "setup_prefs" SharedPreferences file. The put
 * methods are synchronized, write through a single shared editor and commit at once. They return
 * whether the value was saved. The get methods read the stored value, or return the given default
 * when the key is absent.
 */
package com.obdavio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SetupPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static SetupPrefs instance;
	private static final Object lock = new Object();

	private SetupPrefs(Context context) {
		prefs = context.getSharedPreferences("setup_prefs",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.commit();
	}

	public static SetupPrefs getInstance(Context context) {
		// Only the first call's context is used to open the preferences; later callers' contexts
		// are ignored.
		synchronized (lock) {
			if (instance == null) {
				instance = new SetupPrefs(context);
			}
		}
		return instance;
	}

	public synchronized boolean putInt(String key, int value) {
		editor.putInt(key, value);
		return editor.commit();
	}

	public synchronized boolean putString(String key, String value) {
		editor.putString(key, value);
		return editor.commit();
	}

	public synchronized boolean putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public int getInt(String key, int defaultReturn) {
		return prefs.getInt(key, defaultReturn);
	}

	public String getString(String key, String defaultReturn) {
		return prefs.getString(key, defaultReturn);
	}

	public boolean getBoolean(String key, boolean defaultReturn) {
		return prefs.getBoolean(key, defaultReturn);
	}
}
