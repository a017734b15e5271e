/*
 * Sets two properties before the launch, so the player starts with HDMI-in enabled and a
 * resolution value of 1. The test checks that the player is still running after 300 ms, changes
 * the resolution value, and expects it to finish with the content-changed code within 500 ms.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;

import com.sollario.common.QbicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The HDMI-in monitor restarts the player when the input resolution changes (J15). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerHdmiTest {

    @Test
    public void hdmiInResolutionChangeRestarts() throws Exception {
        // Done before the launch, so the properties are in place when the player first reads them.
        Host.perform("prop ro.qbic.hdmiin true");
        Host.perform("prop persist.sys.hdmiin.resolution 1");
        Host.launch("file:///android_asset/error.html", null);
        Host.run(300);
        // Null means the activity is not finishing.
        assertEquals(null, Host.resultCode());
        Host.perform("prop persist.sys.hdmiin.resolution 2");
        Host.run(500);
        // A changed resolution value ends the player with the same code as a change of content
        // URL.
        assertEquals(Integer.valueOf(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED), Host.resultCode());
    }
}
