/*
 * Loads a page of reposts of one source status and reports to the handler with code 0 plus the
 * groups and page flag, or code 3 when there are none. On a non-empty page it first moves the
 * shared SyncState: sinceId takes the first group's main id, maxId takes the last group's main id,
 * and count goes up by one. A later flag "1" request then continues from maxId.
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
import com.obdavio.android.model.SyncState;
import com.obdavio.android.service.microblog.StatusTimelineApi;

import java.io.Serializable;

public final class RecordPageTask implements Runnable {
    private ObdavioApplication app;
    private Handler handler;
    private StatusGroupList result;
    private String pageFlag;
    private SyncState paging;
    private String sourceId;
    /**
     * The instance is kept here, but the timeline requests themselves are static calls.
     */
    private StatusTimelineApi api;

    public RecordPageTask(Activity activity, Handler handler,
            SyncState paging, String pageFlag, String sourceId) {
        this.app = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
        this.pageFlag = pageFlag;
        this.sourceId = sourceId;
        this.paging = paging;
    }

    /**
     * The page flag, a String, is stored with putSerializable and only travels when there is a
     * result.
     */
    private void sendResult(int what, Serializable result) {
        Message msg = new Message();
        msg.what = what;
        if (result != null) {
            Bundle data = new Bundle();
            data.putSerializable("bundle_rec_content", result);
            data.putSerializable("bundle_rec_pageflag", pageFlag);
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    @Override
    public final void run() {
        String content = null;
        api = StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        // Flag "0" is a first load of 50 with no cursors. Flag "1" loads the next 20 older than
        // maxId. Any other flag leaves content null.
        if ("0".equals(pageFlag))
            content = StatusTimelineApi.getRepostTimeline(sourceId, null, null, "50",
                    null);
        else if ("1".equals(pageFlag))
            content = StatusTimelineApi.getRepostTimeline(sourceId, null,
                    String.valueOf(paging.maxId), "20", null);
        // A null response sends the failure code 4, like a parse error.
        if (content == null)
            sendResult(4, null);
        else {
            try {
                result = StatusGroupList
                        .parseGroups(new JsonArray(content));
                if (result != null) {
                    int size = result.groups.size();
                    if (size > 0) {
                        // Both cursors come from the main status of the boundary groups in the
                        // parsed order.
                        paging.sinceId = ((StatusGroup) result.groups
                                .get(0)).main.id;
                        paging.maxId = ((StatusGroup) result.groups
                                .get(size - 1)).main.id;
                        // count counts non-empty pages loaded, for example 0 becomes 1 after the
                        // first.
                        paging.count = paging.count + 1;
                    }
                }
                // The cursors are moved before the page is handed on, so a next request uses them.
                if (result == null || result.groups.size() <= 0)
                    sendResult(3, null); // no record
                else
                    sendResult(0, result); // get record
            } catch (JsonException e) {
                sendResult(4, null);
                e.printStackTrace();
            }
        }
    }
}
