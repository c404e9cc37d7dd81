package com.obdavio.android.adapter;

import android.content.DialogInterface;

final class SubscribeDismissClickListener implements DialogInterface.OnClickListener {
    private SubscribeAdapter dialog;

    SubscribeDismissClickListener(SubscribeAdapter adapter) {
        dialog = adapter;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The parameter dialog shadows the field, so this closes the clicked dialog.
        dialog.dismiss();
    }
}
