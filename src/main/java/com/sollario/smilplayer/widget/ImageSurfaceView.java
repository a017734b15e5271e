/*
 * Draws images into an off-screen, screen-sized bitmap and copies it to this view's transparent
 * surface on request. Callers take the bitmap's canvas from beginDraw and draw on it. endDraw then
 * waits for surfaceCreated to set the ready flag, locks the holder, draws the bitmap with a SRC
 * paint and posts it. The bitmap is created once and never cleared, so each frame starts from the
 * previous content. setState chooses whether the surface sits on top of the window or as a media
 * overlay.
 */
package com.sollario.smilplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sollario.smilplayer.PlayerActivity;

/**
 * For drawing images. Drawing goes into a screen-sized bitmap which is then
 * posted to this view's own Surface. The Z-order of the Surface is set by
 * {@link #setState(int)}.
 */
public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DrawCanvas {

    private static final String TAG = ImageSurfaceView.class.getSimpleName();

    public static final int INT_STATE_Z_ON_TOP = 0;
    public static final int INT_STATE_MEDIA_OVERLAY = 1;
    public static final int INT_STATE_INIT = -1;

    private volatile Bitmap mBitmap = null;
    private volatile Canvas mReusedCanvas = null;
    private volatile boolean mIsSurfaceCreated = false;
    private Paint mPaint = null;
    
    /**
     * Represents the Z-order state of this Surface
     */
    private int mState = INT_STATE_INIT;

    private volatile int mDebugFileIdx = 0;

    public ImageSurfaceView(Context context) {
        super(context);
        init();
    }

    public ImageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public int getState() {
        return mState;
    }

    public void setState(int aState) {
        Log.v(TAG, "setState(): " + aState);
        // Repeated values return early. mState starts at INT_STATE_INIT, so the first call from
        // init always applies the media-overlay settings.
        if (aState == mState)
            return;
        mState = aState;
        // An unknown value is still stored in mState but changes no Z-order flag.
        switch (mState) {
        case INT_STATE_Z_ON_TOP:
            // Each branch sets both flags, clearing the one the other mode turned on.
            setZOrderMediaOverlay(false);
            setZOrderOnTop(true);
            break;
        case INT_STATE_MEDIA_OVERLAY:
            setZOrderMediaOverlay(true);
            setZOrderOnTop(false);
            break;

        default:
            Log.e(TAG, "setState UNKNOWN");
            break;
        }
    }

    private void init() {
        setState(INT_STATE_MEDIA_OVERLAY);

        // Transparent surface format
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // The callback drives mIsSurfaceCreated through surfaceCreated and surfaceDestroyed, and
        // endDraw waits on that flag.
        getHolder().addCallback(this);
        mPaint = new Paint();
        // SRC transfer makes the bitmap's pixels, alpha included, replace the surface contents in
        // endDraw rather than blend over them.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public Canvas beginDraw() {
        // Created only on the first call; later calls return the same canvas without clearing it.
        // For example, a 1920x1080 screen keeps a single ARGB_8888 bitmap of about 8.3 MB for the
        // view's life. It is prefilled with the shared background color so undrawn areas match
        // BackgroundSurfaceView.
        if (mReusedCanvas == null) {
            // Reuse the canvas, need to Repeatedly draw with the same Surface
            Point screenSize = PlayerActivity.getScreenSize();
            mBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Config.ARGB_8888);
            mReusedCanvas = new Canvas(mBitmap);
            mReusedCanvas.drawColor(BackgroundSurfaceView.getBgColor(), PorterDuff.Mode.SRC);
        }
        return mReusedCanvas;
    }

    @Override
    public void endDraw() {
        try {
            int cnt = 0;
            // Polls every 50 ms up to 200 times, giving the 10 second limit named in the log
            // message.
            while (!mIsSurfaceCreated && cnt < 200) {
                Thread.sleep(50);
                cnt++;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "wait surface exception", e);
        }

        if (!mIsSurfaceCreated) {
            Log.e(TAG, "Wait 10 secs, but still can not create BackgroundSurfaceView");
            PlayerActivity.failToPlay(0);
        }
        // mBitmap is created only in beginDraw, so endDraw depends on beginDraw having run first.
        Canvas holderCanvas = getHolder().lockCanvas();
        if (holderCanvas == null) {
            Log.e(TAG, "lockCanvas() can not lock canvas");
            return;
        }
        holderCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
        getHolder().unlockCanvasAndPost(holderCanvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "ImageSurfaceViewCreated");
        mIsSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Clearing the flag makes the next endDraw wait again until a new surface is created.
        mIsSurfaceCreated = false;
    }

    @Override
    public View getDrawView() {
        return this;
    }

    @Override
    public boolean isSurfaceView() {
        return true;
    }
}
