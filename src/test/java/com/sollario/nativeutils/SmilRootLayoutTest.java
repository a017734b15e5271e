package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J18: a root-layout of another size is fitted to the screen, on its background colour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmilRootLayoutTest {
    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void tearDown() {
        mPlayer.pause();
    }

    @Test
    public void smallerRootLayoutIsScaledOnItsBackgroundColour() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        site.write("j18.smil", "<smil><head><layout>"
                + "<root-layout width='960' height='540' backgroundColor='#0000ff'/>"
                + "<region id='q' left='480' top='270' width='480' height='270'/>"
                + "</layout></head><body><img src='red.png' region='q' dur='30s' fit='fill'/></body></smil>");
        mPlayer = Host.launch(site.url("j18.smil"), null);
        // twice the size: the region's quarter lands in the screen's bottom-right quarter
        PlayableSite.runUntil(() -> SmilEvents.screen(1400, 800) == 0xffff0000, 15000);
        assertEquals(0xffff0000, SmilEvents.screen(1400, 800));
        assertEquals(0xff0000ff, SmilEvents.screen(700, 400));
        site.stop();
    }

    @Test
    public void whiteBackgroundColourIsApplied() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        site.write("white.smil", "<smil><head><layout>"
                + "<root-layout width='1920' height='1080' backgroundColor='#ffffff'/>"
                + "<region id='q' left='0' top='0' width='960' height='540'/>"
                + "</layout></head><body><img src='red.png' region='q' dur='30s' fit='fill'/></body></smil>");
        mPlayer = Host.launch(site.url("white.smil"), null);
        // opaque white is the int -1
        PlayableSite.runUntil(() -> SmilEvents.screen(400, 200) == 0xffff0000, 15000);
        assertEquals(0xffffffff, SmilEvents.screen(1400, 800));
        site.stop();
    }
}
