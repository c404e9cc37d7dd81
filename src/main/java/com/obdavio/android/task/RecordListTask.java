/*
 * Loads the comments on one status, 50 per request, turns each into a StatusGroup holding only its
 * main Status, and posts the list to the Handler. Type "0" always asks for page 1; type "1" asks
 * for the given page. Code 0 carries the StatusGroupList and the type as "bundle_rec_pageflag", so
 * the UI can tell a first load from a later page. Code 3 means the reply held no groups, and code
 * 4 means no reply or a JSON parse error.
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
import com.obdavio.android.model.Status;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.StatusTimelineApi;

import java.io.Serializable;

/**
 * Fetch the record list.
 */
public final class RecordListTask implements Runnable {
	private Handler handler;

	private ObdavioApplication app;

	private StatusGroupList result;

	private StatusTimelineApi service;

	/**
	 * type "0" asks for the first 50 comments. type "1" asks for page number page, 50 per page.
	 */
	private String type, statusId;

	private int page;

	public RecordListTask(Activity activity, Handler handler, int page,
			String type, String statusId) {
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
		this.type = type;
		this.statusId = statusId;
		this.page = page;
	}

	/**
	 * @param status
	 *            the message code
	 * @param data
	 *            the content
	 */
	private void sendMessage(int status, Serializable data) {
		Message msg = new Message();
		msg.what = status;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("bundle_rec_content", data);
			bundle.putSerializable("bundle_rec_pageflag", type);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	public void run() {
		service = StatusTimelineApi.getInstance(app.account.accessToken,
				app.account.tokenSecret);

		String response = null;
		if ("0".equals(type)) {
			// Type "0" ignores the page field and always reads page 1.
			response = StatusTimelineApi.getComments(statusId, "50", "1");
		} else if ("1".equals(type)) {
			response = StatusTimelineApi.getComments(statusId, "50", String
					.valueOf(page));
		}
		// A null response sends the failure code 4. That includes any type other than "0" or
		// "1", since no request is made for them.
		if (response == null) {
			sendMessage(4, null);
		} else {
			try {
				JsonArray results = new JsonArray(response);
				int size = results.length();

				StatusGroupList gl = new StatusGroupList();

				for (int i = 0; i < size; i++) {
					StatusGroup sg = parseJSON(results.optJsonObject(i));
					// A group is added only if contains() does not already find it, as judged by
					// StatusGroup's equals, so a repeated entry in the reply is kept once.
					if (!(gl.groups.contains(sg))) {
						gl.groups.add(sg);
					}
				}

				result = gl;
				// An empty JSON array leaves no groups, which is reported as code 3 rather than as
				// a failure.
				if (result == null || result.groups.size() <= 0) {
					sendMessage(3, null);
				} else {
					sendMessage(0, result);
				}
			} catch (JsonException e) {
				sendMessage(4, null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps a single comment object as the main status of a new group; a null object yields a null
	 * group.
	 */
	private StatusGroup parseJSON(JsonObject jsonObject) {
		if (jsonObject == null) {
			return null;
		} else {
			StatusGroup sg = new StatusGroup();
			sg.main = Status.parseStatus(jsonObject);
			return sg;
		}
	}

}
