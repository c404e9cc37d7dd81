/*
 * Sends one action (type, target id, author id) for the signed-in user through ObdavioService and
 * tells the UI through the Handler when it succeeded. Only a reply whose JSON "status" is 200
 * produces a message; a null reply, any other status or unparsable JSON sends nothing.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.service.ObdavioService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the action result asynchronously.
 */
public final class ActionResultTask implements Runnable {
	private Handler handler;

	private int actionType;

	private ObdavioApplication app;

	private long targetId;

	private long authorId;

	public ActionResultTask(Activity activity, Handler handler, int actionType,
			long targetId, long authorId) {
		this.actionType = actionType;
		this.handler = handler;
		// The activity's application must be an ObdavioApplication, or this cast throws
		// ClassCastException.
		this.app = (ObdavioApplication) activity.getApplication();
		this.targetId = targetId;
		this.authorId = authorId;
	}

	public void run() {
		// Sets the service up with the account's token and secret before the static doAction call
		// below.
		ObdavioService.getInstance(app.account.accessToken,
				app.account.tokenSecret);
		String response = ObdavioService.doAction(app.account.userName, String
				.valueOf(actionType), String.valueOf(targetId), String.valueOf(authorId));
		if (response != null) {
			try {
				// getInt throws JSONException when "status" is missing or not a number, which the
				// catch below swallows.
				if (new JSONObject(response).getInt("status") == 200) {
					Message msg = new Message();
					// Code 38 marks success, and the bundle carries the action type so the
					// receiver knows which action finished.
					msg.what = 38;
					Bundle bundle = new Bundle();
					bundle.putInt("bundle_rec_content", actionType);
					msg.setData(bundle);

					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
