package com.obdavio.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.obdavio.android.statistic.logger.StatisticsReporter;

/**
 * Marks the main activity as logged in, reports the session with 200, and sends message 20 to its
 * handler.
 */
final class MainLoginReceiver extends BroadcastReceiver {

	private MainActivity activity = null;

	MainLoginReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		StatisticsReporter.logResponse(activity.app.account, activity.app.account.userId, 200);
		activity.loggedOut = false;
		Message statusMessage = new Message();
		statusMessage.what = 20;
		activity.handler.sendMessage(statusMessage);
	}

}
