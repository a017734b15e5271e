/*
 * Turns each native call into plain Java. nativeInit releases any running engine, fetches
 * QbicSmilUtils.my_string through download() and starts a new SmilEngine; it returns 0 on success,
 * -1 when no copy could be had and -2 when the copy does not parse. Stop, key and wallclock calls
 * become string signals to the current engine and do nothing when none runs. download() is the
 * single path into the cache and is serialized by one lock. While marked offline it returns the
 * cached copy of any URL that is neither a localhost Jarvis URL nor file:, and the display size
 * set here becomes the root default of the next engine built.
 */
package com.sollario.nativeutils;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Stand-in for the native SMIL engine (libqbic_jni), which can't be had: a Robolectric shadow of
 * QbicSmilUtils' native methods. It keeps the document and its media in QbicUtils.JARVIS_CACHE_DIR,
 * each with a header file, and plays the document with {@link SmilEngine} on its own thread,
 * reporting through QbicSmilUtils.jniCallback.
 */
@Implements(QbicSmilUtils.class)
public class ShadowQbicSmilUtils {
    private static final String TAG = "SmilEngine";
    private static final String HEADER_EXT = ".header";
    private static final Object sDownloadLock = new Object();

    private static volatile SmilEngine sEngine;
    private static volatile String sUserAgent = "";
    private static volatile boolean sConnected = true;
    static volatile int sDisplayWidth = 1920;
    static volatile int sDisplayHeight = 1080;

    @Implementation
    protected static int nativeInit() {
        nativeRelease(0);
        String url = QbicSmilUtils.my_string;
        String path = download(url, "GET");
        if (path.isEmpty()) {
            Log.e(TAG, "no copy of " + url);
            return -1;
        }
        try {
            sEngine = new SmilEngine(url, path);
        } catch (Exception e) {
            Log.e(TAG, "can't parse " + url, e);
            SmilEngine.callback(SmilEngine.eventLog("error", "SMIL_OPEN_ERROR", url));
            SmilEngine.callback(SmilEngine.event(QbicSmilUtils.MSG_SMIL_DOCUMENT_FAILED));
            return -2;
        }
        sEngine.start();
        return 0;
    }

    @Implementation
    protected static void nativeRelease(int aFrom) {
        SmilEngine engine = sEngine;
        sEngine = null;
        if (engine != null) {
            engine.release();
        }
    }

    private static void signal(String aSignal) {
        SmilEngine engine = sEngine;
        if (engine != null) {
            engine.signal(aSignal);
        }
    }

    @Implementation
    protected static void nativeMediaStop(int node_id) {
        signal("stop:" + node_id);
    }

    @Implementation
    protected static void nativeOnChar(int aChar) {
        signal("key:" + (char) aChar);
    }

    @Implementation
    protected static void nativeOnWallclock(String wallclock) {
        signal("wallclock:" + wallclock);
    }

    @Implementation
    protected static void nativeSetUserAgent(String aUserAgentString) {
        sUserAgent = aUserAgentString == null ? "" : aUserAgentString;
    }

    @Implementation
    protected static void nativeUpdateIsNetworkConnected(boolean connected) {
        sConnected = connected;
    }

    @Implementation
    protected static void nativeSetDefaultDisplay(int width, int height) {
        sDisplayWidth = width;
        sDisplayHeight = height;
    }

    @Implementation
    protected static String nativeDownloadIfNeed(String url, String method) {
        return download(url, method);
    }

    @Implementation
    protected static void nativeTouchFile(String filename) {
        new File(filename).setLastModified(System.currentTimeMillis());
    }

    @Implementation
    protected static boolean nativeIsSmilCacheFileExist(String url) {
        return !cachedPath(url).isEmpty();
    }

    @Implementation
    protected static String nativeGetHeaderPath(String url) {
        File header = headerFile(url);
        return header.exists() ? header.getPath() : "";
    }

    @Implementation
    protected static String nativeGetCacheHeaderPath(String url) {
        return nativeGetHeaderPath(url);
    }

    @Implementation
    protected static String nativeGetMimeType(String url) {
        download(url, "GET");
        return contentType(headerFile(url));
    }

    @Implementation
    protected static String nativeGetCachePathById(int aId) {
        SmilEngine engine = sEngine;
        String path = engine == null ? "" : engine.cachePath(aId);
        return path.isEmpty() ? "" : "file://" + path;
    }

    @Implementation
    protected static String nativeTimeSyncDataSource(int nodeId) {
        SmilEngine engine = sEngine;
        return engine == null ? "" : engine.fetch(nodeId);
    }

