/*
 * Checks that a wallclock begin fires on time, that a clock change ends the player with 8896, and
 * how WallClock.getDiffMillis computes the next firing of a time of day and of a repeating
 * interval.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;
import com.sollario.smilplayer.wallclock.WallClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** J29: a wallclock begin a few seconds ahead starts its item then; a time change ends 8896. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SmilWallclockTest {

    @Test
    public void wallclockBeginStartsOnTimeAndTimeChangeEnds() throws Exception {
        PlayableSite site = new PlayableSite();
        site.png("red.png", 64, 36, 0xff0000);
        // far enough ahead for a slow launch; WallClock counts in real time
        long at = (System.currentTimeMillis() / 1000 + 20) * 1000;
        // Local time with no zone, as WallClock is expected to read it.
        String wallclock = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(at));
        Host.launch(site.smil("j29.smil", "", "<img src='red.png' begin='wallclock(" + wallclock + ")' dur='30s'/>"), null);
        // Waits until one second before at; the item must not have started yet.
        PlayableSite.runUntil(() -> SmilEvents.started(1), at - 1000 - System.currentTimeMillis());
        assertFalse(SmilEvents.started(1));
        assertTrue(PlayableSite.runUntil(() -> SmilEvents.started(1), 4000));
        // Started, and not early.
        assertTrue(System.currentTimeMillis() >= at);

        // Jumping the clock 60 s and broadcasting the change is expected to end the activity with
        // 8896.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        Host.activity().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        PlayableSite.runUntil(() -> false, 2000);
        assertEquals(Integer.valueOf(8896), Host.resultCode());
        site.stop();
    }

    @Test
    public void repeatingWallclockComesAgainAfterItsFiring() {
        // the base after a firing is the matched time itself
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        nine.set(Calendar.SECOND, 0);
        nine.set(Calendar.MILLISECOND, 0);
        // At exactly 09:00 the next occurrence is expected to lie ahead rather than at zero.
        assertTrue(WallClock.getDiffMillis(nine.getTimeInMillis(), "09:00:00", true) > 0);
        long start = java.time.Instant.parse("2030-01-01T09:00:00Z").toEpochMilli();
        // A base of 09:00:00Z with a PT3S repeat gives 3000 ms to the next firing.
        assertEquals(3000, WallClock.getDiffMillis(start, "R/2030-01-01T09:00:00Z/PT3S", true));
    }
}
