/*
 * Checks that QbicPacket parses frames built by QbicSmilUtils.getCommand, using only the bytes
 * within the packet's offset and length. Truncated or malformed frames must give null.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.nativeutils.QbicSmilUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncPacketTest {

    /**
     * Wraps just that slice of the buffer in a datagram, as a receive into a larger buffer would
     * leave it.
     */
    private static QbicPacket read(byte[] buf, int offset, int length) {
        return QbicPacket.getInstance(new DatagramPacket(buf, offset, length));
    }

    @Test
    public void readsFramesMadeByGetCommandWithinTheirPacket() {
        byte[] search = QbicSmilUtils.getCommand(false, 1, "");
        QbicPacket p = read(search, 0, search.length);
        assertEquals(1, p.m_cmd_id);
        assertEquals("", p.m_content);

        // A notify whose data holds multibyte characters, placed inside a larger receive buffer.
        String data = "{\"player_name\":\"qbic_player_1_0\",\"group_id\":\"Hall\u00e9 \u4e2d\"}";
        byte[] notify = QbicSmilUtils.getCommand(true, 2, data);
        byte[] buf = new byte[2048];
        // Filling with 'F' and placing the frame at offset 5 means any read outside the packet's
        // bounds would change the result.
        Arrays.fill(buf, (byte) 'F');
        System.arraycopy(notify, 0, buf, 5, notify.length);
        p = read(buf, 5, notify.length);
        assertEquals(2, p.m_cmd_id);
        assertEquals(data, p.m_content);

        byte[] ping = QbicSmilUtils.getCommand(true, 11, "x");
        assertEquals(11, read(ping, 0, ping.length).m_cmd_id);
    }

    @Test
    public void rejectsBrokenFrames() {
        byte[] notify = QbicSmilUtils.getCommand(true, 2, "{\"group_id\":\"g\"}");
        // data cut short of its length, even with the bytes still in the buffer past the packet
        assertNull(read(notify, 0, notify.length - 1));
        // Only the first 6 bytes: shorter than the frame, so it must be rejected too.
        assertNull(read(notify, 0, 6));
        // Each string is a hand-made frame that the parser must refuse; the string is the
        // assertion's message, naming any one accepted.
        for (String frame : new String[] {"XY10000", "SCG0000", "SC1000Z", "SC2+001x", "SC20005abc"}) {
            byte[] b = frame.getBytes(StandardCharsets.UTF_8);
            assertNull(frame, read(b, 0, b.length));
        }
    }
}
