/*
 * Checks how the player handles zipped content. One test serves a zip from a local HTTP server
 * whose first answer differs from every later one. The player must then show index.html from an
 * unzip under the zip temp directory and end with the content-changed result code. The other two
 * tests call the unzip and header helpers directly. Files nested in folders must unzip even
 * without folder entries, and reading a cache header must leave no descriptor open on it.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sollario.common.QbicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A zip URL: its cached copy is unzipped and its index.html shown; a changed zip restarts (J3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerZipTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Builds an in-memory archive holding a single index.html; closing the stream in the try block
     * writes the archive's end records before the bytes are taken.
     */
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
        // The nanoTime makes this archive's bytes differ from one served in any earlier run.
        byte[] first = zip("<html><body>first " + System.nanoTime() + "</body></html>");
        byte[] second = zip("<html><body>second</body></html>");
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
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
            // The loaded URL is the assertion's message, shown when it isn't a file URL under the
            // zip temp directory ending in index.html.
            assertTrue(shown, shown.startsWith("file://" + QbicUtils.JARVIS_ZIPTEMP_DIR + "/") && shown.endsWith("/index.html"));
            assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
        } finally {
            // Stopped with no delay, and also when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void zipWithFilesInFoldersButNoFolderEntriesIsUnzipped() throws Exception {
        File zip = mTmp.newFile("content.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body><img src='img/a.png'></body></html>".getBytes());
            out.putNextEntry(new ZipEntry("img/a.png"));
            out.write(new byte[] {1, 2, 3});
        }
        File dest = new File(mTmp.getRoot(), "play");
        // Only img/a.png has a folder in its name, and no entry creates img/, so unzipFile must
        // make that folder itself; the image must keep its 3 bytes.
        QbicUtils.unzipFile(zip.getPath(), dest.getPath());
        assertTrue(new File(dest, "index.html").isFile());
        assertEquals(3, new File(dest, "img/a.png").length());
    }

    @Test
    public void readingCacheHeaderLeavesNoFileOpen() throws Exception {
        File header = mTmp.newFile("content.zip.header");
        Files.write(header.toPath(), "Content-Type: application/zip\nMD5-n-Length: abc-9.zip\n".getBytes());
        assertEquals("abc-9.zip", QbicUtils.getHeaderProperty(header, "MD5-n-Length"));
        // Each entry of /proc/self/fd links to a file the process holds open, and none may resolve
        // to the header.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(header.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
