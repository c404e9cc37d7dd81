package com.obdavio.android.ui;

import android.os.Message;

final class MainStatusRunnable implements Runnable {
    private MainActivity activity;

    MainStatusRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // The upgrade check runs on this thread. Message 80 is posted only when there is upgrade
        // info and its updateState is not zero.
        activity.upgradeInfo = activity.checkUpgrade();
        if ((activity.upgradeInfo != null) && (activity.upgradeInfo.updateState != 0)) {
            Message message = new Message();
            message.what = 80;
            activity.handler.sendMessage(message);
        }
    }
}
