/*
 * Shows one image of a SMIL presentation on a surface canvas, decoding it on a background task
 * into a bitmap sized for its draw rect. The constructor reads only the image bounds, works out
 * which source pixels are visible, and queues the decode at medium priority. start() raises that
 * priority to high, and a draw before the decode finishes raises it to critical and waits for it.
 * The decode reuses a downsized copy cached per node id, or else decodes the source and writes
 * such a copy. stop() lowers the priority again and parks valid instances in a soft-reference pool
 * that newInstance draws from.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.task.BGTask;
import com.sollario.smilplayer.task.BGTaskHandler;
import com.sollario.smilplayer.widget.BackgroundSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;

public class SmilImagePlayable extends SmilVisiblePlayable {

    private static final String TAG = SmilImagePlayable.class.getSimpleName();

    private static final String MIME_JPG = "image/jpeg";
    private static final String MIME_PNG = "image/png";

    /**
     * Keyed by node id; soft references let the garbage collector reclaim parked instances, so
     * newInstance must handle a cleared reference.
     */
    private static volatile SparseArray<SoftReference<SmilImagePlayable>> sRecycledPool = new SparseArray<>();

    private static final Paint sBGPaint = new Paint();
    private static final Paint sBitmapPaint;

    /**
     * Written by the decode task and read by the drawing and lifecycle methods on other threads,
     * hence volatile. It becomes true even when decoding failed and mBitmap stayed null.
     */
    private volatile boolean mHasDecodedBitmap = false;
    private final String mMimeType;
    /**
     * Visible part of the image in source pixel coordinates, clamped to the source size.
     */
    private final Rect mDecodeRect;
    private volatile Bitmap mBitmap = null;

    private static volatile SparseIntArray sColorPool;

    /* decodeTask */
    private final Runnable mDecodeRunnable = new Runnable() {

        @Override
        public void run() {
            // Cache file is named after the node id, so each node keeps at most one cached copy,
            // with a png or jpg suffix matching the source type.
            final String cacheDirPath = QbicSmilUtils.getDispCacheDirWithStartId(mContext);
            final String smallCacheFilePath = cacheDirPath + "/" + mNodeId + "."
                    + ((MIME_PNG.equals(mMimeType)) ? "png" : "jpg");
            final File cacheFile = new File(smallCacheFilePath);
            // With renew_playable set, any old cached copy is deleted first so the image is
            // decoded again from its source.
            final boolean isRenewPlayable = mBundle.getBoolean("renew_playable", false);
            if (isRenewPlayable && cacheFile.exists()) {
                cacheFile.delete();
            }
            Log.d(TAG, "decodeRunnable node" + mNodeId + " src:" + mSrcSize + " region" + mRegionRect + " regAlign:" + mRegAlign
                    + " regPoint:" + mRegPoint + " display" + mDisplayRect + " decode" + mDecodeRect + " draw" + mDrawRect
                    + " drawBaseOnCanvas" + mDrawRectBaseOnCanvas + " scaleX:" + ((double)mDisplayRect.width() / mSrcSize.getWidth())
                    + " scaleY:" + ((double) mDisplayRect.height() / mSrcSize.getHeight()));
            // The cached copy is already cropped and scaled, so it is decoded as is; only the
            // source path needs subsampling, cropping and scaling.
            mBitmap = (cacheFile.exists() && !isRenewPlayable) ? decodeFromSmallCache(smallCacheFilePath) : decodeFromSrc(smallCacheFilePath);
            mHasDecodedBitmap = true;
        }

        // Returns null on any exception or OutOfMemoryError; the draw path treats a null bitmap as
        // a media open error.
        private Bitmap decodeFromSmallCache(final String aSmallCachePath) {
            Log.d(TAG, "decodeFromSmallCache, Start decode " + mNodeId + " " +  aSmallCachePath);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = null;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(aSmallCachePath);
                bitmap = BitmapFactory.decodeStream(fis, null, opts);
                fis.close();
                fis = null;
            } catch (final Exception e) {
                Log.e(TAG, "decodeFromSmallCache, Exception", e);
            } catch (final OutOfMemoryError e) {
                Log.e(TAG, "decodeFromSmallCache, OutOfMemoryError", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "decodeFromSmallCache, " + mNodeId + " IOException during closing fis", e);
                    }
                }
            }
            Log.d(TAG, "decodeFromSmallCache, End decode " + mNodeId + " " +  aSmallCachePath);
            return bitmap;
        }

        // Builds the bitmap in up to three steps (subsample, crop to mDecodeRect, scale to
        // mDrawRect) and recycles each intermediate bitmap once the next exists. It returns null
        // if any step throws.
        private Bitmap decodeFromSrc(final String aOutSmallCachePath) {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // PNG sources are never subsampled; other types get the power-of-two factor from
            // getInSampleSize.
            opts.inSampleSize = 1;
            if (!MIME_PNG.equalsIgnoreCase(mMimeType)) {
                opts.inSampleSize = getInSampleSize();
            }
            opts.inPreferQualityOverSpeed = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = false;
            opts.inScaled = false;

            // A cached copy is written only when the result differs from the source: subsampled,
            // region-cropped or scaled down.
            boolean shallSaveSnapshot = false;
            if (opts.inSampleSize > 1) {
                shallSaveSnapshot = true;
            }

            BitmapRegionDecoder decoder = null;
            Bitmap bitmap = null;
            Bitmap tmpBitmap = null;
            Bitmap scaledBitmap = null;

            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(mUrlPath.getFile());
                // A partially visible PNG or JPEG is cropped by the region decoder, so pixels
                // outside mDecodeRect are never decoded.
                if ((mDecodeRect.width() < mSrcSize.getWidth() || mDecodeRect.height() < mSrcSize.getHeight())
                        && (MIME_PNG.equalsIgnoreCase(mMimeType) || MIME_JPG.equalsIgnoreCase(mMimeType))) {
                    Log.d(TAG, "decodeFromSrc, decodeRegion node" + mNodeId + " srcSize:" + mSrcSize + " decodeRect:" + mDecodeRect);
                    decoder = BitmapRegionDecoder.newInstance(fis, false);
                    bitmap = decoder.decodeRegion(mDecodeRect, opts);
                    decoder.recycle();
                    decoder = null;
                    shallSaveSnapshot = true;
                } else {
                    Log.d(TAG, "decodeFromSrc, decodeStream node" + mNodeId + " srcSize:" + mSrcSize + " decodeRect:" + mDecodeRect);
                    // Other types are decoded whole and cropped afterwards. For example, with
                    // sample size 2 a decode rect of 100,0 to 900,600 becomes 50,0 to 450,300 in
                    // the decoded bitmap.
                    bitmap = BitmapFactory.decodeStream(fis, null, opts);
                    if (mDecodeRect.width() < mSrcSize.getWidth() || mDecodeRect.height() < mSrcSize.getHeight()) {
                        tmpBitmap = bitmap;
                        bitmap = null;
                        // the decode rect is in source pixels, the decoded bitmap subsampled
                        bitmap = Bitmap.createBitmap(tmpBitmap, mDecodeRect.left / opts.inSampleSize,
                                mDecodeRect.top / opts.inSampleSize, mDecodeRect.width() / opts.inSampleSize,
                                mDecodeRect.height() / opts.inSampleSize);
                        tmpBitmap.recycle();
                        tmpBitmap = null;
                    }
                }
                fis.close();
                fis = null;
                // Scales down only when the draw rect is smaller than the decoder's reported
                // output size; a larger draw rect keeps the bitmap unscaled and drawBitmap
                // stretches it later.
                if (mDrawRect.width() < opts.outWidth || mDrawRect.height() < opts.outHeight) {
                    Log.d(TAG, "decodeFromSrc, createScaledBitmap node" + mNodeId + " opts:" + opts.outWidth + "x" + opts.outHeight + " drawRect:" + mDrawRect);
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, mDrawRect.width(), mDrawRect.height(), true);
                    bitmap.recycle();
                    bitmap = null;
                    shallSaveSnapshot = true;
                } else {
                    scaledBitmap = bitmap;
                    bitmap = null;
                }
                if (shallSaveSnapshot) {
                    Log.d(TAG, "decodeFromSrc, " + mNodeId + " Start write to file " + aOutSmallCachePath);
                    fos = new FileOutputStream(aOutSmallCachePath);
                    // Quality 100 keeps the cached copy as close to the decoded pixels as JPEG
                    // allows.
                    scaledBitmap.compress(MIME_PNG.equals(mMimeType)?
                            Bitmap.CompressFormat.PNG: Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    fos = null;
                }
            } catch (final Exception e) {
                Log.e(TAG, "decodeFromSrc, Exception", e);
            } catch (final OutOfMemoryError e) {
                Log.e(TAG, "decodeFromSrc, OutOfMemoryError", e);
            } finally {
                // On the success path these locals are already null, so only a failure midway
                // leads to recycling here.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (tmpBitmap != null) {
                    tmpBitmap.recycle();
                }
                if (decoder != null) {
                    decoder.recycle();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "decodeFromSrc, " + mNodeId + " IOException during closing fis", e);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch(final IOException e) {
                        Log.e(TAG, "decodeFromSrc, " + mNodeId + " IOException during closing fos", e);
                    }
                }
            }
            return scaledBitmap;
        }
    };


    /**
     * Returns the pooled instance for the node when its soft reference is still alive, so a node
     * stopped and shown again skips re-decoding.
     */
    public static SmilImagePlayable newInstance(final Bundle aBundle, final Context aContext) {
        final int nodeId = aBundle.getInt("node_id");
        final SoftReference<SmilImagePlayable> softRef = sRecycledPool.get(nodeId);
        if (softRef != null) {
            final SmilImagePlayable playable = softRef.get();
            if(playable != null) {
                return playable;
            }
        }
        return new SmilImagePlayable(aContext, aBundle, nodeId, getUrlPath(aBundle, nodeId));
    }


    private SmilImagePlayable(final Context aContext, final Bundle aBundle, final int aNodeId, final URL aUrlPath) {
        super(aContext, aBundle, aNodeId, aUrlPath);
        // Without a URL the playable is marked invalid with an empty MIME type and empty decode
        // rect, and no decode is queued.
        if (aUrlPath == null) {
            mMimeType = "";
            mDecodeRect = new Rect();
            mIsInvalid = true;
            return;
        }

        /* Get Option information */
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only decode reads the MIME type and pixel size without allocating any pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(aUrlPath.getFile(), opts);
        mMimeType = opts.outMimeType;
        // A file BitmapFactory cannot read reports non-positive sizes, which marks the playable
        // invalid.
        if (opts.outHeight <= 0 || opts.outWidth <= 0) {
            mDecodeRect = new Rect();
            mIsInvalid = true;
            return;
        }
        setSrcSize(new Size(opts.outWidth, opts.outHeight));
        mDecodeRect = getDecodeRect();
        // A zero-sized draw rect has nothing to show; marking it decoded keeps start() and stop()
        // from queueing a decode.
        if (mDrawRect.width() == 0 || mDrawRect.height() == 0) {
            mHasDecodedBitmap = true;
            mIsInvalid = true;
            return;
        }

        if (!mHasDecodedBitmap) {
            final BGTask.Request req = new BGTask.Request(this, mDecodeRunnable, BGTask.PRIORITY.MED);
            BGTaskHandler.add(req);
        }
    }


    @Override
    protected String getDisplayParamStr() {
        return super.getDisplayParamStr() + " decode:" + mDecodeRect;
    }


    @Override
    public void start() {
        // The request is built from the same runnable, so update here raises the priority of the
        // request already queued by the constructor.
        if (!mHasDecodedBitmap) {
            final BGTask.Request req = new BGTask.Request(this, mDecodeRunnable, BGTask.PRIORITY.HIGH);
            BGTaskHandler.update(req);
        }
        super.start();
    }


    /**
     * Picks the largest power of two not exceeding the rounded inverse of the larger
     * display-to-source scale, so the decoded image never shrinks below display size on either
     * axis. For example, if that integer is 5 the factor is 4; a scale of 1 or more gives 1.
     */
    private int getInSampleSize() {
        final double scaleW = (double) mDisplayRect.width() / mSrcSize.getWidth();
        final double scaleH = (double) mDisplayRect.height() / mSrcSize.getHeight();
        final double largestScale = (scaleW > scaleH) ? scaleW : scaleH;
        final double dfactor = 1 / largestScale;

        int factor = 1;
        while (factor * 2 <= QbicUtils.double2int(dfactor)) {
            factor *= 2;
        }
        return factor;
    }


    /**
     * Maps the visible part of the region onto source pixels. Example: region 400 wide at 100 and
     * display rect at -50, 600 wide give a visible span of 50 to 450 in display coordinates; with
     * a 1200-pixel source the scale is 0.5, giving source columns 100 to 900.
     */
    private Rect getDecodeRect() {
        /* make base decode rect's origin as if it is display rect's left and top */
        int newBaseX = mRegionRect.left + mDisplayRect.left;
        int newBaseY = mRegionRect.top + mDisplayRect.top;
        // Subtracting newBaseX leaves left at -mDisplayRect.left, i.e. the region expressed in
        // coordinates whose origin is the display rect's corner.
        final Rect regionRectBaseOnDisplayRect = new Rect(
                mRegionRect.left - newBaseX,
                mRegionRect.top - newBaseY,
                mRegionRect.right - newBaseX,
                mRegionRect.bottom - newBaseY);
        final Rect decodeRectBaseOnDisplaySize = new Rect(
                Math.max(regionRectBaseOnDisplayRect.left, 0),
                Math.max(regionRectBaseOnDisplayRect.top, 0),
                Math.min(regionRectBaseOnDisplayRect.right, mDisplayRect.width()),
                Math.min(regionRectBaseOnDisplayRect.bottom, mDisplayRect.height())
        );

        /* get scale of display size:src size */
        final double scaleW = (double) mDisplayRect.width() / mSrcSize.getWidth();
        final double scaleH = (double) mDisplayRect.height() / mSrcSize.getHeight();

        Rect decodeRect = null;
        // Returns null when either scale is effectively zero, since dividing by it would overflow.
        if (Math.abs(scaleW) < 0.00001 || Math.abs(scaleH) < 0.00001) {
            return decodeRect;
        }

        decodeRect = new Rect(QbicUtils.double2int(decodeRectBaseOnDisplaySize.left / scaleW),
                QbicUtils.double2int(decodeRectBaseOnDisplaySize.top / scaleH),
                QbicUtils.double2int(decodeRectBaseOnDisplaySize.right / scaleW),
                QbicUtils.double2int(decodeRectBaseOnDisplaySize.bottom / scaleH));


        // Rounding can push edges past the image, so they are clamped to the source bounds.
        decodeRect.left = Math.max(decodeRect.left, 0);
        decodeRect.top = Math.max(decodeRect.top, 0);
        decodeRect.right = Math.min(decodeRect.right, mSrcSize.getWidth());
        decodeRect.bottom = Math.min(decodeRect.bottom, mSrcSize.getHeight());
        return decodeRect;
    }


    @Override
    public void drawImageSurfaceView(final Canvas aCanvas, final Rect aDirtyRect) {
        Log.v(TAG, "drawImageSurfaceView() " + mNodeId + " invalid:" + mIsInvalid);
        if (mIsInvalid) return;

        if(aCanvas == null) {
            Log.e(TAG, "drawImageSurfaceView() " + mNodeId + " canvas is empty");
            return;
        } else if (aDirtyRect != null && !Rect.intersects(mDrawRect, aDirtyRect)) {
            Log.e(TAG, "drawImageSurfaceView() " + mNodeId + " draw rect " + mDrawRect
                    + " has no intersects with dirty rect " + aDirtyRect);
            return;
        } else if (mState != PLAYABLE_STATE_START && mState != PLAYABLE_STATE_SHOW) {
            aCanvas.drawRect(mDrawRectBaseOnCanvas, sBGPaint);
            Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " not activate");
            return;
        }

        // Raising the queued decode to critical and waiting for it is done only when update
        // reports the request still pending; a running or finished task is not waited on here.
        if (!mHasDecodedBitmap) {
            final BGTask.Request req = new BGTask.Request(this, mDecodeRunnable, BGTask.PRIORITY.CRITICAL);
            if (BGTaskHandler.update(req)) {
                Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " is waiting for bitmap deocde");
                BGTaskHandler.wait(req);
            }
        }
        // A finished decode with no bitmap is logged as an open error and the playable turns
        // invalid, so later draws return early.
        if (mBitmap == null) {
            Log.e(TAG, "drawImageSurfaceView() " + mNodeId + " bitmap is still empty");
            mIsInvalid = true;
            eventLogMediaOpenError();
            playLogEnd("unknown");
            return;
        }
        Rect srcRect = null;
        Rect dstRect = null;
        // Full redraw: a null source rect draws the whole bitmap into the canvas draw rect.
        if (isInvalidAll(aDirtyRect)) {
            Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " start draw bitmap " + mDrawRectBaseOnCanvas);
            dstRect = mDrawRectBaseOnCanvas;
        } else if (aDirtyRect != null) {
            int drawSrcLeft;
            int drawSrcTop;
            int drawSrcRight;
            int drawSrcBottom;
            // Ratio of draw size to bitmap size, used to map dirty screen pixels back to bitmap
            // pixels.
            final double xPercent = (double) mDrawRect.width() / mBitmap.getWidth();
            final double yPercent = (double) mDrawRect.height() / mBitmap.getHeight();
            if (Math.abs(xPercent - 1) < 0.0001) {
                drawSrcLeft = aDirtyRect.left;
            } else {
                // Example: draw rect left 0, 960 wide, bitmap 1920 wide gives xPercent 0.5, so
                // dirty left 100 maps to 0 + (100 / 0.5 + 0.5) = 200.
                drawSrcLeft = mDrawRect.left + (int) ((aDirtyRect.left - mDrawRect.left) / xPercent + 0.5);
            }
            // Edges within 2 pixels of the region border snap to it, absorbing rounding so no thin
            // strip is left undrawn.
            if (drawSrcLeft < 2) {
                drawSrcLeft = 0;
            }

            if (Math.abs(yPercent - 1) < 0.0001) {
                drawSrcTop = aDirtyRect.top;
            } else {
                drawSrcTop = mDrawRect.top + (int) ((aDirtyRect.top - mDrawRect.top) / yPercent + 0.5);
            }
            if (drawSrcTop < 2) {
                drawSrcTop = 0;
            }

            if (Math.abs(xPercent - 1) < 0.0001) {
                drawSrcRight = aDirtyRect.right;
            } else {
                drawSrcRight = mDrawRect.left + (int) ((aDirtyRect.right - mDrawRect.left) / xPercent + 0.5);
            }
            if (drawSrcRight > mRegionRect.width() - 2) {
                drawSrcRight = mRegionRect.width();
            }

            if (Math.abs(yPercent - 1) < 0.0001) {
                drawSrcBottom = aDirtyRect.bottom;
            } else {
                drawSrcBottom = mDrawRect.top + (int) ((aDirtyRect.bottom - mDrawRect.top) / yPercent + 0.5);
            }
            if (drawSrcBottom > mRegionRect.height() - 2) {
                drawSrcBottom = mRegionRect.height();
            }
            // Offsets are made relative to the draw rect and clamped to the bitmap, so the source
            // rect stays inside it.
            srcRect = new Rect(
                    Math.max(0, drawSrcLeft - mDrawRect.left),
                    Math.max(0, drawSrcTop - mDrawRect.top),
                    Math.min(mBitmap.getWidth(), drawSrcRight - mDrawRect.left),
                    Math.min(mBitmap.getHeight(), drawSrcBottom - mDrawRect.top));

            // Destination is the dirty part expressed in canvas coordinates, matching the source
            // rect computed above.
            dstRect = getDstRect(mDrawRectBaseOnCanvas, mRegionRect, aDirtyRect);

            Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " start draw partial bitmap percent: "
                    + xPercent + " " + yPercent + " dirty: " + aDirtyRect + " draw: " + mDrawRect
                    + " newSrc: " + srcRect + " newDst: " + dstRect);
        }
        Log.d(TAG, "drawImageSurfaceView() " + mNodeId + " dirty"+ aDirtyRect + " draw bitmp " + srcRect + " to " + dstRect);
        // Uses the filtering paint so a source rect of a different size than its destination is
        // scaled smoothly.
        aCanvas.drawBitmap(mBitmap, srcRect, dstRect, sBitmapPaint);
    }


    @Override
    public void stop() {
        // Invalid playables drop their queued decode and leave the pool so newInstance builds a
        // fresh one next time.
        if (mIsInvalid) {
            final BGTask.Request req = new BGTask.Request(this, mDecodeRunnable);
            BGTaskHandler.remove(req);
            sRecycledPool.remove(mNodeId);
        } else {
            // A pending decode goes back to medium priority so it no longer competes with
            // playables now being shown.
            if (!mHasDecodedBitmap) {
                final BGTask.Request req = new BGTask.Request(this, mDecodeRunnable, BGTask.PRIORITY.MED);
                BGTaskHandler.update(req);
            }
            sRecycledPool.put(mNodeId, new SoftReference<SmilImagePlayable>(this));
        }
        Log.d(TAG, "ViewPool, " + ((mIsInvalid) ? "not " : "") + "recycle " + mNodeId);
        super.stop();
    }


    @Override
    public void show() {
        super.show();
        sendMediaStop();
    }


    static {
        // SRC mode writes the background color over existing pixels instead of blending, erasing
        // the previous image in the rect.
        sBGPaint.setColor(BackgroundSurfaceView.getBgColor());
        sBGPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Anti-aliasing and bitmap filtering smooth the image when drawBitmap scales it.
        sBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sBitmapPaint.setFilterBitmap(true);

        sColorPool = new SparseIntArray();
        sColorPool.put(0, 0xFFFF0000); //red
        sColorPool.put(1, 0xFFFF00FF); //fuchsia
        sColorPool.put(2, 0xFF00FF00); //lime
        sColorPool.put(3, 0xFF444444); //grey
        sColorPool.put(4, 0xFF0000FF); //blue
        sColorPool.put(5, 0xFFCCCCCC); //silver
        sColorPool.put(6, 0xFFFFFF00); //yellow
        sColorPool.put(7, 0xFFFFFFFF); //white
        sColorPool.put(8, 0xFF00FFFF); //aqua
    }
}
