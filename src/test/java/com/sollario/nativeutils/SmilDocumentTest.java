/*
 * Plays documents from a local PlayableSite and checks the codes the player ends with.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30: a document that fails ends 8891; one changed on the server ends 8888. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SmilDocumentTest {
    /**
     * The Refresh meta makes the player re-check the document; content is 1.
     */
    private static final String REFRESH = "<smil><head><meta http-equiv='Refresh' content='1'/></head><body>";

    @Test
    public void brokenDocumentEnds8891AndChangedOneEnds8888() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        // The img tag is never closed, so the document does not parse.
        site.write("broken.smil", "<smil><body><img src='red.png'");
        Host.launch(site.url("broken.smil"), null);
        // A condition that is never true just waits the full 3000 ms.
        PlayableSite.runUntil(() -> false, 3000);
        assertEquals(Integer.valueOf(8891), Host.resultCode());

        site.write("j30.smil", REFRESH + "<img src='red.png' dur='30s'/></body></smil>");
        Host.launch(site.url("j30.smil"), null);
        PlayableSite.runUntil(() -> SmilEvents.started(1), 5000);
        PlayableSite.runUntil(() -> false, 2500);
        // An unchanged document keeps playing past refresh checks.
        assertEquals(null, Host.resultCode());
        // Only dur changes, 30s to 20s, which is enough to count as a change.
        site.write("j30.smil", REFRESH + "<img src='red.png' dur='20s'/></body></smil>");
        PlayableSite.runUntil(() -> false, 4000);
        assertEquals(Integer.valueOf(8888), Host.resultCode());
        site.stop();
    }
}
