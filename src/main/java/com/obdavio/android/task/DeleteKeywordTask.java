/*
 * Runs off the UI thread. It takes the signed-in account from the application, passes the
 * account's token pair to ObdavioService.getInstance, calls deleteKeyword and turns the reply into
 * exactly one handler message.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.service.ObdavioService;

/**
 * Deletes a keyword of the given type ("sub" subscription, or a shield type) on the server. Sends
 * 53 with the keyword under "bundle_rec_catalog_subscribe" when the reply status is 200, else 54.
 */
public final class DeleteKeywordTask implements Runnable {
	private ObdavioApplication app;

	private Handler handler;

	private String type;

	private String keyword;

	public DeleteKeywordTask(Activity activity, Handler handler, String type, String keyword) {
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
		this.type = type;
		this.keyword = keyword;
	}

	public void run() {
		Account account = app.account;
		ObdavioService.getInstance(account.accessToken, account.tokenSecret);
		String response = ObdavioService.deleteKeyword(account.userId, account.userName,
				account.accessToken, type, keyword);
		Message msg = new Message();
		// Starts at the failure code, so a null reply, unparsable JSON or any status other than
		// 200 all send 54.
		msg.what = 54;
		try {
			if (response != null && new JsonObject(response).getInt("status") == 200) {
				msg.what = 53;
				Bundle bundle = new Bundle();
				bundle.putString("bundle_rec_catalog_subscribe", keyword);
				msg.setData(bundle);
			}
		} catch (JsonException e) {
			// A parse error, or a missing status, is only logged here, and the message still goes
			// out as 54 with no bundle.
			e.printStackTrace();
		}
		handler.sendMessage(msg);
	}
}
