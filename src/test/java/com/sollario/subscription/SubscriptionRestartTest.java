package com.sollario.subscription;

import static com.sollario.subscription.SubscriptionServer.DOWN;
import static com.sollario.subscription.SubscriptionServer.PUTS;
import static com.sollario.subscription.SubscriptionServer.awaitPut;
import static com.sollario.subscription.SubscriptionServer.smil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * J37: what remains is tried when the player stops, kept while the server is down, and uploaded
 * by the subscription that the restarted service resumes. Its own process, so the play log's
 * cache is this player's alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SubscriptionRestartTest {

    @BeforeClass
    public static void serve() throws IOException {
        SubscriptionServer.start();
    }

    @AfterClass
    public static void stopServing() {
        SubscriptionServer.stop();
    }

    @Test
    public void remainsUploadedAfterStopAndResumedAfterRestart() {
        DOWN.add("/j37/");
        // An hour between passes: after its first pass the subscription waits for the stop.
        ActivityController<PlayerActivity> player = Host.launch(smil("j37", 3600, 3600, "PlaylogCollection"), null);
        awaitPut(0, "/j37/PlaylogCollection/", 503);
        Host.run(3000);
        int stopped = PUTS.size();
        player.pause();
        awaitPut(stopped, "/j37/PlaylogCollection/", 503);
        // The process restarts: no player has started in it yet, and the service comes back
        // without an intent and resumes what it stored.
        DOWN.clear();
        QbicSmilUtils.my_start_id = 0;
        Robolectric.buildService(SubscriptionService.class).create().startCommand(0, 1);
        awaitPut(stopped, "/j37/PlaylogCollection/", 201, "<contentId>jingle-b</contentId>",
                "<playCompletion>aborted</playCompletion>");
        Set<String> stored = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Host.run(200)) {
            stored = RuntimeEnvironment.getApplication().getSharedPreferences("SubscriptionList", Context.MODE_PRIVATE)
                    .getStringSet("subscriptions", new HashSet<String>());
            if (stored.isEmpty()) {
                break;
            }
        }
        assertEquals(Collections.emptySet(), stored);
    }
}
