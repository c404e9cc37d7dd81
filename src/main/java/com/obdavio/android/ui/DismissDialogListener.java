/*
 * Closes the dialog when the button it is attached to is clicked, whichever button that is.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

	private UserInfoOtherActivity activity = null;
	
	DismissDialogListener(UserInfoOtherActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

}
