/*
 * Runs once on a worker thread. It sets up the trend API with the account's token pair, fetches
 * the named trend's statuses as a JSON array, parses them into status groups held in result, and
 * passes the outcome to the handler through sendResult.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.TrendApi;

import java.io.Serializable;

/**
 * Loads the statuses of the trend with this name. It sends 0 with a non-empty list, 3 when the parse
 * gives null or no groups, and 4 for a null response or bad JSON.
 */
public final class TrendStatusesTask implements Runnable {
    private ObdavioApplication app;
    private Handler handler;
    private String trendName;
    private StatusGroupList result;

    public TrendStatusesTask(Activity activity, Handler handler, String trendName) {
        this.handler = handler;
        this.trendName = trendName;
        this.app = (ObdavioApplication) activity.getApplication();
    }

    /**
     * A bundle is attached only when there is a result, so codes 3 and 4 arrive with no data.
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
        TrendApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        String content = TrendApi.getTrendStatuses(this.trendName);
        if (content == null)
            sendResult(4, null);
        else {
            try {
                // The field is overwritten on each run. A null parse and an empty list both lead
                // to code 3 below.
                result = StatusGroupList.parseGroups(new JsonArray(
                        content));
                if (result == null)
                    sendResult(3, null); // no record
                else if (result.groups.size() > 0)
                    sendResult(0, result); // get record
                else
                    sendResult(3, null); // no record
            } catch (JsonException e) {
                // The failure is posted before the trace is printed.
                sendResult(4, null);
                e.printStackTrace();
            }
        }
    }
}
