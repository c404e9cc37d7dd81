package com.obdavio.android.adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.Account;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.util.SetupPrefs;

/**
 * Removes the account at position from the adapter and from stored users. With removeAll set, the
 * current account is also reset and replaced.
 */
final class RemoveObdavioTask extends AsyncTask {

    private AccountAdapter adapter;
    private final boolean removeAll;
    private final int position;
    private final Account item;
    private final ObdavioApplication app;
    private int count;

    RemoveObdavioTask(AccountAdapter adapter, boolean removeAll, int position, Account account, ObdavioApplication obdavioApplication) {
        super();
        this.adapter = adapter;
        this.removeAll = removeAll;
        this.position = position;
        this.item = account;
        this.app = obdavioApplication;
    }

    @Override
    protected final void onPreExecute() {
        // The row leaves the list on the UI thread, so the list never lays out a list that
        // shrinks under it. The count is read before the removal.
        this.count = this.adapter.getCount();
        this.adapter.accounts.remove(this.position);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected final Object doInBackground(Object... args) {
        Account account;

        boolean over = false;
        
        if (this.removeAll) {
            // A count of 2 switches to no account and finishes the activity with result 101.
            ObdavioProviderDao.deleteUser(this.item.userId, this.adapter.activity);
            this.app.account = new Account();
            if (this.count == 2) {
                over = true;
                // no stored user is left: the next start restores the anonymous account
                SetupPrefs.getInstance(this.adapter.activity).putString("pref_username", "");
                StatisticsReporter.logResponse(null, "", 1);
            } else {
                // fall back to the first remaining account
                account = (Account) this.adapter.getItem(0);
                this.adapter.switchAccount(account, this.app);
                StatisticsReporter.logResponse(account, "", 0);
            }
        } else {
            ObdavioProviderDao.deleteUser(this.item.userId, this.adapter.activity);
        }
        
        // The flag is handed to onPostExecute, which runs on the UI thread.
        return Boolean.valueOf(over);
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean over = (Boolean) result;
        
        ((NotificationManager) this.adapter.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        this.adapter.notifyDataSetChanged();
        this.adapter.activity.dismissLoading();
        
        if (over) {
            // Reloads the account named by the "sys_name" preference as the current one.
            this.app.account = ObdavioProviderDao.getUserByName(SetupPrefs.getInstance(this.adapter.activity).getString("sys_name", ""), this.adapter.activity);
            this.adapter.activity.setResult(101);
            this.adapter.activity.finish();
        } else {
            this.adapter.activity.setResult(102);
        }
    }
}
