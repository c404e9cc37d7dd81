/*
 * Loads the friends timeline for the account and posts it to the handler, reading cached blocks
 * first when type is 0 and pendingIds is non-empty. loadPage requests newer items after
 * weiboSinceId for flag "0" or older items before weiboMaxId for flag "1". It sends the groups,
 * then moves the account's since and max ids, caches the raw JSON through the provider and saves
 * the account. pendingIds is consumed in place, and the account fields are shared state changed
 * here.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.ui.ListWeiboActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public final class WeiboListTask implements Runnable {
    private StatusGroupList result;
    private ObdavioApplication app;
    private ListWeiboActivity activity;
    private String pageFlag;
    private Handler handler;
    private LinkedList pendingIds;
    private int type;

    public WeiboListTask(Activity activity, Handler handler, int type, String pageFlag,
            LinkedList pendingIds) {
        this.activity = (ListWeiboActivity) activity;
        this.type = type;
        this.pageFlag = pageFlag;
        this.handler = handler;
        this.pendingIds = pendingIds;
        this.app = (ObdavioApplication) activity.getApplication();
    }

    /**
     * Every path posts at least one message. A null response, or a flag other than "0" or "1",
     * gives code 4.
     */
    private void loadPage() {
        String content = null;
        if ("0".equals(pageFlag)) {
            StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
            content = StatusTimelineApi.getFriendsTimeline(
                    app.account.weiboSinceId, null, "20", "-1", "0",
                    "0");
            // The early return keeps the shared null check below from sending code 4 a second
            // time.
            if (content == null) {
                sendResult(4, null);
                return;
            } else {
                try {
                    result = StatusGroupList
                            .parseGroups(new JsonArray(
                                    content));
                    // A newest page under 20 groups, for example 12, switches the flag to "2". The
                    // handler receives "2", and the cache and maxId are then left alone. A failed
                    // parse here only prints, and the second parse below reports it.
                    if (result.groups.size() < 20)
                        pageFlag = "2";
                } catch (JsonException e) {
                    e.printStackTrace();
                }

            }
        } else if ("1".equals(pageFlag)) {
            StatusTimelineApi.getInstance(app.account.accessToken,
                    app.account.tokenSecret);
            content = StatusTimelineApi.getFriendsTimeline(
                    null, app.account.weiboMaxId, "20", "-1", "0",
                    "0");
        }
        if (content == null)
            sendResult(4, null);
        else {
            try {
                JsonArray jsonArray = new JsonArray(content);
                result = StatusGroupList.parseGroups(jsonArray);
                // An empty or null parse sends code 3. The guard below then skips all cursor and
                // cache work.
                if (result == null
                        || result.groups.size() <= 0)
                    sendResult(3, null);
                else {
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle data = new Bundle();
                    data.putSerializable("bundle_rec_content", result);
                    data.putString("bundle_rec_pageflag", pageFlag);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                // This local shadows the type field. It becomes 1 for newest pages and 2 for older
                // ones when stored.
                int type = 0;
                ArrayList<String> jsonList = new ArrayList();
                jsonList.add(jsonArray.toString());
                if (result != null && result.groups.size() > 0) {
                    if ("0".equals(pageFlag)) {
                        type = 1;
                        // sinceId takes the first group's main id as a string, so the next newest
                        // request starts after it.
                        app.account.weiboSinceId = new StringBuilder(
                                        String.valueOf(((StatusGroup) result.groups
                                                .get(0)).main.id))
                                        .toString();
                        // maxId is set from the last group only while it is still null, so an
                        // existing older-page cursor is kept.
                        if (app.account.weiboMaxId == null)
                            app.account.weiboMaxId = new StringBuilder(
                                    String.valueOf(((StatusGroup) result.groups
                                            .get(result.groups.size() - 1)).main.id)).toString();
                       
                        // A full newest page deletes this user's cached timeline before the page
                        // is inserted below, so the cache then holds just this page.
                        ObdavioProviderDao.deleteWeibo(app.account.userId, activity);
                    } else if ("1".equals(pageFlag)) {
                        type = 2;
                        // maxId moves to the last group's main id, so the next flag "1" request
                        // continues below it.
                        app.account.weiboMaxId = new StringBuilder(
                                        String.valueOf(((StatusGroup) result.groups
                                                .get(result.groups.size() - 1)).main.id))
                                        .toString();
                    } else if ("2".equals(pageFlag)) {
                        // A short newest page only moves sinceId. Nothing is deleted, so it is
                        // stored next to the existing cache.
                        type = 1;
                        app.account.weiboSinceId = new StringBuilder(
                                String.valueOf(((StatusGroup) result.groups
                                        .get(0)).main.id)).toString();
                    }
                    // The whole response array is stored as a single block stamped with the
                    // current date.
                    ObdavioProviderDao.insertWeiboBlocks(jsonList,
                            app.account.userId,
                            DateFormatUtils.formatDate(new Date()),
                            type, activity);
                    // The account is saved so the moved ids persist.
                    ObdavioProviderDao.updateUser(app.account,
                            activity);
                }
            } catch (JsonException e) {
                e.printStackTrace();
                sendResult(4, null);
            }
        }

    }

    /**
     * A bundle is attached only when there is a result. Unlike the success path in loadPage, no
     * page flag is included.
     */
    private void sendResult(int what, Serializable result) {
        Message msg = new Message();
        msg.what = what;
        if (result != null) {
            Bundle data = new Bundle();
            data.putSerializable("bundle_rec_content", result);
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    @Override
    public final void run() {
        // Only type 0 consults the cache. Every other type goes straight to loadPage.
        if (type == 0) {
            if (pendingIds.size() > 0) { // using db data
                StatusGroupList result = new StatusGroupList();
                // Ids are taken from the end until at least 10 groups are gathered, and one block
                // may push the total past 10. Each consumed id is removed from the caller's list.
                while (pendingIds.size() > 0 && result.groups.size() < 10) {
                    StatusGroupList temp = ObdavioProviderDao
                            .getWeiboBlocks(((Integer) pendingIds
                                    .getLast()).intValue(), activity);
                    result.groups.addAll(temp.groups);
                    pendingIds.removeLast();
                }
                AppUtils.removeByIds(result, app.account.dislikeIds);
                // Cached groups are sent with code 1, and only if some remain after dislikeIds are
                // filtered out.
                if (result.groups.size() > 0)
                    sendResult(1, result);
                // Only flag "0" follows the cached page with a network load.
                if ("0".equals(pageFlag)) {
                    loadPage();
                }
            } else
                loadPage();
        } else {
            loadPage();
        }
    }
}
