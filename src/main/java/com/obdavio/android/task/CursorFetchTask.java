/*
 * Fetches one page of comments addressed to the user, 20 per request, starting from the Paging's
 * cursor and page, and posts them to the Handler. A non-empty page is sent as code 0 with the
 * CommentList under "bundle_rec_content". A null reply, an empty list or a parse error all send
 * code 3 with no data. The same Paging object is updated afterwards, so handing it to a new task
 * continues after the last comment received.
 */
package com.obdavio.android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.Comment;
import com.obdavio.android.model.CommentList;
import com.obdavio.android.model.Paging;
import com.obdavio.android.service.microblog.StatusTimelineApi;

/**
 * Fetch the comment list by cursor
 */
public final class CursorFetchTask implements Runnable {
	private Handler handler;

	private ObdavioApplication app;

	/**
	 * Shared with the caller and written back by run(), so it must not be replaced between runs if
	 * paging should continue.
	 */
	private Paging request;

	private CommentList result;

	public CursorFetchTask(ObdavioApplication app, Handler handler,
			Paging request) {
		this.request = request;
		this.app = app;
		this.handler = handler;
	}

	public void run() {
		StatusTimelineApi.getInstance(app.account.accessToken,
				app.account.tokenSecret);

		// Page size is fixed at "20"; cursor and page come straight from the request.
		String response = StatusTimelineApi.getCommentsToMe(request.cursor, "20",
				String.valueOf(request.page));
		Message msg = new Message();

		if (response == null) {
			msg.what = 3;
			handler.sendMessage(msg);
		} else {
			try {
				result = CommentList.parseComments(new JsonArray(response));

				// An empty list is reported the same way as a failure, code 3, so the UI cannot
				// tell "no more comments" from an error.
				if (result.comments.size() > 0) {
					msg.what = 0;
					Bundle bundle = new Bundle();
					bundle.putSerializable("bundle_rec_content", result);
					msg.setData(bundle);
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

		// After a non-empty page, the cursor becomes the id of the last comment, so the next run
		// continues from there; the page number stays as it is.
		if (result != null && result.comments.size() > 0) {
			request.cursor = String.valueOf(((Comment) result.comments.get(result.comments.size() - 1)).id);
		}
	}

}
