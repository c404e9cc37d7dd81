package com.obdavio.android.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the picture of ShowPicActivity with one finger and zooms it with two, through the image
 * matrix of picView. A tap without movement still clicks the view, which closes the screen.
 */
final class ImageTouchListener implements View.OnTouchListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final ShowPicActivity activity;
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float startSpacing;
    private int mode = NONE;

    ImageTouchListener(ShowPicActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            matrix.set(activity.picView.getImageMatrix());
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            startSpacing = ShowPicActivity.getFingerSpacing(event);
            // Fingers closer than 10 px are taken as one touch.
            if (startSpacing > 10f) {
                savedMatrix.set(matrix);
                mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                activity.lastScale = activity.scale;
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                matrix.set(savedMatrix);
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
            } else if (mode == ZOOM) {
                float ratio = ShowPicActivity.getFingerSpacing(event) / startSpacing;
                matrix.set(savedMatrix);
                matrix.postScale(ratio, ratio, mid.x, mid.y);
                activity.scale = activity.lastScale * ratio;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mode == DRAG && Math.abs(event.getX() - start.x) < 10 && Math.abs(event.getY() - start.y) < 10) {
                v.performClick();
            }
            mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        }
        activity.picView.setImageMatrix(matrix);
        return true;
    }
}
