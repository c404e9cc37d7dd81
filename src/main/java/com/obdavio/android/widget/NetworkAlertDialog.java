package com.obdavio.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obdavio.android.util.SetupPrefs;

/**
 * Tells the current network type at start. "不再提示" turns the notice off, the same setting
 * (pref_setting_notify_state_net) as the box in the settings screen.
 */
public class NetworkAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public NetworkAlertDialog(Context context, String networkType) {
		super(context);
		setMessage("当前网络: " + networkType);
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "不再提示", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_NEGATIVE) {
			SetupPrefs.getInstance(getContext()).putBoolean("pref_setting_notify_state_net", false);
		}
		dismiss();
	}
}
