/*
 * Plays a one-image SMIL document from a local PlayableSite, waits until the image's red shows on
 * screen, then rewrites the same file in green and waits for green. Between the two it keeps the
 * playable held at pool key 1 and checks that this key then holds a different object, so the
 * change led to a new playable rather than a redraw of the old one.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.smilplayer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J27: an image whose media changed on the server is rebuilt and redrawn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayableChangedMediaTest {

    /**
     * True once the screen is drawn at the full 1920 width and the point 500,400, inside the
     * 960x540 fill region, has the colour.
     */
    private static boolean shows(int aColour) {
        Bitmap s = Host.screen();
        return s.getWidth() == 1920 && s.getPixel(500, 400) == aColour;
    }

    @Test
    public void changedImageRebuiltOnRedraw() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("pic.png", 100, 100, 0xFF0000);
        site.write("j27.smil", "<smil><head><meta http-equiv=\"Refresh\" content=\"2\"/><layout>"
                + "<root-layout width=\"1920\" height=\"1080\" backgroundColor=\"#000000\"/>"
                + "<region id=\"r\" left=\"0\" top=\"0\" width=\"960\" height=\"540\" fit=\"fill\"/></layout></head>"
                + "<body><img src=\"pic.png\" region=\"r\" dur=\"120s\"/></body></smil>");
        Host.launch(site.url("j27.smil"), null);
        assertTrue(PlayableSite.runUntil(() -> shows(Color.RED), 30000));
        SmilPlayable first = QbicSmilPlayablePool.get(1);

        // Same name and size with a new colour, so only the file's content differs.
        site.png("pic.png", 100, 100, 0x00FF00);
        assertTrue(PlayableSite.runUntil(() -> shows(Color.GREEN), 30000));
        assertNotSame(first, QbicSmilPlayablePool.get(1));
        site.stop();
    }
}
