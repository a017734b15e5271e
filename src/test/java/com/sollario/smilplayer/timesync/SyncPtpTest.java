/*
 * Records, for each message the player receives, the wall-clock arrival time and the message's
 * play_time, using a handler put into PlayerActivity's static sSmilHandler by reflection. The test
 * turns on the ptpd setting and QbicSmilUtils.m_isSmilSync, aligns the shadow clock with the real
 * one, and starts a host and a client on 127.0.0.1. It then sends two node events, each followed
 * by event 12, and compares arrival times against the first play_time. tearDown releases the
 * client, then the host, and clears the handler.
 */
package com.sollario.smilplayer.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.App;
import com.sollario.smilplayer.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** With PTP on, a client holds the host's next batch until the play time of the last one. */
@RunWith(RobolectricTestRunner.class)
public class SyncPtpTest {

    /** "event_type:node_id" to the real time it reached the player, and its play_time. */
    private final Map<String, long[]> mShown = new HashMap<>();

    @After
    public void tearDown() throws Exception {
        SmilClientThread.release();
        SmilServerThread.release();
        // Clearing the static handler keeps this test's recorder from receiving messages in later
        // tests.
        smilHandler().set(null, null);
    }

    private static Field smilHandler() throws Exception {
        Field f = PlayerActivity.class.getDeclaredField("sSmilHandler");
        f.setAccessible(true);
        return f;
    }

    /**
     * Polls every 10 ms for up to 5 s and returns the key's {arrival time, play_time} pair; the
     * map is read under its lock because the handler thread writes it.
     */
    private long[] await(String key) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (mShown) {
                if (mShown.containsKey(key)) {
                    return mShown.get(key);
                }
            }
            assertTrue(key, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void clientWaitsForPlayTimeBeforeNextBatch() throws Exception {
        HandlerThread t = new HandlerThread("shown");
        t.start();
        smilHandler().set(null, new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Arrival is taken before parsing so the recorded time is as close as possible to
                // delivery.
                long now = System.currentTimeMillis();
                try {
                    JSONObject o = new JSONObject(msg.getData().getString(QbicSmilUtils.KEY_JSON_STRING));
                    synchronized (mShown) {
                        // putIfAbsent keeps only the first arrival per key, so a later "12:" does
                        // not overwrite the first batch's time; messages that fail to parse are
                        // not recorded at all.
                        mShown.putIfAbsent(msg.what + ":" + o.optString("node_id"), new long[] {now, o.optLong("play_time")});
                    }
                } catch (Exception e) {
                    // not an event of the host's
                }
            }
        });
        Settings.Global.putInt(App.getAppContext().getContentResolver(), "qbic_ptpd_enabled", 1);
        QbicSmilUtils.m_isSmilSync = true;
        // the engine's clock and the synchronizer's read the same time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Confirms that the two settings above switch PTP mode on before host and client start.
        assertTrue(QbicSmilUtils.isRunPTPSync());

        assertNotNull(SmilServerThread.getInstance());
        assertNotNull(SmilClientThread.getInstance(InetAddress.getByName("127.0.0.1")));
        long end = System.currentTimeMillis() + 5000;
        // Waits only for sync state 1, unlike connectClient in the host-client test, which also
        // waits for a first message.
        while (SmilDiscoveryThread.getSyncState() != 1) {
            assertTrue("client online", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        QbicSmilUtils.jniCallback("{\"event_type\":1,\"node_id\":5}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");
        QbicSmilUtils.jniCallback("{\"event_type\":1,\"node_id\":6}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");

        // The first "12:" carries the first batch's play time, node 5 must carry the same, and
        // node 6 from the second batch must arrive no earlier; with a play time of 1000, node 6
        // recorded at 990 fails. The comparison holds only because the shadow clock was set to
        // wall time above.
        long playTime = await("12:")[1];
        assertEquals(playTime, await("1:5")[1]);
        assertTrue(await("1:6")[0] >= playTime);
    }
}
