package com.obdavio.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.UserList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.ui.TweetActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;
import com.obdavio.android.util.SetupPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * 特别关注监听: started by the main screen after login and stopped with it. While a user is logged
 * in it polls, at once and then every minute, the statuses of the VIP list newer than vipMaxId and
 * the unread counts. Today's new VIP statuses are stored like VipListTask stores them, notified
 * per pref_notification_flag (the Notification defaults: -1 all, 2 vibrate, 0 none) with
 * TweetActivity showing them, and broadcast as "action_vip" with intent_tweets. Unread counts
 * that changed are broadcast as "com.obdavio.unread".
 */
public class VipListerenService extends Service implements Runnable {
	private static final long INTERVAL = 60 * 1000;

	private Thread pollThread;

	/** The counts last broadcast, so that unchanged counts are not sent again. */
	private String unreadSent = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pollThread = new Thread(this);
		pollThread.start();
	}

	@Override
	public void onDestroy() {
		pollThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Account account = ((ObdavioApplication) getApplication()).account;
				if (account.loggedIn) {
					if (account.vipList.users.isEmpty()) {
						loadVipList(account);
					}
					pollVipStatuses(account);
					pollUnread(account);
				}
				Thread.sleep(INTERVAL);
			}
		} catch (InterruptedException e) {
			// stopService: the polling ends
		}
	}

	/**
	 * Loads the members of the VIP list (the microblog list vipGroupId) into account.vipList; false
	 * when the request fails or the list is empty, and the list is then left as it was.
	 */
	public static boolean loadVipList(Account account) {
		UserApi.getInstance(account.accessToken, account.tokenSecret);
		String content = UserApi.getListMembers("-1", account.userId, account.vipGroupId);
		if (content != null) {
			try {
				UserList members = UserList.parseUsers(new JsonObject(content).getJsonArray("users"));
				if (members != null && members.users.size() > 0) {
					account.vipList.users.clear();
					account.vipList.users.addAll(members.users);
					return true;
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void pollVipStatuses(Account account) {
		UserApi.getInstance(account.accessToken, account.tokenSecret);
		String json = UserApi.getListStatuses(account.userId, account.vipGroupId, account.vipMaxId, null);
		if (json == null) {
			return;
		}
		try {
			JsonArray jsonResult = new JsonArray(json);
			StatusGroupList tweets = StatusGroupList.parseGroups(jsonResult);
			AppUtils.filterByDate(tweets.groups, AppUtils.formatDate(new Date()));
			if (tweets.groups.size() <= 0) {
				return;
			}
			// vipMaxId moves to the newest status received; vipSinceId, VipListTask's "older than"
			// cursor, starts at the oldest one when nothing has set it yet.
			StatusGroup newest = (StatusGroup) tweets.groups.get(0);
			StatusGroup oldest = newest;
			for (StatusGroup group : (Vector<StatusGroup>) tweets.groups) {
				if (group.main.id > newest.main.id) {
					newest = group;
				}
				if (group.main.id < oldest.main.id) {
					oldest = group;
				}
			}
			account.vipMaxId = String.valueOf(newest.main.id);
			account.vipMaxTime = newest.main.createdAt;
			if (account.vipSinceId == null) {
				account.vipSinceId = String.valueOf(oldest.main.id);
				account.vipSinceTime = oldest.main.createdAt;
			}
			ArrayList blocks = new ArrayList();
			blocks.add(jsonResult.toString());
			ObdavioProviderDao.insertVipBlocks(blocks, account.userId, DateFormatUtils.formatDate(new Date()), 1, this);
			ObdavioProviderDao.updateUser(account, this);
			notifyTweets(tweets);
			sendBroadcast(new Intent("action_vip").putExtra("intent_tweets", tweets));
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	private void notifyTweets(StatusGroupList tweets) {
		int flag = SetupPrefs.getInstance(this).getInt("pref_notification_flag", -1);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("vip", "特别关注", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("vip");
		}
		Intent intent = new Intent(this, TweetActivity.class).putExtra("intent_tweets", tweets)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
				.setContentText("特别关注有" + tweets.groups.size() + "条新微博").setDefaults(flag).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(1, builder.build());
	}

	private void pollUnread(Account account) {
		StatusTimelineApi.getInstance(account.accessToken, account.tokenSecret);
		String json = StatusTimelineApi.getUnread("0", null);
		if (json == null) {
			return;
		}
		try {
			JsonObject counts = new JsonObject(json);
			int mentions = counts.getInt("mentions");
			int messages = counts.getInt("dm");
			int comments = counts.getInt("comments");
			String unread = mentions + "," + messages + "," + comments;
			if (!unread.equals(unreadSent)) {
				unreadSent = unread;
				sendBroadcast(new Intent("com.obdavio.unread").putExtra("intent_unread_metions", mentions)
						.putExtra("intent_unread_private", messages).putExtra("intent_unread_comment", comments));
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
}
