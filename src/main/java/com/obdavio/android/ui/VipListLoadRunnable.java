package com.obdavio.android.ui;

import com.obdavio.android.service.VipListerenService;

/**
 * Loads the members of the VIP list (the microblog list vipGroupId) into account.vipList: message
 * 26 when it has members, 29 when the request fails or the list is empty.
 */
final class VipListLoadRunnable implements Runnable {
    private SettingListenActivity activity;

    VipListLoadRunnable(SettingListenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(VipListerenService.loadVipList(activity.app.account) ? 26 : 29);
    }
}
