package com.sollario.smilplayer;

import com.sollario.nativeutils.QbicSmilUtils;

import java.net.DatagramPacket;
import java.nio.charset.Charset;

/**
 * One discovery frame as QbicSmilUtils.getCommand writes it: a two-character header (SC from a
 * host, CS from a client), the command as one hex digit, the data length in bytes as four hex
 * digits, then the UTF-8 data.
 */
public class QbicPacket {

    private final static int INT_HEADER_SIZE = 7;

    public int m_cmd_id = 0;
    public String m_content = "";

    private QbicPacket(int aCmdId, String aContent) {
        m_cmd_id = aCmdId;
        m_content = aContent;
    }

    /**
     * Reads the frame within the packet's offset and length. Returns null for an unknown header,
     * a field that is not hex, or data shorter than its length says.
     */
    public static QbicPacket getInstance(DatagramPacket aPacket) {
        byte[] data = aPacket.getData();
        int offset = aPacket.getOffset();
        int length = aPacket.getLength();

        if (data == null || length < INT_HEADER_SIZE) {
            return null;
        }

        String header = new String(data, offset, 2, Charset.forName("US-ASCII"));
        if (!header.equals(QbicSmilUtils.HEADER_SERVER) &&
                !header.equals(QbicSmilUtils.HEADER_CLIENT)) {
            return null;
        }

        int cmd = readHex(data, offset + 2, 1);
        int size = readHex(data, offset + 3, 4);
        if (cmd < 0 || size < 0 || size > length - INT_HEADER_SIZE) {
            return null;
        }

        return new QbicPacket(cmd, new String(data, offset + INT_HEADER_SIZE, size,
                Charset.forName("UTF-8")));
    }

    // Returns -1 if any of the count bytes is not a hex digit.
    private static int readHex(byte[] aData, int aStart, int aCount) {
        int value = 0;
        for (int i = aStart; i < aStart + aCount; i++) {
            int digit = Character.digit((char) (aData[i] & 0xFF), 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }
}
