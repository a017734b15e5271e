/*
 * Serves one small HTML page from a loopback HttpServer, launches the player at that page through
 * Host, and checks three things: the top WebView loaded exactly that URL, it carries a SmartApi
 * JavaScript interface of type QbicInterfaceInstance, and it is the first child of the player's
 * root view. The test then gives the WebView's shadow a two-entry history and sends the back key,
 * expecting the view to land on the first entry. The server is stopped in finally, so its port is
 * released even when an assertion fails.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sollario.common.QbicInterfaceInstance;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** J1: an HTML page URL is played in the browser tab with the SmartApi bridge; the back key goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BrowserPageTest {

    @Test
    public void htmlPageLoadsIntoTabWithSmartApiAndBackKeyGoesBack() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "<html><body>signage</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // A HEAD request gets headers only: a length of -1 tells HttpServer that no body
            // follows, while any other method gets the exact byte count of the body.
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            // The port is read back after start, since 0 was asked for.
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Host.launch(base + "index.html", null);
            // Three seconds of real time let the load and the bridge setup that the activity posts
            // run through before anything is asserted.
            Host.run(3000);

            WebView web = Host.activity().getCurrentTopWebView();
            ShadowWebView shadow = shadowOf(web);
            assertEquals(base + "index.html", shadow.getLastLoadedUrl());
            assertTrue(shadow.getJavascriptInterface("SmartApi") instanceof QbicInterfaceInstance);
            assertSame(web, PlayerActivity.getRootView().getChildAt(0));

            // the page's history as the WebView keeps it: the page, then a link followed from it
            shadow.pushEntryToHistory(base + "index.html");
            shadow.pushEntryToHistory(base + "second.html");
            // perform sends a key down and a key up, then idles the looper, so the WebView has
            // handled back by the time getUrl is read.
            Host.perform("key KEYCODE_BACK");
            assertEquals(base + "index.html", web.getUrl());
        } finally {
            server.stop(0);
        }
    }
}
