/*
 * Paints one opaque color onto its own surface and keeps that color in a static field shared by
 * all instances. When the surface is created, surfaceCreated sets the ready flag and calls
 * drawColor, which locks the holder canvas, fills it and posts it. The image views read the same
 * color through getBgColor to prefill their bitmaps.
 */
package com.sollario.smilplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sollario.smilplayer.PlayerActivity;

/**
 * Fills its surface with the background color.
 */
public class BackgroundSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = BackgroundSurfaceView.class.getSimpleName();

    private volatile boolean mIsSurfaceCreated = false;
    /**
     * Because this is static, setBgColor changes the color for every instance and for the image
     * views' next prefill. It repaints this surface only on the next surfaceCreated.
     */
    private static volatile int sBgColor = Color.BLACK;

    public BackgroundSurfaceView(Context context) {
        super(context);
        init();
    }

    public BackgroundSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BackgroundSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public static void setBgColor(int bgColor) {
        sBgColor = bgColor;
    }

    public static int getBgColor() {
        return sBgColor;
    }


    private void init() {
        // Opaque format, since the fill covers every pixel and needs no alpha.
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }

    private void drawColor(SurfaceHolder holder) {
        try {
            int cnt = 0;
            // Polls up to 200 times at 50 ms, about 10 seconds. When reached from surfaceCreated
            // the flag is already set, so the loop exits at once.
            while (!mIsSurfaceCreated && cnt < 200) {
                Thread.sleep(50);
                cnt++;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "wait surface exception", e);
        }

        if (!mIsSurfaceCreated) {
            Log.e(TAG, "Wait 10 secs, but still can not create ImageSurfaceView");
            PlayerActivity.failToPlay(0);
        }

        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            Log.e(TAG, "drawColor() Empty canvas");
            return;
        }
        // SRC mode replaces each pixel with the color, alpha included, instead of blending with
        // the old content.
        canvas.drawColor(sBgColor, PorterDuff.Mode.SRC);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        drawColor(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
