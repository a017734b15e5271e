package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;

import com.sollario.nativeutils.QbicSmilPlayablePool;

import com.sollario.smilplayer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import javax.imageio.ImageIO;

/** J19: image items drawn in their regions by fit mode and fix points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayableImageTest {

    @Test
    public void imagesDrawnByFitAndFixPoints() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("rb.png", 400, 200, 0xFF0000, 0x0000FF);
        // 2000x1000 in red, green, blue, white stripes: sliced into 400x400, only red and green show
        site.png("wide.png", 2000, 1000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF);
        ImageIO.write(ImageIO.read(new File(site.dir, "wide.png")), "gif", new File(site.dir, "wide.gif"));
        site.png("tall.png", 100, 200, 0xFF0000, 0x0000FF);
        String url = site.smil("j19.smil",
                "<region id=\"fill\" left=\"0\" top=\"0\" width=\"800\" height=\"600\" fit=\"fill\"/>"
                        + "<region id=\"meet\" left=\"1000\" top=\"0\" width=\"800\" height=\"600\" fit=\"meet\"/>"
                        + "<region id=\"pin\" left=\"0\" top=\"700\" width=\"300\" height=\"300\" fit=\"hidden\""
                        + " regPoint=\"center\" regAlign=\"center\"/>"
                        + "<region id=\"slice\" left=\"400\" top=\"650\" width=\"400\" height=\"400\" fit=\"slice\"/>"
                        + "<region id=\"mid\" left=\"1000\" top=\"650\" width=\"600\" height=\"400\" fit=\"meet\""
                        + " regPoint=\"center\" regAlign=\"center\"/>",
                "<par><img src=\"rb.png\" region=\"fill\" dur=\"60s\"/><img src=\"rb.png\" region=\"meet\" dur=\"60s\"/>"
                        + "<img src=\"rb.png\" region=\"pin\" dur=\"60s\"/><img src=\"wide.gif\" region=\"slice\" dur=\"60s\"/>"
                        + "<img src=\"tall.png\" region=\"mid\" dur=\"60s\"/></par>");
        Host.launch(url, null);
        assertTrue(PlayableSite.runUntil(() -> {
            Bitmap s = Host.screen();
            return s.getWidth() == 1920 && s.getPixel(1100, 100) == Color.RED && s.getPixel(75, 850) == Color.RED
                    && s.getPixel(500, 850) == Color.RED && s.getPixel(1250, 850) == Color.RED;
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
        // slice: the GIF, decoded at half size, cropped to its first 1000x1000 and scaled by 0.4
        assertEquals(Color.GREEN, s.getPixel(700, 850));

        // meet, centre on centre: tall.png drawn at 200x400, x 1200..1400; a redraw of only its
        // region's x 300..400 shows the right, blue half
        SmilImagePlayable tall = null;
        SparseArray<SmilPlayable> pool = QbicSmilPlayablePool.getPool();
        for (int i = 0; i < pool.size(); i++) {
            if (pool.valueAt(i).getBundle().getString("src", "").endsWith("tall.png")) {
                tall = (SmilImagePlayable) pool.valueAt(i);
            }
        }
        Bitmap part = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        tall.drawImageSurfaceView(new Canvas(part), new Rect(300, 0, 400, 400));
        assertEquals(Color.BLUE, part.getPixel(1320, 850));
        assertEquals(0, part.getPixel(1250, 850));
        site.stop();
    }
}
