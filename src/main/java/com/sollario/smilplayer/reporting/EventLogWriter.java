/*
 * Appends event-log records as XML to one open file at a time, on a dedicated "eventlog"
 * HandlerThread. closeAndOpen ends the current file and starts a new one with the report header.
 * add routes each JSON event to that thread, where write turns it into an event element and
 * flushes it. The file stream and name are shared static state. closeAndOpen and write lock the
 * same class monitor, so no event is written between the close and the reopen. close does not
 * write the closing tags; getTailer only returns them.
 */
package com.sollario.smilplayer.reporting;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.sollario.common.QbicUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogWriter {
    private static final String TAG = EventLogWriter.class.getSimpleName();

    private volatile static String sFilename = null;
    private volatile static FileOutputStream sFOS = null;

    /**
     * The holder classes make the thread start and the handler creation happen once, on first use;
     * the handler needs the started thread's looper.
     */
    private static class ThreadHolder {
        private static final HandlerThread INSTANCE = new HandlerThread("eventlog");
        static {
            INSTANCE.start();
        }
    }

    private static class HandlerHolder {
        private static final Handler INSTANCE = new Handler(ThreadHolder.INSTANCE.getLooper());
    }

    /**
     * On the writer thread it writes at once and logs any exception. From any other thread it
     * posts itself to that thread, so all writes run on one thread in the order they were queued.
     */
    public static void add(final long millis, final JSONObject jsonObj) {
        if (Looper.myLooper() == HandlerHolder.INSTANCE.getLooper()) {
            try {
                write(jsonObj);
            } catch (Exception e) {
                Log.e(TAG, "Exception during writing " + sFilename, e);
            }
        } else {
            HandlerHolder.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    EventLogWriter.add(millis, jsonObj);
                }
            });
        }
    }

    public static String getWritingFilename() {
        return new String(sFilename);
    }

    public static final String NEW_LINE = System.getProperty("line.separator");

    private static String getPlayerId() {
        return QbicUtils.getSystemProperties("ro.device.uuid");
    }

    public synchronized static void closeAndOpen() {
        close();
        open();
    }

    /**
     * Creates both directories. Then, only if no stream is open, it names a new file from the
     * current time and writes the header with the same time in UTC. The file is made readable,
     * writable and executable for all users. If the stream cannot be created, sFOS stays null and
     * write drops events.
     */
    private static void open() {
        QbicUtils.mk777dirIfNeed(ReportingCommon.JARVIS_REPORTING_DIR);
        QbicUtils.mk777dirIfNeed(EventLog.EVENTLOG_DIR);

        if (sFOS == null) {
            final long millis = System.currentTimeMillis();
            sFilename = EventLog.getNewFilename(millis);

            try {
                final File file = new File(sFilename);
                if (!file.exists()) {
                    file.createNewFile();
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    file.setExecutable(true, false);
                }
                sFOS = new FileOutputStream(file);
                String header = "<report xmlns=\"http://schemas.open-smil.org/smartapi-1.0\">"
                        + NEW_LINE;
                header += "  <date>" + QbicUtils.getReportingUtcTimeStr(millis) + "</date>"
                        + NEW_LINE;
                header += "  <version>1.0</version>" + NEW_LINE;
                header += "  <player id=\"" + getPlayerId() + "\">" + NEW_LINE;
                header += "    <playerEventLog>" + NEW_LINE;
                final byte[] bytes = header.getBytes(Charset.forName("UTF-8"));
                sFOS.write(bytes);
                sFOS.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can not open file fn:" + sFilename, e);
            } catch (IOException e) {
                Log.e(TAG, "Can not open file fn:" + sFilename, e);
            }
        }
    }

    // escapes characters that would break the XML structure
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // "&" must be replaced first; otherwise the "&" in "&lt;" and the other entities would be
        // escaped again. For example, "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Emits the ORDERED_TAG keys first, in that order, then every key starting with meta. inside
     * one metadata element with the prefix cut off, so meta.resourceURI becomes
     * name="resourceURI". Keys that are neither are not written. Values are escaped so a value
     * like a&b cannot break the element.
     */
    private synchronized static void write(JSONObject jsonObj) {
        if (sFOS == null) {
            Log.e(TAG, "write fail, FOS is null fn:" + sFilename);
        } else {
            try {
                String item = "      <event>" + NEW_LINE;
                for (String key : EventLog.ORDERED_TAG) {
                    if (jsonObj.has(key)) {
                        item += "        <" + key + ">" + escapeXml(jsonObj.getString(key)) + "</" + key
                                + ">" + NEW_LINE;
                    }
                }
                boolean hasMeta = false;
                for (int k = 0; k<jsonObj.names().length(); k++) {
                    final String jkey = jsonObj.names().getString(k);
                    if (jkey.startsWith(EventLog.META_PREFIX)) {
                        if (!hasMeta) {
                            hasMeta = true;
                            item += "        <metadata>" + NEW_LINE;
                        }
                        final String key = jkey.substring(EventLog.META_PREFIX.length());
                        item += "          <meta name=\"" + key + "\" content=\""
                                + escapeXml(jsonObj.getString(jkey)) + "\"/>" + NEW_LINE;
                    }
                }
                if (hasMeta) {
                    item += "        </metadata>" + NEW_LINE;
                }
                item += "      </event>" + NEW_LINE;
                final byte[] bytes = item.getBytes(Charset.forName("UTF-8"));
                sFOS.write(bytes);
                sFOS.flush();
            } catch (JSONException e) {
                Log.e(TAG, "Can not write file fn:" + sFilename, e);
            } catch (IOException e) {
                Log.e(TAG, "Can not write file fn:" + sFilename, e);
            }
        }
    }

    /**
     * sFOS is cleared in finally, so the next open starts a new file even if closing threw.
     */
    private static void close() {
        if (sFOS == null) {
            Log.e(TAG, "close fail, FOS is null fn:" + sFilename);
        } else {
            try {
                sFOS.flush();
                sFOS.close();
            } catch (IOException e) {
                Log.e(TAG, "Can not close file fn:" + sFilename, e);
            } finally {
                sFOS = null;
            }
        }
    }

    /**
     * Closing tags for the three elements the header leaves open, in reverse order.
     */
    public static String getTailer() {
        String tailer = "    </playerEventLog>" + NEW_LINE;
        tailer += "  </player>" + NEW_LINE;
        tailer += "</report>" + NEW_LINE;
        return tailer;
    }
}
