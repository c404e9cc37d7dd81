package com.obdavio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.util.AppUtils;

import java.util.Date;

final class TweetDislikeClickListener implements DialogInterface.OnClickListener {
    private WeiboTweetActivity activity;

    TweetDislikeClickListener(WeiboTweetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For a logged-in account the dislike (action 2) is also sent to the app's server.
        if (activity.app.account.loggedIn) {
            activity.likeTweet(2);
        }
        // The id is then recorded with today's date, both through the provider and in the
        // in-memory set.
        ObdavioProviderDao.insertDislike(activity.app.account.userId, activity.tweet.main.id, AppUtils.formatDate(new Date()), activity);
        activity.app.account.dislikeIds.add(Long.valueOf(activity.tweet.main.id));
        Intent returnIntent = new Intent();
        returnIntent.putExtra("intent_tweet", activity.tweet);
        // Result code 103 hands the tweet back to the caller.
        activity.setResult(103, returnIntent);
        activity.finish();
    }
}
