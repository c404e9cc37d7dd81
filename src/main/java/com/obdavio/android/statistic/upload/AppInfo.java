/*
 * Builds the prefix of each statistic line: the local time as yyyy-MM-dd HH:mm:ss, then " net:"
 * and the stored network type.
 */
package com.obdavio.android.statistic.upload;

import com.obdavio.android.statistic.store.StatisticState;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 每行统计日志的前缀: 时间和网络类型
 */
public final class AppInfo {
	public static String getInfo() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " net:"
				+ StatisticState.networkType;
	}
}
