// Stand-in for PinchToZoom (com.bogdwellers.pinchtozoom): a small replacement written for this
// app, with only the members it calls. Two fingers scale the ImageView's matrix about their
// midpoint and move it with them; one finger pans.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix matrix = new Matrix();
    private float[] last = new float[3];

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView image = (ImageView) view;
        if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Start from the matrix the current scale type draws with, so the image does not jump.
            matrix.set(image.getImageMatrix());
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(matrix);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            float[] now = fingers(event, -1);
            matrix.postTranslate(now[0] - last[0], now[1] - last[1]);
            if (now[2] > 0 && last[2] > 0) matrix.postScale(now[2] / last[2], now[2] / last[2], now[0], now[1]);
            image.setImageMatrix(matrix);
            last = now;
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            last = fingers(event, -1);
            if (last[2] > 0) view.getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Go on from the fingers that stay down.
            last = fingers(event, event.getActionIndex());
        }
        return true;
    }

    // The midpoint of the first two fingers down (leaving out the one at index skip) and their
    // distance, which is 0 for a single finger.
    private static float[] fingers(MotionEvent event, int skip) {
        float[] x = new float[2], y = new float[2];
        int n = 0;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i == skip) continue;
            x[n] = event.getX(i);
            y[n] = event.getY(i);
            n++;
        }
        if (n < 2) return new float[]{x[0], y[0], 0};
        return new float[]{(x[0] + x[1]) / 2, (y[0] + y[1]) / 2, (float) Math.hypot(x[0] - x[1], y[0] - y[1])};
    }
}
