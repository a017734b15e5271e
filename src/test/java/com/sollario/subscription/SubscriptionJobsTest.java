/*
 * Each test launches PlayerActivity through Host.launch on a SMIL document built by
 * SubscriptionServer.smil for one report type. It then blocks in awaitPut until the shared local
 * server has received a PUT under the given path prefix with the given status and the given
 * fragments, and returns that body for further checks. The server starts once for the class and
 * stops after it. Every test must set mPlayer, because stopPlayer pauses it and runs the host for
 * 300 ms before the next test launches another player.
 */
package com.sollario.subscription;

import static com.sollario.subscription.SubscriptionServer.FILES;
import static com.sollario.subscription.SubscriptionServer.awaitPut;
import static com.sollario.subscription.SubscriptionServer.rest;
import static com.sollario.subscription.SubscriptionServer.sBase;
import static com.sollario.subscription.SubscriptionServer.smil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The reporting jobs from the start (J32-J36): a SMIL document's head subscribes, PlayerActivity
 * hands the subscriptions to SubscriptionService, and the reports reach a local WebDAV server.
 * The event log's interval is set once a process, by the first document that subscribes: the
 * event-log test comes first by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionJobsTest {
    /**
     * Assigned by each test; stopPlayer pauses it unconditionally, so a test that leaves it unset
     * fails in teardown.
     */
    private ActivityController<PlayerActivity> mPlayer;

    @BeforeClass
    public static void serve() throws IOException {
        SubscriptionServer.start();
    }

    @AfterClass
    public static void stopServing() {
        SubscriptionServer.stop();
    }

    /** The player stops, so its subscriptions end with what remains. */
    @After
    public void stopPlayer() {
        mPlayer.pause();
        // Gives the paused player 300 ms of host time to process the stop before the next test
        // starts.
        Host.run(300);
    }

    @Test
    public void eventLogUploadedWithSmilAndTimeSyncEvents() {
        mPlayer = Host.launch(smil("j33", 3, 2, "EventlogCollection"), null);
        // The first report must already hold the SMIL load event; the broadcast below must then
        // lead to a later report that also names the time sync event.
        awaitPut(0, "/j33/EventlogCollection/event-", 201, "<eventName>SMIL_LOADED</eventName>", "</report>");
        // The extras mimic a successful NTP result, and the server extra must reappear as a meta
        // element in the report.
        Host.activity().sendBroadcast(new Intent("qbic.action.intent.NTP_SYNC").putExtra("result", true)
                .putExtra("protocol", "ntp").putExtra("server", "127.0.0.1"));
        awaitPut(0, "/j33/EventlogCollection/event-", 201, "<eventName>TIME_SYNCHRONIZED</eventName>",
                "<meta name=\"server\" content=\"127.0.0.1\"/>", "</report>");
    }

    /** On a German device, the HTTP date of the document is reported in UTC all the same. */
    @Test
    @Config(qualifiers = "de-rDE-w1920dp-h1080dp-land-mdpi")
    public void inventoryReportListsCachedDocument() {
        String url = smil("j34", 3, 2, "InventoryReport");
        mPlayer = Host.launch(url, null);
        // The report is matched by the launched document's URL in resourceURI; the assertion then
        // requires the content type and a lastModified value ending in Z even under the German
        // locale.
        String report = awaitPut(0, "/j34/InventoryReport.xml", 201, "<resourceURI>" + url + "</resourceURI>");
        assertTrue(report, report.contains("<systemInfo>") && report.contains("<contentType>application/smil</contentType>")
                && report.contains("<lastModified>2025-03-04T10:20:30Z</lastModified>"));
    }

    @Test
    public void playLogUploadedPerItem() {
        mPlayer = Host.launch(smil("j32", 3, 2, "PlaylogCollection"), null);
        // Each listed content id must arrive in a PUT of its own, and each log must have an
        // endTime and end with </report>.
        for (String item : new String[] {"jingle-a", "jingle-b"}) {
            String log = awaitPut(0, "/j32/PlaylogCollection/playlog-", 201, "<contentId>" + item + "</contentId>");
            assertTrue(log, log.contains("<endTime>") && log.trim().endsWith("</report>"));
        }
    }

    @Test
    public void systemReportNamesThePlayer() {
        // The player id is taken from the device uuid property and the name from the system
        // setting; the angle brackets in the name must come out escaped in the XML.
        ShadowSystemProperties.override("ro.device.uuid", "uuid-j35");
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "qbic_player_name", "Hall <7>");
        mPlayer = Host.launch(smil("j35", 3, 2, "SystemReport"), null);
        String report = awaitPut(0, "/j35/SystemReport.xml", 201, "<player id=\"uuid-j35\">", "<name>Hall &lt;7&gt;</name>");
        assertTrue(report, report.contains("<report xmlns=\"" + Subscription.STR_REPORT_DEFAULT_XMLNS + "\">")
                && report.contains("<totalFreeSpace>"));
    }

    @Test
    public void taskScheduleRunsFirmwareSettingsAndReboot() throws IOException {
        // The settings file that the updateSettings task fetches; its player name is what the REST
        // check at the end looks for.
        FILES.put("/j36/settings.xml", "<settings><userPref><prop name='info.playerName' value='Lobby 36'/></userPref></settings>"
                .getBytes(StandardCharsets.UTF_8));
        FILES.put("/j36/TaskSchedule.xml", ("<schedule><timedTaskList><firmware id='fw'/>"
                + "<updateSettings id='s1'><sourceURI>" + sBase + "/j36/settings.xml</sourceURI></updateSettings>"
                + "<shutdownPlayer id='r1'><type>reboot</type></shutdownPlayer></timedTaskList></schedule>")
                .getBytes(StandardCharsets.UTF_8));
        mPlayer = Host.launch(smil("j36", 3, 2, "TaskSchedule"), null);
        // Clears any reboot record left from earlier, so the GET below can only see one requested
        // by this schedule.
        rest("DELETE", "v1/task/reboot");
        // Polls for up to 40 s and runs the host 200 ms between tries.
        for (long end = System.currentTimeMillis() + 40000; rest("GET", "v1/task/reboot") == null; Host.run(200)) {
            assertTrue("no reboot", System.currentTimeMillis() < end);
        }
        assertTrue(rest("GET", "v1/settings/player_name").contains("Lobby 36"));
        // After the firmware task, the schedule's own URL must be stored in qbic_ota_action and an
        // OTA reset broadcast must have been sent.
        assertEquals(sBase + "/j36/TaskSchedule.xml",
                Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "qbic_ota_action"));
        boolean ota = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            ota |= "com.sollario.intent.action.OTA.RESET".equals(i.getAction());
        }
        assertTrue(ota);
    }
}
