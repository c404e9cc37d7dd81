package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.ui.ListSubscribeActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Fetch the subscribe content.
 */
public final class SubscribeListTask implements Runnable {
	private Handler handler;

	private ObdavioApplication app;

	/**
	 * Page ids are taken from the end of this list and removed as they are read, so the caller's
	 * list shrinks with each local load.
	 */
	private LinkedList pendingIds;

	private StatusGroupList pageResult;

	private ListSubscribeActivity activity;

	private SearchRequest subscription;

	/**
	 * Set from the response "count"; 20 or more is taken to mean a full page.
	 */
	private int totalCount; // The number of total records.

	/**
	 * Mode of acquiring the content: 0 - new records, 2 - older records.
	 */
	private String mode;

	/**
	 * Grain of receiving the content: 0 - local, otherwise network.
	 */
	private int loadFromLocal;

	/**
	 * @param activity
	 *            Call the task, and link to its lifecycle.
	 * @param handler
	 *            Communicate with the UI thread.
	 * @param bLoadFromLocal
	 *            Grain of receiving the content: 0 - local, otherwise network.
	 * @param ids
	 *            List of page id in the local database.
	 * @param mode
	 *            Mode of acquiring the content: 0 - new records, 2 - older
	 *            records.
	 * @param subscription
	 *            Record the page status.
	 */
	public SubscribeListTask(Activity activity, Handler handler,
			int bLoadFromLocal, LinkedList ids, String mode,
			SearchRequest subscription) {
		this.activity = (ListSubscribeActivity) activity;
		this.loadFromLocal = bLoadFromLocal;
		this.handler = handler;
		this.pendingIds = ids;
		this.app = (ObdavioApplication) activity.getApplication();
		this.mode = mode;
		this.subscription = subscription;
	}

	/**
	 * This request is called when mode is 0 or 2. Mode = 0 means this request
	 * is called for getting latest group statuses. Mode = 2 means this request
	 * is called for getting old group statuses.
	 */
	private void fetchPage() {
		// Left empty for the "sys_name" account, so that request carries no user name or token.
		String userName = "";
		String token = "";
		if (!"sys_name".equals(app.account.userName)) {
			userName = app.account.userName;
			token = app.account.accessToken;
		}
		// Older records are fetched from maxTs at the stored page. Newer ones below always
		// start at page 1 from sinceTs. Any other mode sends no request and no message.
		if ("2".equals(mode)) {// back the next page content.
			String result = ObdavioService.getSubscribeTimeline(subscription.query,
					userName, token,
					subscription.maxTs, "old", String.valueOf(subscription.page), "20", "json", "1");
			parseResponse(result, false);

		} else if ("0".equals(mode)) { // Obtain new messages from the timeline;
			String result = ObdavioService.getSubscribeTimeline(
					subscription.query, userName, token,
					subscription.sinceTs, "new", "1",
					"20", "json",
					"1");
			parseResponse(result, true);
		}
	}

