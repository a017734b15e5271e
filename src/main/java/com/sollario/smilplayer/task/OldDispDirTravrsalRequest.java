package com.sollario.smilplayer.task;

import android.util.Log;

import java.io.File;

/**
 * Clears a directory tree in the background, one level per task, keeping entries whose path begins
 * with the bypass path. It has no playable, so duplicate requests are never merged.
 */
public class OldDispDirTravrsalRequest extends BGTask.Request {
    private static final String TAG = OldDispDirTravrsalRequest.class.getSimpleName();

    public OldDispDirTravrsalRequest(String aDirStr, String aBypassDirStr) {
        super(
                null/*playable*/
                ,new Runnable() {
                    @Override
                    public void run() {
                        File dirFile = new File(aDirStr);
                        Log.d(TAG, "run find files " + aDirStr);                        
                        if (dirFile != null && dirFile.isDirectory()) {
                            File[] files = dirFile.listFiles();
                            if (files != null && files.length > 0) {
                                for (File file : files) {
                                    // Plain string prefix test: bypass "/d/keep" also skips
                                    // "/d/keeper".
                                    if (file.getAbsolutePath().startsWith(aBypassDirStr)) {
                                        // Skip entries under the bypass directory.
                                        continue;
                                    }
                                    
                                    if (file.isDirectory()) {
                                        BGTaskHandler.add(new OldDispDirTravrsalRequest(file.getAbsolutePath(), aBypassDirStr));
                                    } else if (file.isFile()) {
                                        BGTaskHandler.add(new OldDispFileDeleteRequest(file.getAbsolutePath(), false));
                                    }
                                }
                            }

                            // Delete directory
                            if (!aBypassDirStr.startsWith(aDirStr)) {
                                BGTaskHandler.add(new OldDispFileDeleteRequest(aDirStr, true));
                            }
                        }
                    }
                }/*runnable*/
                ,BGTask.PRIORITY.TRIVIAL
                );
    }
    
}
