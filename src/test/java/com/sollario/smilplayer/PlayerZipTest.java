package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sollario.common.QbicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A zip URL: its cached copy is unzipped and its index.html shown; a changed zip restarts (J3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerZipTest {

    private static byte[] zip(String page) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(page.getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void zipIsUnzippedShownAndRestartsWhenItChanges() throws Exception {
        byte[] first = zip("<html><body>first " + System.nanoTime() + "</body></html>");
        byte[] second = zip("<html><body>second</body></html>");
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // the first fetch finds the zip as it was, every later one finds it changed
            byte[] body = requests.getAndIncrement() == 0 ? first : second;
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Host.launch("http://127.0.0.1:" + server.getAddress().getPort() + "/content.zip", null);
            Host.run(5000);
            WebView web = (WebView) PlayerActivity.getRootView().getChildAt(0);
            String shown = shadowOf(web).getLastLoadedUrl();
            assertTrue(shown, shown.startsWith("file://" + QbicUtils.JARVIS_ZIPTEMP_DIR + "/") && shown.endsWith("/index.html"));
            assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
        } finally {
            server.stop(0);
        }
    }
}