    /** The cached objects, as the inventory report lists them. */
    @Implementation
    protected static String nativeGetInventoryLog() {
        JSONArray inventory = new JSONArray();
        File[] files = new File(QbicUtils.JARVIS_CACHE_DIR).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File header = files[i];
            String name = QbicUtils.getHeaderProperty(header, "MD5-n-Length");
            if (!header.getName().endsWith(HEADER_EXT) || name.isEmpty()
                    || !new File(QbicUtils.JARVIS_CACHE_DIR, name).exists()) {
                continue;
            }
            try {
                String length = QbicUtils.getHeaderProperty(header, "Content-Length");
                inventory.put(new JSONObject()
                        .put("resourceURI", QbicUtils.readCurlFinalUrl(header.getPath()))
                        .put("state", "available")
                        .put("contentType", contentType(header))
                        .put("contentLength", length)
                        .put("transferLength", length)
                        .put("lastModified", QbicUtils.getHeaderProperty(header, "Last-Modified"))
                        .put("expires", QbicUtils.getHeaderProperty(header, "Expires")));
            } catch (Exception e) {
                Log.e(TAG, "inventory " + header, e);
            }
        }
        return "{\"inventory\":" + inventory + "}";
    }

    @Resetter
    public static void reset() {
        nativeRelease(0);
        sUserAgent = "";
        sConnected = true;
    }

    static File headerFile(String url) {
        return new File(QbicUtils.JARVIS_CACHE_DIR, key(url) + HEADER_EXT);
    }

    /** The Content-Type of a header file, without parameters; "" when unknown. */
    static String contentType(File header) {
        String type = header.exists() ? QbicUtils.getHeaderProperty(header, "Content-Type") : "";
        int semi = type.indexOf(';');
        return (semi < 0 ? type : type.substring(0, semi)).trim();
    }

    /** The cached copy of a URL, "" when there is none. */
    static String cachedPath(String url) {
        File header = headerFile(url);
        String name = header.exists() ? QbicUtils.getHeaderProperty(header, "MD5-n-Length") : "";
        File file = new File(QbicUtils.JARVIS_CACHE_DIR, name);
        return !name.isEmpty() && file.exists() ? file.getPath() : "";
    }

    /**
     * Fetches a URL into the cache unless the server says it is unchanged. The copy is named by
     * the MD5 and length of its content, so a changed object gets a new path; the header file,
     * named by the URL, points at it. Returns the copy's path, the older copy when the fetch fails,
     * "" when there is none.
     */
    static String download(String url, String method) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        synchronized (sDownloadLock) {
            String cached = cachedPath(url);
            boolean local = QbicUtils.isLocalhostJarvisUrl(url);
            if (!sConnected && !local && !url.startsWith("file:")) {
                return cached;
            }
            File tmp = new File(QbicUtils.JARVIS_DLING_DIR, key(url) + ".pid" + Process.myPid());
            try {
                URL from = local ? new File(QbicUtils.getFilePathFromLocalhostJarvisUrl(url)).toURI().toURL() : new URL(url);
                URLConnection conn = from.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) conn;
                    http.setRequestMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
                    http.setRequestProperty("User-Agent", sUserAgent);
                    String modified = cached.isEmpty() ? "" : QbicUtils.getHeaderProperty(headerFile(url), "Last-Modified");
                    if (!modified.isEmpty()) {
                        http.setRequestProperty("If-Modified-Since", modified);
                    }
                    int code = http.getResponseCode();
                    if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        return cached;
                    }
                    if (code >= 400) {
                        throw new java.io.IOException("HTTP " + code);
                    }
                }
                tmp.getParentFile().mkdirs();
                new File(QbicUtils.JARVIS_CACHE_DIR).mkdirs();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                long length = 0;
                QbicSmilUtils.setIsDownloading(true);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; length += n) {
                        QbicSmilUtils.speedAcquire(n);
                        md5.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                } finally {
                    QbicSmilUtils.setIsDownloading(false);
                }
                String path = from.getPath();
                int dot = path.lastIndexOf('.');
                String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
                String name = hex(md5.digest()) + "-" + length + ext;
                File file = new File(QbicUtils.JARVIS_CACHE_DIR, name);
                if (!tmp.renameTo(file)) {
                    throw new java.io.IOException("can't move " + tmp + " to " + file);
                }
                String type = conn.getContentType();
                try (FileWriter w = new FileWriter(headerFile(url))) {
                    w.write("Content-Type: " + (type == null || type.equals("content/unknown") ? "" : type) + "\n"
                            + "Content-Length: " + length + "\n"
                            + "Last-Modified: " + nonNull(conn.getHeaderField("Last-Modified")) + "\n"
                            + "Expires: " + nonNull(conn.getHeaderField("Expires")) + "\n"
                            + "Curl-Final-URL: " + (local ? url : conn.getURL().toString()) + "\n"
                            + "MD5-n-Length: " + name + "\n");
                }
                return file.getPath();
            } catch (Exception e) {
                Log.e(TAG, "download " + url + " failed: " + e);
                tmp.delete();
                return cached;
            }
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String key(String url) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
