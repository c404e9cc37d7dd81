/*
 * Fetches one page of the followers of uid, 15 per page, and posts it to the Handler. A page of 0
 * is answered with code 3 and no request. A null reply or a parse error sends 41. Otherwise the
 * message is 32 with a UserList, or 3 when "users" is null, and both carry the server's
 * "next_cursor" under "bundle_rec_next_page" for the next call.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.UserList;
import com.obdavio.android.service.microblog.UserApi;

/**
 * Get the user list asynchronously.
 */
public final class FollowerListTask implements Runnable {
	private Handler handler;

	private ObdavioApplication app;

	private int pageSize = 15;

	private String uid;

	private int page;

	public FollowerListTask(Activity activity, Handler handler, String uid,
			int page) {
		this.page = page;
		this.uid = uid;
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
	}

	public void run() {
		// A page of 0 ends the listing without any network call.
		if (page == 0) {
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		} else {
			UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);

			String response = UserApi.getFollowers(uid, String.valueOf(page),
					String.valueOf(pageSize));

			Message msg = new Message();
			if (response == null) {
				msg.what = 41;
				handler.sendMessage(msg);
			} else {
				try {
					JsonObject jsonResponse = new JsonObject(response);
					Bundle b = new Bundle();
					// A null "users" field still falls through to read next_cursor, so even a code
					// 3 reply here carries the next page.
					if (jsonResponse.isNull("users")) {
						msg.what = 3;
					} else {
						JsonArray users = jsonResponse.getJsonArray("users");
						UserList result = UserList.parseUsers(users);
						msg.what = 32;
						b.putSerializable("bundle_rec_content", result);
					}

					// If reading "next_cursor" throws JsonException, the catch replaces whatever
					// code was set with 41 and the users already parsed are not sent.
					int nextPage = jsonResponse.getInt("next_cursor");
					msg.setData(b);
					b.putInt("bundle_rec_next_page", nextPage);

					handler.sendMessage(msg);
				} catch (JsonException e) {
					e.printStackTrace();
					msg.what = 41;
					handler.sendMessage(msg);
				}
			}
		}
	}

}
