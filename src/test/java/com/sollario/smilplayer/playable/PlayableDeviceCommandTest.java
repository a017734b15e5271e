package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.smilplayer.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J24: device command items reach the device REST service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableDeviceCommandTest {

    /** The body the device service last took at that path, null when none. */
    private static String deviceGot(String aPath) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + aPath).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure to connect or read, such as the service not yet listening, counts as no
            // body, so runUntil simply polls again.
            return null;
        }
    }

    @Test
    public void frontLedColourAndRebootModeReachTheDevice() throws Exception {
        PlayableSite site = new PlayableSite();
        String url = site.smil("j24.smil", "",
                "<seq><ref src=\"smartapi:front_led\" dur=\"1s\"><param name=\"color\" value=\"#FF8000\"/></ref>"
                        + "<ref src=\"smartapi:reboot_mode\" dur=\"1s\"><param name=\"mode\" value=\"weekly\"/></ref></seq>");
        Host.launch(url, null);
        assertTrue(PlayableSite.runUntil(() -> deviceGot("v1/settings/schedule_reboot_mode") != null, 20000));

        JSONObject led = new JSONObject(deviceGot("v1/led/front_led"));
        // #FF8000 split into decimal strings: FF is 255, 80 is 128 and 00 is 0.
        assertEquals("255", led.getString("red"));
        assertEquals("128", led.getString("green"));
        assertEquals("0", led.getString("blue"));
        assertEquals("weekly", new JSONObject(deviceGot("v1/settings/schedule_reboot_mode")).getString("mode"));
        // Setting the reboot mode must not also start a reboot task.
        assertNull(deviceGot("v1/task/reboot"));
        site.stop();
    }
}
