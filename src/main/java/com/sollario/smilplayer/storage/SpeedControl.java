/*
 * Throttles downloads through one shared Guava RateLimiter that callers block on with acquire().
 * Two flags choose the rate: the uploading flag, set through StorageMonitorThread, and the
 * playable-started flag. Each flag setter calls updateRate(), which picks the rate and the "used"
 * value. StorageMonitorThread reads that value through getUsed() and getMax() when it broadcasts
 * status. Within this class the playable-started flag is only ever set to true, so it stays on for
 * the life of the singleton.
 */
package com.sollario.smilplayer.storage;

import android.util.Log;

import com.google.common.util.concurrent.RateLimiter;

/**
 * Limits the download rate: uploading gets the lowest rate, a started playback a moderate rate,
 * otherwise the rate is effectively unlimited.
 */
public class SpeedControl {
    private static final String TAG = SpeedControl.class.getSimpleName();

    private volatile boolean mIsPlayableStarted = false;
    private volatile boolean mIsDownloading = false;
    private volatile boolean mIsUploading = false;
    /**
     * Speed reserved by the current mode, read by getUsed(); it is 0 only when neither uploading
     * nor playing.
     */
    private volatile long mUsedSpeed = 0;
    /**
     * Last rate given to the limiter, so updateRate() can skip setRate() when the chosen rate has
     * not changed.
     */
    private volatile long mLatestRate = VALUE_MAX_SPEED_UNLIMITED;
    private volatile RateLimiter mRateLimiter = RateLimiter.create(mLatestRate);

    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance() call, and only once.
     */
    private static class SingletonHolder {
        private static final SpeedControl INSTANCE = new SpeedControl();
    }

    public static SpeedControl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SpeedControl() {

    }

    // Speed constants in bytes per second
    private static final long AVAIL_SPEED_UPLOADING = 8192 * 100;
    private static final long AVAIL_SPEED_PLAYABLE_STARTED = 1153434;
    private static final long AVAIL_SPEED_BEGINING = 1024 * 1024 * 1024;
    public static final long VALUE_MAX_SPEED_UNLIMITED = 1024 * 1024 * 1024;
    private static final long VALUE_MAX_SPEED_PLAYABLE_STARTED = 1300000;

    /**
     * Logic is below,
     * upload ? UPLOADING : !play ? UNLIMITED : PLAYABLE_STARTED;
     * */
    private synchronized void updateRate() {
        // Synchronized so the flag reads and the limiter update happen as one step. Uploading wins
        // over playback: uploading while playing gives 819200 B/s, playing alone gives 1153434
        // B/s, and neither gives 1 GiB/s with used 0.
        long used, newRate;
        if (mIsUploading) { // is upload, might be playing or at beginning
            used = AVAIL_SPEED_UPLOADING;
            newRate = AVAIL_SPEED_UPLOADING;
        } else if (!mIsPlayableStarted) { // not upload, not started playing
            used = 0;
            newRate = AVAIL_SPEED_BEGINING;
        } else { // playable started
            used = AVAIL_SPEED_PLAYABLE_STARTED;
            newRate = AVAIL_SPEED_PLAYABLE_STARTED;
        }

        mUsedSpeed = used;
        if (newRate != mLatestRate) {
            mLatestRate = newRate;
            Log.d(TAG, "setRate " + mLatestRate);
            mRateLimiter.setRate(mLatestRate);
        }
    }

    public void setIsPlayableStarted() {
        Log.d(TAG, "isPlayableStarted changed from " + mIsPlayableStarted + " to true");
        mIsPlayableStarted = true;
        updateRate();
    }

    public void setIsDownloading(boolean isDownloading) {
        Log.d(TAG, "isDownloading changed from " + mIsDownloading + " to " + isDownloading);
        mIsDownloading = isDownloading;
    }

    public void setIsUploading(boolean isUploading) {
        Log.d(TAG, "isUploading changed from " + mIsUploading + " to " + isUploading);
        mIsUploading = isUploading;
        updateRate();
    }

    long getUsed() {
        return mUsedSpeed;
    }

    // default VALUE_MAX_SPEED_UNLIMITED
    long getMax() {
        // Ignores the uploading flag. After playback starts it returns 1300000 even while
        // uploading, so max minus used is 480800 B/s.
        return mIsPlayableStarted ? VALUE_MAX_SPEED_PLAYABLE_STARTED : VALUE_MAX_SPEED_UNLIMITED;
    }

    /**
     * Blocks the calling thread until the permits fit the current rate. Permits use the same
     * per-second units as the rates, and Guava rejects a count of zero or less.
     */
    public void acquire(int permits) {
        mRateLimiter.acquire(permits);
    }
}
