/*
 * Dispatches messages that reach an AbstractActivity's handler. Codes 17, 18 and 72 drive the
 * progress dialog and the network dialog kept on the activity, and every other code is passed to
 * the activity's own handleMessage. The progress dialog shown for 17 and dismissed for 18 lives in
 * activity.progressDialog, which the activity's tasks also set and clear, so the show and dismiss
 * calls can come from different places.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

final class ActivityHandler extends Handler {
    /**
     * The activity whose dialog fields and timeout this handler drives; handleMessage runs on the
     * thread of the handler's looper.
     */
    final AbstractActivity activity;

    ActivityHandler(AbstractActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        // Codes not listed below fall through to the activity, so the activity can handle its own
        // message codes.
        switch (message.what) {
            default:
                activity.handleMessage(message);
                return;
            case 17:
                // Title and content come from the message's data bundle under these two keys, so a
                // sender must put both strings in the bundle.
                activity.progressDialog = ProgressDialog.show(activity, message.getData().getString("bundle_rec_loading_title"), message.getData().getString("bundle_rec_loading_content"));
                activity.progressDialog.getWindow().setGravity(Gravity.CENTER);
                activity.applyWhiteText(activity.progressDialog.getWindow().getDecorView());
                // Starts a 30000 ms (30 s) timeout once the dialog is up; code 18 stops it through
                // cancelLoading.
                activity.startTimeout(30000L);
                return;
            case 18:
                activity.cancelLoading();
                // The field is cleared only after a dismiss, so a second code 18 finds null and
                // skips the dismiss.
                if ((activity.progressDialog != null) && (activity.progressDialog.isShowing())) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                return;
            case 72:
                // The builder is created once and kept on the activity, so later code 72 messages
                // show a dialog from the same builder without setting its buttons again.
                if (activity.dialogBuilder == null) {
                    activity.dialogBuilder = new AlertDialog.Builder(activity);
                    activity.dialogBuilder.setMessage("网络不可用,请设置网络连接");
                    activity.dialogBuilder.setPositiveButton("确定", new NetworkSettingsClickListener(this));
                    // A null listener on the negative button only closes the dialog.
                    activity.dialogBuilder.setNegativeButton("取消", null);
                }
                activity.dialogBuilder.show();
                return;
        }
    }
}
