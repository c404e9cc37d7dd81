package com.obdavio.android.ui;

import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.UserList;
import com.obdavio.android.service.microblog.UserApi;

/**
 * Loads the members of the VIP list (the microblog list vipGroupId) into account.vipList: message
 * 26 when it has members, 29 when the request fails or the list is empty.
 */
final class ListenStartRunnable implements Runnable {
    private SettingListenActivity activity;

    ListenStartRunnable(SettingListenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Account account = activity.app.account;
        UserApi.getInstance(account.accessToken, account.tokenSecret);
        String content = UserApi.getListMembers("-1", account.userId, account.vipGroupId);
        int what = 29;
        if (content != null) {
            try {
                UserList members = UserList.parseUsers(new JsonObject(content).getJsonArray("users"));
                if (members != null && members.users.size() > 0) {
                    account.vipList.users.clear();
                    account.vipList.users.addAll(members.users);
                    what = 26;
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        activity.handler.sendEmptyMessage(what);
    }
}
