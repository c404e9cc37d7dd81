/*
 * Fetches the hourly trends with the account's token pair, parses the JSON object into a list of
 * trends and posts it to the handler as code 0, or code 4 for a null response or a JSONException.
 * This task uses org.json rather than the app's own JSON classes.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.Trend;
import com.obdavio.android.service.microblog.TrendApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrendListTask implements Runnable {
    private ObdavioApplication app;
    private Handler handler;

    public TrendListTask(Activity activity, Handler handler) {
        this.app = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
    }

    @Override
    public final void run() {
        TrendApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        String content = TrendApi.getHourlyTrends("0");
        Message msg = new Message();
        if (content == null) {
            msg.what = 4;
            handler.sendMessage(msg);
        } else {
            try {
                JSONObject json = new JSONObject(content);
                // Whatever parseTrends returns is sent as code 0. Unlike the other loaders, there
                // is no separate code for an empty list.
                ArrayList list = Trend.parseTrends(json);
                msg.what = 0;
                Bundle data = new Bundle();
                data.putSerializable("bundle_rec_content",
                        list);
                msg.setData(data);
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = 4;
                handler.sendMessage(msg);
            }

        }
    }

}
