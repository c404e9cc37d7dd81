/*
 * Streams the download in 4096-byte chunks from a URLConnection into a file named after the URL's
 * last path segment. Each step is posted to MainActivity's handler. The progress value in arg1 is
 * a running byte count, which the receiver can compare with the size sent first.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the upgrade file (upgradeInfo.url) into the app directory. Messages: 58 total size
 * (arg1), 56 bytes so far (arg1), 55 done (the File under intent_download_file), 57 failed. An
 * interrupt stops it without a message.
 */
final class ApkDownloadRunnable implements Runnable {
    private MainActivity activity;

    ApkDownloadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Handler handler = activity.handler;
        String url = activity.upgradeInfo.url;
        try {
            URLConnection connection = new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on unchanged.
            handler.sendMessage(handler.obtainMessage(58, connection.getContentLength(), 0));
            // For example, a URL ending in /update/app.apk is saved as app.apk in the app
            // directory, replacing any file of that name.
            File file = new File(ImageLoader.getAppDirectory(), url.substring(url.lastIndexOf('/') + 1));
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int done = 0;
            int count;
            // Checks the interrupt flag before every read, so a cancel takes effect within one
            // chunk.
            while (!Thread.currentThread().isInterrupted() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                handler.sendMessage(handler.obtainMessage(56, done, 0));
            }
            out.close();
            in.close();
            // After an interrupt the partly written file stays on disk and no 55 is sent.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Message message = handler.obtainMessage(55);
            Bundle data = new Bundle();
            data.putSerializable("intent_download_file", file);
            message.setData(data);
            handler.sendMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
            // An IO error while connecting, reading or writing sends 57 in place of the later
            // messages.
            handler.sendEmptyMessage(57);
        }
    }
}
