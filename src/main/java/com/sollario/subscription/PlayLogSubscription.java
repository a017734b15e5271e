/*
 * Uploads XML files from the play-log folder whose names begin with this subscription's start ID
 * and a dash, sending one HTTP PUT per file and deleting each file the server accepts. On a
 * refresh tick, refreshTimeUp first posts QbicPlayLogControl.generatePlayLog(mStartID) to that
 * class's handler and waits up to five seconds for it to finish; doWork then runs the upload. In
 * remains mode, doRemainsWork runs the generation only when this start ID's cache file exists,
 * deletes that cache file, and then uploads. The base class's connection thread calls all three
 * hooks.
 */
package com.sollario.subscription;

import android.content.Context;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.reporting.QbicPlayLogControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PlayLogSubscription extends Subscription {

    private static final String TAG = PlayLogSubscription.class.getSimpleName();

    PlayLogSubscription(Context ctx, int startid, String type, String url, String method,
            int refreshInterval, int retryInterval) {
        super(ctx, startid, type, url, method, refreshInterval, retryInterval);
    }

    /**
     * Collects the files to upload, in the order listFiles returns them. When the folder is
     * missing or cannot be listed, an empty list is returned. Any exception is caught and logged,
     * and the files gathered so far are returned.
     */
    ArrayList<File> getUploadFiles() {
        ArrayList<File> retFileList = new ArrayList<File>();
        try {
            File directory = new File(QbicPlayLogControl.STR_PLAYLOG_PATH);
            if (directory.isDirectory() == false) {
                Log.e(TAG, "folder is not a directory");
            } else {
                // File.listFiles returns null when the folder cannot be read, so the loop throws
                // here and the catch below returns an empty list.
                for (File file : directory.listFiles()) {
                    String fileName = file.getName().trim();
                    // The dash after the ID keeps start IDs apart: for start ID 3,
                    // "3-playlog1.xml" matches, but "30-playlog1.xml" and "3-playlog1.txt" do not.
                    if (file.isFile()
                            && fileName.startsWith(Integer.toString(mStartID) + "-")
                            && fileName.endsWith(".xml")) {
                        retFileList.add(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUploadFiles failed", e);
        }
        return retFileList;
    }

    /**
     * Returns true when nothing is left to send or every file was accepted. Returns false on the
     * first failed connection, I/O error or rejected status, or when the time limit is hit. Files
     * that were not sent stay on disk, so the next doWork or doRemainsWork tries them again.
     */
    private boolean uploadFiles() {
        boolean result = true;
        ArrayList<File> fileList = getUploadFiles();
        if (fileList.isEmpty()) {
            Log.v(TAG, "no files to upload");
            return true;
        }
        boolean isCurrentStartId = false;
        // The time limit below applies only to the start ID that QbicSmilUtils.my_start_id holds;
        // uploads for any other start ID always run through the whole list.
        if (QbicSmilUtils.my_start_id == mStartID) {
            isCurrentStartId = true;
        }
        for (int i = 0; i < fileList.size(); i++) {
            File curFile = fileList.get(i);
            // A file may have been deleted since it was listed, so it is skipped rather than
            // opened.
            if (curFile.exists() == false) {
                continue;
            }
            String fileName = curFile.getName();
            // The remote name is the local name from its first "playlog" onward; for example,
            // "3-playlog_a.xml" is sent as "playlog_a.xml" under the subscription URL.
            HttpURLConnection conn = createConnection(getURL(fileName.substring(fileName
                    .indexOf("playlog"))));
            // No connection could be set up, so the remaining files are left for a later attempt.
            if (conn == null) {
                return false;
            }
            //
            // upload
            //
            BufferedReader reader = null;
            try {
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                reader = new BufferedReader(new FileReader(curFile));
                // The file is re-sent line by line, so every line ends with
                // QbicPlayLogControl.sLineSeparator, whatever line ending it had on disk.
                for (String line; (line = reader.readLine()) != null;) {
                    out.write(line);
                    out.write(QbicPlayLogControl.sLineSeparator);
                }
                out.close();
                reader.close();

                //
                // check response
                //
                int status = conn.getResponseCode();
                Log.d(TAG, "Server returned  status: " + status + " fileName:" + curFile.getName());
                // Only statuses 200, 201, 202 and 204 count as accepted; the local copy is deleted
                // only then, so a file is never removed before the server has taken it.
                if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT
                        || status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) { // success
                    //
                    // upload is succeeded. then delete locla file.
                    //
                    conn.disconnect();
                    curFile.delete();
                } else {
                    // Any other status stops the batch, and this file and the ones after it stay
                    // for the retry.
                    conn.disconnect();
                    result = false;
                    break;
                }
            } catch (IOException ie) {
                Log.d(TAG, "IOExcetion: " + ie);
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
                conn.disconnect();
                result = false;
                break;
            }
            // The check runs between files and is skipped after the last one. Once the time since
            // the thread began doWork exceeds the refresh interval, the method returns false so
            // the base class schedules a retry instead of delaying the next refresh.
            if (isCurrentStartId && i < fileList.size() - 1 && isDoWorkTimeUp()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Runs the generation on QbicPlayLogControl's handler thread and blocks the caller until it
     * reports completion or five seconds pass, whichever comes first.
     */
    private void createPlayLog() {
        QbicPlayLogControl.init();
        final Object lock = new Object();
        // Set with the notify, so a generation that ends before the wait is not waited for.
        final boolean[] done = new boolean[1];
        QbicPlayLogControl.getHandler().post(new Runnable() {
            public void run() {
                QbicPlayLogControl.generatePlayLog(mStartID);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            try {
                if (!done[0]) {
                    // The wait is bounded. On timeout or interrupt (stop and close interrupt the
                    // connection thread), the method returns while the generation may still be
                    // running.
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {

            }
        }
    }

    @Override
    protected void refreshTimeUp() {
        Log.d(TAG, "PlayLogSubscription refreshTimeUp");
        // Runs before doWork on a refresh tick, so files generated here can be uploaded in the
        // same pass.
        createPlayLog();
    }

    @Override
    protected boolean doWork(boolean refresh) {
        boolean status = false;
        Log.d(TAG, "PlayLogSubscription  dowork refresh - " + refresh);
        // The refresh flag plays no part; every pass, whether refresh or retry, uploads whatever
        // matching files are present.
        if (uploadFiles()) {
            status = true;
            Log.v(TAG, "doWork return true");
        }
        return status;
    }

    @Override
    protected boolean doRemainsWork() {
        Log.d(TAG, "PlayLogSubscription doRemainsWork");
        boolean status = false;
        // Generation happens only when the cache file for this start ID exists. The cache file is
        // then deleted whether or not the generation finished within its five-second wait, so a
        // later retry only uploads.
        File cacheFile = new File(QbicPlayLogControl.getCachePath(mStartID));
        if (cacheFile.exists()) {
            createPlayLog();
        } else {
            Log.d(TAG, "doRemainsWork no cache file for " + mStartID);
        }
        if (cacheFile.exists() == true) {
            Log.v(TAG, "delete cache file:" + cacheFile.getName());
            cacheFile.delete();
        }
        if (uploadFiles() == true) {
            status = true;
            Log.v(TAG, "doRemainsWork return true");
        }
        return status;
    }

    private String getURL(String fileName) {
        String retUrl = mUrl.toString();

        return retUrl + (retUrl.endsWith("/") ? "" : "/") + fileName;
    }
}
