/*
 * Closes its dialog when the button it is set on is pressed, whatever the button index is.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	private TweetRelateActivity activity = null;

	DismissClickListener(TweetRelateActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
	}

}
