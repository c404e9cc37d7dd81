/*
 * A dialog button listener that starts LoginActivity from the given activity and then dismisses
 * the dialog, whichever button it is attached to.
 */
package com.obdavio.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class LoginRedirectClickListener implements DialogInterface.OnClickListener {
    private AbstractActivity activity;

    LoginRedirectClickListener(AbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
        dialog.dismiss();
    }
}
