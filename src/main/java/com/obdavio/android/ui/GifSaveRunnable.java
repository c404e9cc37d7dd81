/*
 * Copies a GIF file into the image save directory under the given name, then sends message 76 with
 * the saved path to the activity's handler. If opening, reading or writing fails, it prints a
 * stack trace and sends no message.
 */
package com.obdavio.android.ui;

import android.os.Message;

import com.obdavio.android.util.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class GifSaveRunnable implements Runnable {
    private ShowGIFActivity activity;
    private final File file;
    private final String fileName;

    GifSaveRunnable(ShowGIFActivity activity, File file, String fileName) {
        this.activity = activity;
        this.file = file;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        File saveFile = new File(ImageLoader.getSaveDirectory(), fileName);
        try (FileInputStream in = new FileInputStream(file);
                FileOutputStream out = new FileOutputStream(saveFile)) {
            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            while (true) {
                int readLen = in.read(buffer);
                if (readLen <= 0)
                    break;
                out.write(buffer, 0, readLen);
            }
            // Closing here, before the message is sent, makes the copy complete on disk by the
            // time the handler gets the path; the automatic close that follows runs on streams
            // that are already closed.
            in.close();
            out.close();
            Message message = new Message();
            message.what = 76;
            message.obj = saveFile.toString();
            activity.handler.sendMessage(message);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
