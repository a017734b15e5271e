package com.sollario.smilplayer.widget;

import android.content.Context;
import android.view.TextureView;

/**
 * The view a camera item's preview is drawn on; the camera playables set its surface listener and
 * add it to the root view in their region.
 */
public class CameraTextureView extends TextureView {

    public CameraTextureView(Context context) {
        super(context);
    }
}
