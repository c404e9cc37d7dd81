/*
 * Dialog button listener bound to one list position: any click asks SubscribeAdapter to
 * unsubscribe the entry at that position, whichever button was pressed.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

final class UnsubscribeClickListener implements DialogInterface.OnClickListener {
    private SubscribeAdapter adapter;
    /**
     * Set once at construction and never changed.
     */
    private final int position;

    UnsubscribeClickListener(SubscribeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The request runs before the clicked dialog closes.
        SubscribeAdapter.requestUnsubscribe(adapter, position);
        dialog.dismiss();
    }
}
