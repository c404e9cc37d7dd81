/*
 * Fetches one page of 20 mentions for the account, using request.cursor and request.page, and
 * posts 0 with the status groups, or 3 when none come back. The Paging object is shared with the
 * caller, and after a non-empty page its cursor moves to the last group's id.
 */
package com.obdavio.android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.Paging;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.StatusTimelineApi;

public final class PagedFetchTask implements Runnable {

    private ObdavioApplication app;
    private Handler handler;
    private Paging request;
    private StatusGroupList result;

    public PagedFetchTask(ObdavioApplication application,
                        Handler handler, Paging params) {
        request = params;
        app = application;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // One Message is built and sent on every path, and it carries a bundle only on success.
        Message msg = new Message();
        StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        String json = StatusTimelineApi.getMentions(request.cursor, "20", String.valueOf(request.page));
        if (json == null) {
        	msg.what = 3;
        	handler.sendMessage(msg);
        } else {
	        try {
	            JsonArray array = new JsonArray(json);
	            result = StatusGroupList.parseGroups(array);
	            if (result.groups.size() > 0) {
	                msg.what = 0;
	                Bundle b = new Bundle();
	                b.putSerializable("bundle_rec_content", result);
	                msg.setData(b);
	            } else {
	                msg.what = 3;
	            }
	            handler.sendMessage(msg);
	        } catch (JsonException e) {
	            e.printStackTrace();
	            // Bad JSON is reported as 3, the same code as an empty page; this task never posts
	            // 4.
	            msg.what = 3;
	            handler.sendMessage(msg);
	        }
        }
        // The cursor moves to the last group's id, so the next run asks for the mentions older than
        // it; the page number stays as it is.
        if ((result != null) && (result.groups.size() > 0)) {
            request.cursor = String.valueOf(((StatusGroup) result.groups.get(
                    result.groups.size() - 1)).main.id);
        }
    }
}
