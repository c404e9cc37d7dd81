/*
 * Runs on the comment-list screen. onPreExecute shows a waiting dialog and starts a 5-second
 * timeout on the activity, doInBackground posts through StatusWriteApi off the main thread, and
 * onPostExecute reports the outcome and closes the dialog. The task reads and writes the
 * activity's progressDialog, editor, forward checkbox and tweet.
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

/**
 * Comments on the current tweet with the entered text, and reposts it too when the forward checkbox
 * is checked. 0 means success, and any other result shows the failure notice.
 */
final class CommentPostTask extends AsyncTask<String, Void, Integer> {

	private ListCommentActivity activity = null;

	CommentPostTask(ListCommentActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity, "请等待", "让评论飞一会");
		activity.applyWhiteText(activity.progressDialog.getWindow().getDecorView());
		activity.startTimeout(5000L);
	}

	@Override
	protected Integer doInBackground(String... text) {
		ObdavioApplication app = activity.app;
		StatusWriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		String id = String.valueOf(activity.tweet.main.id);
		String response = StatusWriteApi.commentStatus(id, text[0], null, "0", "0");
		// No reply and an unparseable reply both give 1, and a reply carrying "error" gives -1.
		// All three show the same failure notice.
		if (response == null) {
			return 1;
		}
		try {
			if (!new JsonObject(response).isNull("error")) {
				return -1;
			}
		} catch (JsonException e) {
			e.printStackTrace();
			return 1;
		}
		// The repost is sent only after the comment succeeded, and its reply is ignored, so the
		// result stays 0 whatever the repost returns.
		if (activity.forwardCheckBox.isChecked()) {
			StatusWriteApi.repostStatus(id, text[0], "0");
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result.intValue() == 0) {
			StatisticsReporter.logClick("comment");
			Toast.makeText(activity, R.string.comment_success, Toast.LENGTH_SHORT).show();
			activity.editor.setText("");
			// On success the editor is cleared and the list reloads from flag "0".
			activity.loadComments("0");
		} else {
			Toast.makeText(activity, R.string.comment_failed, Toast.LENGTH_SHORT).show();
		}
		activity.cancelLoading();
		// This checks for a dialog that is already cleared or no longer showing before dismissing
		// it and dropping the reference.
		if ((activity.progressDialog != null) && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
}
