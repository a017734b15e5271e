package com.sollario.smilplayer.timesync;

import static org.junit.Assert.assertEquals;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.QbicPacket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The discovery's choice on a host's notify, without multicast: the notifier is 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncDiscoveryTest {

    @After
    public void tearDown() {
        SmilClientThread.release();
        QbicSmilUtils.sSyncGroup = "";
    }

    private static int onNotify(SmilDiscoveryThread d, String group) throws Exception {
        // A notify frame whose JSON names the host and its group, wrapped by getCommand.
        JSONObject o = new JSONObject().put("player_name", "qbic_player_1_0").put("group_id", group);
        byte[] frame = QbicSmilUtils.getCommand(true, 2, o.toString());
        Method m = SmilDiscoveryThread.class.getDeclaredMethod("handleServerNotifyCmd",
                QbicPacket.class, InetAddress.class);
        m.setAccessible(true);
        return (Integer) m.invoke(d,
                QbicPacket.getInstance(new DatagramPacket(frame, frame.length)),
                InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void clientJoinsOnlyAHostOfItsGroup() throws Exception {
        QbicSmilUtils.sSyncGroup = "hall";
        SmilDiscoveryThread d = new SmilDiscoveryThread();
        // The socket listens before the notifies, so a connect made after the matching one lands
        // here; the 5 s timeouts make a missing connect fail the test instead of hanging.
        try (ServerSocket host = new ServerSocket(49523, 1, InetAddress.getByName("127.0.0.1"))) {
            // Another group or an empty one gives 4 and no connect, while the own group gives 0.
            assertEquals(4, onNotify(d, "lobby"));
            assertEquals(4, onNotify(d, ""));

            assertEquals(0, onNotify(d, "hall"));
            host.setSoTimeout(5000);
            try (Socket s = host.accept()) {
                s.setSoTimeout(5000);
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertEquals(3, new JSONObject(line).getInt("sync_cmd"));
            }
        }
    }
}
