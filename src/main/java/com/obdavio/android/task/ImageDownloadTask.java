package com.obdavio.android.task;

import android.os.Message;

import com.obdavio.android.ui.AbstractActivity;
import com.obdavio.android.util.FileHelper;
import com.obdavio.android.util.ImageLoader;

/**
 * Downloads a picture (a GIF) into the cache, reporting progress with 79, then wraps it in the
 * HTML page of the given type (1 tweet body, 2 retweet footer, 3 full screen) and sends its URL
 * with 75, the type in arg1.
 */
public final class ImageDownloadTask implements Runnable {
	private String url;

	private int type;

	private AbstractActivity activity;

	public ImageDownloadTask(String url, int type, AbstractActivity activity) {
		this.url = url;
		this.type = type;
		this.activity = activity;
	}

	public void run() {
		String path = ImageLoader.getImagePath(url, activity.handler);
		String page = path == null ? null : FileHelper.createImageHtmlFile(path, type, activity);
		if (page != null) {
			Message msg = new Message();
			msg.what = 75;
			msg.obj = page;
			msg.arg1 = type;
			activity.handler.sendMessage(msg);
		}
	}
}
