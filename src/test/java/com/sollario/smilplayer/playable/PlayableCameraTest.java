package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.widget.CameraTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J25: a camera item previews on a CameraTextureView in its region. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableCameraTest {

    private static boolean previewing() {
        SmilPlayable camera = PlayableSite.pooled(SmilCameraPlayable.class);
        // the camera's own state: 2 once the preview's repeating request runs
        return camera != null && (int) ReflectionHelpers.getField(camera, "mState") == 2;
    }

    @Test
    public void cameraPreviewsInItsRegion() throws Exception {
        PlayableSite site = new PlayableSite();
        Host.launch(site.smil("j25.smil", "<region id=\"c\" left=\"960\" top=\"540\" width=\"640\" height=\"360\"/>",
                "<ref src=\"camera:0\" region=\"c\" fit=\"fill\" dur=\"60s\"/>"), null);
        assertTrue(PlayableSite.runUntil(PlayableCameraTest::previewing, 20000));

        CameraTextureView view = (CameraTextureView) PlayableSite.pooled(SmilCameraPlayable.class).getActivityView();
        assertSame(PlayerActivity.getRootView(), view.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(960, lp.leftMargin);
        assertEquals(540, lp.topMargin);
        assertEquals(640, lp.width);
        assertEquals(360, lp.height);
        site.stop();
    }
}
