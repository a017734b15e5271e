/*
 * Base for playables shown as their own window view above the drawing surface. While shown on top,
 * which is the default, drawImageSurfaceView draws nothing; the superclass drawing runs only after
 * setShowOnTop(false).
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import java.net.URL;

public class SmilWindowPlayable extends SmilTransparentPlayable {
	private static final String TAG = SmilWindowPlayable.class.getSimpleName();
	
	private boolean isShowOnTop = true;
	
	protected SmilWindowPlayable(Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath) {
		super(aContext, aBundle, aNodeId, aUrlPath);
	}

	@Override
	public void drawImageSurfaceView(Canvas aCanvas, Rect aDirtyRect) {
		if (!isShowOnTop) 
			super.drawImageSurfaceView(aCanvas, aDirtyRect);
	}
	
	@Override
	public boolean isWindowView() {
		return true;
	}
	
	@Override
	public void setShowOnTop(boolean aIsShowOnTop) {
		Log.v(TAG, "setShowOnTop:" + aIsShowOnTop);
		this.isShowOnTop = aIsShowOnTop;
	}
	
	@Override
	public boolean isShowOnTop() {
		return isShowOnTop;
	}
}
