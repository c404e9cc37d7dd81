/*
 * Dialog button listener that closes the dialog it was clicked in, whichever button was pressed.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

/**
 * 关闭对话框的点击事件
 * 
 */

final class DismissClickListener implements DialogInterface.OnClickListener {

    private TagGridAdapter adapter;

    /**
     * 构造函数
     */
    DismissClickListener(TagGridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
