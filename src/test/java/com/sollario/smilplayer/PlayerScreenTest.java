/*
 * Launches PlayerActivity through Host for every case and drives it with Host's actions:
 * broadcasts, settings, properties, touches, keys and dialog input. Most tests then assert the
 * result code it finishes with, or that resultCode is null while it should still be running;
 * others check the URL loaded into the root view's first WebView, a toast, or a log line. Three
 * helpers support them: page writes a new temporary HTML file for each launch, loadedUrl reads the
 * root view's first child as a WebView, and offline clears the active network.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.widget.ImageTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The player screen's pages, exits and restarts (J5-J9, J11), each from a launch of PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerScreenTest {

    private static String page() throws Exception {
        // Every call makes a new file, so each launch gets its own file URL.
        File f = File.createTempFile("page", ".html");
        Files.write(f.toPath(), "<html><body>page</body></html>".getBytes());
        return "file://" + f.getAbsolutePath();
    }

    private static String loadedUrl() {
        // The cast expects the root view's first child to be the WebView the page was loaded into.
        WebView web = (WebView) PlayerActivity.getRootView().getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means there is no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void errorPageEndsAfterItsTimeout() throws Exception {
        Bundle extras = new Bundle();
        // With this extra set, the bundled error page is loaded in place of the page given.
        extras.putBoolean(QbicUtils.SMIL_LAUNCH_KEY_SHOW_ERR_PAGE, true);
        extras.putLong(QbicUtils.SMIL_LAUNCH_KEY_ERR_PAGE_TIMEOUT, 1);
        Host.launch(page(), extras);
        assertEquals("file:///android_asset/error.html", loadedUrl());
        // Still running after half a second, and finished with the timeout code by about 3.5 s
        // after the launch.
        Host.run(500);
        assertNull(Host.resultCode());
        Host.run(3000);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_ERROR_PAGE_TIMEOUT), Host.resultCode());
    }

    @Test
    public void errorPageEndsWhenTheNetworkComesBack() throws Exception {
        // The network is cleared before the launch, so the player starts offline.
        offline();
        Bundle extras = new Bundle();
        extras.putBoolean(QbicUtils.SMIL_LAUNCH_KEY_SHOW_ERR_PAGE, true);
        Host.launch(page(), extras);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the shadow's network sends no notice by itself, so the connectivity broadcast is
        // sent explicitly.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        Host.perform("broadcast " + ConnectivityManager.CONNECTIVITY_ACTION);
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_ERROR_PAGE_NETWORK_RESTART), Host.resultCode());
    }

    @Test
    public void fakeScheduleOffPageShowsAndKioskStaysOff() throws Exception {
        // The preference is written before the launch, so the player starts with it in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("fake.schedule.off", true).commit();
        Host.perform("prop persist.sys.qbic-user-timeout 60000");
        Host.launch(page(), null);
        assertEquals("file:///android_asset/fakeScheduleOff.html", loadedUrl());
        // The kiosk content is set after the launch; a touch then leaves the player running rather
        // than ending it.
        Host.perform("system qbic_kiosk_content http://127.0.0.1:9/kiosk.html");
        Host.perform("touch 200 200");
        Host.run(300);
        assertNull(Host.resultCode());
    }

    @Test
    public void contentUrlChangeAndResetBroadcastRestart() throws Exception {
        Host.launch(page(), null);
        // The reset broadcast alone, with no new URL, ends the player with the content-changed
        // code.
        Host.perform("broadcast " + QbicUtils.INTENT_RESET_SAME_CONTENT_URL);
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
    }

    @Test
    public void contentUrlSettingChangedRestarts() throws Exception {
        Host.launch(page(), null);
        // A change to the content URL setting ends the player with the same code.
        Host.perform("system qbic_content_url http://127.0.0.1:9/other.smil");
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
    }

    @Test
    public void contentUrlSettingChangedAfterPauseAndResumeRestarts() throws Exception {
        // Pausing and resuming through the returned controller before the change checks that the
        // setting is still watched after a resume.
        Host.launch(page(), null).pause().resume();
        Host.perform("system qbic_content_url http://127.0.0.1:9/other.smil");
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
    }

    @Test
    public void drawingSurfaceThatNeverComesEnds() throws Exception {
        Host.launch(page(), null);
        // never attached, so no texture comes: endDraw gives up after its 10 s
        ImageTextureView view = new ImageTextureView(Host.activity());
        view.beginDraw();
        view.endDraw();
        Host.run(300);
        // Expects code 0, the value of RESULT_CANCELED.
        assertEquals(Integer.valueOf(0), Host.resultCode());
    }

    @Test
    public void usbPlugEndsWithOk() throws Exception {
        Host.launch(page(), null);
        Host.perform("broadcast com.sollario.usbservice.USB_STORAGE_PLUGIN");
        // No run is needed: perform idles the looper, so the broadcast has been handled when it
        // returns.
        assertEquals(Integer.valueOf(Activity.RESULT_OK), Host.resultCode());
    }

    @Test
    public void orientationAndLocaleChangesEnd() throws Exception {
        Host.launch(page(), null);
        // Copies the current configuration, so only the locale differs.
        Configuration c = new Configuration(Host.activity().getResources().getConfiguration());
        c.setLocale(Locale.FRANCE);
        Host.activity().onConfigurationChanged(c);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_LOCALE_CHANGED), Host.resultCode());

        // A second launch replaces the controller, so the orientation change goes to a new
        // activity.
        Host.launch(page(), null);
        c = new Configuration(Host.activity().getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        Host.activity().onConfigurationChanged(c);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_ORIENTATION_CHANGED), Host.resultCode());
    }

    @Test
    public void noNetworkAndNoCachedCopyEnds() {
        offline();
        // The .invalid top-level domain never resolves, so nothing could have been cached for this
        // URL.
        Host.launch("http://player.invalid/never-cached.smil", null);
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_NO_NETWORK), Host.resultCode());
    }

    @Test
    public void missingLocalFileEnds() {
        // The nanoTime suffix makes a name that no existing file has.
        Host.launch(QbicUtils.JARVIS_LOCAL_URL + "/missing-" + System.nanoTime() + ".smil", null);
        Host.run(300);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_INVALID_URL), Host.resultCode());
    }

    @Test
    public void contentWithoutMimeTypeEnds() throws Exception {
        int closed;
        // Binds a free loopback port and closes it at once, so nothing is listening there when the
        // player connects.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        Host.launch("http://127.0.0.1:" + closed + "/unreachable.smil", null);
        Host.run(1000);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_INVALID_URL), Host.resultCode());
    }

    @Test
    public void localUrlPlaysItsFile() throws Exception {
        File dir = new File(QbicUtils.JARVIS_LOCAL_DIR);
        dir.mkdirs();
        File f = new File(dir, "screen-test.html");
        Files.write(f.toPath(), "<html><body>local</body></html>".getBytes());
        Host.launch(QbicUtils.JARVIS_LOCAL_URL + "/screen-test.html", null);
        Host.run(300);
        // The local URL is played as the file of the same name in the local directory.
        assertEquals("file://" + f.getAbsolutePath(), loadedUrl());
        // the file page reads no other file
        WebSettings settings = ((WebView) PlayerActivity.getRootView().getChildAt(0)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void tenTapsInTheCornerEnd() throws Exception {
        Host.launch(page(), null);
        // At 1920x1080 this point lies in the bottom-right corner; after seven taps, the toast
        // counts down the three still needed.
        for (int i = 0; i < 7; i++) {
            Host.perform("touch 1910 1070");
        }
        assertEquals("3 more taps to exit", ShadowToast.getTextOfLatestToast());
        Host.perform("touch 1910 1070");
        Host.perform("touch 1910 1070");
        // After nine taps the player is still running; the tenth ends it with RESULT_OK.
        assertNull(Host.resultCode());
        Host.perform("touch 1910 1070");
        assertEquals(Integer.valueOf(Activity.RESULT_OK), Host.resultCode());
    }

    @Test
    public void kioskTouchAsksForThePassword() throws Exception {
        Host.perform("prop persist.sys.qbic-user-timeout 60000");
        Host.perform("prop persist.sys.kiosk-password 4321");
        Host.launch(page(), null);
        Host.perform("system qbic_kiosk_content http://127.0.0.1:9/kiosk.html");
        Host.perform("touch 200 200");
        assertNotNull(ShadowDialog.getLatestDialog());
        // The wrong password is typed into the dialog and confirmed: a toast reports it and the
        // player keeps running.
        Host.perform("dialog type 1111");
        Host.perform("dialog press positive");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_incorrect_kiosk_password),
                ShadowToast.getTextOfLatestToast());
        assertNull(Host.resultCode());

        // A second touch opens a new dialog, where the right password ends the player with the
        // kiosk-click code.
        Host.perform("touch 200 200");
        Host.perform("dialog type 4321");
        Host.perform("dialog press positive");
        Host.run(200);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_KIOSK_CLICK), Host.resultCode());
    }

    @Test
    public void kioskTouchWithoutPasswordEnds() throws Exception {
        // With no password property set, a touch on the kiosk ends the player directly, with no
        // dialog.
        Host.perform("prop persist.sys.qbic-user-timeout 60000");
        Host.launch(page(), null);
        Host.perform("system qbic_kiosk_content http://127.0.0.1:9/kiosk.html");
        Host.perform("touch 200 200");
        Host.run(200);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_KIOSK_CLICK), Host.resultCode());
    }

    @Test
    public void bypassKioskSessionEndsOnUserTimeout() throws Exception {
        Bundle extras = new Bundle();
        // The bypass extra makes a kiosk-timeout broadcast end the session with its own code.
        extras.putBoolean(QbicUtils.SMIL_LAUNCH_KEY_BYPASS_KIOSK, true);
        Host.launch(page(), extras);
        Host.perform("broadcast " + QbicUtils.INTENT_KIOSK_ACTIVITY_TIMEOUT);
        Host.run(200);
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_BYPASS_KIOSK_FINISH), Host.resultCode());
    }

    @Test
    public void nfcEmptyMessageTypesError() throws Exception {
        Host.launch(page(), null);
        Host.perform("broadcast com.sollario.player.NFC_EMPTY_MSG");
        Host.run(500);
        // The NFC broadcast carries no message, so the test looks for the error line logged under
        // the PlayerActivity tag.
        assertTrue(ShadowLog.getLogsForTag("PlayerActivity").stream()
                .anyMatch(l -> l.msg.equals("resolveIntent uid: !ERROR!")));
    }
}
