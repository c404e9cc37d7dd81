/*
 * Waits delayMillis on the thread that runs it, then calls dismissLoading on the activity. An
 * interrupt during the wait dismisses at once instead of waiting out the rest.
 */
package com.obdavio.android.ui;

final class DelayedActionRunnable implements Runnable {
    private AbstractActivity activity;
    private final long delayMillis;

    DelayedActionRunnable(AbstractActivity activity, long delayMillis) {
        this.activity = activity;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMillis);
            activity.dismissLoading();
        } catch (InterruptedException e) {
            activity.dismissLoading();
        }
    }
}
