/*
 * Links the in-memory statistic state with the stat/ endpoints on the server. A background thread
 * stores the server's report policy in StatisticState, and the log helpers add device, user and
 * network lines to the buffer through LogWriter. Each upload runs on its own thread and goes
 * through post, which sends the current user's id with the log text. An upload counts as done only
 * when the reply status is 200.
 */
package com.obdavio.android.statistic.upload;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.model.Account;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.statistic.store.StatisticState;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * 统计上报: 向服务器取上报策略, 上传日志, 记录设备/网络/用户信息
 */
public final class Reporter {
	private static final String STAT_URL = ObdavioService.HOST + "stat/";

	/**
	 * 在后台线程中向服务器取上报策略, 取到前按0(只保存)处理
	 */
	public static void schedulePolicyCheck(Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					String json = HttpUtil.httpGet(STAT_URL + "policy", null);
					// Reads result.policy from the reply. Any failure only logs the exception and
					// keeps the previous value. The field is volatile, so other threads see the
					// new value.
					StatisticState.reportPolicy = new JsonObject(json).getJsonObject("result").getInt("policy");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static void logDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		LogWriter.appendLog(AppInfo.getInfo() + " device:" + Build.MODEL + ",os:" + Build.VERSION.RELEASE
				+ ",screen:" + dm.widthPixels + "x" + dm.heightPixels + ",version:"
				+ context.getString(R.string.app_version) + "\n");
	}

	public static void setUser(Account user) {
		StatisticState.user = user;
		LogWriter.logUserId(user);
	}

	public static void logNetworkState() {
		LogWriter.appendLog(AppInfo.getInfo() + " net_change:" + StatisticState.networkType + "\n");
	}

	/**
	 * 在后台线程中上传日志内容
	 */
	public static void uploadBytes(final byte[] bytes) {
		new Thread() {
			@Override
			public void run() {
				post(bytes);
			}
		}.start();
	}

	/**
	 * 在后台线程中上传整个日志文件, 上传成功后删除该文件, 以免再次上传
	 */
	public static void uploadLogFile() {
		new Thread() {
			@Override
			public void run() {
				byte[] bytes;
				// Takes the same monitor as LogWriter.appendLogNow, so the file is not read while
				// a crash line is being appended to it.
				synchronized (LogWriter.class) {
					try {
						FileInputStream in = new FileInputStream(StatisticState.logFile);
						bytes = new byte[(int) StatisticState.logFile.length()];
						in.read(bytes);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
				// The file is deleted only after the server accepts it. After a failed post the
				// file stays for a later upload.
				if (post(bytes)) {
					StatisticState.logFile.delete();
				}
			}
		}.start();
	}

	/**
	 * 以表单uid, log提交日志, 服务器回复status为200时成功
	 */
	private static boolean post(byte[] bytes) {
		try {
			Account user = StatisticState.user;
			// Both form fields are URL-encoded as UTF-8. A missing user, or a user with no id, is
			// sent as an empty uid.
			String reply = HttpUtil.httpPost(STAT_URL + "upload", "uid="
					+ URLEncoder.encode(user == null || user.userId == null ? "" : user.userId, "UTF-8")
					+ "&log=" + URLEncoder.encode(new String(bytes, "UTF-8"), "UTF-8"));
			return new JsonObject(reply).getInt("status") == 200;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
