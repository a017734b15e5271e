/*
 * Builds event-log records as JSON objects and passes them to EventLogWriter, which writes them as
 * XML under EVENTLOG_DIR. hdmiPlugged, objRemoved, mediaError and timeSync fill in the name, type,
 * source and meta.* keys, then hand the object to add, which stamps the time and decides whether
 * to write it. That decision rests on the interval fixed by the first call to setInterval or
 * onSubscribeDone. Before that call add returns false, a positive interval writes, and zero
 * reports success without writing. A positive interval also opens a fresh log file and, on HDMI
 * devices, starts HDMI polling on the main looper.
 */
package com.sollario.smilplayer.reporting;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.storage.StorageMonitorThread;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {
    private static final String TAG = EventLog.class.getSimpleName();

    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_TYPE_INFO = "informational";
    public static final String EVENT_TYPE_WARN = "warning";
    public static final String EVENT_TYPE_ERR = "error";

    public static final String EVENT_TIME = "eventTime";

    public static final String EVENT_SRC = "eventSource";
    public static final String EVENT_SRC_CONTENT_MGR = "ContentManager";
    public static final String EVENT_SRC_MEDIA_PLAYER = "MediaPlayer";
    public static final String EVENT_SRC_HW = "Hardware";
    public static final String EVENT_SRC_TIME_SERVICE = "TimeService";

    public static final String EVENT_NAME = "eventName";
    public static final String EVENT_NAME_SMIL_LOADED = "SMIL_LOADED";
    public static final String EVENT_NAME_SMIL_OPEN_ERR = "SMIL_OPEN_ERROR";
    public static final String EVENT_NAME_OBJ_REMOVED = "OBJECT_REMOVED";
    public static final String EVENT_NAME_LRU_OBJ_REMOVED = "LRU_OBJECT_REMOVED";
    public static final String EVENT_NAME_HDMI_PLUGGED = "HDMI_PLUGGED";
    public static final String EVENT_NAME_HDMI_UNPLUGGED = "HDMI_UNPLUGGED";
    public static final String EVENT_NAME_TIME_SYNC = "TIME_SYNCHRONIZED";
    public static final String EVENT_NAME_TIME_SYNC_ERR = "TIME_SYNCHRONIZATION_ERROR";

    public static final String META_PREFIX = "meta.";
    public static final String META_ADJUST = META_PREFIX + "adjustment";
    public static final String META_RES_URI = META_PREFIX + "resourceURI";
    public static final String META_LAST_ACCESS = META_PREFIX + "lastAccessTime";
    public static final String META_LAST_MODIFIED = META_PREFIX + "lastModifiedTime";
    public static final String META_PROTOCOL = META_PREFIX + "protocol";
    public static final String META_SERVER = META_PREFIX + "server";
    public static final String META_INSTANCE_ID = META_PREFIX + "instanceId";

    private static final String TARGET_SEPARATOR = "_";

    /**
     * mEventName is the eventName that mediaError writes; DEFAULT is what mediaError uses when it
     * is given null.
     */
    public static enum MEDIA_EVENT_ERR {

        NOT_AVAILABLE(0, "MEDIA_NOT_AVAILABLE"),
        OPEN_ERROR(1, "MEDIA_OPEN_ERROR"),
        PLAYBACK_ERROR(2, "MEDIA_PLAYBACK_ERROR");

        public static final MEDIA_EVENT_ERR DEFAULT = OPEN_ERROR;
        public static final MEDIA_EVENT_ERR[] ALL = MEDIA_EVENT_ERR.values();
        public static final int LENGTH = MEDIA_EVENT_ERR.ALL.length;
        public final int mValue;
        public final String mEventName;

        private MEDIA_EVENT_ERR(final int v, final String eventName) {
            mValue = v;
            mEventName = eventName;
        }
    }

    public static final String EVENTLOG_DIR = ReportingCommon.JARVIS_REPORTING_DIR + File.separator
            + "eventlog";

    // the tag order inside event
    public static final String[] ORDERED_TAG = new String[] {
        EVENT_TYPE, EVENT_TIME, EVENT_SRC, EVENT_NAME
    };

    /**
     * Returns the text after the first underscore, dropping the start-id and time prefix that
     * getNewFilename adds; for example "5-1000_event-x.xml" gives "event-x.xml". With no
     * underscore, indexOf gives -1 and the whole name comes back.
     */
    public static String getTargetFilename(File file) {
        String fn = file.getName();
        int index = fn.indexOf(TARGET_SEPARATOR);
        return fn.substring(index + 1);
    }

    /**
     * Paths look like <startId>-<millis>_event-<uuid>.xml. The prefix holds only digits and
     * dashes, so the underscore after millis is the first one, which getTargetFilename relies on.
     */
    public static String getNewFilename(long millis) {
        return EVENTLOG_DIR + File.separator + getCurrentStartIdPrefix() + millis + TARGET_SEPARATOR
                + "event-" + QbicSmilUtils.getTimeBasedUUID() + ".xml";
    }

    public static String getCurrentStartIdPrefix() {
        return getStartIdPrefix(QbicSmilUtils.my_start_id);
    }

    public static String getStartIdPrefix(final int startId) {
        return startId + "-";
    }

    /**
     * Set once by setInterval and read by add on whichever thread logs an event, hence volatile;
     * sInterval counts only once sHasSetInterval is true.
     */
    private static volatile boolean sHasSetInterval = false;
    private static volatile int sInterval = 0;

    /**
     * Each trigger runnable posts its reader 500 ms later. Each reader either re-triggers at once
     * on an unknown reply or posts the trigger again after 29500 ms, so each display is polled
     * about every 30 seconds.
     */
    private static Runnable sTriggerCEC0EventRunnable = null;
    private static Runnable sTriggerCEC1EventRunnable = null;
    private static Runnable sGetCEC0EventRunnable = null;
    private static Runnable sGetCEC1EventRunnable = null;
    private static Handler sCECHandler = null;

    private static final int MAX_CEC_UNKNOWN_RETRY = 10;

    /**
     * Only the first call has effect and later ones, including onSubscribeDone's, are ignored, so
     * setInterval opens the file and starts the polling at most once. A positive value opens a new
     * log file and starts HDMI polling; zero or less makes add accept events without writing them.
     */
    public static void setInterval(final int sec) {
        if (!sHasSetInterval) {
            sInterval = sec;
            sHasSetInterval = true;

            if (sInterval > 0) {
                EventLogWriter.closeAndOpen();
                triggerHdmiEventLog();
            }

            StorageMonitorThread.handleRemovedFileMap();
        }
    }

    /**
     * Only on HDMI devices: makes a main-looper handler and posts the poll chain for display 0,
     * and for display 1 as well when a second display is supported.
     */
    public static void triggerHdmiEventLog() {
        // trigger CEC and add HDMI event log each 30 second

        if (QbicUtils.isHdmiDevice()) {
            sCECHandler = new Handler(Looper.getMainLooper());
            sTriggerCEC0EventRunnable = new Runnable() {
                private static final boolean IS_SECOND_DISPLAY = false;

                @Override
                public void run() {
                    QbicUtils.triggerCEC(IS_SECOND_DISPLAY);
                    sCECHandler.postDelayed(sGetCEC0EventRunnable, 500);// wait for CEC ready
                }
            };

            sGetCEC0EventRunnable = new Runnable() {
                private static final boolean IS_SECOND_DISPLAY = false;
                private Boolean mHasCECPower = null;
                private int mCECUnknownRetry = 0;

                @Override
                public void run() {
                    // A ret below 1 counts as power present, 1 as none, and above 1 as unknown. An
                    // unknown reply is retried up to MAX_CEC_UNKNOWN_RETRY times by re-triggering
                    // and reading again 500 ms later. After 10 unknown replies in a row the value
                    // falls through as no power, since ret < 1 is false, and the counter resets
                    // for the next poll.
                    final int ret = QbicUtils.getCEC(IS_SECOND_DISPLAY);
                    if (ret > 1 && mCECUnknownRetry < MAX_CEC_UNKNOWN_RETRY) {
                        // CEC_UNKNOWN
                        mCECUnknownRetry ++;
                        sTriggerCEC0EventRunnable.run();
                    } else {
                        mCECUnknownRetry = 0;
                        final boolean hasCECPower = ret < 1;
                        // mHasCECPower starts null, so the first settled reading is always logged,
                        // and after that only changes are. If add returns false, for example
                        // before the interval is set, the old state is kept and the change is
                        // logged again on the next poll.
                        if (mHasCECPower == null || hasCECPower != mHasCECPower) {
                            final boolean logRet = EventLog.hdmiPlugged(IS_SECOND_DISPLAY,
                                    hasCECPower);
                            Log.d(TAG, "CEC" + (IS_SECOND_DISPLAY ? 1 : 0) + " has changed from "
                                    + mHasCECPower + " to " + hasCECPower + ", logRet:" + logRet);
                            if (logRet) {
                                //only change last state if the log is successfully written
                                mHasCECPower = hasCECPower;
                            }
                        }
                        sCECHandler.postDelayed(sTriggerCEC0EventRunnable,
                                30000 - 500);// next CEC poll
                    }
                }
            };

            sCECHandler.post(sTriggerCEC0EventRunnable);

            if (QbicUtils.supportSecondDisplay()) {
                sTriggerCEC1EventRunnable = new Runnable() {
                    private static final boolean IS_SECOND_DISPLAY = true;

                    @Override
                    public void run() {
                        QbicUtils.triggerCEC(IS_SECOND_DISPLAY);
                        sCECHandler.postDelayed(sGetCEC1EventRunnable, 500);// wait for CEC ready
                    }
                };

                sGetCEC1EventRunnable = new Runnable() {
                    private static final boolean IS_SECOND_DISPLAY = true;
                    private Boolean mHasCECPower = null;
                    private int mCECUnknownRetry = 0;

                    @Override
                    public void run() {
                        // Same logic as the display 0 reader, with its own retry counter and last
                        // state, so each display is tracked on its own.
                        final int ret = QbicUtils.getCEC(IS_SECOND_DISPLAY);
                        if (ret > 1 && mCECUnknownRetry < MAX_CEC_UNKNOWN_RETRY) {
                            // CEC_UNKNOWN
                            mCECUnknownRetry ++;
                            sTriggerCEC1EventRunnable.run();
                        } else {
                            mCECUnknownRetry = 0;
                            final boolean hasCECPower = ret < 1;
                            if (mHasCECPower == null || hasCECPower != mHasCECPower) {
                                final boolean logRet = EventLog.hdmiPlugged(IS_SECOND_DISPLAY,
                                        hasCECPower);
                                Log.d(TAG, "CEC" + (IS_SECOND_DISPLAY ? 1 : 0) + " has changed from "
                                        + mHasCECPower + " to " + hasCECPower + ", logRet:"
                                        + logRet);
                                if (logRet) {
                                    mHasCECPower = hasCECPower;
                                }
                            }
                            sCECHandler.postDelayed(sTriggerCEC1EventRunnable,
                                    30000 - 500);// next CEC poll
                        }
                    }
                };

                sCECHandler.post(sTriggerCEC1EventRunnable);
            }
        }
    }

    /**
     * Fixes the interval at 0 if nothing set it first, so later add calls return true but write
     * nothing.
     */
    public static void onSubscribeDone() {
        if (!sHasSetInterval) {
            setInterval(0);
        }
    }

    static int getInterval() {
        return sInterval;
    }

    /**
     * Unplugging is logged as an error and plugging as informational. meta.instanceId names the
     * display, and add does not copy HDMI events to the other display.
     */
    public static boolean hdmiPlugged(final boolean isSecondDisplay, final boolean isConnected) {
        final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(EVENT_NAME, isConnected ? EVENT_NAME_HDMI_PLUGGED : EVENT_NAME_HDMI_UNPLUGGED);
            jsonObj.put(EVENT_TYPE, isConnected ? EVENT_TYPE_INFO : EVENT_TYPE_ERR);
            jsonObj.put(EVENT_SRC, EVENT_SRC_HW);
            jsonObj.put(META_INSTANCE_ID, isSecondDisplay ? ReportingCommon.STR_DISPLAY_DEV_1 : ReportingCommon.STR_DISPLAY_DEV_0);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException for hdmiPlugged", e);
            return false;
        }
        return add(jsonObj);
    }

    public static boolean objRemoved(final long lastAccessTime, final String uri) {
        final JSONObject jsonObj = new JSONObject();

        // diff is the milliseconds since last access, and the limit 2592000000 is 30 × 86400000.
        // An object unused for 31 days gives a diff of 2678400000, so it is logged as
        // LRU_OBJECT_REMOVED with its last access time; otherwise it is logged as OBJECT_REMOVED
        // without that time.
        final long diff = System.currentTimeMillis() - lastAccessTime;
        // not accessed for more than 30 days
        final boolean isLRU = diff > 2592000000L;
        try {
            jsonObj.put(EVENT_TYPE, EVENT_TYPE_INFO);
            jsonObj.put(EVENT_SRC, EVENT_SRC_CONTENT_MGR);
            jsonObj.put(EVENT_NAME, isLRU ? EVENT_NAME_LRU_OBJ_REMOVED : EVENT_NAME_OBJ_REMOVED);
            jsonObj.put(META_RES_URI, uri);
            if (isLRU) {
                jsonObj.put(META_LAST_ACCESS, QbicUtils.getReportingTimeStr(lastAccessTime));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException for objRemoved", e);
            return false;
        }

        return add(jsonObj);
    }

    /**
     * A null err becomes OPEN_ERROR, and a null or empty uri is stored as an empty string, so the
     * resourceURI meta is always written.
     */
    public static boolean mediaError(final String uri, MEDIA_EVENT_ERR err) {
        if (err == null) {
            err = MEDIA_EVENT_ERR.DEFAULT;
        }
        final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(EVENT_TYPE, EVENT_TYPE_ERR);
            jsonObj.put(EVENT_SRC, EVENT_SRC_MEDIA_PLAYER);
            jsonObj.put(EVENT_NAME, err.mEventName);
            jsonObj.put(META_RES_URI, TextUtils.isEmpty(uri) ? "" : uri);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException for eventLogMediaError", e);
            return false;
        }
        return add(jsonObj);
    }

    /**
     * A failed sync is a warning, not an error. A null protocol or server leaves that meta key
     * out, because JSONObject.put with a null value removes the key.
     */
    public static boolean timeSync(final boolean result, final String protocol, final String server) {
        final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(EVENT_TYPE, result ? EVENT_TYPE_INFO : EVENT_TYPE_WARN);
            jsonObj.put(EVENT_SRC, EVENT_SRC_TIME_SERVICE);
            jsonObj.put(EVENT_NAME, result ? EVENT_NAME_TIME_SYNC : EVENT_NAME_TIME_SYNC_ERR);
            jsonObj.put(META_PROTOCOL, protocol);
            jsonObj.put(META_SERVER, server);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException for ntp result", e);
            return false;
        }
        return add(jsonObj);
    }

    /**
     * Returns false before the interval is set or on a JSON error, and true otherwise, even when
     * nothing is written because the interval is zero or less. True means the event was handed to
     * EventLogWriter, not that it reached disk. An eventTime already in the object is kept.
     */
    public static boolean add(final JSONObject jsonObj) {
        boolean ret = false;
        try {
            final long millis = System.currentTimeMillis();
            final String timeStr = QbicUtils.getReportingTimeStr(millis);
            if (!jsonObj.has(EVENT_TIME)) {
                jsonObj.put(EVENT_TIME, timeStr);
            }

            String eventName = null;
            // currently, only synchronize time event acquire META_ADJUST, so we assign it here
            if (jsonObj.has(EVENT_NAME) && EVENT_NAME_TIME_SYNC.equals(jsonObj.get(EVENT_NAME))) {
                jsonObj.put(META_ADJUST, timeStr);
            }

            Log.d(TAG, "MSG_SMIL_EVENT_LOG " + sHasSetInterval + " " + sInterval + " " + jsonObj);
            if (!sHasSetInterval) {
                ret = false;
            } else if (sInterval > 0) {
                EventLogWriter.add(millis, jsonObj);
                ret = true;

                if (jsonObj.has(EVENT_NAME)) {
                    eventName = jsonObj.getString(EVENT_NAME);
                }

                String display = null;
                if (jsonObj.has(META_INSTANCE_ID)) {
                    display = jsonObj.getString(META_INSTANCE_ID);
                }

                // A display-0 event on a device with a second display is also logged for display
                // 1. A copy is made from its JSON text, relabelled STR_DISPLAY_DEV_1 and passed
                // back to add, keeping the original eventTime. HDMI events are skipped, since each
                // display polls and logs its own. The copy no longer names display 0, so the
                // recursion stops after one level, and its result does not change ret.
                if (jsonObj.has(META_INSTANCE_ID) && TextUtils.equals(display, ReportingCommon.STR_DISPLAY_DEV_0)
                        && QbicUtils.supportSecondDisplay()
                        && !TextUtils.equals(eventName, EVENT_NAME_HDMI_PLUGGED)
                        && !TextUtils.equals(eventName, EVENT_NAME_HDMI_UNPLUGGED)) {
                    JSONObject jsonObj2 = new JSONObject(jsonObj.toString());

                    jsonObj2.remove(META_INSTANCE_ID);
                    jsonObj2.put(META_INSTANCE_ID, ReportingCommon.STR_DISPLAY_DEV_1);
                    add(jsonObj2);
                }
            } else {
                ret = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "add JSONException", e);
        }
        return ret;
    }
}
