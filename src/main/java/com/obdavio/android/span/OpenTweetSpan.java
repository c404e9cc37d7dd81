/*
 * Clickable text span that opens WeiboTweetActivity for one entry of a StatusGroupList. It passes
 * the StatusGroup at position and the position itself as extras, and starts the activity for a
 * result with request code 103, so the calling activity gets the outcome in onActivityResult. It
 * draws without underline and keeps the default color.
 */
package com.obdavio.android.span;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.ui.WeiboTweetActivity;

/**
 * 开微博的span
 */
public final class OpenTweetSpan extends ClickableSpan {

	private StatusGroupList tweets; //整个列表
	private Activity activity;
	private int position; //这个是当前微博

	public OpenTweetSpan(Activity activity, StatusGroupList tweets, int position) {
		super();
		this.tweets = tweets;
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(activity, WeiboTweetActivity.class);
		// Reads the list at click time, so position must still be valid for the list when the user
		// taps.
		intent.putExtra("intent_tweet", (StatusGroup) tweets.groups.get(position));
		intent.putExtra("intent_tweet_position", position);
		activity.startActivityForResult(intent, 103);
	}

	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}

}
