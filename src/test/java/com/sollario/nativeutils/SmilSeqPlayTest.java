/*
 * Plays a par with a seq of red then green in the left half and blue in the right, then checks the
 * order of the engine's events and the composited pixels.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** J2: a SMIL document with a root-layout, two regions and a seq of items plays from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmilSeqPlayTest {

    @Test
    public void seqInTwoRegionsPlaysInOrderAndDraws() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        site.png("green.png", 64, 36, 0x00ff00);
        site.png("blue.png", 64, 36, 0x0000ff);
        // site.smil takes the file name, the region markup and the body markup.
        Host.launch(site.smil("j2.smil",
                "<region id='l' left='0' top='0' width='960' height='1080'/>"
                        + "<region id='r' left='960' top='0' width='960' height='1080'/>",
                "<par><seq><img src='red.png' region='l' dur='1s' fit='fill'/>"
                        + "<img src='green.png' region='l' dur='30s' fit='fill'/></seq>"
                        + "<img src='blue.png' region='r' dur='30s' fit='fill'/></par>"), null);
        // Green on the left appears only after red's 1s, so this waits for the seq to advance.
        PlayableSite.runUntil(() -> SmilEvents.screen(480, 540) == 0xff00ff00 && SmilEvents.screen(1440, 540) == 0xff0000ff, 20000);

        List<String> seen = new ArrayList<>();
        for (JSONObject e : SmilEvents.all()) {
            int type = e.getInt("event_type");
            // Type 1 and 2 events keep their node as "type:node"; others keep just the type, so
            // the order can be checked as a single string.
            seen.add(type == 1 || type == 2 ? type + ":" + e.getInt("node_id") : String.valueOf(type));
        }
        String events = String.join(" ", seen);
        // the head, then every change inside EP_START (11) ... EP_END (12): the seq's second item
        // replaces the first in one change, redrawn over the left half only
        assertTrue(events, events.startsWith("9 14 15 7 11 1:"));
        // Node 1's type-2 event and node 2's type-1 event fall within one 11 … 12 span.
        assertTrue(events, events.contains(" 11 2:1 1:2 4 12"));
        // Centres of the left and right halves: green and blue.
        assertEquals(0xff00ff00, SmilEvents.screen(480, 540));
        assertEquals(0xff0000ff, SmilEvents.screen(1440, 540));
        site.stop();
    }
}
