package com.sollario.smilplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part for a Surface made on a SurfaceTexture in native graphics mode, where
 * Robolectric gives it no buffer: as on a device, it can be locked, and its canvas draws into a
 * screen-sized frame. Every other Surface stays Robolectric's.
 */
@Implements(value = Surface.class, shadowPicker = ShadowHostSurface.Picker.class, isInAndroidSdk = false)
public class ShadowHostSurface extends ShadowNativeSurface {
    private static final Map<Long, Bitmap> FRAMES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(Long.MAX_VALUE / 2);

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        long ptr = NEXT.incrementAndGet();
        FRAMES.put(ptr, Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888));
        return ptr;
    }

    @Implementation
    protected static long nativeLockCanvas(long ptr, Canvas canvas, Rect dirty) {
        Bitmap frame = FRAMES.get(ptr);
        if (frame == null) {
            return ShadowNativeSurface.nativeLockCanvas(ptr, canvas, dirty);
        }
        canvas.setBitmap(frame);
        return ptr;
    }

    @Implementation
    protected static void nativeUnlockCanvasAndPost(long ptr, Canvas canvas) {
        if (!FRAMES.containsKey(ptr)) {
            ShadowNativeSurface.nativeUnlockCanvasAndPost(ptr, canvas);
        }
    }

    @Implementation
    protected static boolean nativeIsValid(long ptr) {
        return FRAMES.containsKey(ptr) || ShadowNativeSurface.nativeIsValid(ptr);
    }

    @Implementation
    protected static void nativeRelease(long ptr) {
        if (!FRAMES.containsKey(ptr)) {
            ShadowNativeSurface.nativeRelease(ptr);
        }
    }

    /** Robolectric's Surface in legacy graphics mode, this one in native mode. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, ShadowHostSurface.class);
        }
    }
}
