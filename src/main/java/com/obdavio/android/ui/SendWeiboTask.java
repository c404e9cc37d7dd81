/*
 * Posts a status from the compose screen, with or without a picture, and reports the outcome.
 * onPreExecute shows a progress dialog in the activity's shared progressDialog field and starts a
 * 5000 ms timeout. sendWeibo runs off the UI thread and returns 0 when the server's reply parses
 * into a Status, and 1 otherwise. onPostExecute shows a toast for the result and closes the
 * compose screen on success. Whatever the result, it then cancels loading and dismisses the
 * dialog.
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

final class SendWeiboTask extends AsyncTask<String, Void, Integer> {

	private WriteWeiboActivity activity = null;

	SendWeiboTask(WriteWeiboActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity,
				"请等待", "让微博飞一会");
		activity.applyWhiteText(activity.progressDialog.getWindow().getDecorView());
		activity.startTimeout(5000L);
	}

	@Override
	protected final Integer doInBackground(final String... params) {
		// Only params[0] is used, so execute needs at least the message text.
		return sendWeibo(params);
	}

	@Override
	protected final void onPostExecute(final Integer result) {
		int res = result.intValue();
		if (res == 0) {
			StatisticsReporter.logClick("write_weibo");
			Toast.makeText(activity, R.string.send_success,
					Toast.LENGTH_SHORT).show();
			// Closing the screen on success goes through WriteWeiboActivity.finish, which also
			// logs the leave.
			activity.finish();
		} else if (res == 1) {
			Toast.makeText(activity, R.string.send_failed,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.pic_more_big,
					Toast.LENGTH_SHORT).show();
		}
		activity.cancelLoading();
		// The null and isShowing checks allow for the dialog having been closed already. The field
		// is then set to null so later checks see it gone.
		if (activity.progressDialog != null
				&& activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}

	private Integer sendWeibo(final String... params) {
		String response = null;
		ObdavioApplication app = (ObdavioApplication) activity.getApplication();
		StatusWriteApi.getInstance(app.account.accessToken,
				app.account.tokenSecret);
		// hasImage and imagePath are set together in the activity's onActivityResult. With a
		// picture, the text and file path go to the image upload; without one, only the text is
		// posted.
		if (activity.hasImage) {
			response = StatusWriteApi.uploadStatusWithImage(params[0],
					activity.imagePath);
		} else {
			response = StatusWriteApi.updateStatus(params[0]);
		}
		// null means there was no response.
		if (response == null) {
			return 1;
		}
		try {
			JsonObject jsonObject = new JsonObject(response);
			com.obdavio.android.model.Status tweet = com.obdavio.android.model.Status.parseStatus(jsonObject);
			// Success needs a non-null parsed Status. A JSON exception or a null Status both give
			// 1.
			if (tweet != null) {
				return 0;
			}
		} catch (JsonException ex) {
			ex.printStackTrace();
			return 1;
		}
		return 1;
	}

}
