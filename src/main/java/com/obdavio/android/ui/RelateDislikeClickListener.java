package com.obdavio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.util.AppUtils;

import java.util.Date;

/**
 * Records the tweet as disliked and adds its id to the session's dislike ids. It then returns it
 * to the caller with result 103 and finishes.
 */
final class RelateDislikeClickListener implements DialogInterface.OnClickListener {
	
	private TweetRelateActivity activity = null;
	
	RelateDislikeClickListener(TweetRelateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// For a logged-in account the dislike (action 2) is also sent to the app's server.
		if (activity.app.account.loggedIn) {
			activity.likeTweet(2);
		}
		ObdavioProviderDao.insertDislike(activity.app.account.userId, activity.tweetItem.id, AppUtils.formatDate(new Date()), activity);
		activity.app.account.dislikeIds.add(activity.tweetItem.id);
		Intent intent = new Intent();
        intent.putExtra("intent_tweet", activity.tweet);
        activity.setResult(103, intent);
		activity.finish();
	}

}
