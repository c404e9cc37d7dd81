/*
 * Restores or creates the session account at startup while a loading popup is shown. If the saved
 * username has a local record with a uid, that record becomes app.account and message 20 is sent.
 * A blank username falls back to a stored system account or requests a new one, and if the saved
 * user has no record, message 19 is sent. loadUserSession ends by passing app.account to
 * Reporter.setUser.
 */
package com.obdavio.android.ui;

import android.os.AsyncTask;
import android.os.Message;

import com.obdavio.android.model.Account;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.statistic.upload.Reporter;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.LoginLoadingDialog;

final class MainLoadTask
        extends AsyncTask {
    private MainActivity activity;

    MainLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    private Void loadUserSession() {
        Message message = new Message();
        // The default "" means a missing preference is treated the same as a blank name.
        activity.savedUserName = SetupPrefs.getInstance(activity).getString("pref_username", "");
        // loggedOut is true when no username is stored (null or blank), and that path sets up a
        // system account.
        activity.loggedOut = (activity.savedUserName == null) || (activity.savedUserName.trim().equals(""));
        if (activity.loggedOut) {
            Message systemAccountMessage = new Message();
            // The system account is looked up by the name saved under the "sys_name" preference.
            Account storedAccount = ObdavioProviderDao.getUserByName(SetupPrefs.getInstance(activity).getString("sys_name", ""), activity);
            Account account = null;
            // With no local system account one is requested from the service; a null reply leaves
            // app.account unchanged and sends no message.
            if (storedAccount == null)
                try {
                    String response = ObdavioService.requestSystemAccount();
                    if (response != null) {
                        JsonObject jobj = new JsonObject(response);
                        account = new Account();
                        JsonObject result = jobj.getJsonObject("result");
                        account.userId = result.getString("uid");
                        account.accessToken = result.getString("token");
                        account.tokenSecret = result.getString("secret");
                        // When this account is installed below, its userName "sys_name" is what
                        // gets inserted and saved under the preference of the same name, so the
                        // next start's lookup finds this record.
                        account.userName = "sys_name";

                        // A logged-in account on app is kept; the system account replaces only one
                        // whose loggedIn is false.
                        if (!activity.app.account.loggedIn) {
                            activity.app.account = account;
                            systemAccountMessage.what = 19;
                            activity.handler.sendMessage(systemAccountMessage);
                        }
                        ObdavioProviderDao.insertUser(activity.app.account, activity);
                        SetupPrefs.getInstance(activity).putString("sys_name", activity.app.account.userName);
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            else if (!activity.app.account.loggedIn) {
                activity.app.account = storedAccount;
                systemAccountMessage.what = 19;
                activity.handler.sendMessage(systemAccountMessage);
            }
        }
        else {
            Account storedAccount = ObdavioProviderDao.getUserByName(activity.savedUserName, activity);
            // A stored user with a uid restores the session (message 20). Otherwise loggedOut is
            // set and message 19 is sent.
            if ((storedAccount != null) && (storedAccount.userId != null)) {
                activity.app.account = storedAccount;
                message.what = 20;
            } else {
                activity.loggedOut = true;
                message.what = 19;
            }
            activity.handler.sendMessage(message);
        }
        // Reached on each path through the method that does not throw, including those that sent
        // no message.
        Reporter.setUser(activity.app.account);
        return null;
    }

    protected final Object doInBackground(Object[] params) {
        return loadUserSession();
    }

    /**
     * Runs on the main thread after loadUserSession. The popup is dismissed only if it is still
     * showing, and only then is the return logged.
     */
    protected final void onPostExecute(Object result) {
        if ((activity.progressPopup != null) && (activity.progressPopup.isShowing())) {
            activity.progressPopup.dismiss();
            StatisticsReporter.logRequestBack("waiting_page");
        }
    }

    protected final void onPreExecute() {
        // The popup is created once and reused on later runs of the task.
        if (activity.progressPopup == null)
            activity.progressPopup = new LoginLoadingDialog(activity);
        activity.progressPopup.show();
        StatisticsReporter.logRequest("waiting_page");
    }
}
