/*
 * Robolectric test that a SMIL document's firmwareUpdate metadata reaches the OTA settings. It
 * serves a document from a local PlayableSite, launches the player on it and waits for the OTA
 * reset broadcast. It then reads the qbic_ota_* values back from Settings.System.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.playable.PlayableSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CommonOtaTest {

    private static boolean otaResetSent(Application app) {
        // Robolectric's shadow records the broadcasts the app has sent, so the reset intent is
        // looked for among them by its action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.sollario.intent.action.OTA.RESET".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firmwareUpdateOfDocumentGoesToOtaSettingsAndBroadcast() throws Exception {
        PlayableSite site = new PlayableSite();
        try {
            site.png("a.png", 8, 8, 0x00a000);
            // The updateMinus value "maybe" is neither true nor false, so the stored value is
            // expected to stay the default; the body plays one image so the document has something
            // to show.
            site.write("ota.smil", "<smil><head><metadata><firmwareUpdate><action>" + site.url("fw.xml")
                    + "</action><method>PUT</method><updateMinus>maybe</updateMinus></firmwareUpdate></metadata>"
                    + "<layout><root-layout width=\"1920\" height=\"1080\"/></layout></head>"
                    + "<body><img src=\"a.png\" dur=\"30s\"/></body></smil>");
            Application app = RuntimeEnvironment.getApplication();
            ContentResolver cr = app.getContentResolver();
            Host.launch(site.url("ota.smil"), null);

            // Waits for the broadcast with 10000 as the limit, and the settings are read only
            // after it has appeared.
            assertTrue(PlayableSite.runUntil(() -> otaResetSent(app), 10000));
            assertEquals(site.url("fw.xml"), Settings.System.getString(cr, "qbic_ota_action"));
            assertEquals("PUT", Settings.System.getString(cr, "qbic_ota_method"));
            // a value the OTA service doesn't take leaves the default
            assertEquals(OtaDefines.VALUES_UPDATEMINUS[0], Settings.System.getString(cr, "qbic_ota_updateMinus"));
        } finally {
            // Stopping the site in finally means it does not outlive a failed assertion.
            site.stop();
        }
    }
}
