/*
 * Posts a comment reply for WriteWeiboActivity in the background and reports the outcome.
 * onPreExecute shows a progress dialog and starts a 5 s timeout. doInBackground sends the text in
 * params[0] and turns the reply into a code. onPostExecute shows a toast, finishes the activity on
 * success, then cancels the timeout and dismisses the dialog on both branches.
 */
package com.obdavio.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.statistic.logger.StatisticsReporter;

final class CommentTask
        extends AsyncTask<String, Void, Integer> {
    private WriteWeiboActivity activity;

    CommentTask(WriteWeiboActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns 0 when the reply parses and has no "error" value, -1 when it has one, and 1 when no
     * reply came back or it could not be parsed. For example, a reply {"error":"x"} gives -1.
     */
    private Integer sendComment(String[] params) {
        String response = null;
        // The return value is discarded; this call passes the account's token pair before the
        // static commentStatus call.
        StatusWriteApi.getInstance(activity.app.account.accessToken, activity.app.account.tokenSecret);
        // With no user on the activity no request is made, response stays null and the result is
        // 1.
        if (activity.user != null)
            response = StatusWriteApi.commentStatus(String.valueOf(activity.tweet.id), params[0], String.valueOf(activity.comment.id), "1", "0");
        Integer result = Integer.valueOf(0);
        if (response == null) {
            result = Integer.valueOf(1);
        } else
            try {
                JsonObject jsonObject = new JsonObject(response);
                if (jsonObject.isNull("error"))
                    result = Integer.valueOf(0);
                else
                    result = Integer.valueOf(-1);
            } catch (JsonException e) {
                e.printStackTrace();
                result = Integer.valueOf(1);
            }
        return result;
    }

    protected final Integer doInBackground(String... params) {
        return sendComment(params);
    }

    protected final void onPostExecute(Integer result) {
        // Only 0 counts as success; both -1 and 1 show the same failure toast.
        if (result.intValue() == 0) {
            StatisticsReporter.logClick("write_weibo");
            Toast.makeText(activity, R.string.comment_success, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.comment_failed, Toast.LENGTH_SHORT).show();
        }
        // Runs on both branches, after finish() on success, so the timeout is cancelled and a
        // showing dialog is dismissed either way.
        activity.cancelLoading();
        if ((activity.progressDialog != null) && (activity.progressDialog.isShowing())) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    protected final void onPreExecute() {
        activity.progressDialog = ProgressDialog.show(activity, "请等待", "让微博飞一会");
        activity.applyWhiteText(activity.progressDialog.getWindow().getDecorView());
        // A 5000 ms timeout, shorter than the 30 s that ActivityHandler starts for code 17.
        activity.startTimeout(5000L);
    }
}
