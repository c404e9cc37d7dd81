/*
 * Fetches the signed-in user's list of the given type from ObdavioService and posts it to the
 * Handler as msg.obj under code 50. For type "sub" the strings become SearchRequests, and the
 * user's stored subscribe index is rebuilt from them; any other type gives a KeywordList of Labels
 * and touches no storage. A null or empty "result" sends code 3, and no reply or a JSON parse
 * error sends code 49.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.KeywordList;
import com.obdavio.android.model.SubscriptionList;
import com.obdavio.android.model.Label;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;

public final class SubscriptionFetchTask implements Runnable {
	private Activity activity;

	private Handler handler;

	private ObdavioApplication app;

	/**
	 * "sub" selects the subscription path below; every other value is handled as keyword labels.
	 */
	private String type;

	public SubscriptionFetchTask(Activity activity, Handler handler, String type) {
		this.activity = activity;
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
		this.type = type;
	}

	public void run() {
		ObdavioService.getInstance(app.account.accessToken,
				app.account.tokenSecret);

		String response = ObdavioService.getSubscriptions(app.account.userName, type);

		Message msg = new Message();
		if (response == null) {
			msg.what = 49;
			handler.sendMessage(msg);
		} else {
			try {
				JsonObject object = new JsonObject(response);
				if (object.isNull("result")) {
					msg.what = 3;
				} else {
					JsonArray subs = object.getJsonArray("result");
					int size = subs.length();
					// An empty array is treated the same as a null "result": code 3 with no
					// object.
					if (size <= 0) {
						msg.what = 3;
					} else {
						if ("sub".equals(type)) {
							// The server's list replaces the user's stored keywords, in one step that message 51's
							// own write of a keyword does not fall into.
							SubscriptionList list = new SubscriptionList();
							synchronized (app.account) {
								// Every stored index row for this owner is deleted before the
								// returned queries are inserted, so the stored index ends up
								// holding just the server's list.
								ObdavioProviderDao.deleteSubscribeIndexByOwner(app.account.userId, activity);
								for (int j = 0; j < size; j++) {
									SearchRequest subscription = new SearchRequest();
									// If getString throws JsonException partway, the delete above
									// has already run and the catch sends 49, leaving only the
									// rows inserted so far.
									subscription.query = subs.getString(j);
									list.items.add(subscription);
									ObdavioProviderDao.insertSubscribeIndex(
											app.account.userId, subscription, activity);

								}
							}
							msg.obj = list;
						} else {

							KeywordList list = new KeywordList();
							for (int j = 0; j < size; j++) {
								Label label = new Label();
								label.text = subs.getString(j);

								list.items.add(label);
							}
							msg.obj = list;
						}
						// Both types share code 50 and differ only in the class of msg.obj, so the
						// receiver has to check that class.
						msg.what = 50;
					}
				}

				handler.sendMessage(msg);
			} catch (JsonException e) {
				e.printStackTrace();
				msg.what = 49;
				handler.sendMessage(msg);
			}
		}
	}
}
