package com.sollario.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {
    private HttpServer mServer;
    private String mBase;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void mkColCreatesWithCredentialsAndTakesAnExistingCollection() throws Exception {
        java.util.Set<String> made = new java.util.HashSet<>();
        mServer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            mRequests.add(ex.getRequestMethod() + " " + path + " " + auth);
            int code;
            if (auth == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"reports\"");
                code = 401;
            } else if (!made.contains(new File(path).getParent() + "/") && !"/".equals(new File(path).getParent())) {
                code = 409;
            } else {
                code = made.add(path) ? 201 : 405;
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        mServer.start();
        WebDAVhandler handler = new WebDAVhandler("", "user", "secret");
        handler.setTrustAllSSLCerts(false);
        handler.mkCol(mBase + "/logs/");
        handler.mkCol(mBase + "/logs/");
        try {
            handler.mkCol(mBase + "/none/logs/");
            fail("a collection without its parent is an error");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("409"));
        }
        assertEquals("MKCOL /logs/ Basic dXNlcjpzZWNyZXQ=", mRequests.get(1));
        assertEquals(6, mRequests.size());
    }
}
