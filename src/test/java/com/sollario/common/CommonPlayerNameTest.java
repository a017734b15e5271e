/*
 * Robolectric tests of the player name. The User-Agent built from the name must follow a name
 * change in both the player and the subscription service, and it must be sent on downloads. Pages
 * must also be able to read the name through the SmartApi JavaScript interface. Each test launches
 * the player on a small local page, with the name set to Lobby beforehand.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.subscription.SubscriptionService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CommonPlayerNameTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private String mPage;

    @Before
    public void setUp() throws Exception {
        File page = mTmp.newFile("index.html");
        Files.write(page.toPath(), "<html><body>content</body></html>".getBytes("UTF-8"));
        mPage = "file://" + page.getAbsolutePath();
        // Set before any launch, so the first User-Agent already carries the name.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "qbic_player_name", "Lobby");
    }

    @Test
    public void nameChangeGivesEngineAndSubscriptionsNewUserAgent() throws Exception {
        Host.launch(mPage, null);
        Robolectric.buildService(SubscriptionService.class).create();
        assertTrue(PlayerActivity.getUserAgent().endsWith("(Lobby)"));

        // After the change, the player and the subscription service must agree on one string, and
        // the later download must send that string unchanged.
        Host.perform("system qbic_player_name Hall 2");
        Host.run(300);
        String ua = PlayerActivity.getUserAgent();
        assertTrue(ua, ua.endsWith("(Hall 2)"));
        assertEquals(ua, SubscriptionService.getUserAgent());

        AtomicReference<String> sent = new AtomicReference<>();
        // Binding a loopback server to port 0 gets a free port, which is read back below to build
        // the download URL; the handler only records the User-Agent header.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            sent.set(ex.getRequestHeaders().getFirst("User-Agent"));
            // The declared length of 1 matches the single byte written.
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('x');
            ex.close();
        });
        server.start();
        try {
            QbicSmilUtils.nativeDownloadIfNeed("http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt", "GET");
        } finally {
            server.stop(0);
        }
        assertEquals(ua, sent.get());
    }

    @Test
    public void smartApiAnswersPlayerNameToPage() throws Exception {
        Host.launch(mPage, null);
        Host.run(300);
        ViewGroup root = PlayerActivity.getRootView();
        Object api = null;
        // The SmartApi object is taken from a WebView among the root's children; if there are
        // several, the last one wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                api = shadowOf((WebView) root.getChildAt(i)).getJavascriptInterface("SmartApi");
            }
        }
        // The annotation check matters because WebView exposes only annotated methods to page
        // scripts.
        assertTrue(api.getClass().getMethod("getPlayerName").isAnnotationPresent(JavascriptInterface.class));
        assertEquals("Lobby", ((QbicInterfaceInstance) api).getPlayerName());
    }
}
