/*
 * Dialog button listener that, on any click, has the ImagePreloader singleton cancel preloading
 * tied to the TagGridAdapter's handler.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

import com.obdavio.android.preload.ImagePreloader;

/**
 * 确认按钮的点击事件
 * 
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {

    private TagGridAdapter adapter;

    /**
     * 构造函数
     */
    ConfirmClickListener(TagGridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ImagePreloader.getInstance().cancelPreload(adapter.handler);
    }

}
