/*
 * Uploads the event log files of this subscription's start ID to the server, one request per file,
 * and deletes each file the server accepts. refreshTimeUp rolls the writer over to a new file, and
 * doWork sends the finished ones. Files are filtered by the start-ID prefix and sent oldest first.
 * When the start ID is the one currently playing, the file still being written is skipped.
 * doRemainsWork runs the same pass.
 */
package com.sollario.subscription;

import android.content.Context;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.reporting.EventLog;
import com.sollario.smilplayer.reporting.EventLogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

/**
 * Sends event log files to the remote server.
 */
public class EventLogSubscription extends Subscription {
    private final static String TAG = EventLogSubscription.class.getSimpleName();

    private final String mUrlStr;

    /**
     * A null url throws NullPointerException at the endsWith call.
     */
    EventLogSubscription(Context context, int id, String type, String url, String method,
            int refreshInterval, int retryInterval) {
        super(context, id, type, url, method, refreshInterval, retryInterval);
        mUrlStr = url + (url.endsWith("/") ? "" : "/");
    }

    /**
     * Closing the current file and opening a fresh one makes the closed file eligible for the next
     * upload pass.
     */
    @Override
    protected void refreshTimeUp() {
        // start to write to next file
        EventLogWriter.closeAndOpen();
    }

    /**
     * Returns false on the first exception, failed delete or timeout, so later files stay on disk
     * for the next run. A non-success HTTP status only leaves that file in place and moves on, and
     * the pass still ends with true.
     */
    @Override
    protected boolean doWork(final boolean refresh) {
        Log.d(TAG, "doWork start");

        String currentWritingFilename=null;
        // Only the start ID that is playing now has a live file being written and a time limit
        // applied below.
        boolean isCurrentStartId= (QbicSmilUtils.my_start_id==mStartID);
        if(isCurrentStartId){ // current smil
            // writing file should also be excluded
            currentWritingFilename = EventLogWriter.getWritingFilename();
            // Only the bare name is kept, because the listing is matched against file names rather
            // than full paths.
            currentWritingFilename = new File(currentWritingFilename).getName();
        }
        // The bare name of the live file, or null when this is an older start ID, is passed to
        // getDirFiles as the file to leave out.
        List<File> files = QbicUtils.getDirFiles(EventLog.EVENTLOG_DIR, false,
                currentWritingFilename, null);
        if (files == null || files.size() == 0) {
            Log.d(TAG, "doWork end, no log bypass 1");
            return true;
        }

        String startIdPrefix = EventLog.getStartIdPrefix(mStartID);
        // Walks backwards so that removing index i never shifts an element that has not been
        // checked yet.
        for (int i= files.size()-1; i>=0; i--) {
            File file = files.get(i);
            if (!file.getName().startsWith(startIdPrefix)) {
                files.remove(i);
            }
        }
        if (files == null || files.size() == 0) {
            Log.d(TAG, "doWork end, no log bypass 2");
            return true;
        }
        // After sorting newest first, the highest index holds the oldest file, so the loop below
        // counts down to send in time order.
        Collections.sort(files, QbicUtils.sFileTimeNew2OldComparator);

        for(int i= files.size()-1; i>=0; i--){// from old to new
            File file =files.get(i);
            HttpURLConnection urlConn = null;
            FileReader fr = null;
            BufferedReader br=null;
            OutputStreamWriter os=null;
            String targetFilename = EventLog.getTargetFilename(file);
            try {
                StringBuilder url = new StringBuilder();
                url.append(mUrlStr);
                url.append(targetFilename);

                urlConn = createConnection(url.toString());

                // Lines are re-emitted with EventLogWriter.NEW_LINE, so the uploaded body uses
                // that separator whatever the file held, and it ends with the writer's tailer.
                os = new OutputStreamWriter(urlConn.getOutputStream());
                fr = new FileReader(file);
                br = new BufferedReader(fr);

                String line = null;
                while ((line = br.readLine()) != null) {
                    os.write(line);
                    os.write(EventLogWriter.NEW_LINE);
                }

                String tailer = EventLogWriter.getTailer();
                os.write(tailer);

                // The body stream is closed before getResponseCode so the whole body is sent
                // first. Each variable is nulled so the finally block does not close it again.
                os.close();
                os=null;

                br.close();
                br=null;

                fr.close();
                fr=null;

                int response = urlConn.getResponseCode();

                // Any of 200, 201, 202 or 204 counts as accepted, and only then is the local file
                // deleted.
                if (response == HttpURLConnection.HTTP_CREATED
                        || response == HttpURLConnection.HTTP_NO_CONTENT
                        || response == HttpURLConnection.HTTP_OK
                        || response == HttpURLConnection.HTTP_ACCEPTED) {
                    if (file.delete()) {
                        files.remove(i);
                    }
                    else {
                        Log.e(TAG, "Fail to delete file " + file.getName());
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "doWork end, Exception for " + mUrl + " " + targetFilename, e);
                return false;
            } finally {
                if(os!=null) {
                    try{
                        os.close();
                    } catch(IOException e){
                        Log.e(TAG, "IOException for closing os for "+mUrl+" "+targetFilename);
                    }
                }
                if(br!=null) {
                    try{
                        br.close();
                    } catch(IOException e){
                        Log.e(TAG, "IOException for closing br for "+mUrl+" "+targetFilename);
                    }
                }
                if(fr!=null) {
                    try{
                        fr.close();
                    } catch(IOException e){
                        Log.e(TAG, "IOException for closing fr for "+mUrl+" "+targetFilename);
                    }
                }
                if(urlConn!=null){
                    urlConn.disconnect();
                }
            }
            // The time check is skipped after the last file (i == 0), since nothing remains to cut
            // short.
            if(isCurrentStartId && i!=0) { // timeout for current smil
                if(isDoWorkTimeUp()){
                    Log.e(TAG, "doWork end, fail, spent time is larger than refresh interval");
                    return false;
                }
            }
        }

        Log.e(TAG, "doWork end, success");
        return true;
    }

    @Override
    protected boolean doRemainsWork() {
        return doWork(false);
    }

}
