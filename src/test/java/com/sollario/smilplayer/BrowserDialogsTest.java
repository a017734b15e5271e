/*
 * Loads a local page, then calls the WebView's own clients as the browser would, for an expired
 * certificate, an HTTP sign-in and an HTML5 full-screen view, and answers the resulting dialogs
 * through Host.perform. It checks what reaches the handlers and how the player's root view
 * changes.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J16: the page's SSL error and HTTP sign-in dialogs and HTML5 full-screen view, as the tab's clients hand them to the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BrowserDialogsTest {

    @Test
    public void sslErrorAndSignInDialogsAndFullScreenViewReachThePlayer() throws Exception {
        File page = File.createTempFile("page", ".html");
        Files.write(page.toPath(), "<html><body>signage</body></html>".getBytes(StandardCharsets.UTF_8));
        Host.launch("file://" + page.getAbsolutePath(), null);
        Host.run(1000);
        PlayerActivity player = Host.activity();
        WebView web = player.getCurrentTopWebView();
        ShadowWebView shadow = shadowOf(web);
        // the history as the WebView keeps it: the page, then the https page whose certificate fails
        shadow.pushEntryToHistory("file://" + page.getAbsolutePath());
        shadow.pushEntryToHistory("https://127.0.0.1/");

        // Shadow.newInstanceOf creates the handler without its constructor; its shadow records
        // cancel.
        SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate cert = new SslCertificate("127.0.0.1", "nobody", "01.01.2020", "01.01.2021");
        shadow.getWebViewClient().onReceivedSslError(web, ssl, new SslError(SslError.SSL_EXPIRED, cert, "https://127.0.0.1/"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Refusing the certificate cancels the load and goes back once, to the file page pushed
        // above.
        Host.perform("dialog press negative");
        assertTrue(shadowOf(ssl).wasCancelCalled());
        assertEquals(1, shadow.getGoBackInvocations());

        // The anonymous handler can only write to a final holder, so this array captures the
        // credentials it receives.
        final String[] signedIn = new String[2];
        shadow.getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                signedIn[0] = username;
                signedIn[1] = password;
            }
        }, "127.0.0.1", "signage");
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(auth.isShowing());
        // The typed text fills the user name; the password is set directly on
        // R.id.browser_password.
        Host.perform("dialog type player");
        ((EditText) auth.findViewById(R.id.browser_password)).setText("secret");
        Host.perform("dialog press positive");
        // The positive button passes both fields to proceed.
        assertArrayEquals(new String[] {"player", "secret"}, signedIn);

        FrameLayout full = new FrameLayout(player);
        shadow.getWebChromeClient().onShowCustomView(full, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
            }
        });
        FrameLayout root = PlayerActivity.getRootView();
        // The full-screen view replaces the root's content instead of sitting beside it.
        assertEquals(1, root.getChildCount());
        assertSame(full, root.getChildAt(0));
        shadow.getWebChromeClient().onHideCustomView();
        assertEquals(1, root.getChildCount());
        // Hiding it puts the page's WebView back as the only child.
        assertSame(web, root.getChildAt(0));
    }
}
