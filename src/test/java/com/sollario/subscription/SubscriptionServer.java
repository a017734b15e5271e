/*
 * Runs a JDK HttpServer on a free loopback port as the content server that the code under test
 * fetches from and reports to. Tests call start() first, which sets sBase and seeds the two audio
 * files. They then call smil() to publish a SMIL document into FILES and pass its URL to the
 * player. Requests are handled on the server's own threads and touch only the static concurrent
 * collections, so the test thread can change FILES, PUTS and DOWN while the server runs; nothing
 * here clears them. awaitPut() drives the player with Host.run() while scanning PUTS, and rest()
 * talks to the service on port 8080 rather than to this server.
 */
package com.sollario.subscription;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sollario.smilplayer.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report server of the subscription tests, on 127.0.0.1: serves files by GET, with a
 * Last-Modified, creates collections by MKCOL (405 once one exists) and keeps what is PUT.
 */
final class SubscriptionServer {
    private static HttpServer sServer;
    static String sBase;
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** PUTs as path, status and body, in arrival order. */
    static final List<String[]> PUTS = new CopyOnWriteArrayList<>();
    /** Path prefixes whose PUTs are refused with 503. */
    static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
    /**
     * Paths that have already answered a MKCOL with 201. The shown code only adds to this set and
     * nothing reads it from outside, so a collection made in one test still exists in the next.
     */
    private static final Set<String> COLLECTIONS = ConcurrentHashMap.newKeySet();
    /** The Last-Modified of every file served. */
    static final String LAST_MODIFIED = "Tue, 04 Mar 2025 10:20:30 GMT";

    private SubscriptionServer() {
    }

    static void start() throws IOException {
        // Port 0 lets the OS choose a free port, and a backlog of 0 selects the system default.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read for every method before answering, so a PUT's body is available to
            // record.
            byte[] in = read(exchange.getRequestBody());
            byte[] body = null;
            int code;
            if ("MKCOL".equals(exchange.getRequestMethod())) {
                // Set.add is false for a path already present: the first MKCOL of "/r/x/" gets 201
                // and every later one gets 405.
                code = COLLECTIONS.add(path) ? 201 : 405;
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                code = 201;
                // Every prefix is checked without breaking, and once a match sets 503 it stays
                // 503. With DOWN = {"/r1/"}, a PUT to "/r1/a.xml" gets 503 and a PUT to
                // "/r2/a.xml" gets 201.
                for (String down : DOWN) {
                    code = path.startsWith(down) ? 503 : code;
                }
                // Refused PUTs are recorded too, with "503" as their status, so awaitPut can wait
                // for a refusal as well as for an acceptance.
                PUTS.add(new String[] {path, Integer.toString(code), new String(in, StandardCharsets.UTF_8)});
            } else {
                // Every method other than MKCOL and PUT is served from FILES. The Last-Modified
                // header is fixed and the server never answers 304, so a client sending
                // If-Modified-Since still gets 200 and the whole body.
                body = FILES.get(path);
                code = body == null ? 404 : 200;
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".smil") ? "application/smil"
                        : path.endsWith(".mp3") ? "audio/mpeg" : "application/xml");
                exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            }
            // A length of -1 tells HttpExchange that no body follows; this covers every MKCOL,
            // every PUT and every 404.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        sServer.start();
        // The documents from smil() live at "/dir.smil", so their relative sources a.mp3 and b.mp3
        // resolve to these two paths.
        FILES.put("/a.mp3", new byte[] {1, 2, 3});
        FILES.put("/b.mp3", new byte[] {4, 5, 6});
    }

    static void stop() {
        sServer.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Serves /dir.smil, which plays two audio items of a second each and subscribes the given
     * types, each reporting under /dir/TYPE; returns its URL.
     */
    static String smil(String dir, int refresh, int retry, String... types) {
        StringBuilder subs = new StringBuilder();
        for (String type : types) {
            // Types ending in "Collection" get a directory URL with a trailing slash, and any
            // other type gets a file. For dir "s1" and type "X" the action is sBase + "/s1/X.xml";
            // for "XCollection" it is sBase + "/s1/XCollection/".
            String action = sBase + "/" + dir + "/" + type + (type.endsWith("Collection") ? "/" : ".xml");
            subs.append("<subscription><type>").append(type).append("</type><action>").append(action)
                    .append("</action><method>").append(type.equals("TaskSchedule") ? "get" : "put")
                    .append("</method><refreshInterval>").append(refresh).append("</refreshInterval><retryInterval>")
                    .append(retry).append("</retryInterval></subscription>");
        }
        String doc = "<smil><head><layout><root-layout width='1920' height='1080' backgroundColor='#000000'/>"
                + "</layout><metadata>" + subs + "</metadata></head><body><seq repeatCount='indefinite'>"
                + "<audio src='a.mp3' dur='1s'><param name='logContentId' value='jingle-a'/></audio>"
                + "<audio src='b.mp3' dur='1s'><param name='logContentId' value='jingle-b'/></audio>"
                + "</seq></body></smil>";
        // Calling smil() again with the same dir replaces the document at the same URL.
        FILES.put("/" + dir + ".smil", doc.getBytes(StandardCharsets.UTF_8));
        return sBase + "/" + dir + ".smil";
    }

    /**
     * Runs the player until a PUT, from the given one on, under the path and answered with the
     * status, holds all parts; returns its body.
     */
    static String awaitPut(int from, String path, int status, String... parts) {
        // PUTS is scanned before each Host.run(200), for at most 40 s of real time.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Host.run(200)) {
            // from is an index into PUTS, usually PUTS.size() taken before the step under test, so
            // earlier PUTs cannot match; a from larger than the size makes subList throw.
            for (String[] put : PUTS.subList(from, PUTS.size())) {
                // The path is matched by prefix and the status exactly, so "/s1/" matches
                // "/s1/X.xml" with "201"; with no parts given, the first such PUT is enough.
                boolean all = put[0].startsWith(path) && put[1].equals(Integer.toString(status));
                for (String part : parts) {
                    all &= put[2].contains(part);
                }
                if (all) {
                    return put[2];
                }
            }
        }
        // fail() throws AssertionError, so the return below it is never reached.
        fail("no PUT " + status + " under " + path + " with " + String.join(", ", parts));
        return null;
    }

    /** A request to the device REST stand-in; the body of a 200 answer, else null. */
    static String rest(String method, String path) throws IOException {
        // Port 8080 is the device REST service. Any status other than 200 gives null, and a 200
        // gives its body decoded as UTF-8.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + path).openConnection();
        conn.setRequestMethod(method);
        return conn.getResponseCode() == 200 ? new String(read(conn.getInputStream()), StandardCharsets.UTF_8) : null;
    }
}
