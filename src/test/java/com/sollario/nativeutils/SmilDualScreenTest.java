/*
 * Plays a 3840x1080 DualScreen layout with red in its left region and green in its right one, with
 * the second-display property on, then reads both screens.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/** J28: a DualScreen root region, with the second display on, plays its right half there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmilDualScreenTest {

    @Test
    public void rightHalfOfDualScreenGoesToSecondDisplay() throws Exception {
        // The property must be set before launch, because the player reads it when it starts.
        ShadowSystemProperties.override("ro.qbic.seconddisplay", "true");
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        site.png("green.png", 64, 36, 0x00ff00);
        site.write("j28.smil", "<smil><head><layout>"
                + "<root-layout id='DualScreen' width='3840' height='1080'/>"
                + "<region id='a' left='0' top='0' width='1920' height='1080'/>"
                + "<region id='b' left='1920' top='0' width='1920' height='1080'/>"
                + "</layout></head><body><par><img src='red.png' region='a' dur='30s' fit='fill'/>"
                + "<img src='green.png' region='b' dur='30s' fit='fill'/></par></body></smil>");
        Host.launch(site.url("j28.smil"), null);
        // drawn by the handler thread after the engine's events
        PlayableSite.runUntil(() -> SmilEvents.pixel(PlayerActivity.getSecImageSurfaceView(), 960, 540) == 0xff00ff00
                && SmilEvents.screen(960, 540) == 0xffff0000, 20000);
        assertNotNull(PlayerActivity.getSecImageSurfaceView());
        // The centre of the second display shows region b, whose left edge is at 1920; 0xff00ff00
        // is the opaque green of green.png.
        assertEquals(0xff00ff00, SmilEvents.pixel(PlayerActivity.getSecImageSurfaceView(), 960, 540));
        // The main screen's centre still shows region a's red.
        assertEquals(0xffff0000, SmilEvents.screen(960, 540));
        site.stop();
    }
}
