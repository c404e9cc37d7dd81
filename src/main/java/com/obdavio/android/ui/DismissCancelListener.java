/*
 * Closes the dialog it is registered on whenever that dialog is cancelled, for example with the
 * back key.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {

	private TweetRelateActivity activity = null;

	DismissCancelListener(TweetRelateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
        dialog.dismiss();
	}
}
