/*
 * Clickable span for a user name: a click opens UserInfoOtherActivity with the User as
 * intent_user, and the span draws in text_blue without underline.
 */
package com.obdavio.android.span;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obdavio.android.R;
import com.obdavio.android.model.User;
import com.obdavio.android.ui.UserInfoOtherActivity;

public final class UserLinkSpan extends ClickableSpan {

	private User user;
	private Activity activity;

	public UserLinkSpan(User user, Activity activity) {
		super();
		this.user = user;
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {

		Intent intent = new Intent(activity, UserInfoOtherActivity.class);
		intent.putExtra("intent_user", user);
		// On a user page, that page is finished first, so following links replaces the page
		// instead of stacking one per user; startActivity is still called on the finishing
		// activity.
		if (activity instanceof UserInfoOtherActivity) {
			activity.finish();
		}
		activity.startActivity(intent);
	}

	public void updateDrawState(TextPaint ds) {
		// The color is looked up from resources on every draw, using the activity held by the
		// span.
		ds.setColor(activity.getResources().getColor(R.color.text_blue));
		ds.setUnderlineText(false);
	}

}
