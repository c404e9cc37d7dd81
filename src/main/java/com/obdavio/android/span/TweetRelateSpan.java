/*
 * Clickable span that opens TweetRelateActivity for one StatusGroup. It passes the status, a
 * relate type and a list position as extras, and starts the activity for a result with request
 * code 103. It draws without underline and keeps the default color.
 */
package com.obdavio.android.span;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.ui.TweetRelateActivity;

public final class TweetRelateSpan extends ClickableSpan {

	private StatusGroup tweet;
	private Activity activity;
	/**
	 * relateType goes out unchanged as intent_more_relate_type. position goes out as
	 * intent_tweet_position, the same key OpenTweetSpan uses.
	 */
	private int relateType, position;

	public TweetRelateSpan(int relateType, StatusGroup tweet, int position, Activity activity) {
		this.tweet = tweet;
		this.activity = activity;
		this.relateType = relateType;
		this.position = position;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(activity, TweetRelateActivity.class);
		intent.putExtra("intent_tweet", tweet);
		intent.putExtra("intent_more_relate_type", relateType);
		intent.putExtra("intent_tweet_position", position);
		activity.startActivityForResult(intent, 103);
	}

	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}

}
