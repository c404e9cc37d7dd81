package com.obdavio.android.ui;

/**
 * Reports the ignore list. It is kept in the account (ActionTask moves users in and out of it), so
 * there is nothing to fetch: message 27 when it has users, 30 when it is empty.
 */
final class IgnoreListCheckRunnable implements Runnable {
    private SettingListenActivity activity;

    IgnoreListCheckRunnable(SettingListenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(activity.app.account.ignoreList.users.size() > 0 ? 27 : 30);
    }
}
