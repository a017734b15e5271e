/*
 * Runs a single background thread that takes JSON events from a blocking queue in arrival order
 * and passes each to QbicSmilUtils.handleSmilCommand. After handling an event whose event_type is
 * MSG_SMIL_EP_END, the thread sleeps until that event's play_time, so later events wait for it.
 * Callers enqueue through addEvent or addEvents on the instance from getInstance. release stops
 * the thread and drops whatever is still queued.
 */
package com.sollario.smilplayer.timesync;

import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SmilSynchronizer {

    private static final String TAG = "SmilSynchronizer";

    private boolean mStop = false;

    /**
     * take() blocks until an event arrives. close() interrupts it, the InterruptedException is
     * logged, and the loop then sees mStop and exits.
     */
    class SyncThread extends Thread {
        @Override
        public void run() {
            while (!mStop) {
                try {
                    JSONObject aJsonObj = mQueue.take();
                    QbicSmilUtils.handleSmilCommand(aJsonObj);
                    int event_type = getIntFromJson(aJsonObj, "event_type");
                    // timed events wait until their play time before the next one is handled
                    if (event_type == QbicSmilUtils.MSG_SMIL_EP_END) {
                        long play_time = getLongFromJson(aJsonObj, "play_time");
                        if (play_time > 0) {
                            // play_time is compared with System.currentTimeMillis. For example,
                            // play_time 10,000 at current 9,400 sleeps 600 ms, while current
                            // 10,200 gives -800 and the event is only logged as late.
                            long current_time = System.currentTimeMillis();
                            long sleep_time = play_time - current_time;
                            if (sleep_time > 0){
                                Thread.sleep(sleep_time);
                            } else {
                                Log.e(TAG, "add event, event too late, obj = " + aJsonObj.toString() + "current time: " + current_time + "play_time: " + play_time);
                            }

                        }
                        else
                        {
                            // This branch also covers a play_time of 0 and a missing key, which
                            // getLongFromJson returns as -1.
                            Log.e(TAG, "play_time < 0, obj = " + aJsonObj.toString());
                        }

                    }
                } catch (InterruptedException ie) {
                    Log.d(TAG, "poll from queue exception, e : " + ie.toString());
                }
            }
        }
    }

    private static volatile SmilSynchronizer mSynchronizer = null;
    private Thread mThread = null;

    BlockingQueue<JSONObject> mQueue = new LinkedBlockingQueue<JSONObject>();

    private SmilSynchronizer() {
        Log.d(TAG, "SmilSynchronizer created");
        mThread = new SyncThread();
        mThread.start();
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked first check see a fully built
     * instance. The first call also starts the worker thread.
     */
    public static SmilSynchronizer getInstance() {
        if (mSynchronizer == null) {
            synchronized (SmilSynchronizer.class) {
                if (mSynchronizer == null) {
                    mSynchronizer = new SmilSynchronizer();
                }
            }
        }
        return mSynchronizer;
    }

    public static void release() {
        synchronized (SmilSynchronizer.class) {
            if (mSynchronizer != null) {
                mSynchronizer.close();
            }
            mSynchronizer = null;
        }
    }

    /**
     * The interrupt wakes the worker from take() or sleep(); clearing the queue discards events
     * that were never handled.
     */
    private void close() {
        Log.d(TAG, " close ");
        mStop = true;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        mQueue.clear();
    }

    /**
     * Each event's mJsonObj is copied by round-tripping through its string form, so the queued
     * object is separate from the one in the list. A parse failure stops the remaining events,
     * because the try surrounds the whole loop.
     */
    public void addEvents(ArrayList<SmilServerEventHandler.QbicSmilSyncEvent> playEventList) {
        try {
            for (int i = 0; i < playEventList.size(); i++) {
                JSONObject aObj = playEventList.get(i).mJsonObj;
                addEvent(new JSONObject(aObj.toString()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "jniCallback:" + e.getMessage(), e);
        }
    }

    /**
     * Null is ignored. The queue has no set capacity, so put does not wait for space in practice.
     */
    public void addEvent(JSONObject obj) {
        if (obj != null) {
            try {
                mQueue.put(obj);
            } catch (InterruptedException ie) {
                Log.d(TAG, "add to queue exception, e : " + ie.toString());
            } catch (NullPointerException ne) {
                Log.d(TAG, "add to queue pointer, e : " + ne.toString());
            }
        }
    }

    /**
     * Returns -1 when the key is missing or cannot be read as an int, after logging the error.
     */
    private int getIntFromJson(JSONObject obj, String key) {
        int val = -1;
        try {
            val = obj.getInt(key);
        } catch (JSONException e) {

            Log.e(TAG, "get JSONObj key: " + key + "faled. e = " + e.getMessage());
            val = -1;
        }
        return val;
    }

    /**
     * Returns -1 when the key is missing or cannot be read as a long, which sends the caller to
     * its play_time < 0 branch.
     */
    private long getLongFromJson(JSONObject obj, String key) {
        long val = -1;
        try {
            val = obj.getLong(key);
        } catch (JSONException e) {

            Log.e(TAG, "get JSONObj key: " + key + "faled. e = " + e.getMessage());
            val = -1;
        }
        return val;
    }


}
