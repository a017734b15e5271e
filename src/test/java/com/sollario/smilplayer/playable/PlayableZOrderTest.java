/*
 * Lays out four overlapping regions, two web pages and two images, and checks where each page's
 * view sits in the root view's child order relative to the draw canvas that holds the images. The
 * page in webLow, at z-index 1 beneath the z-index 2 blue image, must end up below the canvas. The
 * page in webHigh, at z-index 2 over the z-index 1 red image, must stay above it. Web playables
 * are found by the x of their region's start_point.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J26: a web page under an overlapping image moves under the canvas; one over an image stays over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayableZOrderTest {

    /** The web playable of the region starting at that x, null until its view is on the root. */
    private static SmilWebPlayable shownWeb(int aLeft) {
        SparseArray<SmilPlayable> pool = QbicSmilPlayablePool.getPool();
        for (int i = 0; i < pool.size(); i++) {
            SmilPlayable p = pool.valueAt(i);
            // start_point[0] is the region's left, 0 or 1400 here, and a playable counts only once
            // its view is attached.
            if (p instanceof SmilWebPlayable && p.getBundle().getIntArray("start_point")[0] == aLeft
                    && p.getActivityView() != null && p.getActivityView().getParent() != null) {
                return (SmilWebPlayable) p;
            }
        }
        return null;
    }

    private static int indexOf(View aView) {
        // Index of the view among the root's children: a higher index is drawn later, over lower
        // ones.
        return ((ViewGroup) PlayerActivity.getRootView()).indexOfChild(aView);
    }

    @Test
    public void overlappingRegionsKeepTheirZOrder() throws Exception {
        PlayableSite site = new PlayableSite();
        site.write("page.html", "<html><body>page</body></html>");
        site.png("blue.png", 100, 100, 0x0000FF);
        site.png("red.png", 100, 100, 0xFF0000);
        String url = site.smil("j26.smil",
                "<region id=\"webLow\" left=\"0\" top=\"0\" width=\"800\" height=\"500\" z-index=\"1\"/>"
                        + "<region id=\"imgHigh\" left=\"400\" top=\"250\" width=\"500\" height=\"400\" z-index=\"2\" fit=\"fill\"/>"
                        + "<region id=\"imgLow\" left=\"1000\" top=\"0\" width=\"800\" height=\"500\" z-index=\"1\" fit=\"fill\"/>"
                        + "<region id=\"webHigh\" left=\"1400\" top=\"250\" width=\"500\" height=\"400\" z-index=\"2\"/>",
                "<par><ref src=\"page.html\" region=\"webLow\" dur=\"60s\"/><img src=\"blue.png\" region=\"imgHigh\" dur=\"60s\"/>"
                        + "<img src=\"red.png\" region=\"imgLow\" dur=\"60s\"/><ref src=\"page.html\" region=\"webHigh\" dur=\"60s\"/></par>");
        Host.launch(url, null);
        assertTrue(PlayableSite.runUntil(() -> shownWeb(0) != null && shownWeb(1400) != null
                && Host.screen().getWidth() == 1920 && Host.screen().getPixel(600, 400) == Color.BLUE, 30000));

        View canvas = PlayerActivity.getDrawCanvasApi().getDrawView();
        SmilWebPlayable low = shownWeb(0);
        SmilWebPlayable high = shownWeb(1400);
        assertFalse(low.isShowOnTop());
        assertTrue(indexOf(low.getActivityView()) < indexOf(canvas));
        assertTrue(high.isShowOnTop());
        assertTrue(indexOf(high.getActivityView()) > indexOf(canvas));
        // The point 1200,100 is in imgLow but left of webHigh at 1400, so the red image still
        // shows beside the page above it.
        assertEquals(Color.RED, Host.screen().getPixel(1200, 100));
        site.stop();
    }
}
