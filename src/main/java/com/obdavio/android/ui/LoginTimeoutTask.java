/*
 * Sleeps delayMillis, then interrupts the activity's login thread and closes the auth progress
 * dialog. Interrupting this task during the sleep cancels the timeout and does nothing else.
 */
package com.obdavio.android.ui;

final class LoginTimeoutTask implements Runnable {
    private LoginActivity activity;
    private final long delayMillis;

    LoginTimeoutTask(LoginActivity activity, long delayMillis) {
        this.activity = activity;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMillis);
            activity.loginThread.interrupt();
            activity.dismissAuthProgressDialog();
        } catch (InterruptedException e) {

        }
    }
}
