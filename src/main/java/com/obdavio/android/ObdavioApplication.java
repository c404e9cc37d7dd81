package com.obdavio.android;

import android.app.Application;

import com.obdavio.android.lifecycle.CrashHandler;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.ImageLoadState;
import com.obdavio.android.util.SetupPrefs;

/**
 * The application object every screen reads: the current account and the
 * view values shared between screens and the image loader.
 */
public final class ObdavioApplication extends Application {
	/** The session of the signed-in user, or of the anonymous system account. */
	public Account account = new Account();

	/**
	 * Shared view values read by ImageLoader: imageSize = picture size setting
	 * (0 none, 1 original, 2 middle, 3 thumbnail), firstVisible / lastVisible =
	 * first and last visible list position, galleryPosition = gallery position.
	 */
	public final ImageLoadState imageLoadState = new ImageLoadState();

	/** Body text size in sp (setting font_size). */
	public int fontSize = 16;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().install();
		SetupPrefs prefs = SetupPrefs.getInstance(this);
		imageLoadState.imageSize = prefs.getInt("pref_setting_image_size", 3);
		fontSize = prefs.getInt("font_size", 16);
	}
}
