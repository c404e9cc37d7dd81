/*
 * Handles the OK button of KeywordAdapter's add-keyword dialog. It stages the typed word in the
 * adapter's pendingKeyword, then starts AddKeywordTask on a new thread with the adapter's
 * activity, handler and type. When no network is found, it posts message 72 to that handler
 * instead.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

import com.obdavio.android.model.Label;
import com.obdavio.android.task.AddKeywordTask;
import com.obdavio.android.util.AppUtils;

final class AddKeywordListener implements DialogInterface.OnClickListener {
    private KeywordAdapter adapter;
    private final EditText input;

    AddKeywordListener(KeywordAdapter adapter, EditText editText) {
        super();
        this.adapter = adapter;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A new Label replaces pendingKeyword on every click, even when the input is empty and
        // nothing is started.
        this.adapter.pendingKeyword = new Label();
        String keyword = this.input.getText().toString();

        if (keyword != null && keyword.length() > 0) {
            this.adapter.pendingKeyword.text = keyword;

            if (AppUtils.isNetworkAvailable(this.adapter.activity)) {
                new Thread(new AddKeywordTask(this.adapter.activity, this.adapter.handler, this.adapter.type, keyword)).start();
            } else {
                Message message = new Message();
                message.what = 72;     // no network available
                this.adapter.handler.sendMessage(message);
            }
        }
    }
}
