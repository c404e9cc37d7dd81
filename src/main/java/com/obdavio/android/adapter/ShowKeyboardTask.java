/*
 * Runnable that toggles the soft keyboard through the host SubscribeAdapter's activity;
 * toggleSoftInput shows a hidden keyboard and, with HIDE_NOT_ALWAYS, hides one not forced open.
 */
package com.obdavio.android.adapter;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardTask implements Runnable {
    
    private SubscribeAdapter host;

    ShowKeyboardTask(SubscribeAdapter host) {
        this.host = host;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) host.activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
