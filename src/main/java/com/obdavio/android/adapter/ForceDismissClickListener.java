/*
 * Dialog button listener that uses reflection to set the mShowing field declared in the dialog's
 * superclass to true, then calls dismiss(). Any exception, such as a missing field, is printed and
 * swallowed.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

import java.lang.reflect.Field;

final class ForceDismissClickListener implements DialogInterface.OnClickListener {
    private SubscribeAdapter adapter;

    ForceDismissClickListener(SubscribeAdapter adapter) {
        this.adapter = adapter;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {

        try {
            // The field is looked up one class above the dialog's runtime class.
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // Mark the dialog as showing again so that dismiss() closes it
            field.set(dialog, true);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
