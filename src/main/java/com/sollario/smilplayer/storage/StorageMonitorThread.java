/*
 * Frees storage on a dedicated HandlerThread while the device is booting, playing or uploading,
 * and broadcasts the current download speed status. Each flag setter calls start(), which moves to
 * the work thread and starts or cancels a runnable that reposts itself every 10 seconds. Each pass
 * runs in order: a boot-only sweep, then reporting-log pruning by size and age, then cache pruning
 * against free-space thresholds. Deleted files are reported to EventLog, and reports that fail are
 * buffered in a map for handleRemovedFileMap() to replay. onAppCreated() must run before any
 * setter, because start() posts through sHandler.
 */
package com.sollario.smilplayer.storage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.App;
import com.sollario.smilplayer.reporting.EventLog;
import com.sollario.smilplayer.reporting.ReportingCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SdCardPath")
public class StorageMonitorThread {
    private static final String TAG = StorageMonitorThread.class.getSimpleName();

    // used to identify dling files
    private static final String DLING_FILE_SUFFIX = ".pid" + android.os.Process.myPid();

    // begin recycle cache and recycle reporting log criteria, remove useless files, resort cache and reporting files, remove files from old to latest
    private static final long RM_CACHE_SIZE_CRITERIA = 500 * 1024 * 1024;
    /**
     * Pruning starts when free space is at or below the start value and stops once the estimate
     * goes above the stop value. The boot values are 600/800 MiB, against 500/700 MiB otherwise.
     */
    private static final long RM_CACHE_SIZE_CRITERIA_DURING_BOOT = 600 * 1024 * 1024;

    // In Byte, 30MByte = 30M * 1024K = 30M * 1024 * 1024
    private static final long RM_REPORTING_SIZE_CRITERIA = 30 * 1024 * 1024;
    private static final long STOP_RM_CACHE_SIZE_CRITERIA = 700 * 1024 * 1024;
    private static final long STOP_RM_CACHE_SIZE_CRITERIA_DURING_BOOT = 800 * 1024 * 1024;
    /**
     * Reporting logs are pruned once they exceed 30 MiB, then trimmed down to 25 MiB.
     */
    private static final long STOP_RM_REPORTING_SIZE_CRITERIA = 25 * 1024 * 1024;

    // One week = 7 * 24 * 60 * 60 * 1000
    private static final long RM_REPORTING_DATE_CRITERIA = 7 * 24 * 60 * 60 * 1000;

    private static final long RECHECK_MILLIS = 10000;

    /**
     * Started in the static block, so its looper exists by the time onAppCreated() asks for it.
     */
    private static volatile HandlerThread sThread = new HandlerThread("StorageMonitor"); // work thread
    private static volatile Handler sHandler = null; // send runnable to threadmanage thread

    // save remove file modification time and url
    @SuppressLint("UseSparseArrays")
    private static volatile Map<Long, String> sRemovedFileMap = new HashMap<Long, String>();

    /**
     * Read and written only on the work thread, by start() and the runnable.
     */
    private static boolean sIsStart = false;
    private static volatile boolean sIsUploading = false;
    private static volatile boolean sIsPlaying = false;
    private static volatile boolean sIsBoot = false;
    private static volatile long sLatestMaxSpeed = SpeedControl.VALUE_MAX_SPEED_UNLIMITED;
    private static volatile long sLatestUsedSpeed = 0;

    /**
     * Starts as true, so DEPRECATED_MNT_LOCAL_DIR is not swept for playback until setIsPlaying()
     * reports other content.
     */
    private static volatile boolean sIsPlayingMntLocalUrlOrFile = true;

    private static final String DEPRECATED_APP_SMIL_CACHE_DIR = "/data/data/com.sollario.smilplayer/files/smil/cache";

    private static Runnable sRecycleCacheRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting first times the interval from the start of this pass. start() can still
            // cancel the repost through removeCallbacks.
            postDelayedThisRunnable();
            recycleCacheDuringBoot();
            recycleReportingLog();
            recycleCache();