	private void sendMessage(int what, Serializable data) {
		Message msg = new Message();
		msg.what = what;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("bundle_rec_content", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * This method is used for sending the result to the UI.
	 * 
	 * @param gl
	 *            the status groups
	 * @param pageFlag
	 *            the page flag passed to the UI
	 */
	private void sendResult(Serializable gl, String pageFlag) {
		// Code 0 is the success code. The bundle is attached only if there is content or a flag to
		// carry.
		Message msg = new Message();
		msg.what = 0;
		if (gl != null || pageFlag != null) {
			Bundle b = new Bundle();
			if (gl != null) {
				b.putSerializable("bundle_rec_content", gl);
			}
			if (pageFlag != null) {
				b.putString("bundle_rec_pageflag", pageFlag);
			}
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Parse the page response to get status list, and then send it to the UI.
	 * 
	 * @param response
	 *            the server response
	 * @param bBack
	 *            参数bBack表示是否为回溯，true为刷新(new), false为回退(old)
	 */
	private void parseResponse(String response, boolean bBack) {
		// Code 4 means the request or the parse failed. Code 3 means the server returned no
		// records.
		if (response == null) {
			sendMessage(4, null);
		} else {
			try {
				JsonObject jsonObject = new JsonObject(response);
				String ts = jsonObject.optString("ts");
				Log.i("jdoe",ts);
				totalCount = jsonObject.getInt("count");
				// With no result array, nothing is stored and the timestamps and page stay as they
				// were.
				if (jsonObject.isNull("result")) {
					sendMessage(3, null);
				} else {
					JsonArray results = jsonObject.getJsonArray("result");
					pageResult = StatusGroupList
							.parseGroupsWithRelated(results);
					if (pageResult == null || pageResult.groups.size() <= 0) {
						sendMessage(3, null);
					} else {

						// For a refresh, flag "0" marks a full page of 20 or more, so more may
						// follow; "1" marks a short one. Loading older records passes "2".
						if (!"2".equals(mode)) {
							if (totalCount >= 20) {
								sendResult(pageResult, "0");
							} else {
								sendResult(pageResult, "1");
							}
						} else {
							sendResult(pageResult, mode);
						}

					}

					// The whole result array is stored as a single block of raw JSON.
					ArrayList<String> dataList = new ArrayList<String>();
					dataList.add(results.toString());
					if (ts != null) {
						// block type stored with the data: 1 after a refresh, 2 after loading older records
						int blockType = 2;
						if (bBack) {// 刷新
							// A full refresh, or the first one when there is no maxTs, clears
							// this keyword's cached blocks and restarts paging at page 2 from the
							// new timestamp. A short refresh only moves sinceTs forward.
							if (totalCount >= 20 || subscription.maxTs == null) {
								if(!ts.equals(subscription.sinceTs)){
									subscription.sinceTs = ts;
									subscription.maxTs = ts;
									subscription.page = 2;
								}
								ObdavioProviderDao.deleteSubscribe(
										app.account.userId == null ? "sys_name"
												: app.account.userId, subscription.query,
										activity);
								blockType = 1;
							} else {
								if (!ts.equals(subscription.sinceTs)) {
									subscription.sinceTs = ts;
								}
								blockType = 1;
							}
						} else { // 回退
							// The same oldest timestamp means the next request is one page
							// further, e.g. page 2 becomes 3. A new timestamp starts again at page
							// 2.
							if (ts.equals(subscription.maxTs)) {
								subscription.page++;
							} else {
								subscription.maxTs = ts;
								subscription.page = 2;
							}
						}

						// 将数据加入到数据库,如果返回的为空，则不做记录
						if (pageResult != null && pageResult.groups.size() > 0) {
							ObdavioProviderDao.insertSubscribeBlocks(dataList,
									app.account.userId == null ? "sys_name" : app.account.userId,
									DateFormatUtils.formatDate(new Date()),
									subscription.query, blockType, activity);
						}
						// A null user id is stored under "sys_name", matching the block writes
						// above.
						ObdavioProviderDao.updateSubscribeIndex(app.account.userId == null ? "sys_name"
								: app.account.userId, subscription, activity);

					}
				}
			} catch (JsonException e) {
				e.printStackTrace();
				sendMessage(4, null);
			}
		}
	}

	// Get the subscribe content asynchronously.
	public void run() {
		if (loadFromLocal == 0) { // read the data from SQLite.
			if (pendingIds.size() > 0) {
				StatusGroupList gl = new StatusGroupList();
				// Whole blocks are added until at least 10 groups are collected, so a batch can go
				// over 10. Removing blocked ids can then leave fewer.
				while (pendingIds.size() > 0 && gl.groups.size() < 10) {
					int id = (Integer) pendingIds.getLast();
					StatusGroupList tempGl = ObdavioProviderDao
							.getSubscribeBlocks(id, activity);
					gl.groups.addAll(tempGl.groups);
					pendingIds.removeLast();
				}
				AppUtils.removeByIds(gl, app.account.dislikeIds);

				if (gl.groups.size() > 0) {
					sendMessage(1, gl);
				}
				// Only mode "0" goes on to fetch newer records after the local read. With no ids
				// left, every mode goes to the network.
				if (!"0".equals(mode)) {
					return;
				}
			}
			fetchPage();
		} else { // read the data from the network.
			fetchPage();
		}
	}

}
