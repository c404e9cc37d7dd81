package com.obdavio.android.adapter;

import android.content.DialogInterface;

final class UnsubscribeClickListener implements DialogInterface.OnClickListener {
    private SubscribeAdapter dialog;
    private final int position;

    UnsubscribeClickListener(SubscribeAdapter dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // this.dialog is the adapter. Subscribing runs before the clicked dialog closes.
        SubscribeAdapter.syncSubscription(this.dialog, position);
        dialog.dismiss();
    }
}
