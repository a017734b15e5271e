/*
 * Runs a sync host and a sync client in the same Robolectric process and checks what the client
 * passes on to the player. It records those messages through a handler that it puts into
 * PlayerActivity's static sSmilHandler field by reflection. setUp runs the handler on its own
 * HandlerThread and obtains the host through SmilServerThread.getInstance. Each test connects the
 * client with connectClient, feeds engine events through QbicSmilUtils.jniCallback, and polls the
 * recorded list with await until it reaches the expected size. tearDown releases the client before
 * the host and then clears the handler field.
 */
package com.sollario.smilplayer.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A host and a client in one process, over TCP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncHostClientTest {

    /** What reaches the player's SMIL handler, as "event_type:node_id". */
    private final List<String> mShown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The handler gets its own looper thread, so messages are handled while the test thread
        // sleeps in await, without idling the main looper.
        HandlerThread t = new HandlerThread("shown");
        t.start();
        setSmilHandler(new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message whose bundle holds no parsable JSON is still recorded, with an empty
                // node id, as the "10006:" entry the tests expect shows.
                JSONObject o = null;
                try {
                    o = new JSONObject(msg.getData().getString(QbicSmilUtils.KEY_JSON_STRING));
                } catch (Exception e) {
                    // recorded without a node
                }
                // The handler thread writes the list and the test thread reads it, so every access
                // locks on mShown.
                synchronized (mShown) {
                    mShown.add(msg.what + ":" + (o == null ? "" : o.optString("node_id")));
                }
            }
        });
        assertNotNull(SmilServerThread.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        SmilClientThread.release();
        SmilServerThread.release();
        setSmilHandler(null);
    }

    private static void setSmilHandler(Handler h) throws Exception {
        // The private static field is replaced by reflection, and setting it to null in tearDown
        // leaves no handler behind for the next test in the process.
        Field f = PlayerActivity.class.getDeclaredField("sSmilHandler");
        f.setAccessible(true);
        f.set(null, h);
    }

    private static void await(String what, Callable<Boolean> c) throws Exception {
        // Polls every 20 ms for up to 5 s; the deadline is checked only after a false result, so a
        // condition met just before it still passes.
        long end = System.currentTimeMillis() + 5000;
        while (!c.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private List<String> shown() {
        synchronized (mShown) {
            // Returns a copy, so callers can size and compare a snapshot without holding the lock.
            return new ArrayList<>(mShown);
        }
    }

    /** Connects the client and waits until it is online and the sync it got has begun. */
    private void connectClient() throws Exception {
        // Clearing first makes the isEmpty check below wait for this connection's first message
        // rather than one left from an earlier connection.
        synchronized (mShown) {
            mShown.clear();
        }
        assertNotNull(SmilClientThread.getInstance(InetAddress.getByName("127.0.0.1")));
        // Being online takes both sync state 1 and at least one shown message; waiting for the
        // state alone could leave the assertions racing the first message.
        await("client online", () -> SmilDiscoveryThread.getSyncState() == 1 && !shown().isEmpty());
    }

    /** This test alone gives the host play events, so the host starts with an empty state. */
    @Test
    public void clientSyncsToHostAndMirrorsItsPlayEvents() throws Exception {
        connectClient();
        // A host that has had no play events has nothing to replay, so only the connect message
        // arrives.
        assertEquals(Arrays.asList("10006:"), shown());

        QbicSmilUtils.jniCallback("{\"event_type\":1,\"node_id\":7}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");
        // Two callbacks plus the connect message make three entries.
        await("play events", () -> shown().size() == 3);
        assertEquals(Arrays.asList("10006:", "1:7", "12:"), shown());

        QbicSmilUtils.jniCallback("{\"event_type\":1,\"node_id\":8}");
        QbicSmilUtils.jniCallback("{\"event_type\":1,\"node_id\":9}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");
        await("play events", () -> shown().size() == 6);

        // A client that joins now gets the host's five-item state, in chunks of three.
        SmilClientThread.release();
        // connectClient clears the list, so the six entries awaited next must all come from the
        // new connection.
        connectClient();
        // One connect message plus the host's five stored items gives the six entries.
        await("sync items", () -> shown().size() == 6);
        assertEquals(Arrays.asList("10006:", "1:7", "12:", "1:8", "1:9", "12:"), shown());

        // A redraw of node 9 with no dirty rect, then one with a rect: both batches are mirrored.
        QbicSmilUtils.jniCallback("{\"event_type\":4,\"node_id\":9,\"dirty\":[]}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");
        QbicSmilUtils.jniCallback("{\"event_type\":4,\"node_id\":9,\"dirty\":[0,0,10,10]}");
        QbicSmilUtils.jniCallback("{\"event_type\":12}");
        await("redraws", () -> shown().size() == 10);
        // Entries 6 to 9 are the four callbacks just sent; entries 0 to 5 came from the join.
        assertEquals(Arrays.asList("4:9", "12:", "4:9", "12:"), shown().subList(6, 10));
    }

    @Test
    public void clientReconnectedAtOnceKeepsItsNewConnection() throws Exception {
        connectClient();
        InetAddress host = InetAddress.getByName("127.0.0.1");
        SmilClientThread old = SmilClientThread.getInstance(host);
        SmilClientThread renewed;
        // The old reader thread can end only once the new client is in place.
        synchronized (SmilClientThread.class) {
            SmilClientThread.release();
            renewed = SmilClientThread.getInstance(host);
        }
        // The old thread must end within 5 s, and its ending must not release the instance that
        // replaced it.
        old.join(5000);
        assertFalse(old.isAlive());
        assertSame(renewed, SmilClientThread.getInstance(host));
    }

    @Test
    public void hostAnswersPing() throws Exception {
        // Talks to the host directly over a raw socket with no client thread, one UTF-8 JSON
        // object per line; readLine fails after the 5 s socket timeout if no reply comes.
        try (Socket s = new Socket("127.0.0.1", 49523)) {
            s.setSoTimeout(5000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write("{\"sync_cmd\":6}\n");
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            assertEquals(7, new JSONObject(r.readLine()).getInt("sync_cmd"));
        }
    }

    @Test
    public void hostStopMakesClientRestartPlayer() throws Exception {
        connectClient();
        // Cleared after connecting, so only log lines caused by stopping the host are searched.
        ShadowLog.clear();

        SmilServerThread.release();

        // Polls the PlayerActivity log tag until a line ends in the quoted text, then requires
        // that the client's sync state has fallen back to 0.
        await("restart 8894", () -> ShadowLog.getLogsForTag("PlayerActivity").stream()
                .anyMatch(l -> l.msg.endsWith("because of 8894")));
        assertEquals(0, SmilDiscoveryThread.getSyncState());
    }
}
