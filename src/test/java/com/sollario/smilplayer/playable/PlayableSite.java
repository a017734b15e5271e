/*
 * Serves a temporary folder over HTTP on the loopback address for the playable tests, and gives
 * them helpers to write SMIL, PNG, WAV and zip files into it and to run the player until a
 * condition holds. The constructor creates the folder and starts the server, url names files on
 * its port, and stop shuts it down. Each request reads its file afresh, so tests may rewrite media
 * while the player runs. The static helpers read the shared playable pool and drive the player
 * through Host.
 */
package com.sollario.smilplayer.playable;

import android.util.SparseArray;

import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.smilplayer.Host;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Test helper: a folder of SMIL documents and media that the tests make, served over HTTP on
 * 127.0.0.1 with the Content-Type of each file's extension.
 */
public final class PlayableSite {
    public final File dir;
    private final HttpServer mServer;

    public PlayableSite() throws IOException {
        dir = Files.createTempDirectory("playable-site").toFile();
        // Port 0 lets the system pick a free port, which url reads back, so each site gets its own
        // port.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", ex -> {
            // The request path, such as /pic.png, is resolved under dir, so tests name files
            // relative to the folder.
            File f = new File(dir, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", type(f.getName()));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // A missing file answers 404, and a HEAD request or an empty body gets length -1,
            // which sends the headers with no body.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, head || body.length == 0 ? -1 : body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        mServer.start();
    }

    private static String type(String name) {
        // Takes the text after the last dot; a name with no dot yields the whole name and falls to
        // octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "smil": return "application/smil";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    public String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /** The first playable of that type in the pool, null when none plays. */
    public static <T extends SmilPlayable> T pooled(Class<T> aType) {
        // Iteration follows the SparseArray's key order, so the playable of that type with the
        // lowest key wins.
        SparseArray<SmilPlayable> pool = QbicSmilPlayablePool.getPool();
        for (int i = 0; i < pool.size(); i++) {
            if (aType.isInstance(pool.valueAt(i))) {
                return aType.cast(pool.valueAt(i));
            }
        }
        return null;
    }

    /** Runs the player until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier aCondition, long aMillis) {
        long end = System.currentTimeMillis() + aMillis;
        // Also stops early once Host reports a result code, meaning the player has ended.
        while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end && Host.resultCode() == null) {
            Host.run(200);
        }
        // Evaluated once more, so a timeout or an ended player returns false unless the condition
        // holds at that moment.
        return aCondition.getAsBoolean();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A SMIL document: a 1920x1080 black root-layout, the given regions and body. */
    public String smil(String name, String regions, String body) throws IOException {
        write(name, "<smil><head><layout><root-layout width=\"1920\" height=\"1080\" backgroundColor=\"#000000\"/>"
                + regions + "</layout></head><body>" + body + "</body></smil>");
        return url(name);
    }

    /** A PNG of w x h in vertical stripes of the given 0xRRGGBB colours. */
    public void png(String name, int w, int h, int... colours) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // The stripe index is x times the colour count over the width: with w 400 and two
                // colours, x 0..199 gets the first colour and 200..399 the second.
                img.setRGB(x, y, colours[x * colours.length / w]);
            }
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    /** One second of a 440 Hz tone, 8 kHz 8-bit mono PCM. */
    public void wav(String name) throws IOException {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian 44-byte header: RIFF size of 36 plus the data, a 16-byte fmt chunk of PCM
        // with one channel, 8000 samples and 8000 bytes a second, one-byte blocks of 8 bits, then
        // the data size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // Unsigned 8-bit samples centre on 128, and an amplitude of 100 keeps them within
            // 28..228.
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        Files.write(new File(dir, name).toPath(), b.array());
    }

    /** A zip of name/content pairs, e.g. a widget package. */
    public void zip(String name, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs; an odd count fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Files.write(new File(dir, name).toPath(), bytes.toByteArray());
    }
}
