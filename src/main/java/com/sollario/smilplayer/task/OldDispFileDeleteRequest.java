package com.sollario.smilplayer.task;

import android.util.Log;

import java.io.File;

public class OldDispFileDeleteRequest extends BGTask.Request {
    private static final String TAG = OldDispFileDeleteRequest.class.getSimpleName();

    /**
     * Files get LOW, so they run ahead of TRIVIAL directory work. The delete result is ignored,
     * and it removes only empty directories.
     */
    public OldDispFileDeleteRequest(String aFileStr, boolean aIsDir) {
        super(
                null/*playable*/
                ,new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run delete " + aFileStr);
                        File file = new File(aFileStr);
                        file.delete();
                    }
                }/*runnable*/
                ,aIsDir ? BGTask.PRIORITY.TRIVIAL : BGTask.PRIORITY.LOW
                );
    }
}
