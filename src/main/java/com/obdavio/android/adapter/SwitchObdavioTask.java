/*
 * Runs AccountAdapter.switchAccount for the chosen account on the AsyncTask worker thread. Back on
 * the UI thread, it sets the activity result and finishes the activity.
 */
package com.obdavio.android.adapter;

import android.os.AsyncTask;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.Account;
import com.obdavio.android.statistic.logger.StatisticsReporter;

/**
 * Switches the active account to item in the background, then finishes the activity with result
 * 102 and reports it.
 */
final class SwitchObdavioTask extends AsyncTask {

    private AccountAdapter adapter;
    private final Account item;
    private final ObdavioApplication app;

    SwitchObdavioTask(AccountAdapter adapter, Account account, ObdavioApplication obdavioApplication) {
        super();
        this.adapter = adapter;
        this.item = account;
        this.app = obdavioApplication;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        this.adapter.switchAccount(this.item, this.app);
        // The result is always 0, so the check in onPostExecute always passes; it is autoboxed to
        // Integer for the cast there.
        return 0;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (((Integer) result).intValue() == 0) {
            this.adapter.activity.setResult(102);
            this.adapter.activity.finish();
            StatisticsReporter.logResponse(this.item, "", 0);
        }
    }
}
