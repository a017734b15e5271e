/*
 * Plays web page and widget refs through PlayerActivity and inspects, through its Robolectric
 * shadow, the WebView that the web playable puts on the root view. Each test launches its own
 * document and keeps the activity controller in mPlayer; tearDown pauses that controller before
 * stopping the site, so every test must launch before it ends. Later tests change the player name
 * through a Host command and the network state through a connectivity broadcast, and check that
 * the shown page's user agent and cache mode follow.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** J22 web page and J23 widget items; J12 player name and J13 connectivity reaching them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableWebTest {
    private PlayableSite mSite;
    private ActivityController<PlayerActivity> mPlayer;

    @Before
    public void setUp() throws Exception {
        mSite = new PlayableSite();
        mSite.write("page.html", "<html><body>page</body></html>");
        // The player name starts as Lobby, so the later rename to Hall 2 is a real change.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "qbic_player_name", "Lobby");
    }

    @After
    public void tearDown() {
        // mPlayer is set by each test through playPage or launch, and pausing it stops the items.
        mPlayer.pause();
        mSite.stop();
    }

    private static WebView shownWebView() {
        SparseArray<SmilPlayable> pool = QbicSmilPlayablePool.getPool();
        for (int i = 0; i < pool.size(); i++) {
            if (pool.valueAt(i) instanceof SmilWebPlayable) {
                WebView view = (WebView) pool.valueAt(i).getActivityView();
                // Only the first web playable in the pool is checked; it counts as shown once it
                // has a parent and has loaded a URL, and null otherwise keeps the wait going.
                return view != null && view.getParent() != null && shadowOf(view).getLastLoadedUrl() != null ? view : null;
            }
        }
        return null;
    }

    private WebView playPage() throws Exception {
        mPlayer = Host.launch(mSite.smil("page.smil", "<region id=\"w\" left=\"200\" top=\"100\" width=\"800\" height=\"600\"/>",
                "<ref src=\"page.html\" region=\"w\" dur=\"60s\"/>"), null);
        assertTrue(PlayableSite.runUntil(() -> shownWebView() != null, 20000));
        return shownWebView();
    }

    @Test
    public void webPageShownInItsRegion() throws Exception {
        WebView web = playPage();
        assertEquals(mSite.url("page.html"), shadowOf(web).getLastLoadedUrl());
        assertSame(PlayerActivity.getRootView(), web.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(200, lp.leftMargin);
        assertEquals(100, lp.topMargin);
        assertEquals(800, lp.width);
        assertEquals(600, lp.height);
        // The page's WebView carries the same user agent that the activity reports.
        assertEquals(PlayerActivity.getUserAgent(), web.getSettings().getUserAgentString());
    }

    @Test
    public void widgetUnzippedAndOpenedWithItsParams() throws Exception {
        mSite.zip("clock.wgt", "index.html", "<html><body>widget</body></html>", "config.xml", "<widget/>");
        mPlayer = Host.launch(mSite.smil("wgt.smil", "", "<ref src=\"clock.wgt\" dur=\"60s\">"
                + "<param name=\"city\" value=\"Oslo\"/><param name=\"zone\" value=\"+1\"/></ref>"), null);
        assertTrue(PlayableSite.runUntil(() -> shownWebView() != null, 20000));

        Uri loaded = Uri.parse(shadowOf(shownWebView()).getLastLoadedUrl());
        // The ref's params arrive as query parameters on the widget's start page.
        assertEquals("Oslo", loaded.getQueryParameter("city"));
        assertEquals("+1", loaded.getQueryParameter("zone"));
        // The .wgt is unpacked into a folder named after it, and its index.html is loaded as a
        // local file that exists.
        assertTrue(loaded.getPath().endsWith(".wgt/index.html"));
        assertTrue(new File(loaded.getPath()).isFile());
        // the widget's page reads no other file
        WebSettings settings = shownWebView().getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void playerNameChangeReachesWebPage() throws Exception {
        WebView web = playPage();
        // A player name with a space; the user agent must end with it in brackets.
        Host.perform("system qbic_player_name Hall 2");
        Host.run(300);
        assertTrue(web.getSettings().getUserAgentString().endsWith("(Hall 2)"));
    }

    @Test
    public void networkLossAndReturnReachWebPage() throws Exception {
        WebView web = playPage();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        assertNotNull(up);
        // Makes a disconnected Ethernet network the active one and announces it with
        // CONNECTIVITY_ACTION so the player's receiver sees it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(300);
        // While offline, the page prefers its cache.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());

        // The network info saved before the loss is restored, and the cache mode must go back to
        // LOAD_DEFAULT.
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(300);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
    }
}
