package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J18: a root-layout of another size is fitted to the screen, on its background colour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmilRootLayoutTest {

    @Test
    public void smallerRootLayoutIsScaledOnItsBackgroundColour() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        site.write("j18.smil", "<smil><head><layout>"
                + "<root-layout width='960' height='540' backgroundColor='#ffffff'/>"
                + "<region id='q' left='480' top='270' width='480' height='270'/>"
                + "</layout></head><body><img src='red.png' region='q' dur='30s' fit='fill'/></body></smil>");
        Host.launch(site.url("j18.smil"), null);
        // twice the size: the region's quarter lands in the screen's bottom-right quarter
        PlayableSite.runUntil(() -> SmilEvents.screen(1400, 800) == 0xffff0000, 15000);
        assertEquals(0xffff0000, SmilEvents.screen(1400, 800));
        // opaque white, the int -1, is applied too
        assertEquals(0xffffffff, SmilEvents.screen(700, 400));
        site.stop();
    }
}
