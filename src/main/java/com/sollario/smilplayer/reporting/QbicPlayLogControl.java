/*
 * Records media play events as JSON lines in a cache file for each start id, and later turns such
 * a file into an XML play report. init starts a background HandlerThread whose Handler runs
 * UpdateJob while logging is enabled. Each run appends an "all" heartbeat line carrying uptime and
 * wall-clock time, and every writeJsonString call pushes the next heartbeat back by 20 seconds.
 * generatePlayLog replays a cache file into PlayContent entries, pairing start and end lines by
 * content id and display device, then writes a display:0 section and, if needed, a display:1
 * section. When it processes the live cache file, it deletes that file and writes the start lines
 * of unfinished plays again, so those plays carry over into the next report.
 */
package com.sollario.smilplayer.reporting;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class QbicPlayLogControl {
    public static final String TAG = QbicPlayLogControl.class.getSimpleName();
    public static final String STR_LOG_ID_KEY = "logContentId";
    public static final String STR_LOG_ID_ALL = "all";
    public static final String STR_DISPLAY_DEV_ID_KEY = "displayDeviceId";
    public static final String STR_START_TIME_KEY = "startTime";
    public static final String STR_UPDATE_ELAPSED_TIME_KEY = "elapsedTime";
    public static final String STR_UPDATE_DATE_TIME_KEY = "lastUpdateDateTime";
    public static final String STR_END_TIME_KEY = "endTime";
    public static final String STR_DURATION_KEY =  "duration";
    public static final String STR_PLAY_COMPLETION_KEY = "playCompletion";
    public static final String STR_PLAY_ABORTED = "aborted";
    public static final String STR_PLAY_UNKNOWN = "unknown";

    public static final String STR_PLAY_LOG_XML_EXT = ".xml";
    public static final String STR_PLAY_LOG_TMP_EXT = ".tmp";
    public static final String STR_PLAY_LOG_PREFIX = "playlog";
    public static final String STR_PLAYLOG_PATH =  ReportingCommon.JARVIS_REPORTING_DIR + File.separator + STR_PLAY_LOG_PREFIX;


    /**
     * Created once by init. setEnable and writeJsonString only schedule heartbeats when sHandler
     * is non-null, so writes made before init still land in the file but schedule nothing.
     */
    private static HandlerThread sThread = null;
    private static Handler sHandler = null;
    private volatile static boolean isEnable = false;
    /**
     * The open cache file for the current start id and its stream. writeJsonString and
     * generatePlayLog share them, and generatePlayLog closes, deletes and recreates them.
     */
    private volatile static File sCacheFile = null;
    private static FileOutputStream sFileOutputStream = null;
    public static String sLineSeparator = System.getProperty("line.separator");

    /**
     * Heartbeat period in milliseconds, also used as the delay after each write before the next
     * heartbeat.
     */
    private static int INT_UPDATE_TIME_MSEC = 20000;  // 20 sec

    private static  UpdateJob sUpdateJob = new UpdateJob();
    /**
     * While false, PlayContent.toString drops entries that have no end time instead of printing
     * their running duration.
     */
    private static boolean IS_SHOW_DURATION = false;


    /**
     * Safe to call more than once; it must run before setEnable or writeJsonString can schedule
     * anything.
     */
    public synchronized static void init() {
        if (sThread == null) {
            sThread = new HandlerThread(STR_PLAY_LOG_PREFIX);
            sThread.start();
        }
        if (sHandler == null) {
            sHandler = new Handler(sThread.getLooper());
        }
    }

    /**
     * Enabling removes any pending job before posting, so repeated enables do not stack jobs and
     * the first heartbeat comes one full period later. Disabling cancels the pending job, and
     * UpdateJob's finally checks isEnable, so a running job does not repost itself.
     */
    public synchronized static void setEnable(boolean aEnable) {
        isEnable = aEnable;
        if(isEnable) {
            if (sHandler != null) {
                sHandler.removeCallbacks(sUpdateJob);
                sHandler.postDelayed(sUpdateJob, INT_UPDATE_TIME_MSEC);
            }
        } else {
            if (sHandler != null) {
                sHandler.removeCallbacks(sUpdateJob);
            }
        }
    }

    public static boolean isEnable(){
        return isEnable;
    }

    /**
     * Creates the reporting directory before its playlog subdirectory, and reports success only if
     * both now exist as directories.
     */
    private static boolean createPlayLogFolder() {
        File dir_report = new File(ReportingCommon.JARVIS_REPORTING_DIR);
        File dir_playlog = new File(STR_PLAYLOG_PATH);
        QbicUtils.mk777dirIfNeed(dir_report);
        QbicUtils.mk777dirIfNeed(dir_playlog);
        return dir_report.isDirectory() && dir_playlog.isDirectory();
    }

    /**
     * For start id 7 this gives "<playlog dir>/7-playlog.tmp". The path depends only on the id,
     * which lets generatePlayLog tell the live file from a leftover one by comparing paths.
     */
    public static String getCachePath(int start_id) {
        return STR_PLAYLOG_PATH + File.separator + Integer.toString(start_id) + "-" + STR_PLAY_LOG_PREFIX
                + STR_PLAY_LOG_TMP_EXT;
    }

    /**
     * The time-based UUID gives each report for the same start id its own name, for example
     * "7-playlog-<uuid>.xml", so earlier reports are not overwritten.
     */
    public static String getLogPath(int start_id) {
        return STR_PLAYLOG_PATH + File.separator + Integer.toString(start_id) + "-" + STR_PLAY_LOG_PREFIX
                + "-"+ QbicSmilUtils.getTimeBasedUUID() + STR_PLAY_LOG_XML_EXT;
    }

    /**
     * Returns true even when opening the stream fails. writeJsonString therefore checks the stream
     * for null again before writing.
     */
    private static boolean createCacheFile(){
        if (!createPlayLogFolder()) {
            Log.e(TAG, "create play log folder failed");
            return false;
        }
        if (sFileOutputStream != null) {
            try {
                sFileOutputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "createCacheFile: close FilOutputStream failed", e);
            } finally {
                sFileOutputStream = null;
            }
        }
        // Any existing file for the current start id is deleted, so lines left over under the same
        // id are discarded when a new cache file is opened.
        sCacheFile = new File(getCachePath(QbicSmilUtils.my_start_id));
        if (sCacheFile.exists()) {
            if (!sCacheFile.delete()) {
                Log.e(TAG, "delete file failed:"+sCacheFile.getPath());
            }
        }
        try {
            sFileOutputStream = new FileOutputStream(sCacheFile, false);
        } catch (Exception e) {
            Log.e(TAG, "createCacheFile: fail to create FileOutputStream");
        }
        return true;
    }

    public static Handler getHandler() {
        return sHandler;
    }

    /**
     * Opens the cache file lazily on the first write. Each event is one JSON object followed by a
     * line separator, flushed and synced so the lines written so far survive a sudden stop. The
     * finally block restarts the heartbeat delay even when the write fails, so heartbeat lines
     * only appear after 20 seconds with no other writes.
     */
    public static void writeJsonString(String aJsonStr){
        try {
            if ((sFileOutputStream == null) && !createCacheFile()) {
                Log.e(TAG, "create playlog cache file failed");
                return;
            }
            if (sFileOutputStream != null) {
                sFileOutputStream.write(aJsonStr.getBytes());
                sFileOutputStream.write(sLineSeparator.getBytes());
                sFileOutputStream.flush();
                sFileOutputStream.getFD().sync();
            }

        } catch(Exception e) {
            Log.e(TAG, "writeJsonString failed", e);
        } finally {
            if (sHandler != null) {
                sHandler.removeCallbacks(sUpdateJob);
                sHandler.postDelayed(sUpdateJob, INT_UPDATE_TIME_MSEC);
            }
        }
    }

    /**
     * Returns false when the cache file cannot be created or when any exception stops parsing or
     * writing. Malformed JSON or a second start for a play that is still open ends the report this
     * way.
     */
    public static boolean generatePlayLog(int startID) {
        String cachePath = getCachePath(startID);
        boolean ret = true;

        BufferedReader reader = null;
        String line = null;
        FileOutputStream stream = null;
        File cacheFile = null;
        boolean isCurrentCacheFile = false;
        ArrayList<PlayContent> aPlayContentList = new ArrayList<PlayContent>();

        createPlayLogFolder();

        // Decides whether startID names the file still being appended to; such plays may still be
        // running and must not be closed as aborted.
        if (sCacheFile != null && cachePath.trim().equals(sCacheFile.getPath())) {
            cacheFile  = sCacheFile;
            isCurrentCacheFile = true;
        }
        if (!isCurrentCacheFile) {
            cacheFile = new File(cachePath);
        }


        // A missing cache file is created empty, so an empty report can still be produced.
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "generatePlayLog, failed", e);
            }
        }
        if (!cacheFile.exists()) {
            return  false;
        }
        try {
            reader = new BufferedReader(new FileReader(cacheFile));
            while ((line = reader.readLine()) != null) {
                JSONObject jObj = new JSONObject(line);
                String logContentId = QbicSmilUtils.getJsonString(jObj, STR_LOG_ID_KEY);
                // "all" lines apply to every open play. UpdateJob writes them without
                // playCompletion, and these only refresh durations. A completion value closes
                // every open play with the line's time, and "aborted" also stops reading any
                // further lines.
                if (logContentId.equals(STR_LOG_ID_ALL)) {
                    String playCompletion = QbicSmilUtils.getJsonString(jObj, STR_PLAY_COMPLETION_KEY);
                    String updateDateTime = QbicSmilUtils.getJsonString(jObj, STR_UPDATE_DATE_TIME_KEY);
                    long elapsedTime = QbicSmilUtils.getJsonLong(jObj, STR_UPDATE_ELAPSED_TIME_KEY);

                    if (playCompletion.isEmpty()) {
                        updatePlayContentDuration(aPlayContentList, elapsedTime, updateDateTime);
                    } else {
                        for (int i = 0; i < aPlayContentList.size(); i++) {
                            if(!aPlayContentList.get(i).isFinish()) {
                                aPlayContentList.get(i).setmPlayCompletion(playCompletion);
                                aPlayContentList.get(i).setmEndTime(updateDateTime);
                            }
                        }
                        if (playCompletion.equals(STR_PLAY_ABORTED)){
                            break;
                        }
                    }
                } else {
                    // Other lines describe a single play: a non-empty startTime makes it a start
                    // event, otherwise a non-empty endTime makes it an end event.
                    String startTime = QbicSmilUtils.getJsonString(jObj, STR_START_TIME_KEY);
                    String endTime = QbicSmilUtils.getJsonString(jObj, STR_END_TIME_KEY);
                    String displayDev = QbicSmilUtils.getJsonString(jObj, STR_DISPLAY_DEV_ID_KEY);
                    long updateTime = QbicSmilUtils.getJsonLong(jObj, STR_UPDATE_ELAPSED_TIME_KEY);

                    PlayContent aPlayContent = new PlayContent(logContentId, displayDev, startTime, endTime, updateTime, line);

                    // A second start for the same content id and display while the first is still
                    // open throws, failing the whole report. Because of this check, at most one
                    // open entry can match any end event.
                    if (!startTime.isEmpty()) {
                        for (int i = 0; i < aPlayContentList.size(); i++) {
                            if (aPlayContentList.get(i).equals(aPlayContent) && !aPlayContentList.get(i).isFinish() ) {
                                throw new Exception("Non-finish contentId:"+jObj.toString());
                            }
                        }
                        aPlayContentList.add(aPlayContent);
                        updatePlayContentDuration(aPlayContentList, updateTime, startTime);
                    } else if (!endTime.isEmpty()) {
                        boolean isFind = false;
                        String playCompletion = QbicSmilUtils.getJsonString(jObj, STR_PLAY_COMPLETION_KEY);
                        for (int i = 0; i < aPlayContentList.size(); i++) {
                            if (aPlayContentList.get(i).equals(aPlayContent) &&
                                !aPlayContentList.get(i).isFinish()) {
                                aPlayContentList.get(i).setmEndTime(endTime);
                                aPlayContentList.get(i).setmPlayCompletion(playCompletion);
                                updatePlayContentDuration(aPlayContentList, updateTime, endTime);
                                isFind = true;
                            }
                        }
                        if (!isFind) {
                            Log.e(TAG, "Can't find contentId:"+jObj.toString());
                        }
                    } else {
                        Log.e(TAG, "Unknow evnet:"+jObj.toString());
                    }
                }
            }
            // A leftover file belongs to a run that has stopped, so open plays are closed as
            // "aborted" at their last update time. If an entry never received an update, that time
            // is empty, the entry stays unfinished, and toString leaves it out of the report.
            if (!isCurrentCacheFile) {
                for (int i = 0; i < aPlayContentList.size(); i++) {
                    if (!aPlayContentList.get(i).isFinish()) {
                        aPlayContentList.get(i).setmPlayCompletion(STR_PLAY_ABORTED);
                        aPlayContentList.get(i).setmEndTime(aPlayContentList.get(i).getmLastUpdateDate());
                    }
                }
            } else {
                // For the live file, durations are measured up to now, but entries keep no end
                // time, so while IS_SHOW_DURATION is false they are left out of the XML.
                updatePlayContentDuration(aPlayContentList, SystemClock.uptimeMillis(),
                        QbicUtils.getReportingTimeStr());
            }


            // The report header carries a UTC date and the player id read from the
            // "ro.device.uuid" system property.
            File playlogOutputFile = new File(getLogPath(startID));
            Log.v(TAG, "generate playlog file:"+playlogOutputFile.getName());
            stream = new FileOutputStream(playlogOutputFile, false/*append*/);

            stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write("<report xmlns=\"http://schemas.open-smil.org/smartapi-1.0\">".getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write(("<date>" + QbicUtils.getReportingUtcTimeStr() + "</date>").getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write(("<version>1.0</version>").getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write(("<player id=\"" + QbicUtils.getSystemProperties("ro.device.uuid") +
                            "\"  multi-channel=\"true\">").getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write("<contentPlayLog displayDeviceId=\"display:0\">".getBytes());
            stream.write(sLineSeparator.getBytes());
            // The display:0 section is always written, even when it is empty. The display:1
            // section is written only if some display:1 entry renders to non-empty text, and
            // entries on any other display are never written.
            boolean isFindSecDisplayId = false;
            for (int i = 0; i < aPlayContentList.size(); i++) {
                if(aPlayContentList.get(i).getmDisplayDev().equals(ReportingCommon.STR_DISPLAY_DEV_0)) {
                    if(!aPlayContentList.get(i).toString().isEmpty()) {
                        stream.write(aPlayContentList.get(i).toString().getBytes());
                        stream.write(sLineSeparator.getBytes());
                    }
                } else if(aPlayContentList.get(i).getmDisplayDev().equals(ReportingCommon.STR_DISPLAY_DEV_1)) {
                    if(!aPlayContentList.get(i).toString().isEmpty()) {
                        isFindSecDisplayId = true;
                    }
                }
            }
            stream.write("</contentPlayLog>".getBytes());
            stream.write(sLineSeparator.getBytes());
            if (isFindSecDisplayId) {
                stream.write("<contentPlayLog displayDeviceId=\"display:1\">".getBytes());
                stream.write(sLineSeparator.getBytes());
                for (int i = 0; i < aPlayContentList.size(); i++) {
                    if(aPlayContentList.get(i).getmDisplayDev().equals(ReportingCommon.STR_DISPLAY_DEV_1)) {
                        if(!aPlayContentList.get(i).toString().isEmpty()) {
                            stream.write(aPlayContentList.get(i).toString().getBytes());
                            stream.write(sLineSeparator.getBytes());
                        }
                    }
                }
                stream.write("</contentPlayLog>".getBytes());
                stream.write(sLineSeparator.getBytes());
            }
            stream.write("</player>".getBytes());
            stream.write(sLineSeparator.getBytes());
            stream.write("</report>".getBytes());
            stream.write(sLineSeparator.getBytes());

            stream.flush();
            stream.getFD().sync();

            // Closing and deleting the live file leaves the stream null, so the first
            // writeJsonString below recreates the cache file for QbicSmilUtils.my_start_id. The
            // original start lines of open plays are then written to it, so they appear again in
            // the next report with their original times.
            if (isCurrentCacheFile) {
                if (sFileOutputStream != null) {
                    try {
                        sFileOutputStream.close();
                    } catch (Exception e) {
                        sFileOutputStream = null;
                    } finally {
                        sFileOutputStream = null;
                    }
                }
                if (sCacheFile != null) {
                    if (!sCacheFile.delete()) {
                        Log.e(TAG, "delete file failed:"+sCacheFile.getPath());
                    }
                    sCacheFile = null;
                }
                for (int i = 0; i < aPlayContentList.size(); i++) {
                    if (!aPlayContentList.get(i).isFinish()) {
                        writeJsonString(aPlayContentList.get(i).getmJsonStr());
                    }
                }
            } else {
                // Deleting the leftover file ensures its events are reported only once.
                if (!cacheFile.delete()) {
                    Log.e(TAG, "delete file failed:"+cacheFile.getPath());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "generatePlayLog: failed", e );
            ret = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignored, not much we can do anyway
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignored, not much we can do anyway
                }
            }
        }

        return ret;
    }

    /**
     * For each open play, the duration is updateTime minus the play's start uptime; both come from
     * SystemClock.uptimeMillis. For example, 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 −
     * 3720 = 5 s, so "PT01H02M05S". The update time stored here becomes the end time if the play
     * is later closed as aborted.
     */
    private static void updatePlayContentDuration(ArrayList<PlayContent> aPlayContentList, long updateTime,
                                                  String updateDateTime) {
        for (int i = 0; i < aPlayContentList.size(); i++) {
            if (!aPlayContentList.get(i).isFinish()) {
                long startUpdateTime = aPlayContentList.get(i).getmInitTime();
                long dur = updateTime - startUpdateTime;
                // A zero difference ends the whole loop, not just this entry. For a newly added
                // start event this happens at the new entry itself, which is last in the list,
                // after the earlier open plays have been updated.
                if (dur == 0) {
                    break;
                }
                String durStr = String.format("PT%02dH%02dM%02dS",
                        TimeUnit.MILLISECONDS.toHours(dur),
                        TimeUnit.MILLISECONDS.toMinutes(dur) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dur)),
                        TimeUnit.MILLISECONDS.toSeconds(dur) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dur)));
                aPlayContentList.get(i).setmDuration(durStr);
                aPlayContentList.get(i).setmLastUpdateDate(updateDateTime);
            }
        }
    }

    /**
     * Heartbeat: writes an "all" line without playCompletion, which generatePlayLog uses only to
     * refresh durations. It reposts itself only while a handler exists and logging is enabled.
     */
    public static class UpdateJob implements Runnable {

        @Override
        public void run() {
            try {
                JSONObject aObj = new JSONObject();
                aObj.put(QbicPlayLogControl.STR_LOG_ID_KEY, QbicPlayLogControl.STR_LOG_ID_ALL);
                aObj.put(QbicPlayLogControl.STR_UPDATE_ELAPSED_TIME_KEY, SystemClock.uptimeMillis());
                aObj.put(QbicPlayLogControl.STR_UPDATE_DATE_TIME_KEY, QbicUtils.getReportingTimeStr());
                QbicPlayLogControl.writeJsonString(aObj.toString());
            } catch (Exception e){
                Log.e(TAG, "updateJob failed", e);
            } finally {
                if ((sHandler != null) && isEnable) {
                    sHandler.postDelayed(sUpdateJob, INT_UPDATE_TIME_MSEC);
                }
            }
        }
    }

    /**
     * One play of a content on one display. mInitTime is the uptime from the start line, and
     * mJsonStr keeps that original line so an open play can be written again after its cache file
     * is deleted.
     */
    public static class PlayContent {
        private String mContentId;
        private String mDisplayDev;
        private String mStartTime;
        private long mInitTime;
        private String mEndTime;
        private String mPlayCompletion;
        private String mDuration;
        private String mLastUpdateDate;
        private String mJsonStr;


        public PlayContent(String contentId,
                           String displayDev,
                           String startTime,
                           String endTime,
                           long initTime,
                           String jsonStr) {
            mContentId = contentId;
            mDisplayDev = displayDev;
            mStartTime = startTime;
            mInitTime = initTime;
            mEndTime = endTime;
            mPlayCompletion="";
            mDuration="";
            mLastUpdateDate="";
            mJsonStr = jsonStr;
        }


        /**
         * Returns an empty string when there is no end time and durations are not shown; callers
         * skip entries that render empty. playCompletion is included only when it is set.
         */
        public String toString() {
            String ret = "";
            ret += "<contentPlayed>";
            ret += ("<contentId>" + mContentId + "</contentId>");
            ret += ("<startTime>" + mStartTime + "</startTime>");
            if (!mEndTime.isEmpty()) {
                ret += ("<endTime>" + mEndTime + "</endTime>");
            } else if (IS_SHOW_DURATION && !mDuration.isEmpty()){
                ret += ("<duration>" + mDuration+"</duration>");
            } else {
                return "";
            }
            if (!mPlayCompletion.isEmpty()) {
                ret += ("<playCompletion>" + mPlayCompletion + "</playCompletion>");
            }
            ret += "</contentPlayed>";
            return ret;
        }

        public String getmJsonStr() {
            return mJsonStr;
        }

        /**
         * Needs both times. Entries built from end lines are used only for matching and are never
         * added, so list entries always start with a start time.
         */
        public boolean isFinish(){
            return !mStartTime.isEmpty() && !mEndTime.isEmpty();
        }

        /**
         * Takes a PlayContent rather than an Object, and matches only on content id and display
         * device, ignoring all times.
         */
        public boolean equals(PlayContent aContent){
            return (aContent.getmContentId().equals(mContentId) &&
                    aContent.getmDisplayDev().equals(mDisplayDev));
        }


        public String getmDisplayDev() {
            return mDisplayDev;
        }

        public String getmContentId() {
            return mContentId;
        }

        public String getmStartTime() {
            return mStartTime;
        }

        public long getmInitTime() {
            return mInitTime;
        }

        public String getmLastUpdateDate() {
            return mLastUpdateDate;
        }

        public void setmLastUpdateDate(String mLastUpdateDate) {
            this.mLastUpdateDate = mLastUpdateDate;
        }

        public void setmEndTime(String mEndTime) {
            this.mEndTime = mEndTime;
        }

        public void setmPlayCompletion(String mPlayCompletion) {
            this.mPlayCompletion = mPlayCompletion;
        }

        public void setmDuration(String mDuration) {
            this.mDuration = mDuration;
        }

    }
}
