/*
 * Dialog button listener that only dismisses the dialog it was clicked in; the button index is
 * never read.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

final class SubscribeDismissClickListener implements DialogInterface.OnClickListener {
    private SubscribeAdapter adapter;

    SubscribeDismissClickListener(SubscribeAdapter adapter) {
        this.adapter = adapter;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
