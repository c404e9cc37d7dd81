package com.obdavio.android.ui;

import android.content.DialogInterface;

import com.obdavio.android.model.UserList;

/**
 * "确定" of the cancel-follow confirmation: starts the cancel action for the ticked users.
 */
final class UserSelectClickListener implements DialogInterface.OnClickListener {
    private SettingListenActivity activity;
    private UserList users;
    private int action;

    UserSelectClickListener(SettingListenActivity activity, UserList users, int action) {
        this.activity = activity;
        this.users = users;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startAction(action, users);
    }
}
