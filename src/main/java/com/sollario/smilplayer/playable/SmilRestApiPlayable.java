/*
 * Turns a SMIL element whose src names a REST-style command into a playable that sends that
 * command in the background instead of showing media. newInstance takes the text after the last
 * colon of src and maps it to a command. Unknown commands and the restart command mark the
 * playable invalid, so the base start() logs an open error and ends its play log. Any other
 * command is queued as a HIGH-priority background task at construction. show() makes sure that
 * task has run before it sends the media stop. For screen-off and blank-screen commands, stop()
 * sends the same command with value "true" to undo the "false" sent earlier.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.task.BGTask;
import com.sollario.smilplayer.task.BGTaskHandler;

/**
 * Playable for play rest api
 *
 */
public class SmilRestApiPlayable extends SmilPlayable {
    private static final String TAG = SmilRestApiPlayable.class.getSimpleName();
    private final QbicSmilUtils.SMARTAPI_COMMAND mSmartApiCmd;
    private final Runnable mRestRunnable;
    /**
     * Volatile because the background runnable sets it while show() reads it on another thread;
     * true also marks playables that have no runnable at all.
     */
    private volatile boolean mRunnableDone = false;

    private SmilRestApiPlayable(Context aContext, Bundle aBundle, int aNodeId, QbicSmilUtils.SMARTAPI_COMMAND aSmartApiCmd) {
        super(aContext, aBundle, aNodeId, null);
        mSmartApiCmd = aSmartApiCmd;
        // An invalid playable has no runnable, and mRunnableDone is already true, so show() never
        // waits on it.
        if (QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_UNKNOWN.equals(mSmartApiCmd)) {
            mIsInvalid = true;
            mRestRunnable = null;
            mRunnableDone = true;
        } else if(QbicSmilUtils.SMARTAPI_COMMAND.EXTAPI_CMD_RESTART.equals(mSmartApiCmd)) {
            mIsInvalid = true;
            // The restart is requested during construction, that is, as soon as newInstance is
            // called, not when the element is shown.
            boolean ret = PlayerActivity.restartPlayer();
            Log.d(TAG, "restart player " + ret);
            mRestRunnable = null;
            mRunnableDone = true;
        } else {
            final String[] paramNames = mBundle.containsKey("params_name") ?
                    mBundle.getStringArray("params_name") : null;
            final String[] paramValues = mBundle.containsKey("params_value") ?
                    mBundle.getStringArray("params_value") : null;

            mRestRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mSmartApiCmd == QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SCREENOFF ||
                            mSmartApiCmd == QbicSmilUtils.SMARTAPI_COMMAND.EXTAPI_CMD_BLANKSCREEN) {
                        // Screen-off and blank-screen always send value "false" here and ignore
                        // the bundle's parameters; stop() sends the paired "true".
                        QbicSmilUtils.sendRestfulApiCmd(mSmartApiCmd, new String[] { "value" }, new String[] { "false" });
                    } else {
                        QbicSmilUtils.sendRestfulApiCmd(mSmartApiCmd, paramNames, paramValues);
                    }
                    mRunnableDone = true;
                }
            };

            // Queued at construction so the command can run before show(); show() may raise it to
            // CRITICAL.
            BGTaskHandler.add(new BGTask.Request(this, mRestRunnable, BGTask.PRIORITY.HIGH));
        }
    }

    public static final SmilRestApiPlayable newInstance(Bundle aBundle, Context aContext) {
        int nodeId = aBundle.getInt("node_id");
        String src = aBundle.getString("src");
        SmilRestApiPlayable playable;
        try {
            // With no colon, lastIndexOf gives -1, so the whole src is used; for example
            // "api:ScreenOff " becomes "screenoff". A null src throws here and falls through to
            // the UNKNOWN command below.
            String token = src.substring(src.lastIndexOf(":") + 1).toLowerCase().trim();
            Log.v(TAG, "newInstance() show rest api token:" + token);

            QbicSmilUtils.SMARTAPI_COMMAND smartApiCmd = QbicSmilUtils.SMARTAPI_COMMAND.fromName(token);

            playable = new SmilRestApiPlayable(aContext, aBundle, nodeId, smartApiCmd);
        } catch (Exception e) {
            Log.e(TAG, "newInstance() " + nodeId + " exception during transfer src string to token " + src, e);
            playable = new SmilRestApiPlayable(aContext, aBundle, nodeId, QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_UNKNOWN);
        }
        return playable;
    }

    @Override
    public void start() {
        Log.v(TAG, "start() " + mNodeId + " invalid:" + mIsInvalid);

        super.start();
    }

    @Override
    public void show() {
        Log.v(TAG, "show() " + mNodeId + " invalid:" + mIsInvalid );

        super.show();
        // If the task has not finished yet, the same request is re-submitted as CRITICAL and
        // waited on. This makes the command go out before the media stop below.
        if (!mRunnableDone) {
            BGTask.Request request = new BGTask.Request(SmilRestApiPlayable.this, mRestRunnable, BGTask.PRIORITY.CRITICAL);
            BGTaskHandler.update(request);
            BGTaskHandler.wait(request);
        }

        // The base class's atomic flag lets this notify only once per start/stop cycle; stop()
        // clears the flag.
        sendMediaStop();
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop() " + mNodeId + " invalid:" + mIsInvalid);

        super.stop();

        // Invalid playables are skipped, so the unknown and restart commands never send anything
        // on stop.
        if (!mIsInvalid &&
                (mSmartApiCmd == QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SCREENOFF ||
                    mSmartApiCmd == QbicSmilUtils.SMARTAPI_COMMAND.EXTAPI_CMD_BLANKSCREEN )) {
            BGTaskHandler.add(new BGTask.Request(this, new Runnable() {
                @Override
                public void run() {
                    String[] aParamName = new String[] { "value" };
                    String[] aParamValue = new String[] { "true" };
                    QbicSmilUtils.sendRestfulApiCmd(mSmartApiCmd, aParamName, aParamValue);
                }
            }, BGTask.PRIORITY.HIGH));
        }
    }
}
