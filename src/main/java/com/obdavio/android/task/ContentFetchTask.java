/*
 * Runs on a worker thread and fetches one page of the account's favorites with the account's token
 * pair, parses the JSON array into status groups and reports the outcome to the handler in a
 * single Message.
 */
package com.obdavio.android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.FavoriteApi;

/**
 * Fetches favorites for page and count. A null response, an empty list and bad JSON all give
 * what=3, so the handler cannot tell a failure from an empty result. Only a non-empty list gives 0
 * with data.
 */
public final class ContentFetchTask implements Runnable {
    private ObdavioApplication app;
    private Handler handler;
    private String page;
    private String count;

    public ContentFetchTask(ObdavioApplication app, Handler handler,
            String page, String count) {
        this.app = app;
        this.handler = handler;
        this.page = page;
        this.count = count;
    }

    @Override
    public final void run() {
        // The returned instance is discarded and the static getFavorites call follows, so any
        // setup getInstance does with the token pair happens before the request.
        FavoriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        String content = FavoriteApi.getFavorites(page, count);
        // One Message is built and each branch sends it once, so every run posts exactly one
        // message to the handler.
        Message msg = new Message();
        if (content == null) {
            msg.what = 3;
            handler.sendMessage(msg);
        } else {
            try {
                JsonArray json = new JsonArray(content);
                StatusGroupList list;
                list = StatusGroupList.parseGroups(json);
                if (list.groups.size() > 0) {
                    msg.what = 0;
                    Bundle data = new Bundle();
                    // A non-empty list travels under the "bundle_rec_content" key, the same key
                    // the other loader tasks use for their results.
                    data.putSerializable("bundle_rec_content", list);
                    msg.setData(data);
                } else {
                    msg.what = 3;
                }
                handler.sendMessage(msg);

            } catch (JsonException e) {
                e.printStackTrace();
                msg.what = 3;
                handler.sendMessage(msg);
            }

        }

    }

}
