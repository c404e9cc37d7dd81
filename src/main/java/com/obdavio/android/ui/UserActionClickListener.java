package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * Runs the action captured at creation, whichever button was pressed, then closes
 * the dialog.
 */
final class UserActionClickListener implements DialogInterface.OnClickListener {

	private final int action;
	private UserInfoOtherActivity activity = null;

	UserActionClickListener(UserInfoOtherActivity activity, int action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.requestListenAction(action);
		dialog.dismiss();
	}

}
