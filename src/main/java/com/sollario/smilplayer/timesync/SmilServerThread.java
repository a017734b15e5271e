/*
 * Runs one listening thread that accepts TCP connections on QbicSmilUtils.SERVER_PORT and starts a
 * SmilServerSocketHandler thread for each, keeping live handlers in a static list. The static
 * sendPlayCommand methods broadcast to every handler in that list and drop any whose write fails.
 * Handlers remove themselves through onSocketHandlerClosed when their session ends. All access to
 * the list is synchronized on the list itself, and the single instance is created, started and
 * released under the class lock.
 */
package com.sollario.smilplayer.timesync;

import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * SmilServerThread.java
 * <p/>
 * SmilServerThread is listener on port  49523 .
 * <p/>
 * When get connections will save as SmilServerSocketHandler and add to mSocketList.
 */
public class SmilServerThread extends Thread implements SmilServerSocketHandler.onSocketHandlerChangeListener {
    private final static String TAG = SmilServerThread.class.getSimpleName();

    /**
     * The running instance, guarded by the class lock in getInstance and release. terminate()
     * resets it to null so that a later getInstance starts a new server.
     */
    private static SmilServerThread sThread = null;
    /**
     * Static so the broadcast methods can reach it without an instance; lock it before any read or
     * change.
     */
    private static ArrayList<SmilServerSocketHandler> mSocketList = new ArrayList<SmilServerSocketHandler>();
    /**
     * Volatile because terminate() runs on a caller's thread while run() polls it.
     */
    private volatile boolean isForceStop = false;

    private ServerSocket mServer = null;

    /**
     * Constructor
     */
    private SmilServerThread() {
        try {
            mServer = new ServerSocket(QbicSmilUtils.SERVER_PORT);
        } catch (Exception e1) {
            Log.v(TAG, "ServerSocket err:" + e1.getMessage(), e1);
            isForceStop = true;
        }
    }

    @Override
    public void run() {
        Log.v(TAG, "QbicSmilServerSendThread start");
        while (!isForceStop) {

            try {
                // use synchronized to pervent add delete
                Socket aSocket;
                // terminate() nulls mServer after setting isForceStop, so a null here means stop.
                ServerSocket aServer = mServer;
                if (aServer == null) {
                    break;
                }
                synchronized (aServer) {
                    // Blocks until a client connects. terminate() closing the server socket makes
                    // this throw SocketException, after which the loop sees isForceStop and exits.
                    aSocket = aServer.accept();
                    Log.v(TAG, "Accept:" + aSocket.getInetAddress());
                }

                // use synchronized to pervent add delete
                synchronized (mSocketList) {
                    // Starting the handler before adding it is covered by holding the lock. A
                    // handler that closes at once blocks in onSocketHandlerClosed until it has
                    // been added, then removes itself.
                    SmilServerSocketHandler aHandler = SmilServerSocketHandler.create(this, aSocket);
                    if (aHandler != null) {
                        aHandler.setName(aSocket.getInetAddress().toString());
                        aHandler.start();
                        mSocketList.add(aHandler);
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get SmilServerThread
     */
    public static SmilServerThread getInstance() {
        synchronized (SmilServerThread.class) {
            if (sThread == null) {
                sThread = new SmilServerThread();

                if (!sThread.isForceStop) {
                    sThread.setName("QbicSmilServerThread");
                    sThread.start();
                } else {
                    sThread = null;
                }
            }
            return sThread;
        }
    }

    /**
     * Interrupting does not end a blocked accept; terminate() closing the server socket is what
     * does.
     */
    public static void release() {
        synchronized (SmilServerThread.class) {
            if (sThread != null) {
                sThread.interrupt();
                sThread.terminate();
            }
        }
    }

    /**
     * terminate server listener
     */
    public void terminate() {
        Log.v(TAG, "terminate");
        isForceStop = true;

        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServer = null;
        }

        /* terminate socket handlers */
        synchronized (mSocketList) {
            ListIterator<SmilServerSocketHandler> listIterator = mSocketList.listIterator();
            while (listIterator.hasNext()) {
                SmilServerSocketHandler aSocketHandler = listIterator.next();
                aSocketHandler.interrupt();
                aSocketHandler.terminate();

                listIterator.remove();
            }
        }
        sThread = null;
    }

    /**
     * SmilServerSocketHandler call back when session is terminated
     */
    @Override
    public void onSocketHandlerClosed(SmilServerSocketHandler aHandler) {
        synchronized (mSocketList) {
            ListIterator<SmilServerSocketHandler> listIterator = mSocketList.listIterator();
            while (listIterator.hasNext()) {
                SmilServerSocketHandler aSocketHandler = listIterator.next();
                if (aSocketHandler == aHandler) {
                    listIterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Sends the object to every connected client, flushing each one at once. A client whose write
     * throws is terminated and removed, and the loop continues with the rest. The list lock is
     * held throughout, so new connections wait until all writes finish.
     */
    public static void sendPlayCommand(JSONObject aObj) {
        if (aObj != null) {
            synchronized (mSocketList) {
                SmilServerSocketHandler aSocketHandler = null;
                ListIterator<SmilServerSocketHandler> listIterator = mSocketList.listIterator();
                while (listIterator.hasNext()) {
                    try {
                        aSocketHandler = listIterator.next();
                        aSocketHandler.sendCommand(aObj, true);
                    }catch (IOException e) {
                        Log.v(TAG, "sendPlayCommand" + e, e);
                        aSocketHandler.terminate();
                        listIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * The list must not be null; an empty list sends nothing. Each client gets all events followed
     * by one flush, with the same drop-on-failure rule as the single-object form.
     */
    public static void sendPlayCommand(ArrayList<SmilServerEventHandler.QbicSmilSyncEvent> mPlayEventList) {

        if (!mPlayEventList.isEmpty()) {
            synchronized (mSocketList) {
                SmilServerSocketHandler aSocketHandler = null;
                ListIterator<SmilServerSocketHandler> listIterator = mSocketList.listIterator();
                while (listIterator.hasNext()) {
                    try {
                        aSocketHandler = listIterator.next();
                        aSocketHandler.sendCommand(mPlayEventList);
                    }catch (IOException e) {
                        Log.v(TAG, "sendPlayCommand" + e, e);
                        aSocketHandler.terminate();
                        listIterator.remove();
                    }
                }
            }
        }
    }
}
