/*
 * Tests the text-message side of MqttTextMsgUtils. TextMsg.build parses a JSON payload, isValid
 * matches it to an account and group, isAlive checks its start/end window, and the list helpers
 * pick the message to show and the next time to look again. Two end-to-end tests drive the player
 * through Host: launch loads a local page, perform writes a message into a system setting, run
 * advances time, and resultCode reads the code the activity ended with. setUp provides both the
 * page and the device account those runs depend on.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sollario.common.MqttTextMsgUtils.TextMsg;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CommonTextMsgTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards; the page file
     * lives there.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private String mPage;

    @Before
    public void setUp() throws Exception {
        File page = mTmp.newFile("index.html");
        Files.write(page.toPath(), "<html><body>content</body></html>".getBytes("UTF-8"));
        mPage = "file://" + page.getAbsolutePath();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The payload helper always sends account "Acme", so the end-to-end runs rely on the
        // message's account matching this lower-case value.
        Settings.System.putString(cr, "signeffex_account", "acme");
    }

    /**
     * Concatenates with no escaping, so text and group must not contain quotes or backslashes;
     * payload(7, 2000, "Lunch at noon", "", 0, end) gives {"id":7,"priority":2000,"text":"Lunch at
     * noon","account":"Acme","group":"","start":0,"end":<end>}.
     */
    private static String payload(long id, int priority, String text, String group, long start, long end) {
        return "{\"id\":" + id + ",\"priority\":" + priority + ",\"text\":\"" + text
                + "\",\"account\":\"Acme\",\"group\":\"" + group + "\",\"start\":" + start + ",\"end\":" + end + "}";
    }

    /**
     * Uses the priority as the id too, so two messages of equal priority share an id, as mid and
     * midToo below do.
     */
    private static TextMsg msg(int priority, long start, long end) {
        return TextMsg.build(payload(priority, priority, "t", "", start, end));
    }

    private static FrameLayout overlay() {
        return (FrameLayout) Host.activity().findViewById(R.id.text_msg);
    }

    /**
     * Returns the last URL Robolectric recorded for the first WebView among the root's direct
     * children, or null when there is none.
     */
    private static String rootPageUrl() {
        ViewGroup root = PlayerActivity.getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                return shadowOf((WebView) root.getChildAt(i)).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void messageInSettingShowsInOverlayAndGoesAtItsEnd() {
        Host.launch(mPage, null);
        // A start of 0 counts as already started (see aliveFromStartUntilEnd), so only the end
        // bounds this message, three seconds from now.
        long end = System.currentTimeMillis() + 3000;
        Host.perform("system mqtt_msg_2000 " + payload(7, 2000, "Lunch at noon", "", 0, end));
        Host.run(500);

        assertEquals(View.VISIBLE, overlay().getVisibility());
        WebView web = (WebView) overlay().findViewById(1001);
        assertEquals(7L, web.getTag());
        // The text reaches the WebView URL-encoded, hence the decode before searching.
        assertTrue(Uri.decode(shadowOf(web).getLastLoadedUrl()).contains("Lunch at noon"));
        // Null means the activity has not ended, unlike the emergency case below.
        assertNull(Host.resultCode());

        // 500 + 3500 = 4000 ms after launch, past the end set 3000 ms ahead, so the message has
        // expired.
        Host.run(3500);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        // Expiry empties the overlay as well as hiding it.
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void emergencyRestartsIntoEmergencyPageAndDeleteRestartsBack() {
        Host.launch(mPage, null);
        Host.perform("system mqtt_msg_1000_all " + payload(9, 1000, "Evacuate", "", 0, 0));
        Host.run(300);
        // This message is not shown in place: the activity ends with 8895 first.
        assertEquals(Integer.valueOf(8895), Host.resultCode());
        // the launcher starts the player again (a stop would end this process, as on the device)
        Host.launch(mPage, null);
        Host.run(300);
        // After the relaunch the root page is the bundled emergency page instead of mPage.
        assertEquals("file:///android_asset/emergencyMessage.html", rootPageUrl());
        WebView web = (WebView) overlay().findViewById(1001);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertTrue(Uri.decode(shadowOf(web).getLastLoadedUrl()).contains("Evacuate"));

        // A delete needs only the id of the message it removes.
        Host.perform("system mqtt_msg_1000_all {\"id\":9,\"delete\":true}");
        Host.run(300);
        assertEquals(Integer.valueOf(8895), Host.resultCode());
    }

    @Test
    public void buildReadsPayloadAndRejectsWhatItCannotRead() {
        TextMsg m = TextMsg.build(payload(12, 3000, "Hi", "lobby", 5, 6));
        assertEquals(12L, m.getId());
        assertEquals(3000, m.getPriority());
        assertEquals("Hi", m.getTextMsg());
        // Text that is not JSON yields null rather than an exception.
        assertNull(TextMsg.build("not json"));
        // Valid JSON without text, group, start or end also yields null.
        assertNull(TextMsg.build("{\"id\":1,\"priority\":2000,\"account\":\"acme\"}"));
        TextMsg delete = TextMsg.build("{\"id\":1,\"delete\":true}");
        assertTrue(delete.isDeleteMsg());
        // A delete message is built but is not valid for an empty account and group.
        assertFalse(delete.isValid("", ""));
    }

    @Test
    public void validForItsAccountInAnyCaseAndForItsGroupOnly() {
        TextMsg grouped = TextMsg.build(payload(1, 2000, "t", "lobby", 0, 0));
        assertTrue(grouped.isValid("acme", "lobby"));
        assertFalse(grouped.isValid("acme", "hall"));
        // A matching group does not help when the account differs.
        assertFalse(grouped.isValid("other", "lobby"));
        // An empty group is valid for any group of the right account.
        assertTrue(TextMsg.build(payload(2, 2000, "t", "", 0, 0)).isValid("acme", "hall"));
    }

    @Test
    public void aliveFromStartUntilEnd() {
        long now = System.currentTimeMillis();
        assertTrue(msg(2000, now - 1000, now + 60000).isAlive());
        // Zero for both start and end means no bounds.
        assertTrue(msg(2000, 0, 0).isAlive());
        assertFalse(msg(2000, now + 60000, 0).isAlive());
        assertFalse(msg(2000, 0, now - 1).isAlive());
    }

    @Test
    public void currentMessageIsTheAliveOneOfHighestPriority() {
        long now = System.currentTimeMillis();
        TextMsg ended = msg(1000, 0, now - 1);
        TextMsg low = msg(3000, 0, 0);
        TextMsg mid = msg(2000, 0, now + 60000);
        TextMsg midToo = msg(2000, 0, 0);
        // Worked case: ended (1000) is dropped, low has 3000, and mid and midToo both have 2000,
        // so the lower number wins, and of equal ones the earlier in the list; assertSame checks
        // it is that very object.
        assertSame(mid, MqttTextMsgUtils.getCurrentDisplayMsg(Arrays.asList(low, ended, mid, midToo)));
        assertNull(MqttTextMsgUtils.getCurrentDisplayMsg(Collections.singletonList(ended)));
    }

    @Test
    public void nextUpdateIsTheEarliestStartOrEndToCome() {
        long now = System.currentTimeMillis();
        TextMsg later = msg(2000, now + 50000, now + 90000);
        TextMsg ending = msg(3000, now - 1000, now + 40000);
        TextMsg ended = msg(1000, 0, now - 1);
        // Candidates are later's start now+50000, later's end now+90000 and ending's end
        // now+40000; the past times are ignored, so the earliest, now+40000, is expected.
        assertEquals(now + 40000, MqttTextMsgUtils.getNextTextMsgUpdateTime(Arrays.asList(later, ending, ended)));
        // Only past times and zeros remain, which gives 0.
        assertEquals(0, MqttTextMsgUtils.getNextTextMsgUpdateTime(Arrays.asList(ended, msg(2000, 0, 0))));
    }
}
