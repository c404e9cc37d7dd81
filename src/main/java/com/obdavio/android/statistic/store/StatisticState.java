package com.obdavio.android.statistic.store;

import android.os.Environment;

import com.obdavio.android.model.Account;

import java.io.File;
import java.util.HashMap;

/**
 * 统计的内存状态: 日志缓冲, 上报策略, 日志文件, 当前用户, 网络类型和各请求的开始时间
 */
public final class StatisticState {
	/** 下次回到前台时要记录的点击(如"homemax"), 空串表示没有 */
	public static String sessionTag = "";
	/** 尚未写出的日志行, logClick("exit")时取出 */
	public static final StringBuffer buffer = new StringBuffer();
	/** 退出时从buffer取出, 待上传或保存的字节 */
	public static byte[] pendingBytes;
	/** 服务器下发的上报策略: 1 退出时直接上传, 3 上传日志文件, 其他 只保存到日志文件 */
	public static volatile int reportPolicy;
	/** 日志文件 */
	public static File logFile = new File(Environment.getExternalStorageDirectory(), "obdavio/statistic.log");
	/** 当前用户, 上传时带上其id */
	public static Account user;
	/** "wifi"或"gprs" */
	public static String networkType = "";
	/** 请求名 -> 开始时间(毫秒), 0表示没有开始 */
	private static final HashMap<String, Long> stats = new HashMap<String, Long>();

	public static synchronized void putStat(String name, long time) {
		stats.put(name, time);
	}

	public static synchronized long getStat(String name) {
		Long time = stats.get(name);
		return time == null ? 0L : time;
	}

	public static void setNetworkType(String type) {
		networkType = type;
	}
}
