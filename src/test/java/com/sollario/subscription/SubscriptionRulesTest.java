/*
 * Checks subscription and WebDAV rules against an in-process HttpServer bound to a free loopback
 * port, driving SubscriptionService with intents shaped like the engine's SUBSCRIBE request. Some
 * tests install their own handler on "/". The shared serve() handler logs each request as method,
 * path and millisecond time, serves mFiles by GET, and picks each PUT's status from a list. Timing
 * tests move Robolectric's clock and main looper forward in step with wall time through run(),
 * then read PUT times back from the log with putTimes. setUp creates a fresh server for each test
 * and tearDown stops it.
 */
package com.sollario.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sollario.device.DeviceRestService;
import com.sollario.nativeutils.QbicSmilUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the report jobs rest on: MKCOL, retry and refresh, closing, credentials, refused
 * subscriptions, handled tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * Written from the server's handler threads and read by the test thread; entries look like
     * "METHOD path millis" under serve() and take other shapes in tests with their own handlers.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and mBase is built from the port actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Serves mFiles by GET, takes MKCOL, and answers the PUTs with the given codes, then 201. */
    private void serve(int... putCodes) {
        mServer.createContext("/", ex -> {
            // The request is logged before the status is chosen, so the PUT count below includes
            // the current request.
            mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + System.nanoTime() / 1000000);
            byte[] body = "GET".equals(ex.getRequestMethod()) ? mFiles.get(ex.getRequestURI().getPath()) : null;
            int puts = 0;
            for (String r : mRequests) {
                puts += r.startsWith("PUT") ? 1 : 0;
            }
            int code = 201;
            // A GET gets 200 with the file or 404 without one; other methods default to 201.
            if (body != null || "GET".equals(ex.getRequestMethod())) {
                code = body != null ? 200 : 404;
            } else if ("PUT".equals(ex.getRequestMethod()) && puts <= putCodes.length) {
                code = putCodes[puts - 1];
            }
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            // -1 sends no body; otherwise the file's length is declared.
            ex.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        mServer.start();
    }

    /** Starts a subscription as the SMIL engine's SUBSCRIBE callback asks for it. */
    private void subscribe(int startId, String type, String action, String method, int refresh, int retry) {
        // startCommand with start id 1 delivers this intent the way startService would, to a newly
        // created service instance.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionService.class)
                .putExtra("start_id", startId).putExtra("type", type).putExtra("action", action)
                .putExtra("method", method).putExtra("refreshInterval", refresh).putExtra("retryInterval", retry);
        Robolectric.buildService(SubscriptionService.class, intent).create().startCommand(0, 1);
    }

    /** Keeps Robolectric's clock in step with real time for that long. */
    private static void run(long millis) {
        // Each 20 ms sleep advances the shadow clock by the measured real elapsed time, then idles
        // the main looper so delayed work that is due by then runs; an interrupt ends the loop
        // early.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            long t = System.nanoTime();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - t));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long[] putTimes() {
        // Takes the third field of each PUT entry, which is the millisecond time, so it only fits
        // the log format that serve() writes.
        return mRequests.stream().filter(r -> r.startsWith("PUT")).mapToLong(r -> Long.parseLong(r.split(" ")[2])).toArray();
    }

    @Test
    public void mkColCreatesWithCredentialsAndTakesAnExistingCollection() throws Exception {
        Set<String> made = new HashSet<>();
        mServer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            mRequests.add(ex.getRequestMethod() + " " + path + " " + auth);
            int code;
            // Without credentials the server answers 401 with a Basic challenge. A path whose
            // parent is neither the root nor already made gets 409. The first MKCOL of a path gets
            // 201 and any repeat gets 405.
            if (auth == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"reports\"");
                code = 401;
            } else if (!"/".equals(new File(path).getParent()) && !made.contains(new File(path).getParent() + "/")) {
                code = 409;
            } else {
                code = made.add(path) ? 201 : 405;
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        mServer.start();
        // Built with a user and password so it can answer the 401 challenge.
        WebDAVhandler handler = new WebDAVhandler("", "user", "secret");
        handler.setTrustAllSSLCerts(false);
        handler.mkCol(mBase + "/logs/");
        // The repeat gets 405, and mkCol must accept that without throwing, since the collection
        // exists.
        handler.mkCol(mBase + "/logs/");
        try {
            // /none/ was never made, so the server answers 409 and mkCol must throw with that code
            // in its message.
            handler.mkCol(mBase + "/none/logs/");
            fail("a collection without its parent is an error");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("409"));
        }
        // Each mkCol sends an unsigned request and then a signed one after the 401, so three calls
        // make six requests and the second request is the signed MKCOL of /logs/.
        assertEquals("MKCOL /logs/ Basic dXNlcjpzZWNyZXQ=", mRequests.get(1));
        assertEquals(6, mRequests.size());
    }

    @Test
    public void failedUploadRetriesAfterRetryIntervalAndRefreshKeepsItsTime() {
        serve(503);
        // Refresh 16 s, retry 4 s: after the failed first PUT, the second should come about 4 s
        // later. The third should come about 16 s after the first PUT, not after the retry, which
        // is why both gaps are measured from puts[0].
        subscribe(7, "InventoryReport", mBase + "/inv/InventoryReport.xml", "put", 16, 4);
        for (long end = System.currentTimeMillis() + 30000; putTimes().length < 3 && System.currentTimeMillis() < end; ) {
            run(200);
        }
        long[] puts = putTimes();
        assertEquals(3, puts.length);
        // Each pass takes a moment to write its report, more on a busy machine.
        assertTrue("retry after " + (puts[1] - puts[0]), puts[1] - puts[0] > 3500 && puts[1] - puts[0] < 8000);
        assertTrue("refresh after " + (puts[2] - puts[0]), puts[2] - puts[0] > 15000 && puts[2] - puts[0] < 18500);
    }

    @Test
    public void refreshAfterALongPassKeepsItsSlot() {
        List<Long> puts = new CopyOnWriteArrayList<>();
        // The first PUT is held for 9 s before it is answered and recorded, so its time is the
        // answer time.
        mServer.createContext("/", ex -> {
            if ("PUT".equals(ex.getRequestMethod())) {
                try {
                    // the first upload outlasts two refresh intervals
                    Thread.sleep(puts.isEmpty() ? 9000 : 0);
                } catch (InterruptedException e) {
                }
                puts.add(System.nanoTime() / 1000000);
            }
            ex.sendResponseHeaders(201, -1);
            ex.close();
        });
        mServer.start();
        // With refresh 4 s and retry 30 s, the second PUT must come less than 6.5 s after the
        // first answer, well short of a retry interval.
        subscribe(7, "InventoryReport", mBase + "/inv/InventoryReport.xml", "put", 4, 30);
        for (long end = System.currentTimeMillis() + 30000; puts.size() < 2 && System.currentTimeMillis() < end; ) {
            run(200);
        }
        // A second after the answer a pass finds the slot missed; the next slot is at most 4 s on.
        assertEquals(2, puts.size());
        assertTrue("refresh after " + (puts.get(1) - puts.get(0)), puts.get(1) - puts.get(0) < 6500);
    }

    @Test
    public void closeEndsTheConnectionThread() throws InterruptedException {
        serve();
        // Built directly rather than through the service, so the test can reach mThread.
        Subscription sb = new InventoryReportSubscription(RuntimeEnvironment.getApplication(), 7, "InventoryReport",
                mBase + "/inv/InventoryReport.xml", "put", 3600, 3600);
        assertTrue(sb.start());
        for (long end = System.currentTimeMillis() + 10000; putTimes().length == 0 && System.currentTimeMillis() < end; ) {
            run(200);
        }
        // Waits until the first PUT is logged, plus 500 ms, so the thread is idle in its hour-long
        // wait when close is called.
        run(500);
        // The thread is read before close, and close must end it within 5 s.
        Thread thread = sb.mThread;
        sb.close();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void credentialsGoOnlyToTheSubscriptionServer() throws IOException {
        // A second server with the same handler, used to check whether the process answers its
        // challenge.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer server : new HttpServer[] {mServer, other}) {
            server.createContext("/", ex -> {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                mRequests.add(ex.getRequestMethod() + " " + auth);
                if (auth == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"reports\"");
                }
                ex.sendResponseHeaders(auth == null ? 401 : 201, -1);
                ex.close();
            });
            server.start();
        }
        // The credentials travel only as user info in the subscription URL, and the PUT must come
        // signed with them.
        subscribe(7, "InventoryReport", mBase.replace("//", "//user:secret@") + "/inv/InventoryReport.xml", "put", 3600, 3600);
        for (long end = System.currentTimeMillis() + 10000; !mRequests.contains("PUT Basic dXNlcjpzZWNyZXQ="); run(200)) {
            assertTrue("no signed-in upload", System.currentTimeMillis() < end);
        }
        // Another server of the process asks for a sign-in of its own.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + other.getAddress().getPort() + "/").openConnection();
        int code = conn.getResponseCode();
        other.stop(0);
        assertEquals(401, code);
    }

    @Test
    public void getSubscriptionIsNeitherStartedNorStored() {
        serve();
        // A subscription with method get for InventoryReport must leave the SubscriptionList
        // preferences empty and send no request within 1 s.
        subscribe(7, "InventoryReport", mBase + "/inv/InventoryReport.xml", "get", 10, 2);
        run(1000);
        assertEquals(new HashSet<String>(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("SubscriptionList", Context.MODE_PRIVATE).getStringSet("subscriptions", new HashSet<String>()));
        assertEquals(0, mRequests.size());
    }

    @Test
    public void taskScheduleRunsOnlyTasksNotHandledBefore() throws IOException {
        try {
            // Starts the device REST service on 8080; a BindException means something already
            // listens there, and the test uses that instead.
            DeviceRestService.start(8080);
        } catch (java.net.BindException e) {
            // a device REST stand-in of another run answers there
        }
        // Clears any reboot record so that the first poll below can only see this schedule's
        // reboot.
        SubscriptionServer.rest("DELETE", "v1/task/reboot");
        mFiles.put("/j36/settings.xml", "<settings><userPref><prop name='info.playerName' value='Rules 2'/></userPref></settings>"
                .getBytes(StandardCharsets.UTF_8));
        mFiles.put("/j36/tasks.xml", "<schedule><timedTaskList><shutdownPlayer id='r1'><type>reboot</type></shutdownPlayer></timedTaskList></schedule>"
                .getBytes(StandardCharsets.UTF_8));
        serve();
        QbicSmilUtils.my_start_id = 7;
        subscribe(7, "TaskSchedule", mBase + "/j36/tasks.xml", "get", 3, 3);
        for (long end = System.currentTimeMillis() + 10000; SubscriptionServer.rest("GET", "v1/task/reboot") == null; run(200)) {
            assertTrue("no reboot", System.currentTimeMillis() < end);
        }
        // The reboot record is cleared, and the schedule is rewritten to keep reboot r1 and add a
        // new settings task s2.
        SubscriptionServer.rest("DELETE", "v1/task/reboot");
        mFiles.put("/j36/tasks.xml", ("<schedule><timedTaskList><shutdownPlayer id='r1'><type>reboot</type></shutdownPlayer>"
                + "<updateSettings id='s2'><sourceURI>" + mBase + "/j36/settings.xml</sourceURI></updateSettings>"
                + "</timedTaskList></schedule>").getBytes(StandardCharsets.UTF_8));
        // The new player name shows that the rewritten schedule was fetched and s2 ran.
        for (long end = System.currentTimeMillis() + 15000; !String.valueOf(SubscriptionServer.rest("GET", "v1/settings/player_name")).contains("Rules 2"); run(200)) {
            assertTrue("settings not applied", System.currentTimeMillis() < end);
        }
        // After 500 ms more, there must be no reboot record: r1 was handled before and must not
        // run again, even though it is still listed.
        run(500);
        assertNull(SubscriptionServer.rest("GET", "v1/task/reboot"));
    }
}
