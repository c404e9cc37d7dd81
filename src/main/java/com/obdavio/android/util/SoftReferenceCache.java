/*
 * Process-wide LinkedHashMap singleton that holds SoftReference entries and caps them at 10,
 * evicting the oldest insertion when an eleventh key is added.
 */
package com.obdavio.android.util;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 限制条目数量的内存缓存，专用于缓存SoftReference
 */
public final class SoftReferenceCache extends LinkedHashMap {
	/**
	 * 存储最大缓存数的字段
	 */
	private int maxSize = 10;
	/**
	 * 用于实现单例模式的字段
	 */
	private static SoftReferenceCache instance;

	/**
	 * 初始化 SoftReferenceCache 类的新实例。
	 */
	private SoftReferenceCache() {
	}

	/**
	 * @return 获取SoftReferenceCache类的单例实例
	 */
	public static synchronized SoftReferenceCache getInstance() {
		// Lazily created under the class lock, so concurrent first calls share one instance.
		if (instance == null) {
			instance = new SoftReferenceCache();
		}
		return instance;
	}

	/**
	 * 获取指定键的数据，提供多线程支持
	 * 
	 * @param key 要获取数据的键
	 * @return 返回指定键的数据，如果不存在则为null
	 */
	@Override
	public final synchronized SoftReference get(Object key) {
		return (SoftReference) super.get(key);
	}

	/**
	 * 条目数超过上限时移除最早插入的条目
	 */
	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest) {
		// LinkedHashMap calls this after each put; in insertion order, adding an 11th distinct key
		// removes the first key inserted.
		return size() > maxSize;
	}
}
