package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * Runs the action for the position captured at creation, whichever button was pressed, then closes
 * the dialog.
 */
final class UserActionClickListener implements DialogInterface.OnClickListener {

	private final int position;
	private UserInfoOtherActivity activity = null;

	UserActionClickListener(UserInfoOtherActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.requestListenAction(position);
		dialog.dismiss();
	}

}
