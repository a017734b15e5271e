/*
 * Provides a SurfaceView for video that uses a transparent pixel format and has the media-overlay
 * flag cleared at construction. As a result, ImageSurfaceView in its default media-overlay state
 * is layered above it.
 */
package com.sollario.smilplayer.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * SurfaceView for video playback, with a transparent format and not
 * placed as a media overlay.
 */
public class VideoSurfaceView extends SurfaceView {

    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    public VideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Cleared explicitly so that the media-overlay layer belongs only to the image surface.
        setZOrderMediaOverlay(false);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }
}
