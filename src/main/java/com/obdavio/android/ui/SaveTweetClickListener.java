package com.obdavio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.util.AppUtils;

import java.util.Date;

/**
 * Records the tweet as disliked and adds its id to the session's favourite ids. It then returns it
 * to the caller with result 103 and finishes.
 */
final class SaveTweetClickListener implements DialogInterface.OnClickListener {
	
	private TweetRelateActivity activity = null;
	
	SaveTweetClickListener(TweetRelateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		// An earlier saved tweet is cleared before the new record is written.
		if (activity.app.session.tweetSaved) {
			activity.clearSaved();
		}
		ObdavioProviderDao.insertDislike(activity.app.session.userId, activity.tweetItem.id, AppUtils.formatDate(new Date()), activity);
		activity.app.session.favouriteIds.add(activity.tweetItem.id);
		Intent intent = new Intent();
        intent.putExtra("intent_tweet", activity.tweet);
        activity.setResult(103, intent);
		activity.finish();
	}

}
