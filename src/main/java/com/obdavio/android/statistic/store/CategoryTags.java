/*
 * Builds a statistics tag by putting cb_ before the category's pinyin; a null category gives null.
 */
package com.obdavio.android.statistic.store;

import com.obdavio.android.util.AppUtils;

/**
 * 晨报分类名到统计标签的映射, 如"热点" -> "cb_redian"
 */
public final class CategoryTags {
	public static String getTag(String category) {
		return category == null ? null : "cb_" + AppUtils.toPinyin(category);
	}
}
