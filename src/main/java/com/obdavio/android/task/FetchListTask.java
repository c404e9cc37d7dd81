/*
 * Runs one user search with the account's tokens and posts either the parsed users or an error
 * code to the Handler.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.UserList;
import com.obdavio.android.service.microblog.UserApi;

/**
 * Searches users by keyword and page, 20 per request. It posts 0 with the UserList, 3 when
 * there is no response, and 4 when the JSON cannot be parsed.
 */
public final class FetchListTask implements Runnable {
    private ObdavioApplication app;
    private Handler handler;
    private String keyword;
    private String page;

    public FetchListTask(Activity activity, Handler handler, String keyword, String page) {
        app = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
        this.keyword = keyword;
        this.page = page;
    }

    /**
     * Attaches the list under "bundle_rec_content" only when it is non-null, so codes 3 and 4
     * carry no data.
     */
    private void sendResult(int i, UserList l) {
        Message m = new Message();
        m.what = i;
        if (l != null) {
            Bundle b = new Bundle();
            b.putSerializable("bundle_rec_content", l);
            m.setData(b);
        }
        handler.sendMessage(m);
    }

    @Override
    public final void run() {

        // getInstance is called with the account's tokens and its return value is dropped before
        // the static search.
        UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        String json = UserApi.searchUsers(keyword, "20", page);
        
        if (json == null) {
        	sendResult(3, null);
        } else {
	        try {
	            JsonArray array = new JsonArray(json);
	            // A list that parses but is empty is still posted as 0, not 3.
	            sendResult(0, UserList.parseUsers(array));
	        } catch (JsonException e) {
	        	sendResult(4, null);
	            e.printStackTrace();
	        }
        }
    }
}
