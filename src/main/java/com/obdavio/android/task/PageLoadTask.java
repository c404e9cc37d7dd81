/*
 * Fetches one page of 20 statuses from a user's timeline and posts them to the Handler: 0 with the
 * groups, 3 for no reply or no groups, 4 for bad JSON. After a non-empty page it moves
 * request.maxId to the last group and request.sinceId to the first. The caller's SyncState object
 * is shared with this task, so these ids set where the next request starts.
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

public final class PageLoadTask implements Runnable {

    private ObdavioApplication app;
    private Handler handler;
    /**
     * Shared with the caller and updated in place at the end of run().
     */
    private SyncState request;
    private StatusGroupList result;
    private String userId;

    public PageLoadTask(Activity activity, Handler handler, SyncState request, String userId) {
        this.app = ((ObdavioApplication) activity.getApplication());
        this.request = request;
        this.handler = handler;
        this.userId = userId;
    }

    private void sendResult(int i, Serializable s) {
        Message m = new Message();
        m.what = i;
        if (s != null) {
            Bundle b = new Bundle();
            b.putSerializable("bundle_rec_content", s);
            m.setData(b);
        }
        handler.sendMessage(m);
    }

    @Override
    public final void run() {
        StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        // request.count is sent as the page argument; the older pages follow from maxId alone.
        String json = StatusTimelineApi.getUserTimeline(userId, "0", 
        		String.valueOf(request.maxId), "20", String.valueOf(request.count), "0", "0");
        if (json == null) {
        	sendResult(3, null);
        } else {
        	try {
        		JsonArray array = new JsonArray(json);
                result = StatusGroupList.parseGroups(array);
                // An empty page posts 3 and leaves maxId and sinceId as they were, since len is 0
                // below.
                if ((result == null) || (result.groups.size() <= 0)) {
                    sendResult(3, null);
                } else {
                    // The message is posted before maxId and sinceId change.
                    sendResult(0, result);
                }

                if (result != null) {
                    int len = result.groups.size();
                    if (len > 0) {
                        request.maxId = ((StatusGroup) result.groups
                                .get(len - 1)).main.id;
                        request.sinceId = ((StatusGroup) result.groups.get(0)).main.id;
                    }
                }
            } catch (JsonException e) {
                // A parse failure reports 4 and leaves maxId and sinceId as they were.
                sendResult(4, null);
            }
        }
    }
}
