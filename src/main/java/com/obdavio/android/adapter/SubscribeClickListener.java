/*
 * Handles a click on the keyword dialog of the host SubscribeAdapter. It rejects a keyword already
 * among the current account's subscriptions, then checks length and quote characters. Finally it
 * starts AddKeywordTask on the host's worker thread or reports the network or login state to the
 * host handler. Invalid input keeps the dialog open and shakes the input field.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.task.AddKeywordTask;
import com.obdavio.android.util.AppUtils;

import java.lang.reflect.Field;

final class SubscribeClickListener implements DialogInterface.OnClickListener {
    private final EditText      keywordInput;

    private SubscribeAdapter host;

    SubscribeClickListener(SubscribeAdapter host, EditText keywordInput) {
        this.host = host;
        this.keywordInput = keywordInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String keyword = keywordInput.getText().toString();
        // Matching is exact and case-sensitive against each subscription's query; a duplicate
        // closes the dialog and only shows a toast.
        for (int i = 0; i < host.application.account.subscriptions.items.size(); i++) {
            if (((SearchRequest) host.application.account.subscriptions.items.get(i)).query.equals(keyword)) {
                new ForceDismissClickListener(host).onClick(dialog, which);
                Toast.makeText(host.activity, "您已经订阅了此频道", Toast.LENGTH_SHORT)
                        .show();
                return;//如果已经订阅了本条频道 则不再订阅
            }
        }
        // Accepts 1 to 20 characters: an empty or 21-character keyword falls to the else branch
        // and keeps the dialog open.
        if (keyword != null && keyword.length() > 0 && keyword.length() <= 20) {
            // An earlier invalid entry left mShowing false; close the dialog for this one, as for a
            // duplicate above.
            new ForceDismissClickListener(host).onClick(dialog, which);
            if (keyword.contains("'")) {
                Toast.makeText(host.activity, "对不起，订阅词不能有 ' 和 \" 字符",
                        Toast.LENGTH_LONG).show();
            } else if (keyword.contains("\"")) {
                Toast.makeText(host.activity, "对不起，订阅词不能有 ' 和 \" 字符",
                        Toast.LENGTH_LONG).show();
            } else {
                if (host.application.account.loggedIn) {
                    if (AppUtils.isNetworkAvailable(host.activity)) {
                        // Only one AddKeywordTask runs at a time: a new thread starts only when
                        // the host has none or its last one has finished.
                        if (host.worker == null || !host.worker.isAlive()) {
                            host.worker = new Thread(new AddKeywordTask(
                                    host.activity, host.handler, "sub", keyword));
                            host.worker.start();
                        } else {
                            Toast.makeText(host.activity, "对不起，正在请求网络 请稍候...",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without a network connection, message 72 goes to the host handler
                        // instead of a request.
                        Message msg = new Message();
                        msg.what = 72;
                        host.handler.sendMessage(msg);
                    }
                } else {
                    // When logged out, message 51 carries the keyword in obj so the handler
                    // receives it.
                    Message msg = new Message();
                    msg.what = 51;
                    msg.obj = keyword;
                    host.handler.sendMessage(msg);
                }
            }
        } else {
            try {
                // keep the dialog open so the user can correct the input
                Field field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, false);
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Shakes the input field to flag the rejected keyword.
            Animation shake = AnimationUtils.loadAnimation(host.activity,
                    R.anim.shake);
            keywordInput.startAnimation(shake);
        }
    }
}
