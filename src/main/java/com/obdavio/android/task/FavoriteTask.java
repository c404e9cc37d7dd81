/*
 * Performs one favorite add or remove with the signed-in account's tokens, shows a wait dialog
 * while it runs, and posts only a message code to the Handler.
 */
package com.obdavio.android.task;

import android.os.Handler;
import android.os.Message;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Status;
import com.obdavio.android.service.microblog.FavoriteApi;
import com.obdavio.android.ui.AbstractActivity;

/**
 * Adds a favorite for statusId when add is true and removes it otherwise. It sends 39 or 40 for
 * add success or failure, and 77 or 78 for remove.
 */
public final class FavoriteTask implements Runnable {

    private String statusId;
    private AbstractActivity activity;
    private boolean add;
    private ObdavioApplication app;
    private Handler handler;

    public FavoriteTask(AbstractActivity activity, Handler handler, String statusId, boolean add) {
        this.handler = handler;
        this.activity = activity;
        app = (ObdavioApplication) activity.getApplication();
        this.statusId = statusId;
        this.add = add;
    }

    private void sendCode(int what) {
        Message m = new Message();
        m.what = what;
        handler.sendMessage(m);
    }

    @Override
    public final void run() {
        // The loading indicator is shown from whatever thread runs this task; each result path
        // below ends at dismissLoading.
        activity.showLoading(null, activity.getString(R.string.wait));
        String json = null;
        if (add) {
        	// The returned instance is discarded; the call is made with the account's token and
        	// secret before the static request.
        	FavoriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        	json = FavoriteApi.addFavorite(statusId);
        } else {
        	FavoriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        	json = FavoriteApi.removeFavorite(statusId);
        }
        if (json != null) {
        	try {
        		JsonObject obj = new JsonObject(json);
        		// Success is judged only by whether the reply parses to a Status, not by any field
        		// inside it.
        		Status status = Status.parseStatus(obj);
        		// A reply that parses to a null status counts as failure.
        		if (status != null) {
                    if (add) {
                        sendCode(39);
                    } else {
                        sendCode(77);
                    }
                } else {
                    sendCode(add ? 40 : 78);
                }
            } catch (JsonException e) {
                e.printStackTrace();
                // Malformed JSON is reported with the same failure code as a missing reply.
                if (add) {
                    sendCode(40);
                } else {
                    sendCode(78);
                }
            }
        } else {
            if (add) {
                sendCode(40);
            } else {
                sendCode(78);
            }
        }
        activity.dismissLoading();
    }
}
