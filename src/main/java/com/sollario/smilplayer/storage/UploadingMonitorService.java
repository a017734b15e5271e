/*
 * Holds the uploading flag on during a write-cache session, with a five-minute timeout. Each start
 * action cancels the pending clear, arms a new five-minute clear and sets the flag. An end action
 * runs the clear at once. The clear turns the flag off and stops the service.
 */
package com.sollario.smilplayer.storage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class UploadingMonitorService extends Service {
    private static final String TAG = UploadingMonitorService.class.getSimpleName();

    private static final long WAIT_MILLIS = 300000; // 5min

    private static final String INTENT_START_WRITE_CACHE = "qbic.intent.action.START_WRITE_CACHE";
    private static final String INTENT_END_WRITE_CACHE = "qbic.intent.action.END_WRITE_CACHE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created during service construction, so it posts to the main thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            StorageMonitorThread.setIsUploading(false);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels any pending clear so only the latest action decides when uploading ends.
        mHandler.removeCallbacks(mRunnable);

        // A sticky restart delivers a null intent, which is treated as a start, so uploading
        // resumes with a fresh timeout.
        final String action = intent != null ? intent.getAction() : INTENT_START_WRITE_CACHE;
        Log.d(TAG, "onStartCommand " + intent + " " + action);

        if (INTENT_START_WRITE_CACHE.equals(action)) {
            mHandler.postDelayed(mRunnable, WAIT_MILLIS);
            StorageMonitorThread.setIsUploading(true);
        } else if (INTENT_END_WRITE_CACHE.equals(action)) {
            mHandler.post(mRunnable);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
