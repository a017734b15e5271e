package com.sollario.smilplayer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for SurfaceViews: as on a device, each holder has a Surface from the start
 * (Robolectric's holder has none), so the player may ask it whether it is valid.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    private final Holder mHolder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    private static class Holder extends FakeSurfaceHolder {
        private Surface mSurface;

        @Override
        public synchronized Surface getSurface() {
            if (mSurface == null) {
                mSurface = new Surface(new SurfaceTexture(false));
            }
            return mSurface;
        }
    }
}
