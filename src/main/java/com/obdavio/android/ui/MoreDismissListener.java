/*
 * A dialog button listener that dismisses the dialog for whichever button is pressed; the stored
 * activity is not read.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;

final class MoreDismissListener implements DialogInterface.OnClickListener {
    private MoreActivity activity;

    MoreDismissListener(MoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
