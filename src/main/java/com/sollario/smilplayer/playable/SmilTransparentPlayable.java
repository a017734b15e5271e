/*
 * Paints this element's area on the shared image surface. While the element is active, the area is
 * cleared to transparent. Otherwise it is filled with the background colour.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.sollario.smilplayer.widget.BackgroundSurfaceView;

import java.net.URL;

public abstract class SmilTransparentPlayable extends SmilVisiblePlayable {

    public static final String TAG = SmilTransparentPlayable.class.getSimpleName();

    /**
     * SRC mode replaces the destination pixels, alpha included, instead of blending over them. The
     * colour is read once, when the class loads.
     */
    private final static Paint sBGPaint = new Paint();

    static {
        sBGPaint.setColor(BackgroundSurfaceView.getBgColor());
        sBGPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    protected SmilTransparentPlayable(Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath) {
        super(aContext, aBundle, aNodeId, aUrlPath);
    }

    @Override
    public void drawImageSurfaceView(Canvas aCanvas, Rect aDirtyRect) {
        Log.v(TAG, "drawImageSurfaceView() " + mNodeId + " invalid:" + mIsInvalid );

        if (mIsInvalid) {
            return;
        }
        if (aCanvas == null) {
            Log.e(TAG, "drawImageSurfaceView() canvas is empty for " + mNodeId);
            return;
        }
        // A null dirty rect, as passed by the one-argument drawImageSurfaceView, means a full
        // redraw and skips this overlap test.
        if (aDirtyRect != null && !Rect.intersects(mDrawRect, aDirtyRect)) {
            Log.e(TAG, "drawImageSurfaceView() " + mNodeId + " draw rect " + mDrawRect + " has no intersects with dirty rect " + aDirtyRect);
            return;
        }
        // while the element is active, clear its area to transparent; otherwise fill it with the background
        if (mState == PLAYABLE_STATE_START
                || mState == PLAYABLE_STATE_SHOW
                || mState == PLAYABLE_STATE_REFRESH) {
            Rect dstRect = getDstRect(mDrawRectBaseOnCanvas, mRegionRect, aDirtyRect);
            Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " dirty" + aDirtyRect + " draw transparent at " + dstRect);
            aCanvas.drawRect(dstRect, sTransparentPaint);

        } else {
            // In INIT or STOP state, the whole canvas-based draw rect is painted with the
            // background, not just the dirty part.
            aCanvas.drawRect(mDrawRectBaseOnCanvas, sBGPaint);
        }
    }
}
