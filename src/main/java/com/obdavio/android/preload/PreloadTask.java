package com.obdavio.android.preload;

import android.app.Activity;
import android.os.Handler;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.util.SetupPrefs;

final class PreloadTask implements Runnable {

	private Activity activity;
	private Handler handler;
	private ImagePreloader loader;
	private boolean preloadOriginal;
	private boolean preloadThumb;

	public PreloadTask(ImagePreloader loader, Activity activity,
			Handler handler, boolean preloadOriginal, boolean preloadThumb) {
		this.loader = loader;
		this.activity = activity;
		this.handler = handler;
		this.preloadOriginal = preloadOriginal;
		this.preloadThumb = preloadThumb;
	}

	@Override
	public final void run() {
		// The activity's Application must be ObdavioApplication, or this cast throws.
		ObdavioApplication application = (ObdavioApplication) activity
				.getApplication();
		ImagePreloader.fetchTimelines(loader, activity, handler, application.account,
				preloadOriginal, preloadThumb);
		// A cancelled preload fetches no pictures.
		if (Thread.currentThread().isInterrupted())
			return;

		// Runs after fetchTimelines. Channel caching uses the stored size, 3 when the preference is
		// unset.
		SetupPrefs setupPrefs = SetupPrefs.getInstance(activity);
		int preloadSize = setupPrefs.getInt("pref_preload_size_image", 3);
		ImagePreloader.preloadImages(loader, activity, handler, preloadOriginal,
				preloadThumb, preloadSize);
	}
}
