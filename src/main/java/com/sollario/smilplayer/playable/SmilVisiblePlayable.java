/*
 * Places a visible SMIL media item inside its layout region. From the source size and the bundle's
 * "start_point", "rect", "fit" and fixpoint strings it works out the region rectangle, a region
 * anchor and a source anchor, a fit-scaled display rectangle, and that rectangle clipped to the
 * region, in both canvas and region coordinates. setSrcSize fills these fields, so the layout,
 * update-rect and size getters need it to run first. Subclasses then use getDstRect and
 * isInvalidAll to limit a redraw to a dirty area, and drawTransparentColor to wipe an area clear.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.widget.FrameLayout;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils.fit_t;
import com.sollario.smilplayer.PlayerActivity;

import java.net.URL;
import java.util.ArrayList;

public abstract class SmilVisiblePlayable extends SmilPlayable {
    public static final String TAG = SmilVisiblePlayable.class.getSimpleName();

    /**
     * Shared by every instance; the CLEAR transfer mode replaces the target pixels with full
     * transparency instead of blending over them, so drawing a rect with it erases whatever was
     * there.
     */
    protected static final Paint sTransparentPaint = new Paint();
    static {
        sTransparentPaint.setColor(Color.TRANSPARENT);
        sTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    protected Size mSrcSize = null;
    protected Rect mRegionRect = null;
    /**
     * Anchor point in source-image pixels, matched against mRegPoint, which is in region pixels.
     */
    protected Point mRegAlign = null;
    protected Point mRegPoint = null;
    protected fit_t mFit = null;
    // display area is based on region area
    protected Rect mDisplayRect = null;
    // draw area is mDisplayRect and crop with regionRect
    protected Rect mDrawRect = null;
    /**
     * Same area as mDrawRect but offset by the region's top-left, so it is in canvas coordinates.
     */
    protected Rect mDrawRectBaseOnCanvas = null;

    protected SmilVisiblePlayable(Context aContext, Bundle aBundle, int aId, URL aUrlPath) {
        super(aContext, aBundle, aId, aUrlPath);
        // Bundle.getInt returns 0 when "fit" is absent, so a missing key still reaches
        // fit_t.fromInt.
        mFit = fit_t.fromInt(aBundle.getInt("fit"));
    }

    /**
     * The order matters: the region can fall back to the source size, the region anchor's
     * percentages are resolved against the region size and the source anchor's against the source
     * size, and each later rect is built from the one before it.
     */
    protected final void setSrcSize(Size aSrcSize) {
        mSrcSize = new Size(aSrcSize.getWidth(), aSrcSize.getHeight());
        mRegionRect = getRegionRect(mSrcSize);
        mRegPoint = getRegAlignOrRegPoint("surface_fixpoint", new Size(mRegionRect.width(), mRegionRect.height()));
        mRegAlign = getRegAlignOrRegPoint("image_fixpoint", mSrcSize);
        mDisplayRect = getDisplayRect(mRegionRect, mSrcSize, mFit, mRegPoint, mRegAlign);
        mDrawRectBaseOnCanvas = getDrawRectBaseOnCanvas(mDisplayRect, mRegionRect);
        mDrawRect = getDrawRect(mDrawRectBaseOnCanvas, mRegionRect);
        Log.d(TAG, "setSrcSize " + getDisplayParamStr());
    }

    protected String getDisplayParamStr() {
        // The scale terms divide a double by the source width and height, so a zero source
        // dimension gives Infinity or NaN in the log and throws nothing.
        return "node" + mNodeId + " src:" + mSrcSize + " region" + mRegionRect + " regAlign" + mRegAlign + " reg" + mRegPoint +
                " " + mFit.name() + " display" + mDisplayRect + " draw" + mDrawRect + " drawBaseOnCanvas" + mDrawRectBaseOnCanvas +
                " scaleX:" + ((double) mDisplayRect.width() / mSrcSize.getWidth()) +
                " scaleY:" + ((double) mDisplayRect.height() / mSrcSize.getHeight());
    }

    @Override
    public FrameLayout.LayoutParams getActivityViewLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mDisplayRect.width(), mDisplayRect.height());
        // The view takes the full unclipped display size and is offset by the display origin plus
        // the region origin; a display starting at x = -50 in a region at x = 100 gives a left
        // margin of 50, so the view can reach outside the region.
        lp.setMargins(mDisplayRect.left + mRegionRect.left, mDisplayRect.top + mRegionRect.top, 0, 0);
        Log.d(TAG, "getActivityViewLayoutParams node" + mNodeId + " w" + lp.width + " h" + lp.height +
                " (" + lp.leftMargin + "," + lp.topMargin + "," + lp.rightMargin + "," + lp.bottomMargin + ")");
        return lp;
    }

    @Override
    public Rect getImageSurfaceViewUpdateRect() {
        return mDrawRectBaseOnCanvas;
    }

    public int getBiggerDimen() {
        return Math.max(mSrcSize.getWidth(), mSrcSize.getHeight());
    }

    public int getSmallerDimen() {
        return Math.min(mSrcSize.getWidth(), mSrcSize.getHeight());
    }

    /**
     * Only the width and height of "rect" are used; the position comes from "start_point". For
     * example, start_point {100,50} and rect {10,20,330,260} give Rect(100,50,420,290). An invalid
     * rect falls back to the source size, or the screen size when no source size is given.
     */
    protected Rect getRegionRect(Size aSrcSize) {
        int[] point = mBundle.getIntArray("start_point");
        if (point == null || point.length != 2) {
            Log.e(TAG, "getRegionRect() node" + mNodeId + " wrong start point " + point);
            point = new int[]{0, 0};
        }
        int[] rect = mBundle.getIntArray("rect");
        if (rect == null || rect.length != 4 || rect[0] < 0 || rect[1] < 0 || rect[2] < 0 || rect[3] < 0 || rect[2] <= rect[0] || rect[3] <= rect[1]) {
            if (rect == null) {
                Log.e(TAG, "getRegionRect() wrong rect null, using default value " + mNodeId + " " + rect);
            } else if (rect.length != 4) {
                Log.e(TAG, "getRegionRect() wrong rect not size 4, using default value " + mNodeId + " " + rect.length);
            } else {
                Log.e(TAG, "getRegionRect() wrong rect invalid value, using default value " + mNodeId + " " + rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
            }
            if (aSrcSize != null) {
                rect = new int[]{0, 0, aSrcSize.getWidth(), aSrcSize.getHeight()};
            } else {
                Point screenSize = PlayerActivity.getScreenSize();
                rect = new int[]{0, 0, screenSize.x, screenSize.y};
            }
        }

        return new Rect(point[0], point[1], point[0] + rect[2] - rect[0],
                point[1] + rect[3] - rect[1]);
    }

    /**
     * Reads "x,y" and returns (0,0) when the key is missing, the string is empty, or there is no
     * comma. Parts after the second are ignored. A part ending in "%" has its number multiplied by
     * the reference width or height and rounded by adding 0.5 before truncation; any other part
     * must be an integer.
     */
    protected Point getRegAlignOrRegPoint(String aKey, Size aRefSize) {
        Point ret = new Point(0, 0);
        if (mBundle.containsKey(aKey)) {
            String str = mBundle.getString(aKey);
            if (!TextUtils.isEmpty(str) && str.contains(",")) {
                String[] data = str.split(",");
                if (data.length > 1) { // check the x y exist
                    try {
                        ret.set(
                                data[0].endsWith("%") ? (int) (Double.parseDouble(data[0].substring(0, data[0].length() - 1)) * aRefSize.getWidth() + 0.5) : Integer.parseInt(data[0]),
                                data[1].endsWith("%") ? (int) (Double.parseDouble(data[1].substring(0, data[1].length() - 1)) * aRefSize.getHeight() + 0.5) : Integer.parseInt(data[1])
                        );
                    } catch (NumberFormatException e) {
                        // ret.set is never reached when parsing throws, so ret keeps its (0,0)
                        // default.
                        Log.e(TAG, "NumberFormatException for parsing " + aKey + " " + str, e);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "IndexOutOfBoundsException for parsing " + aKey + " " + str, e);
                    }
                }
            }
        }
        return ret;
    }

    protected Rect getDisplayRect(Rect aRegionRect, Size aSrcSize, fit_t aFit, Point aRegPoint, Point aRegAlign) {
        Size displaySize = getDisplaySize(aRegionRect, aSrcSize, aFit, aRegPoint, aRegAlign);
        Point displayStartPoint = getDisplayStartPoint(displaySize, aSrcSize, aRegPoint, aRegAlign);

        return new Rect(
                displayStartPoint.x,
                displayStartPoint.y,
                displayStartPoint.x + displaySize.getWidth(),
                displayStartPoint.y + displaySize.getHeight()
        );
    }

    /**
     * Each anchor splits an axis into two sides. A side where both the region part and the source
     * part have positive length yields a candidate scale, region part divided by source part. An
     * axis can give zero, one or two candidates.
     */
    protected Size getDisplaySize(Rect aRegionRect, Size aSrcSize, fit_t aFit, Point aRegPoint, Point aRegAlign) {
        Size retSize;
        ArrayList<Double> scales = new ArrayList<>(4);
        ArrayList<Double> scaleXs = new ArrayList<>(2);
        ArrayList<Double> scaleYs = new ArrayList<>(2);

        if (aRegPoint.x > 0 && aRegAlign.x > 0) {
            double scale = aRegPoint.x / (double) aRegAlign.x;
            scaleXs.add(scale);
            scales.add(scale);
        }
        if (aRegPoint.x < aRegionRect.width() && aRegAlign.x < aSrcSize.getWidth()) {
            double scale = (aRegionRect.width() - aRegPoint.x) / (double) (aSrcSize.getWidth() - aRegAlign.x);
            scaleXs.add(scale);
            scales.add(scale);
        }
        if (aRegPoint.y > 0 && aRegAlign.y > 0) {
            double scale = aRegPoint.y / (double) aRegAlign.y;
            scaleYs.add(scale);
            scales.add(scale);
        }
        if (aRegPoint.y < aRegionRect.height() && aRegAlign.y < aSrcSize.getHeight()) {
            double scale = (aRegionRect.height() - aRegPoint.y) / (double) (aSrcSize.getHeight() - aRegAlign.y);
            scaleYs.add(scale);
            scales.add(scale);
        }

        // For a 400x300 region, a 200x100 source and anchors at (0,0), the only candidates are 2
        // on X and 3 on Y. That gives fill 400x300, slice 600x300, meet 400x200 and meetbest
        // 200x100. If either axis has no candidate, the size is 0x0.
        if (scaleXs.size() != 0 && scaleYs.size() != 0) {
            // fill scales each axis on its own, so the aspect ratio may change.
            if (fit_t.fit_fill.equals(aFit)) {
                Double largestScaleX = scaleXs.get(0);
                if (scaleXs.size() > 1) {
                    if (scaleXs.get(1) > largestScaleX) {
                        largestScaleX = scaleXs.get(1);
                    }
                }
                Double largestScaleY = scaleYs.get(0);
                if (scaleYs.size() > 1) {
                    if (scaleYs.get(1) > largestScaleY) {
                        largestScaleY = scaleYs.get(1);
                    }
                }
                retSize = new Size(
                        QbicUtils.double2int(aSrcSize.getWidth() * largestScaleX),
                        QbicUtils.double2int(aSrcSize.getHeight() * (largestScaleY))
                );
            } else if (fit_t.fit_slice.equals(aFit)) {
                // slice takes the largest candidate from both axes, so the image covers the region
                // and any overflow is cropped later by the draw rect.
                Double biggestScale = 0.0;
                for (Double scale : scales) {
                    if (biggestScale < scale) {
                        biggestScale = scale;
                    }
                }
                retSize = new Size(
                        QbicUtils.double2int(aSrcSize.getWidth() * biggestScale),
                        QbicUtils.double2int(aSrcSize.getHeight() * (biggestScale))
                );
            } else if (fit_t.fit_meet.equals(aFit) || fit_t.fit_meetbest.equals(aFit)) {
                // meetbest starts from 1.0, so it shrinks the image to fit but never enlarges it;
                // meet starts from the first candidate and may scale up.
                Double smallestScale = fit_t.fit_meetbest.equals(aFit) ? 1.0 : scales.get(0);
                for (Double scale : scales) {
                    if (smallestScale > scale) {
                        smallestScale = scale;
                    }
                }
                retSize = new Size(
                        QbicUtils.double2int(aSrcSize.getWidth() * smallestScale),
                        QbicUtils.double2int(aSrcSize.getHeight() * (smallestScale))
                );
            } else {
                retSize = new Size(aSrcSize.getWidth(), aSrcSize.getHeight());
            }
        } else {
            Log.d(TAG, "Cant calculate displaySize for node" + mNodeId + " region" + aRegionRect + " srcSize" + aSrcSize + " regPoint" + aRegPoint + " regAlign" + aRegAlign);
            retSize = new Size(0, 0);
        }

        return retSize;
    }

    /**
     * Places the display so the source anchor, scaled to display size, lands on the region anchor.
     * With region anchor (200,150), source anchor (100,50) and a 2x display of 400x200, the start
     * is x = 200 - 2*100 = 0 and y = 150 - 2*50 = 50.
     */
    protected static Point getDisplayStartPoint(Size aDisplaySize, Size aSrcSize, Point aRegPoint, Point aRegAlign) {
        // 0,0 for part area
        double x = 0;
        if (aRegAlign.x > 0 || aRegPoint.x > 0) {
            double scaleW = aDisplaySize.getWidth() / (double) aSrcSize.getWidth();
            double shiftX = scaleW * aRegAlign.x;
            x = aRegPoint.x - shiftX;
        }
        double y = 0;
        if (aRegAlign.y > 0 || aRegPoint.y > 0) {
            double scaleH = aDisplaySize.getHeight() / (double) aSrcSize.getHeight();
            double shiftY = scaleH * aRegAlign.y;
            y = aRegPoint.y - shiftY;
        }

        return new Point(QbicUtils.double2int(x), QbicUtils.double2int(y));
    }

    /**
     * When the display and the region do not overlap, the result can have left greater than right
     * or top greater than bottom; nothing here checks for that.
     */
    protected Rect getDrawRectBaseOnCanvas(Rect aDisplayRect, Rect aRegionRect) {
        Rect displayRectBaseOnCanvas = new Rect(
                aDisplayRect.left + aRegionRect.left,
                aDisplayRect.top + aRegionRect.top,
                aDisplayRect.right + aRegionRect.left,
                aDisplayRect.bottom + aRegionRect.top
        );
        // draw area is displayRect and crop with regionRect
        return new Rect(
                Math.max(displayRectBaseOnCanvas.left, aRegionRect.left),
                Math.max(displayRectBaseOnCanvas.top, aRegionRect.top),
                Math.min(displayRectBaseOnCanvas.right, aRegionRect.right),
                Math.min(displayRectBaseOnCanvas.bottom, aRegionRect.bottom)
        );
    }

    /**
     * Subtracts the region origin again, which gives the clipped draw area relative to the region.
     */
    protected Rect getDrawRect(Rect aDrawRectBaseOnCanvas, Rect aRegionRect) {
        return new Rect(
                aDrawRectBaseOnCanvas.left - aRegionRect.left,
                aDrawRectBaseOnCanvas.top - aRegionRect.top,
                aDrawRectBaseOnCanvas.right - aRegionRect.left,
                aDrawRectBaseOnCanvas.bottom - aRegionRect.top
        );
    }

    /**
     *
     * @param aDrawRectBaseOnCanvas draw rect base on canvas, crop with displayRect and regionRect
     * @param aRegionRect region rect base on canvas
     * @param aDirtyRect dirty region base on surface view
     * @return dst rect for draw bitmap
     */
    protected Rect getDstRect(Rect aDrawRectBaseOnCanvas, Rect aRegionRect, Rect aDirtyRect) {
        // With no dirty rect, the whole clipped draw rect is the target. Otherwise, take a region
        // at (100,50) and a canvas draw rect of (100,100,500,300): dirty (0,0,200,100) shifts to
        // (100,50,300,150), which intersects to (100,100,300,150).
        Rect rect;
        if (aDirtyRect == null) {
            rect = new Rect(aDrawRectBaseOnCanvas);
        } else {
            // the dirty rect need shift with regionRect
            Rect dirtyRectBaseOnCanvas = new Rect(
                    aRegionRect.left + aDirtyRect.left,
                    aRegionRect.top + aDirtyRect.top,
                    aRegionRect.left + aDirtyRect.right,
                    aRegionRect.top + aDirtyRect.bottom
            );
            rect = new Rect(
                    Math.max(aDrawRectBaseOnCanvas.left, dirtyRectBaseOnCanvas.left),
                    Math.max(aDrawRectBaseOnCanvas.top, dirtyRectBaseOnCanvas.top),
                    Math.min(aDrawRectBaseOnCanvas.right, dirtyRectBaseOnCanvas.right),
                    Math.min(aDrawRectBaseOnCanvas.bottom, dirtyRectBaseOnCanvas.bottom)
            );
        }
        return rect;
    }

    /**
     * @param aDirtyRect is dirty rect base on surface view
     * @return true if the dirty rect is missing or covers the whole draw rect, false otherwise
     */
    public boolean isInvalidAll(Rect aDirtyRect) {
        // The null checks come first so that equals and biggerThan never see a null. A null
        // mDrawRect, as before setSrcSize runs, also counts as a full redraw. mDrawRect is
        // region-relative, so the dirty rect is compared in those coordinates.
        return aDirtyRect == null ||
                mDrawRect == null ||
                mDrawRect.equals(aDirtyRect) ||
                biggerThan(aDirtyRect, mDrawRect);
    }

    /**
     * The containment test is inclusive on every edge, so a equal to b also returns true.
     */
    private static boolean biggerThan(Rect a, Rect b) {
        return a.top <= b.top && a.left <= b.left && a.bottom >= b.bottom && a.right >= b.right;
    }

    /**
     * Static, so callers can clear an area without an instance. A null canvas or null rect only
     * logs an error and draws nothing.
     */
    public static void drawTransparentColor(Canvas aCanvas, Rect aDirtyRect) {
        if (aCanvas != null && aDirtyRect != null) {
            Log.d(TAG, "drawTransparentColor() draw transparent color at dirty" + aDirtyRect);
            aCanvas.drawRect(aDirtyRect, sTransparentPaint);
        } else {
            Log.e(TAG, "drawTransparentColor() canvas or dirtyRect is empty");
        }
    }
}
