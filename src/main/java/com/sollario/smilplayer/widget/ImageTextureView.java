/*
 * Follows the same bitmap-then-post drawing contract as ImageSurfaceView, but targets a
 * TextureView. When the SurfaceTexture becomes available, a Surface is wrapped around it and a
 * waiting endDraw is released through wait/notify on mLock. beginDraw lazily creates one
 * screen-sized bitmap prefilled with the shared background color. endDraw blocks until the surface
 * exists, then copies the bitmap onto the Surface with a SRC paint. The destroy callback releases
 * the Surface and clears the flag.
 */
package com.sollario.smilplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.sollario.smilplayer.PlayerActivity;

/**
 * TextureView based {@link DrawCanvas}: drawing goes into a screen-sized bitmap
 * which is then posted to a Surface on the view's SurfaceTexture.
 */
public class ImageTextureView extends TextureView implements TextureView.SurfaceTextureListener, DrawCanvas {

    private static final String TAG = ImageTextureView.class.getSimpleName();

    private volatile Bitmap mBitmap = null;
    private volatile Canvas mReusedCanvas = null;
    private volatile boolean mIsSurfaceCreated = false;
    private Paint mPaint = null;

    /**
     * Monitor shared by endDraw and onSurfaceTextureAvailable to hand off surface readiness.
     */
    private Object mLock = new Object();
    /** For rendering canvas on TextureView */
    private SurfaceTexture mSurfaceTexture = null;

    /**
     * Wraps mSurfaceTexture, and endDraw locks and posts through it to draw into the texture.
     */
    private Surface mSurface = null;
    
    /** for debug */
    private volatile int mDebugFileIdx = 0;

    public ImageTextureView(Context context) {
        super(context);
        init();
    }

    public ImageTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        mPaint = new Paint();
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }


    @Override
    public Canvas beginDraw() {
        // Created once and reused, so drawing accumulates across frames; the background fill
        // happens only on this first call.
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
        Log.v(TAG, "endDraw -- start");
        try {
            // The flag is checked while holding mLock, and the available callback notifies while
            // holding it. A notify therefore cannot fall between the check and the wait.
            synchronized (mLock) {
                if (!mIsSurfaceCreated) {
                    // A single timed wait of up to 10 seconds. The flag is checked again below
                    // because the wait can also end by timeout or interruption.
                    mLock.wait(10000);
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "wait surface exception", e);
        }

        if (!mIsSurfaceCreated) {
            Log.e(TAG, "Wait 10 secs, but still can not create BackgroundSurfaceView");
            PlayerActivity.failToPlay(0);
            // Returns after reporting failure, since mSurface is null until a texture is
            // available.
            return;
        }
        // A null dirty rect requests the whole surface.
        Canvas holderCanvas = mSurface.lockCanvas(null);
        if (holderCanvas == null) {
            Log.e(TAG, "lockCanvas() can not lock canvas");
            return;
        }
        holderCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
        mSurface.unlockCanvasAndPost(holderCanvas);
        Log.v(TAG, "endDraw -- end");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");
        mSurfaceTexture = st;
        mSurface = new Surface(mSurfaceTexture);
        // The flag is set before notifying, so the woken endDraw sees it true when it checks
        // again.
        mIsSurfaceCreated = true;
        synchronized (mLock) {
            // notify wakes only one waiting thread.
            mLock.notify();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        mIsSurfaceCreated = false;
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        mSurfaceTexture = null;
        // Returning true lets TextureView release the SurfaceTexture itself; this view drops its
        // references above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureUpdated");
        // Nothing to do here
    }

    @Override
    public View getDrawView() {
        return this;
    }

    @Override
    public boolean isSurfaceView() {
        return false;
    }
}
