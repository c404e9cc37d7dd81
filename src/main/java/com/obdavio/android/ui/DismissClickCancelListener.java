/*
 * Acts as both the button listener and the cancel listener of a dialog. In either case it calls
 * dismiss on the dialog it receives, whichever button was pressed.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

/**
 * Button and cancel handler that only closes the dialog.
 */
final class DismissClickCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private AbstractActivity activity;

    DismissClickCancelListener(AbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
