package com.obdavio.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.service.ObdavioService;

/**
 * Adds a keyword of the given type ("sub" subscription, or a shield type) on the server. Sends 51
 * with the keyword in msg.obj when the reply status is 200, else 52.
 */
public final class AddKeywordTask implements Runnable {
	private ObdavioApplication app;

	private Handler handler;

	private String type;

	private String keyword;

	public AddKeywordTask(Activity activity, Handler handler, String type, String keyword) {
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
		this.type = type;
		this.keyword = keyword;
	}

	public void run() {
		Account account = app.account;
		ObdavioService.getInstance(account.accessToken, account.tokenSecret);
		String response = ObdavioService.addKeyword(account.userId, account.userName,
				account.accessToken, type, keyword);
		Message msg = new Message();
		msg.what = 52;
		try {
			if (response != null && new JsonObject(response).getInt("status") == 200) {
				msg.what = 51;
				msg.obj = keyword;
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
		handler.sendMessage(msg);
	}
}
