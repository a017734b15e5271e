/*
 * Queues JSON event objects onto one background looper thread, started in the static initializer,
 * where each runs as a QbicSmilEvent in posting order. Running an event first passes the node id
 * of playable start, stop and redraw events to native time-sync code. Then, only while the
 * discovery sync state is online, it hands the object to the PTP synchronizer or straight to the
 * player command handler.
 */
package com.sollario.smilplayer.timesync;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmilClientEventHandler {
  private final static String TAG = SmilClientEventHandler.class.getSimpleName();
  private static HandlerThread sSenderThread = new HandlerThread("SmilClientSender");
  private static Handler sEventHandler = null;
  static {
    sSenderThread.start();
    sEventHandler = new Handler(sSenderThread.getLooper());
  }
  
  public SmilClientEventHandler() {
  }
  
  public static void addEvent(JSONObject aObj) {
    sEventHandler.post(new QbicSmilEvent(aObj));
  }
  
  public static void clearEvent() {
    // Drops every event still waiting on the sender looper.
    sEventHandler.removeCallbacksAndMessages(null);
  }
  
  public static class QbicSmilEvent implements Runnable {
    public JSONObject mJsonObj = null;
    
    public QbicSmilEvent(JSONObject aObj) {
      mJsonObj = aObj;
    }
    
    public void run() {
      try {
        // The value stays -1 when event_type is absent, so such objects skip the node-id step but
        // can still be dispatched below.
        int eventNumber = -1;
        //obtain from incoming json object
        if (mJsonObj.has("event_type")) {
          eventNumber = mJsonObj.getInt("event_type");
        }
        if (eventNumber == QbicSmilUtils.MSG_SMIL_PLAYABLE_START ||
            eventNumber == QbicSmilUtils.MSG_SMIL_PLAYABLE_STOP ||
            eventNumber == QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW) {
          if (mJsonObj.has("node_id")) {
            int nodeId = mJsonObj.getInt("node_id");
            QbicSmilUtils.nativeTimeSyncDataSource(nodeId);
          }
        }
      } catch (JSONException aEx) {
        Log.e(TAG, "QbicSmilClientEventHandler:" + aEx.getMessage(), aEx);
      }
      
      // A JSON failure above does not stop this dispatch, while events that run when the state is
      // not online are dropped.
      if (SmilDiscoveryThread.getSyncState() == SmilDiscoveryThread.INT_TIMESYNC_STATE_ONLINE) {
        if (QbicSmilUtils.isRunPTPSync()) {
          //dispatch to ptp synchronizer
          SmilSynchronizer.getInstance().addEvent(mJsonObj);
        } else {
          //dispatch to player directly
          QbicSmilUtils.handleSmilCommand(mJsonObj);  
        }
      }
    }
  }
}
