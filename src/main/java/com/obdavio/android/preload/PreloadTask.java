package com.obdavio.android.preload;

import android.app.Activity;
import android.os.Handler;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.util.SetupPrefs;

final class PreloadTask implements Runnable {

	private Activity activity;
	private Handler handler;
	private ImagePreloader loader;
	private boolean loadRecommend;
	private boolean loadSubscriptions;

	public PreloadTask(ImagePreloader loader, Activity activity,
			Handler handler, boolean loadRecommend, boolean loadSubscriptions) {
		this.loader = loader;
		this.activity = activity;
		this.handler = handler;
		this.loadRecommend = loadRecommend;
		this.loadSubscriptions = loadSubscriptions;
	}

	@Override
	public final void run() {
		// The activity's Application must be ObdavioApplication, or this cast throws.
		ObdavioApplication application = (ObdavioApplication) activity
				.getApplication();
		ImagePreloader.fetchTimelines(loader, activity, handler, application.account,
				loadRecommend, loadSubscriptions);
		// A cancelled preload fetches no pictures, and ends on message 35 after its own 33.
		if (Thread.currentThread().isInterrupted()) {
			handler.sendEmptyMessage(35);
			return;
		}

		// Runs after fetchTimelines. Channel caching uses the stored size, 3 when the preference is
		// unset.
		int imageSize = SetupPrefs.getInstance(activity).getInt("pref_preload_size_image", 3);
		ImagePreloader.preloadImages(loader, activity, handler, loadRecommend,
				loadSubscriptions, imageSize);
	}
}
