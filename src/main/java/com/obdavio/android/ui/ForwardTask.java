/*
 * Reposts the forwarding screen's current tweet with the user's text and reports the outcome.
 * onPreExecute runs on the UI thread: it shows a progress dialog, keeps it in the activity's
 * shared progressDialog field and starts a 5000 ms timeout. doInBackground calls the write API off
 * the UI thread and returns 0 on success or 1 on failure. onPostExecute shows a toast for that
 * result; on success it also clears the editor and reloads page "0". It then cancels loading and
 * closes the dialog.
 */
package com.obdavio.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.statistic.logger.StatisticsReporter;

final class ForwardTask extends AsyncTask<String, Void, Integer> {

	private ListForwardActivity activity = null;
	
	ForwardTask(ListForwardActivity activity) {
		this.activity = activity;
	}

	@Override
    protected void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity,"请等待", "让转发飞一会");
        activity.applyWhiteText(activity.progressDialog.getWindow().getDecorView());
        activity.startTimeout(5000L);
    }

    @Override
    protected Integer doInBackground(String... text) {
    	// execute must be given at least one string, because only text[0] is sent as the repost
    	// text.
    	return forwardTweet(text);
    }

    @Override
    protected void onPostExecute(Integer result) {
    	if (result.intValue() == 0) {
			StatisticsReporter.logClick("forward");
    		Toast.makeText(activity, R.string.forward_success, Toast.LENGTH_SHORT).show();
    		activity.editor.setText("");
    		activity.loadPage("0");
    	} else {
    		Toast.makeText(activity, R.string.forward_failed, Toast.LENGTH_SHORT).show();
    	}
		activity.cancelLoading();
        // The null and isShowing checks let this run even if the dialog was already closed or
        // cleared elsewhere. Setting the field to null afterwards lets those checks catch a later
        // call.
        if ((activity.progressDialog != null) && activity.progressDialog.isShowing()) {
        	activity.progressDialog.dismiss();
        	activity.progressDialog = null;
        }
    }
    
    private Integer forwardTweet(String... text) {
    	String response = null;
    	ObdavioApplication app  = activity.obdavioApp;
		// The returned instance is not kept; this call is made with the account's tokens before
		// the static repost calls.
		StatusWriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// The comment checkbox chooses the flag string passed with the repost: "3" when checked,
		// "0" otherwise.
		if (activity.commentCheckBox.isChecked()) {
			response = StatusWriteApi.repostStatus(String.valueOf(activity.tweet.main.id), text[0], "3");
		} else {
			response = StatusWriteApi.repostStatus(String.valueOf(activity.tweet.main.id), text[0], "0");
		}
		JsonObject jsonObject = null;
		// The result is 0 only when the response is non-null, parses as JSON and parseStatus gives
		// a non-null Status. A null response, a parse exception or a null Status all end in 1.
		if (response != null) {
			try {
				jsonObject = new JsonObject(response);
				com.obdavio.android.model.Status status = com.obdavio.android.model.Status.parseStatus(jsonObject);
				if (status != null) {
					return 0;
				}
			} catch (JsonException ex) {
				ex.printStackTrace();
				return 1;
			}
		} else {
	    	return 1;
		}
		return 1;
    }
    

}
