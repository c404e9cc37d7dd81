/*
 * Runs off the UI thread. It asks UserApi for the signed-in user, copies the parsed profile fields
 * into the shared Account and saves them through ObdavioProviderDao. Only then does it pass the
 * User to the handler.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.User;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.microblog.UserApi;

/**
 * Fetches the signed-in user's profile into the account, saves it and sends 73 with the User. A failed fetch
 * sends nothing, so the profile screen fetches for itself.
 */
public final class FetchThread implements Runnable {
	private Activity activity;

	private Handler handler;

	public FetchThread(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void run() {
		Account account = ((ObdavioApplication) activity.getApplication()).account;
		UserApi.getInstance(account.accessToken, account.tokenSecret);
		String json = UserApi.showUser(account.userId);
		// A null reply, a JSON error and a null parse result all end quietly, and only the JSON
		// error is logged.
		if (json != null) {
			try {
				User user = User.parseUser(new JsonObject(json));
				if (user != null) {
					account.screenName = user.screenName;
					account.head = user.profileImages.profileUrl;
					// The counts are kept as strings in the account. For example, 1200 followers
					// becomes "1200".
					account.followersCount = String.valueOf(user.followersCount);
					account.friendsCount = String.valueOf(user.friendsCount);
					account.statusesCount = String.valueOf(user.statusesCount);
					account.favouritesCount = String.valueOf(user.favouritesCount);
					account.gender = user.gender;
					account.location = user.location;
					account.description = user.description;
					// The updated account is saved before message 73 is sent, so the handler
					// receives the User only after the save call returns.
					ObdavioProviderDao.updateUser(account, activity);
					Message msg = new Message();
					msg.what = 73;
					msg.obj = user;
					handler.sendMessage(msg);
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}
	}
}
