package com.obdavio.android.ui;

import android.os.Handler;

import com.obdavio.android.util.ImageLoader;

import java.io.File;

/**
 * Deletes the files of the image cache. Message 37 reports the progress (arg1 = file count, arg2 =
 * files done), then message 36 carries the MB freed as a Float.
 */
final class CacheClearRunnable implements Runnable {
    private AbstractActivity activity;

    CacheClearRunnable(AbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Handler handler = activity.handler;
        File cacheDirectory = ImageLoader.getCacheDirectory();
        File[] files = cacheDirectory == null ? null : cacheDirectory.listFiles();
        long freed = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            long size = files[i].length();
            if (files[i].delete()) {
                freed += size;
            }
            handler.sendMessage(handler.obtainMessage(37, files.length, i + 1));
        }
        // MB with two decimals, e.g. 1,572,864 bytes gives 1.5.
        handler.sendMessage(handler.obtainMessage(36, Float.valueOf(Math.round(freed * 100f / 1024 / 1024) / 100f)));
    }
}
