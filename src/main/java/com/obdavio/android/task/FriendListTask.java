/*
 * Loads one page of a user's friends after a one-second pause and reports to the handler. It sends
 * code 2 with a classified UserList and the next cursor, code 3 when page is 0 or "users" is null,
 * and code 41 for a null response or bad JSON. A page of 0 makes no request at all.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.UserList;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.util.AppUtils;

public final class FriendListTask implements Runnable {
    private int page;
    private String userId;
    private Handler handler;
    private ObdavioApplication app;
    /**
     * Fixed page size, sent to the API as the string "15".
     */
    private int pageSize = 15;

    public FriendListTask(Activity activity, Handler handler, String userId,
            int page) {
        this.page = page;
        this.userId = userId;
        this.app = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            // An interrupt only prints its trace, and the load still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A page of 0 is reported as code 3 with no request and no bundle data.
        if (page != 0) {
            UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);
            String content = UserApi.getFriends(this.userId, String
                    .valueOf(this.page), String.valueOf(this.pageSize));
            Message msg = new Message();
            
            if (content == null) {
                msg.what = 41;
                handler.sendMessage(msg);
            } else {
                try {
                    JsonObject json = new JsonObject(content);
                    Bundle data = new Bundle();
                    // When "users" is null the code is 3, but the next cursor is still read and
                    // sent in the bundle.
                    if (json.isNull("users"))
                        msg.what = 3;
                    else {
                        UserList result = UserList.parseUsers(json
                                .getJsonArray("users"));
                        // The parsed users pass through classifyItems with the application, and
                        // its output, not the raw parse, is what the handler receives.
                        UserList list = AppUtils.classifyItems(app, result);
                        msg.what = 2;
                        data.putSerializable("bundle_rec_content", list);
                    }
                    // A missing "next_cursor" throws before the message is sent, so the catch
                    // resends it as 41 with no data attached.
                    data.putInt("bundle_rec_next_page",
                            json.getInt("next_cursor"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (JsonException e) {
                    e.printStackTrace();
                    msg.what = 41;
                    handler.sendMessage(msg);
                }
            }
        } else {
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);
        }

    }

}
