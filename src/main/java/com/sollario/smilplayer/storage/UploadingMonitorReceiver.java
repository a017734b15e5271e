/*
 * Receives the write-cache start and end actions and forwards them to UploadingMonitorService with
 * the same intent, now explicit. A speed query gets an immediate status broadcast, and any other
 * action is ignored.
 */
package com.sollario.smilplayer.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadingMonitorReceiver extends BroadcastReceiver {
    private static final String INTENT_START_WRITE_CACHE = "qbic.intent.action.START_WRITE_CACHE";
    private static final String INTENT_END_WRITE_CACHE = "qbic.intent.action.END_WRITE_CACHE";
    private static final String INTENT_QUERY_SPEED = "qbic.intent.action.QUERY_SPEED";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (INTENT_START_WRITE_CACHE.equals(action) || INTENT_END_WRITE_CACHE.equals(action)) {
            intent.setClass(context, UploadingMonitorService.class);
            context.startService(intent);
        } else if (INTENT_QUERY_SPEED.equals(action)) {
            StorageMonitorThread.broadcastStatus();
        }
    }
}