            // Clearing the flag after one pass means the boot thresholds apply to the first pass
            // only. setIsBoot(false) calls start(), which cancels the repost if nothing else is
            // active.
            clearIsBootFlag();
        }

        // Deletes every file found in the dling and deprecated cache folders, with no free-space
        // check.
        private void recycleCacheDuringBoot() {
            if (sIsBoot) {
                try {
                    List<File> files = QbicUtils.getDirFiles(QbicUtils.JARVIS_DLING_DIR, false, null,null);
                    // find files that deprecated cache dir
                    files.addAll(QbicUtils.getDirFiles(DEPRECATED_APP_SMIL_CACHE_DIR, true, null,null));
                    if (files.size() > 0) {
                        Log.d(TAG, "dling and old folder contains " + files.size() + " useless files");
                        rmFiles(files, false);
                    }
                    Log.d(TAG, "recycleCacheDuringBoot(" + sIsBoot + ") finish");
                } catch (Exception e) {
                    Log.e(TAG, "recycleCacheDuringBoot(" + sIsBoot + ") exception", e);
                }
            }
        }

        // The first stage always removes leftover dling, old cache and, when playing other
        // content, old mnt files. The second stage runs only on low space. For example, with 450
        // MiB free it deletes cache files oldest first until the estimate passes 700 MiB.
        private void recycleCache() {
            if (sIsStart) {
                try {
                    List<File> files = QbicUtils.getDirFiles(QbicUtils.JARVIS_DLING_DIR, false, null, DLING_FILE_SUFFIX);
                    // find files that deprecated folder
                    files.addAll(QbicUtils.getDirFiles(DEPRECATED_APP_SMIL_CACHE_DIR, true, null,null));
                    // Remove DEPRECATED_MNT_LOCAL_DIR if playing something other than mnt-local-url or file
                    if (sIsPlaying && !sIsPlayingMntLocalUrlOrFile) {
                        files.addAll(QbicUtils.getDirFiles(QbicUtils.DEPRECATED_MNT_LOCAL_DIR, true, null,null));
                    }
                    Log.d(TAG, "dling, old mnt, old cache folder contains " + files.size() + " useless files");
                    rmFiles(files, false);

                    long availDataSize = QbicUtils.getDataPartitionAvailableBytes();
                    Log.d(TAG, "Threshold is " + diskBytesFormat(rmFileCriteria()) + ", current free size is " + diskBytesFormat(availDataSize));
                    if (availDataSize <= rmFileCriteria()) {
                        // remove cache local and cache net, if uploading, remove DEPRECATED_MNT_LOCAL_DIR
                        files = QbicUtils.getDirFiles(QbicUtils.JARVIS_CACHE_DIR, false, null,null);
                        files.addAll(QbicUtils.getDirFiles(QbicUtils.JARVIS_LOCAL_DIR, true, null,null));
                        if (sIsUploading) {
                            files.addAll(QbicUtils.getDirFiles(QbicUtils.DEPRECATED_MNT_LOCAL_DIR, true, null,null));
                        }
                        // Sorted newest to oldest; rmFiles walks from the end, so the oldest files
                        // go first.
                        Collections.sort(files, QbicUtils.sFileTimeNew2OldComparator);

                        Log.d(TAG, "cache folder contains " + files.size() + " sorted files");
                        // Returns before logging "finish" when there is nothing to delete.
                        if (files.size() == 0) {
                            return;
                        }
                        rmFiles(files, true);
                        Log.d(TAG, "recycleCache(" + sIsBoot + ") finish");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "recycleCache(" + sIsBoot + ") exception", e);
                }
            }
        }

        private void recycleReportingLog() {
            if (sIsStart) {
                try {
                    List<File> files = QbicUtils.getDirFiles(ReportingCommon.JARVIS_REPORTING_DIR, true, null, ".tmp");
                    if (files != null && files.size() != 0) {
                        // sort by last modification time
                        Collections.sort(files, QbicUtils.sFileTimeNew2OldComparator);
                        long totalUsedSize = getTotalUsedSize(files, false);

                        Log.d(TAG, "reporting folder contains " + files.size() + " files with size " + totalUsedSize);
                        long criteria = RM_REPORTING_SIZE_CRITERIA;
                        // The loop deletes the oldest file while the total is over the limit or
                        // that file is more than a week old. After the first pass the limit drops
                        // from 30 to 25 MiB. For example, 32 MiB of files whose oldest is 2 days
                        // old are trimmed to 25 MiB or less.
                        while (files.size() > 0) {
                            // if do not reach the criteria
                            if (criteria >= totalUsedSize &&
                                    System.currentTimeMillis() - files.get(files.size() - 1).lastModified() <= RM_REPORTING_DATE_CRITERIA) {
                                break;
                            }

                            if (RM_REPORTING_SIZE_CRITERIA == criteria) {
                                criteria = STOP_RM_REPORTING_SIZE_CRITERIA;
                            } else {
                                // The first deletion runs at once; later ones are paced.
                                sleep();
                            }

                            File file = files.get(files.size() - 1);
                            String name = file.getName();

                            // keep logs of the current start-id
                            if (name.startsWith(EventLog.getCurrentStartIdPrefix())) {
                                // Skipped files keep their size in the total, so when current-run
                                // logs alone exceed the limit the loop runs until the list is
                                // empty.
                                files.remove(files.size() - 1);
                                continue;
                            }

                            long fileSize = QbicUtils.getDataPartitionFileSize(file);
                            boolean ret = file.delete();
                            if (!ret) {
                                // A failed delete frees nothing, so the total is reduced by 0.
                                fileSize = 0L;
                            }
                            totalUsedSize -= fileSize;
                            files.remove(files.size() - 1);
                        }

                        Log.d(TAG, "recycleReportingLog(" + sIsBoot + ") finish");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "recycleReportingLog(" + sIsBoot + ") exception", e);
                }
            }
        }

        // Deletes from the last index to the first. Free space is estimated by adding each deleted
        // file's size instead of asking the system again. A URL is recovered only for regular
        // files: from the Curl-Final-URL line of .header files in the cache folder, or from the
        // path for local and deprecated mnt files.
        private void rmFiles(List<File> files, boolean isCheckStop) {
            long availDataSize = QbicUtils.getDataPartitionAvailableBytes();
            long fileSize, created;
            String url;
            for (int i = files.size() - 1; i >= 0; i--) {
                created = 0;
                url = "";

                File file = files.get(i);
                String name = file.getName();
                fileSize = QbicUtils.getDataPartitionFileSize(file);
                String absPath = file.getAbsolutePath();
                if (file.isFile()) {
                    created = file.lastModified();
                    if (absPath.startsWith(QbicUtils.JARVIS_CACHE_DIR)
                            && absPath.endsWith(HEADER_EXT_FN)) {
                        url = readCurlFinalURL(file);
                    } else if (absPath.startsWith(QbicUtils.JARVIS_LOCAL_DIR)) {
                        url = QbicUtils.getUrlFromLocalhostJarvisFilePath(file.getAbsolutePath());
                    } else if (absPath.startsWith(QbicUtils.DEPRECATED_MNT_LOCAL_DIR + "/")) {
                        url = QbicUtils.getUrlFromLocalhostDeprecatedMntFilePath(file.getAbsolutePath());
                    }
                }
                boolean ret = file.delete();
                availDataSize += (ret ? fileSize : 0L);

                Log.d(TAG, "Remove file " + name + ", ret " + ret
                        + ", file block size is " + diskBytesFormat(fileSize)
                        + ", current free size is " + diskBytesFormat(availDataSize));
                // Only successful deletes that have both a time and a URL are reported; a report
                // that fails is buffered for later replay.
                if (ret && created > 0 && !TextUtils.isEmpty(url)) {
                    boolean addEventLogRet = EventLog.objRemoved(created, url);
                    if (!addEventLogRet) {
                        add2RmFileMap(created, url);
                    }
                }
                // Checked after each deletion, so at least one file is removed before the stop
                // test.
                if (isCheckStop && availDataSize > stopRmFileCriteria()) {
                    break;
                }
                sleep();
            }
        }

        // Counts only regular files unless isRecursive is true; the shown caller passes false.
        private long getTotalUsedSize(List<File> files, boolean isRecursive) {
            long totalUsedSize = 0L;
            if (files != null && files.size() > 0) {
                for (File file : files) {
                    if (isRecursive || file.isFile()) {
                        totalUsedSize += QbicUtils.getDataPartitionFileSize(file);
                    }
                }
            }
            return totalUsedSize;
        }

        // Returns the text after the first line that begins with "Curl-Final-URL: ". It returns
        // null when no such line exists, the file is null, or reading fails.
        public String readCurlFinalURL(File file) {
            FileReader fr = null;
            BufferedReader br = null;
            String url = null;

            if (file == null) {
                Log.e(TAG, "readCurlFinalURL, file is null");
            } else {
                try {
                    fr = new FileReader(file);
                    br = new BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!TextUtils.isEmpty(line) && line.startsWith(CURL_FINAL_URL_HEADER)) {
                            url = line.substring(CURL_FINAL_URL_HEADER.length());
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "readCurlFinalURL, error during reading file " + file.getAbsolutePath());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Log.e(TAG, "readCurlFinalURL, error during closing br " + file.getAbsolutePath());
                        }
                    }
                    if (fr != null) {
                        try {
                            fr.close();
                        } catch (IOException e) {
                            Log.e(TAG, "readCurlFinalURL, error during closing fr " + file.getAbsolutePath());
                        }
                    }
                }
            }

            return url;
        }

        // No pause during boot. Otherwise it pauses 0, 50 or 100 ms between deletions, adding 50
        // ms for playing and 50 ms for uploading.
        private void sleep() {
            if (sIsBoot) {
                return;
            }
            try {
                Thread.sleep((sIsPlaying ? 50 : 0) + (sIsUploading ? 50 : 0));
            } catch (InterruptedException e) {
                Log.e(TAG, "sleep excepton ", e);
            }
        }

        private void clearIsBootFlag() {
            if (sIsBoot) {
                setIsBoot(false);
            }
        }

        // Strict comparisons: 1610612736 gives "1.50G", exactly 1 GiB gives "1024.00M", and 2047
        // gives "1K" by integer division.
        public String diskBytesFormat(long value) {
            return "" + (value > 1024 * 1024 * 1024 ?
                            (String.format(Locale.US, "%.2f", (value / (1024f * 1024 * 1024))) + "G") :
                            value > 1024 * 1024 ? (String.format(Locale.US, "%.2f", (value / (1024f * 1024))) + "M") :
                                    (value / (1024)) + "K");
        }

        private void postDelayedThisRunnable() {
            sHandler.postDelayed(sRecycleCacheRunnable, RECHECK_MILLIS);
        }
    };

    /**
     * Uses the same class lock as handleRemovedFileMap() so that buffered entries are not lost
     * during the swap.
     */
    private static void add2RmFileMap(long timestamp, String url) {
        synchronized (StorageMonitorThread.class) {
            sRemovedFileMap.put(timestamp, url);
        }
    }

    /**
     * Swaps in an empty map under the lock and replays the old entries outside it, oldest
     * timestamp first. Each entry is replayed once and its result is not checked.
     */
    @SuppressLint("UseSparseArrays")
    public static void handleRemovedFileMap() {
        Map<Long, String> removedFileMap;
        synchronized (StorageMonitorThread.class) {
            removedFileMap = sRemovedFileMap;
            sRemovedFileMap = new HashMap<Long, String>();
        }

        if (removedFileMap != null && removedFileMap.size() != 0) {
            List<Long> keys = new ArrayList<Long>(removedFileMap.keySet());
            Collections.sort(keys);
            for (Long timestamp : keys) {
                EventLog.objRemoved(timestamp, removedFileMap.get(timestamp));
            }
        }
    }

    private static long rmFileCriteria() {
        return sIsBoot ? RM_CACHE_SIZE_CRITERIA_DURING_BOOT : RM_CACHE_SIZE_CRITERIA;
    }

    private static long stopRmFileCriteria() {
        return sIsBoot ? STOP_RM_CACHE_SIZE_CRITERIA_DURING_BOOT : STOP_RM_CACHE_SIZE_CRITERIA;
    }

    public static void onAppCreated() {
        // Binds the handler to the work thread's looper; every later post depends on this.
        sHandler = new Handler(sThread.getLooper());
    }

    public static void setIsBoot(boolean isBoot) {
        Log.d(TAG, "isBoot changed from " + sIsBoot + " to " + isBoot);
        sIsBoot = isBoot;
        start();
        broadcastStatusIfNeed();
    }

    /**
     * Only ever sets sIsPlaying to true; the argument decides whether the deprecated mnt folder is
     * swept during playback.
     */
    public static void setIsPlaying(boolean isPlayingMntLocalUrlOrFile) {
        Log.d(TAG, "isPlaying changed from " + sIsPlaying + " to true, playingMnt is " + isPlayingMntLocalUrlOrFile);
        sIsPlayingMntLocalUrlOrFile = isPlayingMntLocalUrlOrFile;
        sIsPlaying = true;
        start();
        broadcastStatusIfNeed();
    }

    /**
     * Compares the headroom, max minus used, with the last broadcast. Less headroom is sent at
     * once; more is rechecked after 500 ms. Example: an upload starting at 1 GiB max cuts headroom
     * by 819200, so it is sent immediately.
     */
    public static void broadcastStatusIfNeed() {
        SpeedControl sc = SpeedControl.getInstance();
        final long newMaxSpeed = sc.getMax();
        final long newUsedSpeed = sc.getUsed();
        if (newMaxSpeed != sLatestMaxSpeed || newUsedSpeed != sLatestUsedSpeed) {
            if (sLatestMaxSpeed - sLatestUsedSpeed > newMaxSpeed - newUsedSpeed) {
                broadcastStatus();
            } else {
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final SpeedControl sc = SpeedControl.getInstance();
                        long maxSpeed = sc.getMax();
                        long usedSpeed = sc.getUsed();
                        if (maxSpeed != sLatestMaxSpeed || usedSpeed != sLatestUsedSpeed) {
                            broadcastStatus();
                        }
                    }
                }, 500);
            }
        }
    }

    public static void broadcastStatus() {
        SpeedControl sc = SpeedControl.getInstance();
        // Stores the values first so that later broadcastStatusIfNeed() calls compare against what
        // was sent.
        sLatestMaxSpeed = sc.getMax();
        sLatestUsedSpeed = sc.getUsed();
        Log.d(TAG, "broadcast " + INTENT_PLAYER_STATUS + " as " + sLatestMaxSpeed + " and " + sLatestUsedSpeed);
        Intent intent = new Intent(INTENT_PLAYER_STATUS);
        intent.putExtra(EXTRA_MAX_SPEED, sLatestMaxSpeed);
        intent.putExtra(EXTRA_USED_SPEED, sLatestUsedSpeed);
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Updates SpeedControl too, so the download rate follows the upload state.
     */
    static void setIsUploading(boolean isUploading) {
        Log.d(TAG, "isUploading changed from " + sIsUploading + " to " + isUploading);
        sIsUploading = isUploading;
        SpeedControl.getInstance().setIsUploading(isUploading);
        start();
        broadcastStatusIfNeed();
    }

    public static boolean isUploading() {
        return sIsUploading;
    }

    private static void start() {
        // Runs only on the work thread; any other thread reposts itself there, so sIsStart and
        // scheduling never race.
        if (sThread.getLooper().equals(Looper.myLooper())) {
            if (sIsStart == (sIsBoot || sIsPlaying || sIsUploading)) {
                return;
            }
            sIsStart = (sIsBoot || sIsPlaying || sIsUploading);
            // Cancelling before posting leaves at most one pending copy of the runnable.
            sHandler.removeCallbacks(sRecycleCacheRunnable);
            if (sIsStart) {
                sHandler.post(sRecycleCacheRunnable);
            }
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        }
    }

    static {
        sThread.start();
    }

    private static final String EXTRA_USED_SPEED = "USED_SPEED";
    private static final String EXTRA_MAX_SPEED = "MAX_SPEED";
    private static final String INTENT_PLAYER_STATUS = "qbic.intent.status.PLAYER";

    private static final String CURL_FINAL_URL_HEADER = "Curl-Final-URL: ";

    private static final String HEADER_EXT_FN = ".header";
}
