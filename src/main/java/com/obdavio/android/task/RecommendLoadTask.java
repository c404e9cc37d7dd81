/*
 * Loads recommended status groups from the local cache, the recommend service, or both, and posts
 * each outcome to the handler. When type is 0 and pendingIds is non-empty, run drains cached
 * blocks from the end of pendingIds, sends them as MSG_CACHE, and goes on to the service only for
 * page flag "0". fetchRecommend picks the request by pageFlag, and parseResponse sends the result.
 * parseResponse then moves the account's timestamp and page cursors, stores the raw JSON through
 * the provider and saves the account. pendingIds is consumed in place, and the account fields are
 * shared state changed here.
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
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.ui.ListRecommendActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public final class RecommendLoadTask implements Runnable {
    private static final byte MSG_RECOMMEND = 0;
    private static final byte MSG_CACHE = 1;
    private static final byte MSG_EMPTY = 3;
    private static final byte MSG_FAILED = 4;
    private ListRecommendActivity activity;
    private StatusGroupList list;
    private ObdavioApplication app;
    private Handler handler;
    /**
     * count keeps the response's "count" field, which decides both the page flag sent back and how
     * the cursors move.
     */
    private int count, type, mode;
    private String pageFlag, userId;
    private LinkedList pendingIds;

    public RecommendLoadTask(Activity activity, Handler handler, int type,
            LinkedList pendingIds, String pageFlag, String userId) {
        this.activity = (ListRecommendActivity) activity;
        this.type = type;
        this.handler = handler;
        this.pendingIds = pendingIds;
        this.app = (ObdavioApplication) activity.getApplication();
        this.pageFlag = pageFlag;
        // mode is set to 2 here and nothing in this class reassigns it. Value 2 selects the
        // general recommend list over the follow list, and mode is also sent as "bundle_rec_type"
        // and passed to the provider calls.
        this.mode = 2;
        this.userId = userId;
    }

    /**
     * Sends a bare status code with no bundle.
     */
    private void sendStatus(int status) {
        Message msg = new Message();
        msg.what = status;
        handler.sendMessage(msg);
    }

    /**
     * The bundle is attached only when result or pageFlag is non-null, and it then always carries
     * pageType. The pageFlag parameter shadows the field.
     */
    private void sendResult(Serializable result, String pageFlag, int pageType) {
        Message msg = new Message();
        msg.what = MSG_RECOMMEND;
        if (result != null || pageFlag != null) {
            Bundle data = new Bundle();
            if (result != null)
                data.putSerializable("bundle_rec_content", result);
            if (pageFlag != null)
                data.putString("bundle_rec_pageflag", pageFlag);
            data.putInt("bundle_rec_type", pageType);
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    private void fetchRecommend() {
        String content;
        // A null userName or the name "sys_name" gets MSG_EMPTY with no request.
        if (app.account.userName != null && !app.account.userName.equals("sys_name")) {
            // Flag "2" asks for an older page using the stored recTimestamp and recPage, 20 items
            // per page.
            if ("2".equals(pageFlag)) {
                if (mode == 2) {
                    content = ObdavioService.getRecommendList(userId,
                            app.account.userName, app.account.accessToken, app.account.recTimestamp, "old",
                            "json", "1", String.valueOf(app.account.recPage), "20");
                } else {
                    content = ObdavioService.getFollowRecommendList(userId, app.account.userName,
                            app.account.accessToken, app.account.recIdolTimestamp, "follow", "old", "json",
                            "1", String.valueOf(app.account.recIdolPage), "20");
                }
                parseResponse(content, false);
            } else if ("0".equals(pageFlag)) {
                if (mode == 2) {
                    content = ObdavioService.getRecommendList(userId,
                            app.account.userName, app.account.accessToken, app.account.recNewTimestamp, "new",
                            "json", "1", "1", "20");
                } else {
                    content = ObdavioService.getFollowRecommendList(userId, app.account.userName,
                            app.account.accessToken, app.account.recIdolNewTimestamp, "follow", "new", "json",
                            "1", "1", "20");
                }
                parseResponse(content, true);
            }
        } else {
            sendStatus(MSG_EMPTY);
        }
    }

    private void parseResponse(String content, boolean isNew) {
        if (content == null)
            sendStatus(MSG_FAILED);
        else {
            try {
                JsonObject json = new JsonObject(content);
                // ts is the server timestamp. It drives every cursor update below, and a null ts
                // skips all of them.
                String ts = json.optString("ts");
                // A missing "count" throws, so the task reports MSG_FAILED.
                count = json.getInt("count");
                // A null "result" sends MSG_EMPTY and leaves the cursors and the cache untouched.
                if (json.isNull("result"))
                    sendStatus(MSG_EMPTY);
                else {
                    JsonArray jsonArray = json.getJsonArray("result");
                    list = StatusGroupList
                            .parseGroupsWithRelated(jsonArray);
                    // An empty parse still falls through to the cursor updates below. Only the
                    // final insert checks the list size again.
                    if (list == null || list.groups.size() <= 0)
                        sendStatus(MSG_EMPTY);
                    else {
                        // For flag "0", a full page sends "0" (a count of 20 or more, for example
                        // 20) and a shorter one sends "1" (for example 7). Flag "2" is passed back
                        // unchanged.
                        if (!"2".equals(pageFlag)) {
                            if (count >= 20)
                                sendResult(list, "0", mode);
                            else
                                sendResult(list, "1", mode);
                        } else
                            sendResult(list, pageFlag, mode);
                    }
                    int type = 0;
                    // The whole response array is stored as one string, so each fetch becomes one
                    // cached block.
                    ArrayList<String> jsonList = new ArrayList();
                    jsonList.add(jsonArray.toString());
                    if (app.account.userName != null
                            && !"sys_name".equals(app.account.userName)
                            && ts != null) {
                        if (isNew) {
                            // A short newest page while an older-page timestamp already exists
                            // only refreshes the new timestamp. The older paging keeps its place.
                            if (count < 20 && app.account.recTimestamp != null) {
                                type = 1;
                                if (mode == 2) {
                                    if (!ts.equals(app.account.recNewTimestamp))
                                        app.account.recNewTimestamp = ts;
                                } else {
                                    if (!ts.equals(app.account.recIdolNewTimestamp))
                                        app.account.recIdolNewTimestamp = ts;
                                }
                            } else {
                                // Otherwise a changed ts restarts paging: both timestamps become
                                // ts and the page becomes 2, because page 1 was just loaded.
                                type = 1;
                                if (mode == 2) {
                                    if (!ts.equals(app.account.recNewTimestamp)) {
                                        app.account.recNewTimestamp = ts;
                                        app.account.recTimestamp = ts;
                                        app.account.recPage = 2;
                                    }
                                } else {
                                    if (!ts.equals(app.account.recIdolNewTimestamp)) {
                                        app.account.recIdolNewTimestamp = ts;
                                        app.account.recIdolTimestamp = ts;
                                        app.account.recIdolPage = 2;
                                    }
                                }
                                // The cached recommend blocks for this user and mode are deleted
                                // on every pass through this branch, even when ts is unchanged.
                                ObdavioProviderDao.deleteRecommend(app.account.userId,
                                        mode, activity);
                            }
                        } else {
                            // An older page with the same ts advances the page, for example
                            // recPage 2 becomes 3. A new ts restarts at page 2 under that ts.
                            type = 2;
                            if (mode == 2) {
                                if (ts.equals(app.account.recTimestamp))
                                    app.account.recPage++;
                                else {
                                    app.account.recTimestamp = ts;
                                    app.account.recPage = 2;
                                }
                            } else {
                                if (ts.equals(app.account.recIdolTimestamp))
                                    app.account.recIdolPage++;
                                else {
                                    app.account.recIdolTimestamp = ts;
                                    app.account.recIdolPage = 2;
                                }
                            }
                        }
                        // Blocks are stored with type 1 for newest loads and 2 for older ones,
                        // stamped with the current date.
                        if (list != null && list.groups.size() > 0)
                            ObdavioProviderDao.insertRecommendBlocks(jsonList,
                                    app.account.userId,
                                    DateFormatUtils.formatDate(new Date()),
                                    mode, type, activity);
                        // The account is saved even when the list was empty, so cursor changes
                        // made above persist.
                        ObdavioProviderDao.updateUser(app.account, activity);
                    }
                }
            } catch (JsonException e) {
                e.printStackTrace();
                sendStatus(MSG_FAILED);
            }
        }
    }

    @Override
    public final void run() {
        Message msg;
        // Only type 0 consults the cache. Every other type goes straight to the service.
        if (type == 0) {
            if (pendingIds.size() > 0) { // using db data
                StatusGroupList result = new StatusGroupList();
                // Ids are taken from the end of the list until at least 10 groups are gathered.
                // One block can add several groups, so 6 plus 6 gives 12.
                while (pendingIds.size() > 0 && result.groups.size() < 10) {
                    StatusGroupList temp = ObdavioProviderDao
                            .getRecommendBlocks(((Integer) pendingIds
                                    .getLast()).intValue(), activity);
                    result.groups.addAll(temp.groups);
                    // Removing the id shrinks the caller's list, so a later run continues with the
                    // next cached block.
                    pendingIds.removeLast();
                }
                // Groups in the account's dislikeIds are dropped before anything is shown.
                AppUtils.removeByIds(result, app.account.dislikeIds);
                // If filtering leaves nothing, no cache message is sent.
                if (result.groups.size() > 0) {
                    msg = new Message();
                    msg.what = MSG_CACHE;
                    Bundle data = new Bundle();
                    data.putSerializable("bundle_rec_content", result);
                    data.putInt("bundle_rec_type", mode);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                // Only flag "0" follows the cached page with a fresh fetch. Other flags show
                // cached data alone.
                if ("0".equals(pageFlag)) {
                    fetchRecommend();
                }
            } else
                fetchRecommend();
        } else {
            fetchRecommend();
        }

    }
}
