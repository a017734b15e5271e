/*
 * Serves one accepted client connection on its own thread. It reads newline-delimited JSON
 * requests, answers each ping request at once with a ping response, and forwards each sync request
 * to SmilServerEventHandler tagged with this handler. Outgoing commands are also written as one
 * JSON object per line, either singly or as a batch of play events. When the peer closes the
 * stream or a read or parse error occurs, the handler notifies its listener and then closes the
 * socket and all streams.
 */
package com.sollario.smilplayer.timesync;

import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmilServerSocketHandler.java
 *
 * SmilServerSocketHandler is Socket Handler
 */
public class SmilServerSocketHandler extends Thread {
    private final static String TAG = SmilServerSocketHandler.class.getSimpleName();

    private boolean isForceStop = false;

    private Socket mSocket = null;
    private InputStreamReader mInputStreamReader = null;
    private BufferedReader mBufferedReader = null;
    private OutputStreamWriter mOutputStreamWriter = null;
    private BufferedWriter mBufferedWriter = null;
    /**
     * Told when the read loop ends; it is called before terminate(), while the streams are still
     * open.
     */
    private onSocketHandlerChangeListener mListener;


    public interface onSocketHandlerChangeListener {
        public void onSocketHandlerClosed(SmilServerSocketHandler aHandler);
    }

    /**
     * constructor
     */
    SmilServerSocketHandler(onSocketHandlerChangeListener aListener, Socket aSocket) {
        mSocket = aSocket;
        mListener = aListener;

        try {
            mInputStreamReader = new InputStreamReader(mSocket.getInputStream());
            mOutputStreamWriter = new OutputStreamWriter(mSocket.getOutputStream());
            mBufferedReader = new BufferedReader(mInputStreamReader);
            mBufferedWriter = new BufferedWriter(mOutputStreamWriter);

        } catch (Exception e) {
            Log.e(TAG, "QbicSmilSocketHandler constructor:" + e.getMessage(), e);
            terminate();
        }
    }

    public boolean isTerminate() {
        return isForceStop;
    }

    /**
     * Returns null instead of a handler whose stream setup failed, so callers must check the
     * result before calling start().
     */
    public static SmilServerSocketHandler create(onSocketHandlerChangeListener aListener, Socket aSocket) {
        SmilServerSocketHandler aHandler = new SmilServerSocketHandler(aListener, aSocket);

        if (aHandler.isTerminate()) {
            aHandler = null;
        }
        return aHandler;
    }

    @Override
    public void run() {
        Log.v(TAG, "QbicSmilSocketHandler start");

        // Runs at most once in practice, because the finally block calls terminate(), which sets
        // isForceStop.
        while (!isForceStop) {
            try {

                /**
                 * read from socket
                 */
                String aInputJson;

                // readLine returns null when the peer closes its side, which ends the inner loop
                // without an exception; an IOException here also ends the session.
                while ((aInputJson = mBufferedReader.readLine()) != null) {
                    // A line that is not valid JSON throws JSONException, which ends the whole
                    // connection rather than skipping that line.
                    JSONObject aObj = new JSONObject(aInputJson);

                    /** check if have cmd key */
                    if (aObj.has("sync_cmd")) {
                        // Reached only for objects that carry sync_cmd; others are ignored and
                        // reading continues. A value that cannot be read as an int throws
                        // JSONException and ends the connection.
                        int cmd = aObj.getInt("sync_cmd");

                        switch (cmd) {
                            case QbicSmilUtils.TIME_SYNC_C_PINGREQ:
                                handlePingRequest();
                                break;
                            case QbicSmilUtils.TIME_SYNC_C_SYNCREQ:
                                handleSyncRequest(aObj);
                                break;
                            default:
                                Log.v(TAG, "Unknow command");
                                break;
                        }
                    }
                }

            } catch (JSONException e) {
                Log.v(TAG, "JSONException", e);
            } catch (IOException e) {
                Log.v(TAG, "IOException", e);
            } catch (Exception e) {
                Log.v(TAG, "Exception", e);
            } finally {
                // The listener runs first so the owner drops this handler from its list; only then
                // are the socket and streams closed.
                mListener.onSocketHandlerClosed(this);
                terminate();
            }
        }
    }

    /*
    * send command to client
    */
    public void sendCommand(JSONObject aObj, boolean isFlush) throws IOException {
        if (mBufferedWriter != null && aObj != null) {
            mBufferedWriter.write(aObj.toString());
            mBufferedWriter.newLine();
            if (isFlush) {
                mBufferedWriter.flush();
            }
        }
    }

    /*
    * send play events to client
    */
    public void sendCommand(ArrayList<SmilServerEventHandler.QbicSmilSyncEvent> aPlayEventList) throws IOException {

        for (int i = 0; i < aPlayEventList.size(); i++) {
            JSONObject aObj = new JSONObject();
            try {
                aObj.put("sync_cmd", QbicSmilUtils.TIME_SYNC_S_PLAY);
                aObj.put("play_item", aPlayEventList.get(i).mJsonObj);
                mBufferedWriter.write(aObj.toString());
                mBufferedWriter.newLine();
            }catch (JSONException e){
                Log.e(TAG, "sendCommand: e:" + e.getMessage());
            }
        }
        mBufferedWriter.flush();
    }

    /**
     * Declares NullPointerException because the writer is null after terminate().
     */
    public void flush() throws IOException, NullPointerException {
        mBufferedWriter.flush();
    }

    /*
    * ping request handler
    */
    private void handlePingRequest() throws JSONException, IOException {
        Log.v(TAG, "handlePingRequest");

        JSONObject aRspObj = new JSONObject();

        // The reply carries only the command code; nothing from the request is echoed back.
        aRspObj.put("sync_cmd", QbicSmilUtils.TIME_SYNC_S_PINGRSP);
        sendCommand(aRspObj, true);
    }

    /*
    * sync request handler
    * help slave connect
    */
    private void handleSyncRequest(JSONObject aReqObj) throws JSONException, IOException {
        Log.v(TAG, "handleSyncRequest");

        // The event carries no JSON payload; the reference to this handler set below identifies
        // which connection asked.
        SmilServerEventHandler.QbicSmilSyncEvent aEvent = new SmilServerEventHandler.QbicSmilSyncEvent(QbicSmilUtils.TIME_SYNC_S_SYNCRSP, null);

        aEvent.mSocketHandler = this;
        SmilServerEventHandler.addEvent(aEvent);
    }

    /*
    * close socket and streams
    */
    public void terminate() {
        Log.v(TAG, "terminate");
        isForceStop = true;

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        if (mInputStreamReader != null) {
            try {
                mInputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStreamReader = null;

        if (mBufferedReader != null) {
            try {
                mBufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mBufferedReader = null;

        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mBufferedWriter = null;

        if (mOutputStreamWriter != null) {
            try {
                mOutputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        mOutputStreamWriter = null;
    }
}
