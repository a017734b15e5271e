/*
 * Sets up process-wide state when the player's process starts. It keeps the application context
 * and a handler on a background thread in static fields, for code that has no context of its own,
 * and it sets the storage monitor's boot flag.
 */
package com.sollario.smilplayer;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.sollario.smilplayer.storage.StorageMonitorThread;

public class App extends Application {

    private static volatile Context sAppContext = null;
    private static volatile Handler sBGHandler = null;

    private volatile Camera mCamera = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        HandlerThread bgThread = new HandlerThread("AppBG");
        // HandlerThread.getLooper returns null for a thread that has not started, so start must
        // come first.
        bgThread.start();
        sBGHandler = new Handler(bgThread.getLooper());

        // A new player process is its boot: the first storage pass uses the boot criteria.
        StorageMonitorThread.onAppCreated();
        StorageMonitorThread.setIsBoot(true);
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    public static Handler getBGHandler() {
        return sBGHandler;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }
}
