/*
 * Collects play events on one dedicated handler thread, batches them per EP block and keeps a
 * pruned snapshot of the current playback state for time-sync clients. addEvent posts each
 * QbicSmilSyncEvent to that thread. A PLAY event waits in mPlayEventList until an EP_END arrives;
 * the batch is then sent to clients, merged into mSyncEventState and, under PTP sync as host,
 * handed to SmilSynchronizer. A SYNCRSP event replies to one client socket with that snapshot in
 * chunks of three. Both lists are static and unlocked, and the events that addEvent posts run one
 * at a time on that thread.
 */
package com.sollario.smilplayer.timesync;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmilServerEventHandler {

    private static final String TAG = SmilServerEventHandler.class.getSimpleName();

    /**
     * A command with its JSON payload, run on the handler thread; for a SYNCRSP the caller must
     * set mSocketHandler, and the event does nothing when it is null.
     */
    public static class QbicSmilSyncEvent implements Runnable{

        public int mCommand;
        public JSONObject mJsonObj = null;
        public SmilServerSocketHandler mSocketHandler = null;

        public QbicSmilSyncEvent(int cmd, JSONObject aObj) {
            mCommand = cmd;
            mJsonObj = aObj;
        }

        @Override
        public void run() {
            switch (mCommand) {
            case QbicSmilUtils.TIME_SYNC_S_PLAY:

                try {
                    int event_type = mJsonObj.getInt("event_type");

                    // An EP_END closes the pending batch; any other event type is appended and
                    // waits for it.
                    if (event_type == QbicSmilUtils.MSG_SMIL_EP_END) {

                        if (!mPlayEventList.isEmpty()) {

                            int last_idx = mPlayEventList.size() - 1;

                            JSONObject aLastObj = mPlayEventList.get(last_idx).mJsonObj;

                            // Example: a pending [EP_START] followed by EP_END leaves the list
                            // empty and sends nothing.
                            if (aLastObj.getInt("event_type") ==
                                    QbicSmilUtils.MSG_SMIL_EP_START) {// drop the pending event instead of sending

                                mPlayEventList.remove(last_idx);
                            } else { // send QbicSmilSyncEvent collection to client
                                // The end event joins the batch before it is sent, so the
                                // receivers and the snapshot also see the closing EP_END; the list
                                // is cleared only after both calls return.
                                mPlayEventList.add(this);

                                updateSyncEventState(mPlayEventList);

                                SmilServerThread.sendPlayCommand(mPlayEventList);

                                if(QbicSmilUtils.isRunPTPSync() &&
                                        QbicSmilUtils.isHost()) {
                                    SmilSynchronizer.getInstance().addEvents(mPlayEventList);
                                }

                                mPlayEventList.clear();
                            }

                        } else {
                            Log.e(TAG, "PlayEventList is empty");
                        }

                    } else {
                        mPlayEventList.add(this);
                    }

                } catch (Exception e) {

                    Log.e(TAG, "QbicSmilSyncEvent::run():" + e.getMessage(), e);
                }

                break;
            case QbicSmilUtils.TIME_SYNC_S_SYNCRSP:

                if (mSocketHandler == null) {
                    break;
                }

                try {
                    // With an empty snapshot, a single header with zero counts is sent with the
                    // second argument true, and the event returns without the flush used below.
                    if (mSyncEventState.isEmpty()) {
                        JSONObject aEmptyObj = new JSONObject();

                        aEmptyObj.put("sync_cmd",
                                QbicSmilUtils.TIME_SYNC_S_SYNCRSP);
                        aEmptyObj.put("sync_total_cnt", 0);
                        aEmptyObj.put("sync_begin_cnt", 0);

                        mSocketHandler.sendCommand(aEmptyObj, true);

                        break;
                    }

                    // send the event state in chunks of three items
                    JSONArray aSyncItemArray = null;
                    JSONObject aSyncObj = null;
                    // sync_begin_cnt is the 1-based position of a chunk's first item: 7 items go
                    // out as begin 1 (items 0-2), begin 4 (items 3-5) and begin 7 (item 6, sent
                    // after the loop).
                    for (int i = 0; i < mSyncEventState.size(); i++) {
                        if (aSyncObj == null) {
                            aSyncObj = new JSONObject();

                            aSyncObj.put("sync_cmd",
                                    QbicSmilUtils.TIME_SYNC_S_SYNCRSP);
                            aSyncObj.put("sync_total_cnt", 
                                    mSyncEventState.size());
                            aSyncObj.put("sync_begin_cnt", i + 1);
                        }

                        if (aSyncItemArray == null) {
                            aSyncItemArray = new JSONArray();
                        }

                        aSyncItemArray.put(mSyncEventState.get(i).mJsonObj);

                        // A chunk is complete after its third item, at i = 2, 5, 8 and so on.
                        if ((i % 3 == 2) &&
                                (aSyncObj != null) && (aSyncItemArray != null)) {

                            aSyncObj.put("sync_item_array",
                                    aSyncItemArray);

                            Log.v(TAG, "send sync command byte size:" +
                                    aSyncObj.toString().getBytes().length);
                            Log.v(TAG, "send sync command:" + aSyncObj.toString());

                            mSocketHandler.sendCommand(aSyncObj, false);
                            
                            aSyncObj = null;

                            aSyncItemArray = null;
                        }
                    }

                    // A final chunk of one or two items remains when the size is not a multiple of
                    // three.
                    if((aSyncObj != null) && (aSyncItemArray != null)) {
                        
                        aSyncObj.put("sync_item_array",
                                aSyncItemArray);

                        mSocketHandler.sendCommand(aSyncObj, false);

                        Log.v(TAG, "send sync command byte size:" +
                                aSyncObj.toString().getBytes().length);
                        Log.v(TAG, "send sync command:" + aSyncObj.toString());
                    }


                    mSocketHandler.flush();

                } catch (JSONException e) {

                    Log.e(TAG, "QbicSmilSyncEvent::run():" + e.getMessage(), e);
                } catch (NullPointerException xe) {

                    Log.e(TAG, "QbicSmilSyncEvent::run():" + xe.getMessage(), xe);
                } catch (IOException xe) {

                    Log.e(TAG, "QbicSmilSyncEvent::run():" + xe.getMessage(), xe);

                    // A write failure ends this client's socket handler, and the field is cleared
                    // so this event cannot use it again.
                    if (mSocketHandler != null) {
                        mSocketHandler.terminate();
                        mSocketHandler = null;
                    }
                }

                break;
            }
        }

        /**
         * True only when this event has a node_id equal to the other's; if the other lacks node_id
         * or it is not an int, getInt throws and the result is false.
         */
        public boolean isSameNodeId(QbicSmilSyncEvent aEvent) {
            boolean result = false;
            try {
                if(mJsonObj.has("node_id") && 
                        aEvent.mJsonObj.getInt("node_id") == 
                        mJsonObj.getInt("node_id")) {
                    result = true;
                }
            } catch (JSONException e) {
                Log.v(TAG, "isSameNodeId format error" + e);
            }
            
            return result;
        }

        /**
         * Requires equal event types. Types 1 and 2 match on node_id. Type 4 also needs the
         * "dirty" arrays to agree position by position, where a position of this event's array
         * missing from the other's does not agree. Any other type never matches.
         */
        public boolean isSameEvent(QbicSmilSyncEvent aEvent) {

            boolean result = false;

            JSONObject aObj = aEvent.mJsonObj;
            try {
                int event_type = mJsonObj.getInt("event_type");
                if (event_type == aObj.getInt("event_type")) {
                    switch (event_type) {
                        case QbicSmilUtils.MSG_SMIL_PLAYABLE_START:
                            if (aObj.getInt("node_id") ==
                                    mJsonObj.getInt("node_id")) {
                                result = true;
                            }
                            break;
                        case QbicSmilUtils.MSG_SMIL_PLAYABLE_STOP:
                            if (aObj.getInt("node_id") ==
                                    mJsonObj.getInt("node_id")) {
                                result = true;
                            }
                            break;
                        case QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW:

                            if (aObj.getInt("node_id") ==
                                    mJsonObj.getInt("node_id")) {

                                // This event's dirty array may be shorter than the other's: this
                                // [1,2] matches other [1,2,3], but this [1,2,3] does not match
                                // other [1,2]. optInt reads a non-numeric entry as 0.
                                JSONArray dirtyArray = aObj.getJSONArray(
                                        "dirty");
                                int dirty[] = new int[dirtyArray.length()];

                                for (int k = 0; k < dirtyArray.length(); k++) {
                                    dirty[k] = dirtyArray.optInt(k);
                                }

                                dirtyArray = 
                                        mJsonObj.getJSONArray("dirty");

                                boolean isSameDirty = true;
                                for(int m = 0; m < dirtyArray.length(); m++) {
                                    if(m >= dirty.length || dirty[m] != dirtyArray.optInt(m)) {
                                        isSameDirty = false;
                                        break;
                                    }
                                }

                                result = isSameDirty;
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                // A missing event_type, node_id or dirty key lands here and gives false.
                Log.v(TAG, "isSameNodeId format error" + e);
            }

            return result;
        }
    }

    /**
     * Started in the static initialiser, so the thread starts when the class is first initialised.
     */
    private static HandlerThread sSyncThread = null;
    private static Handler sEventHandler = null;
    /**
     * Snapshot that a SYNCRSP sends: START and REDRAW entries plus EP markers, merged and pruned
     * by updateSyncEvent.
     */
    private static ArrayList<QbicSmilSyncEvent> mSyncEventState = 
            new ArrayList<QbicSmilSyncEvent>();
    /**
     * Events of the current EP block, waiting for its EP_END.
     */
    private static ArrayList<QbicSmilSyncEvent> mPlayEventList = 
            new ArrayList<QbicSmilSyncEvent>();

    static {
        sSyncThread = new HandlerThread("SmilSyncEvent");
        sSyncThread.start();
        sEventHandler = new Handler(sSyncThread.getLooper());
    }

    /**
     * Scans from the end and drops each span from an EP_START to the first EP_END after it when no
     * PLAYABLE_START lies between them, together with any REDRAW inside. Example: [ROOT_SIZE,
     * EP_START, REDRAW, EP_END] becomes [ROOT_SIZE], while a PLAYABLE_START between the markers
     * keeps the span.
     */
    private static void removeRedundantPaintEvent() {

        if (!mSyncEventState.isEmpty()) {
            boolean isNeedRemove = false;
            int lastEpIndex = -1;
            for (int i = (mSyncEventState.size() - 1); i >= 0; i--) {
                try {
                    int eventType = mSyncEventState.get(i).mJsonObj.getInt(
                            "event_type");
                    switch (eventType) {
                        case QbicSmilUtils.MSG_SMIL_PLAYABLE_START:
                            isNeedRemove = false;
                            break;
                        case QbicSmilUtils.MSG_SMIL_EP_START:
                            if (isNeedRemove && (lastEpIndex > i)) {
                                // Removing from the highest index down to i leaves every index
                                // below i unchanged, so the backward scan carries on correctly at
                                // i-1.
                                for (int j = lastEpIndex; j >= i; j--) {
                                    mSyncEventState.remove(j);
                                }
                            }
                            isNeedRemove = false;
                            lastEpIndex = -1;
                            break;
                        case QbicSmilUtils.MSG_SMIL_EP_END:
                            isNeedRemove = true;
                            lastEpIndex = i;
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges a sent batch into the snapshot in batch order and prunes after each event.
     */
    private static void updateSyncEventState(
            ArrayList<QbicSmilSyncEvent> aPlayEventList) {

        if (!aPlayEventList.isEmpty()) {

            for (int i = 0; i < aPlayEventList.size(); i++) {
                QbicSmilSyncEvent aEvent = aPlayEventList.get(i);
                updateSyncEvent(aEvent);
            }
        }
    }

    // update event state collection for data sync
    private static void updateSyncEvent(QbicSmilSyncEvent aQbicSmilSyncEvent) {

        try {
            int eventType = aQbicSmilSyncEvent.mJsonObj.getInt("event_type");

            // START and REDRAW replace any isSameEvent match and move to the end. EP markers are
            // always appended. STOP removes entries with its node_id and is not stored. Types with
            // no case here return before pruning.
            switch (eventType) {
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_START:
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW: {

                    ListIterator<QbicSmilSyncEvent> it = mSyncEventState.listIterator();
                    while (it.hasNext()) {
                        QbicSmilSyncEvent aEvent = it.next();
                        if (aQbicSmilSyncEvent.isSameEvent(aEvent)) {
                            it.remove();
                        }
                    }

                    mSyncEventState.add(aQbicSmilSyncEvent);
                }
                    break;
                case QbicSmilUtils.MSG_SMIL_ROOT_SIZE: {

                    ListIterator<QbicSmilSyncEvent> it = mSyncEventState.listIterator();
                    while (it.hasNext()) {
                        QbicSmilSyncEvent aEvent = it.next();
                        if (aQbicSmilSyncEvent.isSameEvent(aEvent)) {
                            it.remove();
                        }
                    }

                    mSyncEventState.add(aQbicSmilSyncEvent);
                }
                    break;
                case QbicSmilUtils.MSG_SMIL_EP_START:
                case QbicSmilUtils.MSG_SMIL_EP_END: {

                    mSyncEventState.add(aQbicSmilSyncEvent);
                }
                    break;
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_STOP: {

                    // Matching on node_id alone drops START, REDRAW and any other entry for that
                    // node.
                    ListIterator<QbicSmilSyncEvent> it = mSyncEventState.listIterator();
                    while (it.hasNext()) {
                        QbicSmilSyncEvent aEvent = it.next();
                        if (aQbicSmilSyncEvent.isSameNodeId(aEvent)) {
                            it.remove();
                        }
                        
                    }
                }
                    break;
                default:
                    return;
            }

            removeRedundantPaintEvent();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event runs later on the SmilSyncEvent thread, after every event posted before it.
     */
    public static void addEvent(QbicSmilSyncEvent event) {
        sEventHandler.post(event);
    }
}
