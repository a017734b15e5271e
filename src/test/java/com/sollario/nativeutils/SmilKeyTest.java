/*
 * Launches a document whose only item begins on the key k, then types keys through Host and
 * watches the engine's events for node 1 starting.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J17: keys typed on the player reach the engine, which begins the item waiting for its key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SmilKeyTest {

    @Test
    public void typedKeyBeginsAccesskeyItem() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        Host.launch(site.smil("j17.smil", "", "<img src='red.png' begin='accesskey(k)' dur='30s'/>"), null);
        // The root-size event shows the document was loaded before keys are typed.
        PlayableSite.runUntil(() -> SmilEvents.first(QbicSmilUtils.MSG_SMIL_ROOT_SIZE, 0) != null, 5000);
        Host.run(1000);
        assertFalse(SmilEvents.started(1));
        Host.perform("text j");
        Host.run(500);
        // A different key, j, must not start the item.
        assertFalse(SmilEvents.started(1));
        Host.perform("text k");
        // k starts it, within three seconds.
        assertTrue(PlayableSite.runUntil(() -> SmilEvents.started(1), 3000));
        site.stop();
    }
}
