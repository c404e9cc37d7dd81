package com.obdavio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextWatcher;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.StatusDetail;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class AppUtils {

	/**
	 * 创建文本框监听器 主要用来提示用户输入的字数
	 *
	 * @param handler 文本框Handler对象
	 * @return 产生的文本框字数监听器
	 */
	public static TextWatcher createTextWatcher(Handler handler) {
		return new TextLengthWatcher(handler);
	}


	/**
	 * Tags every user in place with a follow state: 1 if in the VIP list, otherwise 3 if in the
	 * ignore list, otherwise 2. The VIP list is checked first, so a user in both lists gets 1. Membership uses
	 * User equality through contains, and the same list object is returned.
	 */
	public static UserList classifyItems(ObdavioApplication app, UserList list) {
		int count = list.users.size();
		if (count > 0) {
			for (int i = (count - 1); i >= 0; i--) {
				User user = (User) list.users.get(i);
				if (app.account.vipList.users.contains(user)) {
					user.followState = 1;
				} else if (app.account.ignoreList.users.contains(user)) {
					user.followState = 3;
				} else {
					user.followState = 2;
				}
			}
		}
		return list;
	}

	/**
	 * Characters above code 128 go through the converter, and only the first element of its result
	 * is appended. Other characters are copied unchanged. If the conversion throws, or returns
	 * null so indexing throws NullPointerException, that character is dropped and the loop
	 * continues.
	 */
	public static String toPinyin(String src) {
		StringBuilder pinyin = new StringBuilder();
		char[] array = src.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		for (int i = 0; i < array.length; i++) {
			if (array[i] > 128) {
				try {
					pinyin.append(PinyinHelper.toHanyuPinyinStringArray(array[i], format)[0]);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else {
				pinyin.append(array[i]);
			}
		}
		return pinyin.toString();
	}

	/**
	 * 将日期对象格式化成yyyyMMdd格式的字符串
	 *
	 * @param date 日期对象
	 * @return 字符串
	 */
	public static String formatDate(Date date) {
		// A new formatter per call keeps callers on different threads from sharing
		// SimpleDateFormat state. It uses the device default time zone, so one instant can map to
		// different days on different devices. The output is always eight digits: year, month and
		// day with no separators.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(date);
	}

	/**
	 * Clears the list first, so calling this again replaces the channels instead of duplicating
	 * them. The 18 entries are added in display order, and type holds a drawable resource id.
	 */
	public static void initChannels(ObdavioApplication app) {
		StatusDetail d1 = new StatusDetail();
		d1.text = "热点";
		d1.type = R.drawable.cb_main_redian;
		StatusDetail d2 = new StatusDetail();
		d2.text = "时事";
		d2.type = R.drawable.cb_main_shishi;
		StatusDetail d3 = new StatusDetail();
		d3.text = "科技";
		d3.type = R.drawable.cb_main_it;
		StatusDetail d4 = new StatusDetail();
		d4.text = "体育";
		d4.type = R.drawable.cb_main_tiyu;
		StatusDetail d5 = new StatusDetail();
		d5.text = "旅游";
		d5.type = R.drawable.cb_main_guojiadili;
		StatusDetail d6 = new StatusDetail();
		d6.text = "美女";
		d6.type = R.drawable.cb_main_shishang;
		StatusDetail d7 = new StatusDetail();
		d7.text = "房产";
		d7.type = R.drawable.cb_main_fangchan;
		StatusDetail d8 = new StatusDetail();
		d8.text = "财经";
		d8.type = R.drawable.cb_main_caijing;
		StatusDetail d9 = new StatusDetail();
		d9.text = "汽车";
		d9.type = R.drawable.cb_main_qiche;
		StatusDetail d10 = new StatusDetail();
		d10.text = "军事";
		d10.type = R.drawable.cb_main_junshi;
		StatusDetail d11 = new StatusDetail();
		d11.text = "游戏";
		d11.type = R.drawable.cb_main_youxi;
		StatusDetail d12 = new StatusDetail();
		d12.text = "探索";
		d12.type = R.drawable.cb_main_tansuo;
		StatusDetail d13 = new StatusDetail();
		d13.text = "美食";
		d13.type = R.drawable.cb_main_meishi;
		StatusDetail d14 = new StatusDetail();
		d14.text = "八卦";
		d14.type = R.drawable.cb_main_bagua;
		StatusDetail d15 = new StatusDetail();
		d15.text = "段子";
		d15.type = R.drawable.cb_main_xiaohua;
		StatusDetail d16 = new StatusDetail();
		d16.text = "宠物";
		d16.type = R.drawable.cb_main_chongwu;
		StatusDetail d17 = new StatusDetail();
		d17.text = "时尚";
		d17.type = R.drawable.cb_main_daban;
		StatusDetail d18 = new StatusDetail();
		d18.text = "非诚勿扰";
		d18.type = R.drawable.cb_main_feichengwurao;

		app.account.chenbao.items.clear();
		app.account.chenbao.items.add(d1);
		app.account.chenbao.items.add(d2);
		app.account.chenbao.items.add(d3);
		app.account.chenbao.items.add(d4);
		app.account.chenbao.items.add(d5);
		app.account.chenbao.items.add(d6);
		app.account.chenbao.items.add(d7);
		app.account.chenbao.items.add(d8);
		app.account.chenbao.items.add(d9);
		app.account.chenbao.items.add(d10);
		app.account.chenbao.items.add(d11);
		app.account.chenbao.items.add(d12);
		app.account.chenbao.items.add(d13);
		app.account.chenbao.items.add(d14);
		app.account.chenbao.items.add(d15);
		app.account.chenbao.items.add(d16);
		app.account.chenbao.items.add(d17);
		app.account.chenbao.items.add(d18);
	}

	/**
	 * 将StatusGroupList对象中，main.id在指定的id集合中存在的元素删除
	 *
	 * @param list 将要处理的StatusGroupList对象
	 * @param ids  id列表
	 */
	public static void removeByIds(StatusGroupList list, List<Long> ids) {
		// A null list or null id list makes this a no-op.
		if (list == null || ids == null) return;
		for (long id : ids) {
			for (Iterator<StatusGroup> iterator = list.groups.iterator(); iterator.hasNext(); ) {
				StatusGroup value = iterator.next();
				// Each id removes at most one group, the first whose main.id matches. The break
				// means later groups with the same main.id stay unless that id appears again in
				// ids.
				if (value.main.id == id) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * Keeps only groups whose createdAt, parsed as a date string and formatted as yyyyMMdd,
	 * equals day. The loop walks backwards so removing index i never shifts an element that has
	 * not been checked yet.
	 */
	public static void filterByDate(Vector<StatusGroup> statusRequestSuccessdGroups, String day) {
		if (statusRequestSuccessdGroups == null || day == null) return;
		for (int i = (statusRequestSuccessdGroups.size() - 1); i >= 0; i--) {
			StatusGroup value = statusRequestSuccessdGroups.get(i);
			String date = formatDate(new Date(value.main.createdAt));
			if (date != null && !day.equals(date))
				statusRequestSuccessdGroups.remove(i);
		}
	}

	/**
	 * True only when an active network exists and reports itself available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
		return (activeInfo != null && activeInfo.isAvailable());
	}

	public static String getNetworkType(Context context) {
		String netType = "未知网络";

		ConnectivityManager mng = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			netType = "3G";
		}
		// Wi-Fi is checked after mobile, so when both are connected the result is "WIFI". When
		// neither is connected, the initial "未知网络" is returned.
		if(mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			netType = "WIFI";
		}
		return netType;
	}
}
