/*
 * Static helpers used across the app, with no state of their own. Some work on the account held by
 * the application: they tag users against its VIP and ignore lists, and they refill its fixed
 * channel list. Others change the collections passed to them in place, removing status groups by
 * id or keeping only those from one day. filterByDate uses the same yyyyMMdd formatting that
 * formatDate returns. The rest convert Chinese text to pinyin, build a text-length watcher, and
 * ask ConnectivityManager about the current network.
 */
package com.obdavio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextWatcher;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.Channel;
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
		// The watcher sends a message to this handler after every edit, so the handler has to
		// handle the message codes TextLengthWatcher uses.
		return new TextLengthWatcher(handler);
	}


	/**
	 * Tags every user in place with a follow state: 1 if in the VIP list, otherwise 3 if in the
	 * ignore list, otherwise 2. The VIP list is checked first, so a user in both lists gets 1. Membership uses
	 * User equality through contains, and the same list object is returned.
	 */
	public static UserList classifyItems(ObdavioApplication app, UserList list) {
		int count = list.users.size();
		// An empty list skips the loop and is returned unchanged.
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
	 * Builds lowercase pinyin without tones. Each char above 128 is replaced by the first reading
	 * pinyin4j gives, so a character with several readings always gets its first one. Every other
	 * char, code 128 included, is copied as is. For example, "中a" becomes "zhonga".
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
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads. The day it prints follows the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(date);
	}

	/**
	 * Clears the list first, so calling this again replaces the channels instead of duplicating
	 * them. The 18 entries are added in display order, and iconId holds a drawable resource id.
	 */
	public static void initChannels(ObdavioApplication app) {
		Channel hot = new Channel();
		hot.name = "热点";
		hot.iconId = R.drawable.cb_main_redian;
		Channel currentAffairs = new Channel();
		currentAffairs.name = "时事";
		currentAffairs.iconId = R.drawable.cb_main_shishi;
		Channel tech = new Channel();
		tech.name = "科技";
		tech.iconId = R.drawable.cb_main_it;
		Channel sports = new Channel();
		sports.name = "体育";
		sports.iconId = R.drawable.cb_main_tiyu;
		Channel travel = new Channel();
		travel.name = "旅游";
		travel.iconId = R.drawable.cb_main_guojiadili;
		Channel beauties = new Channel();
		beauties.name = "美女";
		beauties.iconId = R.drawable.cb_main_shishang;
		Channel realEstate = new Channel();
		realEstate.name = "房产";
		realEstate.iconId = R.drawable.cb_main_fangchan;
		Channel finance = new Channel();
		finance.name = "财经";
		finance.iconId = R.drawable.cb_main_caijing;
		Channel cars = new Channel();
		cars.name = "汽车";
		cars.iconId = R.drawable.cb_main_qiche;
		Channel military = new Channel();
		military.name = "军事";
		military.iconId = R.drawable.cb_main_junshi;
		Channel games = new Channel();
		games.name = "游戏";
		games.iconId = R.drawable.cb_main_youxi;
		Channel explore = new Channel();
		explore.name = "探索";
		explore.iconId = R.drawable.cb_main_tansuo;
		Channel food = new Channel();
		food.name = "美食";
		food.iconId = R.drawable.cb_main_meishi;
		Channel gossip = new Channel();
		gossip.name = "八卦";
		gossip.iconId = R.drawable.cb_main_bagua;
		Channel jokes = new Channel();
		jokes.name = "段子";
		jokes.iconId = R.drawable.cb_main_xiaohua;
		Channel pets = new Channel();
		pets.name = "宠物";
		pets.iconId = R.drawable.cb_main_chongwu;
		Channel fashion = new Channel();
		fashion.name = "时尚";
		fashion.iconId = R.drawable.cb_main_daban;
		Channel datingShow = new Channel();
		datingShow.name = "非诚勿扰";
		datingShow.iconId = R.drawable.cb_main_feichengwurao;

		app.account.chenbao.items.clear();
		app.account.chenbao.items.add(hot);
		app.account.chenbao.items.add(currentAffairs);
		app.account.chenbao.items.add(tech);
		app.account.chenbao.items.add(sports);
		app.account.chenbao.items.add(travel);
		app.account.chenbao.items.add(beauties);
		app.account.chenbao.items.add(realEstate);
		app.account.chenbao.items.add(finance);
		app.account.chenbao.items.add(cars);
		app.account.chenbao.items.add(military);
		app.account.chenbao.items.add(games);
		app.account.chenbao.items.add(explore);
		app.account.chenbao.items.add(food);
		app.account.chenbao.items.add(gossip);
		app.account.chenbao.items.add(jokes);
		app.account.chenbao.items.add(pets);
		app.account.chenbao.items.add(fashion);
		app.account.chenbao.items.add(datingShow);
	}

	/**
	 * 将StatusGroupList对象中，main.id在指定的id集合中存在的元素删除
	 *
	 * @param list 将要处理的StatusGroupList对象
	 * @param ids  id列表
	 */
	public static void removeByIds(StatusGroupList list, List<Long> ids) {
		if (list == null || ids == null) return;
		// Because of the break, each id removes at most one group, the first whose main.id
		// matches. Listing an id twice removes one more match for each repeat. Work grows with the
		// number of ids times the number of groups.
		for (long id : ids) {
			for (Iterator<StatusGroup> iterator = list.groups.iterator(); iterator.hasNext(); ) {
				StatusGroup group = iterator.next();
				if (group.main.id == id) {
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
	public static void filterByDate(Vector<StatusGroup> groups, String day) {
		if (groups == null || day == null) return;
		for (int i = (groups.size() - 1); i >= 0; i--) {
			StatusGroup group = groups.get(i);
			// The Date is formatted in the default time zone, so a group created near midnight can
			// land on a different day than on a device set to another zone.
			String date = formatDate(new Date(group.main.createdAt));
			if (date != null && !day.equals(date))
				groups.remove(i);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as
		// unavailable here.
		NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
		return (activeInfo != null && activeInfo.isAvailable());
	}

	public static String getNetworkType(Context context) {
		// This fallback label is returned when neither mobile nor Wi-Fi reports CONNECTED.
		String netType = "未知网络";

		ConnectivityManager mng = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A connected mobile network is labelled 3G whatever its actual generation.
		if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			netType = "3G";
		}
		// Wi-Fi is checked after mobile, so when both are connected the result is WIFI.
		if(mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			netType = "WIFI";
		}
		return netType;
	}
}
