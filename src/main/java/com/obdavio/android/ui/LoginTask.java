/*
 * Runs a login for LoginActivity off the main thread and reports the outcome to the activity's
 * handler in one message. A name already stored locally is rejected without a network call.
 * Otherwise the service reply is parsed and, on status 200 with a result object, the account on
 * appContext is replaced with the returned token, secret, uid and group id.
 */
package com.obdavio.android.ui;

import android.os.Message;

import com.obdavio.android.model.Account;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;

final class LoginTask implements Runnable {
    private LoginActivity activity;

    LoginTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Account storedAccount = ObdavioProviderDao.getUserByName(activity.name, activity);
            Message msg = new Message();
            // errNo is 0 on success, 1 on a failed or unreadable reply, and -1 when the name is
            // already stored; the switch below turns it into the message code.
            int errNo = 0;
            // A stored account for this name skips the login request and ends as message 74.
            if (storedAccount == null) {
                String response = ObdavioService.login(activity.name, activity.password);
                if (response != null) {
                    try {
                        JsonObject jobj = new JsonObject(response);
                        int status = jobj.getInt("status");
                        // A status other than 200, a missing result object, a null reply or a JSON
                        // error all end as errNo 1 and message 62.
                        if (status == 200) {
                            JsonObject result = jobj.getJsonObject("result");
                            if (result != null) {
                                activity.appContext.account = new Account();
                                activity.appContext.account.userName = activity.name;
                                activity.appContext.account.accessToken = result.getString("token");
                                activity.appContext.account.tokenSecret = result.getString("secret");
                                activity.appContext.account.userId = result.getString("uid");
                                // 未登录时添加的订阅，在登录后第一次打开订阅时发到服务器
                                activity.appContext.account.needSyncLocal = true;
                                activity.appContext.account.vipGroupId = result.getString("vip_group_id");

                                msg.what = 61;
                            } else {
                                errNo = 1;
                            }
                        } else {
                            errNo = 1;
                        }
                    } catch (JsonException e) {
                        e.printStackTrace();
                        errNo = 1;
                    }
                } else {
                    errNo = 1;
                }
            } else {
                errNo = -1;
            }
            // errNo 0 matches no case, so msg keeps the what = 61 set on success.
            switch (errNo) {
                case -1:
                    msg.what = 74;
                    break;
                case 1:
                    msg.what = 62;
                    break;
            }
            activity.handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            activity.cancelLoading();
            activity.dismissAuthProgressDialog();
        }
    }
}
