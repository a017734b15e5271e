/*
 * Keeps one process-wide set of wall clocks running on a dedicated "WallClock" handler thread and
 * watches for clock or time-zone changes. addTimeStr moves each request onto that thread, skips
 * duplicate strings, creates a WallClock bound to the thread's handler and starts its schedule. On
 * a time or time-zone broadcast, the receiver compares offsets with the values taken at
 * construction and reports a playback failure when they differ enough.
 */
package com.sollario.smilplayer.wallclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.PlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WallClockMgr extends BroadcastReceiver {
    private static final String TAG = WallClockMgr.class.getSimpleName();
    /**
     * Tolerance for a jump of the wall clock relative to uptime before playback is failed.
     */
    private static final long MILLIS_SHIFT_CRITERIA = 15 * 1000l;
    /**
     * The thread starts in the holder's static initializer, which runs before the nested instance
     * is created, so the constructor's getLooper call gets a running looper.
     */
    private static class ThreadHolder {
        private static final HandlerThread sThread = new HandlerThread("WallClock");
        static {
            sThread.start();
        }
        private static class WallClockHolder {
            private static final WallClockMgr sInstance = new WallClockMgr();
        }
    }
    public static WallClockMgr getInstance() {
        return ThreadHolder.WallClockHolder.sInstance;
    }

    private final Looper mLooper;
    private final Handler mHandler;

    /**
     * Wall-clock minus uptime; elapsedRealtime is monotonic, so this stays constant unless the
     * wall clock is set. It is fixed at construction, so later checks measure the total drift
     * since then.
     */
    private final long mTimeShift;
    private final long mTimezoneShift;

    /**
     * Read and modified only on the handler thread, so it needs no locking.
     */
    private List<WallClock> mWallClockList = new ArrayList<WallClock>();

    private WallClockMgr() {
        mLooper = ThreadHolder.sThread.getLooper();
        mHandler = new Handler(mLooper);
        mTimeShift = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        mTimezoneShift = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // PlayerActivity must already exist on the first getInstance call. Registered on the
        // application, which lives as long as this process-wide receiver.
        PlayerActivity.getPlayerActivity().getApplicationContext().registerReceiver(this, filter);
    }

    public void addTimeStr(final String timeStr, final long now) {
        if (TextUtils.isEmpty(timeStr)) {
            Log.d(TAG, "Empty timeStr, bypass");
            return;
        }
        // Calls from other threads are re-posted to the handler thread and run this same method
        // there.
        if (mLooper.equals(Looper.myLooper())) {
            for (WallClock wc : mWallClockList) {
                if (timeStr.equals(wc.getTimeStr())) {
                    Log.d(TAG, "[" + timeStr + "] Duplicate timeStr, bypass");
                    return;
                }
            }
            WallClock wc = new WallClock(mHandler, timeStr, now);
            mWallClockList.add(wc);
            wc.postDelayRunnable();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTimeStr(timeStr, now);
                }
            });
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        long timeShift = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long timezoneShift = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long tDiff = timeShift - mTimeShift;
        long tzDiff = timezoneShift - mTimezoneShift;
        Log.d(TAG, " Get " + intent.getAction() + " intent, timeDiff:" + tDiff + ", tzDiff:" + tzDiff);
        // Example: setting the clock forward 20 s yields a tDiff of about 20000, which exceeds
        // 15000 and fails playback. getOffset includes daylight saving at the given instant, so
        // any change in the total offset counts too.
        if (0 != tzDiff || Math.abs(tDiff) > MILLIS_SHIFT_CRITERIA) {
            PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_TIME_CHANGED);
        }
    }
}
