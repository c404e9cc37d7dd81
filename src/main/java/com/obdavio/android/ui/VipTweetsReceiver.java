package com.obdavio.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdavio.android.model.StatusGroupList;

/**
 * Receives a pushed tweet list. It hides the warning buttons and puts the tweets at position 0,
 * before the adapter's data.
 */
final class VipTweetsReceiver extends BroadcastReceiver {
	
	private ListVipActivity activity = null;


	VipTweetsReceiver(ListVipActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		StatusGroupList tweets = (StatusGroupList) intent.getSerializableExtra("intent_tweets");
		
		activity.warnButton.setVisibility(View.GONE);
		activity.warnBottomButton.setVisibility(View.GONE);
		activity.topReturnButton.setVisibility(View.VISIBLE);
		
		// The intent must carry a StatusGroupList under intent_tweets.
		activity.adapter.insertTweets(0, tweets.groups);
	} 

}
