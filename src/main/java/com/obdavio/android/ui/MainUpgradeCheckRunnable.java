package com.obdavio.android.ui;

import android.os.Looper;
import android.os.Message;

final class MainUpgradeCheckRunnable implements Runnable {
    private MainActivity activity;

    MainUpgradeCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Posted to the main looper, it hands itself to a worker thread, where the upgrade check
        // runs. Message 80 is posted only when there is upgrade info and its number is not zero.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(this).start();
            return;
        }
        activity.upgradeInfo = activity.checkUpgrade();
        if ((activity.upgradeInfo != null) && (activity.upgradeInfo.kind != 0)) {
            Message message = new Message();
            message.what = 80;
            activity.handler.sendMessage(message);
        }
    }
}
