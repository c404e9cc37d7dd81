package com.obdavio.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Waiting box shown while the session is restored at start and while a login runs.
 */
public class LoginLoadingDialog extends ProgressDialog {

	public LoginLoadingDialog(Activity activity) {
		super(activity);
		setMessage("请稍候...");
	}
}
