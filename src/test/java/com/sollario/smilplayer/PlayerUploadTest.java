/*
 * Checks the player's status broadcasts around a cache write. While writing, the latest player
 * status must report USED_SPEED 819200. 600 ms after the write ends it must report 0. A speed
 * query must make the player send more than one broadcast.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollario.common.QbicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The upload monitor: download speed limit and player status broadcasts (J40). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerUploadTest {

    @Test
    public void uploadMonitorLimitsSpeedAndBroadcastsStatus() throws Exception {
        Host.launch("file:///android_asset/error.html", null);
        Host.perform("broadcast " + QbicUtils.INTENT_START_WRITE_CACHE);
        Host.run(300);
        Intent status = lastStatus();
        // The default of -1 makes a status without the extra fail here.
        assertEquals(819200L, status.getLongExtra("USED_SPEED", -1));

        Host.perform("broadcast " + QbicUtils.INTENT_END_WRITE_CACHE);
        Host.advance(600);
        assertEquals(0L, lastStatus().getLongExtra("USED_SPEED", -1));

        // Counted before the query, so only the broadcasts it causes add to the total.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        Host.perform("broadcast " + QbicUtils.INTENT_QUERY_SPEED);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > before + 1);
    }

    /**
     * Scans the recorded broadcasts from the newest back, so the status returned is the latest
     * one; with none at all the test fails.
     */
    private static Intent lastStatus() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("qbic.intent.status.PLAYER".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no player status broadcast");
    }
}
