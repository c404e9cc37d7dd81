/*
 * Writes statistic lines in two ways: appendLog adds them to the shared in-memory buffer, and
 * appendLogNow appends UTF-8 bytes straight to the log file while holding the class lock.
 */
package com.obdavio.android.statistic.upload;

import com.obdavio.android.model.Account;
import com.obdavio.android.statistic.store.StatisticState;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 写统计日志: 平时追加到内存缓冲, 崩溃时直接写入日志文件
 */
public final class LogWriter {
	public static void appendLog(String line) {
		StatisticState.buffer.append(line);
	}

	/**
	 * 立即追加到日志文件, 进程随后就会结束, 缓冲里的内容来不及写出
	 */
	public static synchronized void appendLogNow(String line) {
		try {
			// Creates the log directory first, because the append stream cannot open a file whose
			// parent folder is missing.
			StatisticState.logFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(StatisticState.logFile, true);
			out.write(line.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记下之后的日志属于哪个用户, 没有用户时id为空
	 */
	public static void logUserId(Account user) {
		appendLog(AppInfo.getInfo() + " user_id:" + (user == null ? "" : user.userId) + "\n");
	}
}
