package com.sollario.smilplayer.widget;

import android.graphics.Canvas;
import android.view.View;

/**
 * Unified operations of SurfaceView and TextureView
 */
public interface DrawCanvas {

    /**
     * Call beginDraw(), draw on the returned canvas, then call endDraw() to show it.
     */
    Canvas beginDraw();

    void endDraw();

    View getDrawView();

    boolean isSurfaceView();
}
