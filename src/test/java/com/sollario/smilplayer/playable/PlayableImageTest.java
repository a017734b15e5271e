package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.smilplayer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J19: image items drawn in their regions by fit mode and fix points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayableImageTest {

    @Test
    public void imagesDrawnByFitAndFixPoints() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("rb.png", 400, 200, 0xFF0000, 0x0000FF);
        String url = site.smil("j19.smil",
                "<region id=\"fill\" left=\"0\" top=\"0\" width=\"800\" height=\"600\" fit=\"fill\"/>"
                        + "<region id=\"meet\" left=\"1000\" top=\"0\" width=\"800\" height=\"600\" fit=\"meet\"/>"
                        + "<region id=\"pin\" left=\"0\" top=\"700\" width=\"300\" height=\"300\" fit=\"hidden\""
                        + " regPoint=\"center\" regAlign=\"center\"/>",
                "<par><img src=\"rb.png\" region=\"fill\" dur=\"60s\"/><img src=\"rb.png\" region=\"meet\" dur=\"60s\"/>"
                        + "<img src=\"rb.png\" region=\"pin\" dur=\"60s\"/></par>");
        Host.launch(url, null);
        assertTrue(PlayableSite.runUntil(() -> {
            Bitmap s = Host.screen();
            return s.getWidth() == 1920 && s.getPixel(1100, 100) == Color.RED && s.getPixel(75, 850) == Color.RED;
        }, 30000));

        Bitmap s = Host.screen();
        // fill: 400x200 stretched to 800x600
        assertEquals(Color.RED, s.getPixel(390, 590));
        assertEquals(Color.BLUE, s.getPixel(410, 10));
        // meet: scaled by 2 to 800x400, the region's bottom left to the background
        assertEquals(Color.BLUE, s.getPixel(1790, 390));
        assertEquals(Color.BLACK, s.getPixel(1100, 420));
        // hidden, centre on centre: unscaled, shifted to x -50..350, y 50..250 in its region
        assertEquals(Color.BLUE, s.getPixel(160, 940));
        assertEquals(Color.BLACK, s.getPixel(150, 740));
        assertEquals(Color.BLACK, s.getPixel(150, 960));
        site.stop();
    }
}
