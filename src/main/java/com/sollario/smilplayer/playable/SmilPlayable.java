package com.sollario.smilplayer.playable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.reporting.EventLog;
import com.sollario.smilplayer.reporting.QbicPlayLogControl;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 *
 * class to handle the different abstraction of the smil elements.
 * Subclass should implement the actual showing/hiding the elements
 * on the scene.
 */
public abstract class SmilPlayable {
    private static final String TAG = SmilPlayable.class.getSimpleName();

    public static final int PLAYABLE_STATE_INIT = 0x0;
    public static final int PLAYABLE_STATE_START = 0x1;
    public static final int PLAYABLE_STATE_STOP = 0x2;
    public static final int PLAYABLE_STATE_SHOW = 0x3;
    public static final int PLAYABLE_STATE_REFRESH = 0x4;
    protected ArrayList<Integer> mUpperLayerNodeList = new ArrayList<Integer>();

    /**
     * At most one media error event is sent per play cycle. stop() resets this flag so the next
     * cycle can report again.
     */
    private boolean mHasSendMediaEventErrorLog = false;

    protected boolean hasSendMediaEventErrorLog() {
        return mHasSendMediaEventErrorLog;
    }

    /**
     * Only the first media error call in a cycle writes an event. Later calls, of any error kind,
     * only log a debug line.
     */
    protected void eventLogMediaNotAvailable() {
        if (!mHasSendMediaEventErrorLog) {
            EventLog.mediaError(mBundle.getString("src"), EventLog.MEDIA_EVENT_ERR.NOT_AVAILABLE);
        } else {
            Log.d(TAG, "eventLogMediaNotAvailable, Duplicate MediaError event log call for " + mNodeId);
        }
        mHasSendMediaEventErrorLog = true;
    }

    protected void eventLogMediaOpenError() {
        if (!mHasSendMediaEventErrorLog) {
            EventLog.mediaError(mBundle.getString("src"), EventLog.MEDIA_EVENT_ERR.OPEN_ERROR);
        } else {
            Log.d(TAG, "eventLogMediaOpenError, Duplicate MediaError event log call for " + mNodeId);
        }
        mHasSendMediaEventErrorLog = true;
    }

    protected void eventLogMediaPlaybackError() {
        if (!mHasSendMediaEventErrorLog) {
            EventLog.mediaError(mBundle.getString("src"), EventLog.MEDIA_EVENT_ERR.PLAYBACK_ERROR);
        } else {
            Log.d(TAG, "eventLogMediaPlaybackError, Duplicate MediaError event log call for " + mNodeId);
        }
        mHasSendMediaEventErrorLog = true;
    }
    /**
     * flags for play log start/end already written
     **/
    private boolean mHasSentPlayLogStart = false;
    /**
     * Both play log flags are set when a write is attempted, even if logging is disabled and
     * nothing is written. stop() clears them.
     */
    private boolean mHasSentPlayLogEnd = false;

    /**
     * logContentId which is taken from the params in the bundle,
     * as unique id to identify each element
     **/
    protected final Context mContext;
    protected final Bundle mBundle;
    protected final int mNodeId;
    protected final boolean mIsSecondDisplay;
    protected final String mLogContentId;
    protected final URL mUrlPath;
    protected int mState = PLAYABLE_STATE_INIT;
    /**
     * Volatile because it is read from the main-looper runnable posted in show() as well as from
     * the caller's thread.
     */
    protected volatile boolean mIsInvalid = false;

    /**
     * Atomic so smilMediaStop is sent at most once per cycle even if sendMediaStop() races. stop()
     * rearms it.
     */
    protected AtomicBoolean mIsSendMediaStop = new AtomicBoolean(false);

    /**
     * The second-display flag and log content id are read once here. Later changes to the bundle
     * do not affect them.
     */
    SmilPlayable(Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath) {
        mContext = aContext;
        mBundle = aBundle;
        mNodeId = aNodeId;
        mUrlPath = aUrlPath;
        mIsSecondDisplay = getIsSecondDisplay(aBundle);
        mLogContentId = getLogContentId(aBundle);
    }

    /**
     * this method is to indicate whether the subclass presents its
     * contents with its own view added to the root view.
     *
     * @return boolean
     */
    public boolean hasActivityView() {
        return false;
    }

    public String getLogContentId() {
        return mLogContentId;
    }

    /**
     * get view which presents the contents from this classs
     *
     * @return View the view to display, null if non suitable view
     */
    public View getActivityView() {
        return null;
    }

    /**
     * get layout param of the view which presents the contents from this classs
     * user only be called when getActivityView() does not returns null
     *
     * @return FrameLayout.LayoutParams the layout param for this view.
     */
    public FrameLayout.LayoutParams getActivityViewLayoutParams() {
        return null;
    }

    /**
     * get the node id.
     *
     * @return int node id
     */
    public int getNodeId() {
        return mNodeId;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * check whether the element is in second display.
     *
     * @return boolean to indicate is second display
     */
    public boolean isSecondDisplay() {
        return mIsSecondDisplay;
    }

    /**
     * start does some common task like record the playLog start
     * setup state and so on.
     * and the subclass can do its own implementation after calling this.
     */
    public void start() {
        Log.v(TAG, "start " + mNodeId + " invalid:" + mIsInvalid);
        mState = PLAYABLE_STATE_START;
        // The start entry is written even for an invalid playable. The end below then pairs it
        // with completion "unknown" and sets the end flag, so a later stop() writes no second end.
        playLogStart();
        if (mIsInvalid) {
            eventLogMediaOpenError();
            playLogEnd("unknown");
        }
    }

    /**
     * get the suitable region to update
     *
     * @return Rect the region to be update. null if not suitable
     */
    public Rect getImageSurfaceViewUpdateRect() {
        return null;
    }

    /**
     * draw this still images
     *
     * @param aCanvas canvas to draw
     * @param aDirtyRect dirty Rect
     */
    public void drawImageSurfaceView(Canvas aCanvas, Rect aDirtyRect) {
        //Do nothing
    }

    public final void drawImageSurfaceView(Canvas aCanvas) {
        drawImageSurfaceView(aCanvas, null);
    }

    /**
     * stop this playable
     */
    public void stop() {
        Log.v(TAG, "stop() " + mNodeId + " invalid:" + mIsInvalid);
        // This must run before the state becomes STOP, because playLogEnd() skips when the state
        // is already STOP. A second stop() therefore writes nothing.
        playLogEnd(null);
        mState = PLAYABLE_STATE_STOP;

        mIsSendMediaStop.compareAndSet(true, false);
        mHasSendMediaEventErrorLog = false;

        mHasSentPlayLogStart = false;
        mHasSentPlayLogEnd = false;
    }

    /**
     * show this playable on this surface
     */
    public void show() {
        Log.v(TAG, "show() " + mNodeId + " invalid:" + mIsInvalid + " at " + System.currentTimeMillis());
        // Only START or REFRESH lead to showing. A repeated show() in SHOW state, or any show()
        // while invalid, does nothing.
        if (!mIsInvalid && (mState == PLAYABLE_STATE_START || mState == PLAYABLE_STATE_REFRESH)) {
            // In REFRESH the view may still be attached. It is removed and re-added so that it
            // gets a fresh index and layout params.
            final boolean isRemove = (mState == PLAYABLE_STATE_REFRESH);
            mState = PLAYABLE_STATE_SHOW;
            // View changes are posted to the main looper, so they run after this call returns,
            // with the state already SHOW.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (hasActivityView()) {
                        if (isRemove && PlayerActivity.getRootView() != null) {
                            PlayerActivity.getRootView().removeView(getActivityView());
                        }

                        // The parent check keeps the view from being added twice. Android throws
                        // if a child that already has a parent is added.
                        if (getActivityView().getParent() == null && PlayerActivity.getRootView() != null) {
                            // If the index lookup throws, -1 is kept, and addView appends the view
                            // on top of all children.
                            int idx = -1;
                            try {
                                idx = getSuitableViewIndex(mNodeId);
                            } catch (Exception e) {
                                Log.e(TAG, "getSuitableViewIndex: e:" + e.getMessage());
                            }
                            Log.d(TAG, "Add view for node_id:" + mNodeId + " idx=" + idx);
                            // The tag lets getSuitableViewIndex() map root children back to their
                            // playables.
                            getActivityView().setTag(mNodeId);
                            PlayerActivity.getRootView().addView(getActivityView(), idx, getActivityViewLayoutParams());
                        }
                    }
                }
            });
        }
    }

    public boolean isWindowView() {
        return false;
    }

    public void setShowOnTop(boolean isTop) {
    }

    public boolean isShowOnTop() {
        return false;
    }

    /**
     * Walks the root children from bottom to top. It returns the index just above the last child
     * this playable is higher than, and stops at the first child it is not higher than. Children
     * tagged -1 or -2 are image surfaces: show-on-top views go past them, others are inserted
     * before the first one. Example: children [A lower, surface -1, B] with show-on-top false
     * gives 1.
     */
    private int getSuitableViewIndex(int aNodeId) {
        FrameLayout aRoot = PlayerActivity.getRootView();

        int retIdx = 0;
        if (aRoot != null) {
            SmilPlayable curPlayable = QbicSmilPlayablePool.get(aNodeId);
            boolean isShowOnTop = curPlayable.isShowOnTop();
            for (int i = 0; i < aRoot.getChildCount(); i++) {
                View curView = aRoot.getChildAt(i);
                Integer tag = (Integer) curView.getTag();
                // Untagged views get -3, which then goes through the pool lookup below.
                int childNodeId = tag==null? -3 : tag.intValue();
                if (childNodeId == PlayerActivity.INT_TAG_MAIN_IMAGESURFACE || childNodeId == PlayerActivity.INT_TAG_SECOND_IMAGESURFACE) {
                    Log.v(TAG, "getSuitableViewIndex index:" + i + " image surface");
                    if (isShowOnTop) {
                        /* set the view after the  image surface */
                        retIdx = i + 1;
                        continue;
                    } else {
                        break;
                    }
                }
                SmilPlayable aPlayable = QbicSmilPlayablePool.get(childNodeId);
                // A child with no playable in the pool is treated as lower, so the view goes above
                // it.
                if (aPlayable == null) {
                    retIdx = i + 1;
                    Log.v(TAG, "getSuitableViewIndex playable is null");
                } else {
                    if (curPlayable.isHigherThan(aPlayable)) {
                        retIdx = i + 1;
                        /*
                            If the current display contains both image and video,
                            video could be covered by image without setting a flag
                            "MediaOverlay" whether it has enabled the flag or not.
                        */
                        if(curPlayable.getActivityView() instanceof SurfaceView &&
                                aPlayable.getActivityView() != null &&
                                aPlayable.getActivityView() instanceof SurfaceView){
                            ((SurfaceView) curPlayable.getActivityView()).setZOrderMediaOverlay(true);
                        }
                    } else {
                        // if it has lower layer view, we add view before it
                        break;
                    }
                }
            }
        }
        return retIdx;
    }

    /**
     * internal method to get the playable state
     *
     * @return the state
     */
    public int getState() {
        return mState;
    }

    public void setState(int aState) {
        Log.v(TAG, "setState from " + mState + " to " + aState);
        mState = aState;
    }

    /**
     * This is an overload, not Object.equals. It matches on context and node id only.
     */
    public final boolean equals(Context aContext, int aNodeId) {
        return mContext.equals(aContext) && mNodeId == aNodeId;
    }

    /***
     * notify the playable that the network connection state of the player changed.
     * @param isConnected current network connection state
     */
    public void onNetworkConnectionChange(boolean isConnected) {

    }

    /**
     * notify the playable that the user agent changed.
     */
    public void onUserAgentChange() {

    }

    public void handleHdmiBlack() {

    }

    public void handleExitPlayer() {

    }

    protected void sendMediaStop() {
        if(mIsSendMediaStop.compareAndSet(false,true)){
            // The node id here comes from the bundle, not mNodeId.
            int aNodeId = getBundle().getInt("node_id");
            QbicSmilUtils.smilMediaStop(aNodeId);
        }
    }

    /**
     * judge if current element is higher than input aPlayable
     * @param aPlayable
     * @return true if current element is higher than input aPlayable
     */
    public boolean isHigherThan(SmilPlayable aPlayable) {
        // This playable counts as higher unless the other node was registered as an upper layer.
        // With an empty list it is higher than every node. The relation need not be symmetric.
        int aNode = aPlayable.getNodeId();
        return !isUpperLayerNode(aNode);
    }

    public void setUpperLayerNode(int aNode) {
        Integer iNode = Integer.valueOf(aNode);
        // Duplicate nodes are ignored.
        if (mUpperLayerNodeList.indexOf(iNode) == -1) {
            mUpperLayerNodeList.add(aNode);
        }
    }

    public boolean isUpperLayerNode(int aNode) {
        Integer iNode = Integer.valueOf(aNode);
        return mUpperLayerNodeList.indexOf(iNode) != -1;
    }

    /**
     * get the intersecting rect for Rect curRect and this playable
     * @param curRect Rect containing saiSurface
     * @return null if no intersecting area, return intersect area otherwise
     */
    public Rect getIntersect(Rect curRect) {
        if (mBundle.containsKey("start_point") && mBundle.containsKey("rect")) {
            int[] point = mBundle.getIntArray("start_point");
            int[] rect = mBundle.getIntArray("rect");
            Rect region = QbicSmilUtils.getRegion(point, rect);

            // Rect.intersect shrinks region to the overlap, so the returned rect is the clipped
            // area. Both "start_point" and "rect" must be present.
            if (region != null && region.intersect(curRect)) {
                return region;
            }
        }
        return null;
    }

    /**
     * get is second display from bundle
     * @param aBundle
     */
    public static boolean getIsSecondDisplay(Bundle aBundle) {
        // A missing key means the primary display.
        return aBundle.containsKey("key_second_display") ? aBundle.getBoolean(
                "key_second_display", false) : false;
    }

    /**
     * whether has already send playlog start
     */
    protected boolean hasSendPlayLogStart() {
        return mHasSentPlayLogStart;
    }

    /**
     * write playLog start.
     */
    protected void playLogStart() {
        // The start entry is sent at most once per cycle and never once stopped. The flag is set
        // before posting.
        if (!mHasSentPlayLogStart && PLAYABLE_STATE_STOP != mState) {
            mHasSentPlayLogStart = true;
            playLogStart(getLogContentId(), isSecondDisplay());
        }
    }

    protected static void playLogStart(Bundle aBundle) {
        playLogStart(getLogContentId(aBundle), getIsSecondDisplay(aBundle));
    }

    protected static void playLogStart(final String aLogContentId, final boolean isSecondDisplay) {
        // Nothing is written when play logging is off, the id is empty, or there is no handler.
        if (QbicPlayLogControl.isEnable()
                && !TextUtils.isEmpty(aLogContentId)) {
            Handler aHandler = QbicPlayLogControl.getHandler();
            if (aHandler != null) {
                // Both times are taken on the caller's thread, so they record when the event
                // happened, not when the log handler gets to run. uptimeMillis does not advance
                // during deep sleep.
                final String startTime = QbicUtils.getReportingTimeStr();
                final long elapsedTime = SystemClock.uptimeMillis();
                aHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jobj = new JSONObject();
                        try {
                            jobj.put("logContentId", aLogContentId);
                            jobj.put("startTime", startTime);
                            jobj.put("elapsedTime", elapsedTime);
                            jobj.put("displayDeviceId", isSecondDisplay ? "display:1" : "display:0");
                            QbicPlayLogControl.writeJsonString(jobj.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "write playlog startTime failed", e);
                        }
                    }
                });
            }
        }
    }

    protected boolean hasSendPlayLogEnd() {
        return mHasSentPlayLogEnd;
    }

    /**
     * write playLog end.
     */
    protected void playLogEnd(String reason) {
        // Same once-per-cycle rule as playLogStart().
        if (!mHasSentPlayLogEnd && PLAYABLE_STATE_STOP != mState) {
            mHasSentPlayLogEnd = true;
            playLogEnd(getLogContentId(), isSecondDisplay(), reason);
        }
    }

    protected static void playLogEnd(Bundle aBundle, String reason) {
        playLogEnd(getLogContentId(aBundle), getIsSecondDisplay(aBundle), reason);
    }

    protected static void playLogEnd(final String aLogContentId, final boolean isSecondDisplay, final String reason) {
        if (QbicPlayLogControl.isEnable()
                && !TextUtils.isEmpty(aLogContentId)) {
            Handler aHandler = QbicPlayLogControl.getHandler();
            if (aHandler != null) {
                final String endTime = QbicUtils.getReportingTimeStr();
                final long elapsedTime = SystemClock.uptimeMillis();
                aHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jobj = new JSONObject();
                        try {
                            jobj.put("logContentId", aLogContentId);
                            jobj.put("endTime", endTime);
                            jobj.put("elapsedTime", elapsedTime);
                            jobj.put("displayDeviceId", isSecondDisplay ? "display:1" : "display:0");
                            // A null or empty reason leaves out "playCompletion". stop() passes
                            // null, and an invalid start passes "unknown".
                            if (!TextUtils.isEmpty(reason)) {
                                jobj.put("playCompletion", reason);
                            }
                            QbicPlayLogControl.writeJsonString(jobj.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "write playlog endTime failed", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns "" when there is no "logContentId" param or the name and value arrays differ in
     * length. That empty id turns off play logging. If the name repeats, the last value wins.
     */
    public static String getLogContentId(Bundle aBundle) {
        String logId = "";
        if (aBundle.containsKey("params_name")) {
            String[] paramNameArray = aBundle.getStringArray("params_name");
            String[] paramValueArray = aBundle.getStringArray("params_value");
            if (paramNameArray != null && paramValueArray != null
                    && paramNameArray.length == paramValueArray.length) {
                for (int i = 0; i < paramNameArray.length; i++) {
                    if (paramNameArray[i].equals("logContentId")) {
                        logId = paramValueArray[i];
                        Log.v(TAG, "show playLogId:" + logId);
                    }
                }
            }
        }
        return logId;
    }

    public void setInvalid() {
        mIsInvalid = true;
    }

    public boolean isInvalid() {
        return mIsInvalid;
    }

    public URL getUrlPath() {
        return mUrlPath;
    }

    /**
     * Compares string forms. A path that becomes null is not reported as a change, but null to
     * non-null is.
     */
    public boolean isUrlPathChanged() {
        URL newUrlPath = getUrlPath(mBundle, mNodeId);
        boolean ret;
        if (mUrlPath == null) {
            if (newUrlPath == null) {
                ret = false;
            } else {
                ret = true;
            }
        } else {
            if (newUrlPath == null) {
                ret = false;
            } else if (!TextUtils.equals(mUrlPath.toString(), newUrlPath.toString())) {
                ret = true;
            } else {
                ret = false;
            }
        }
        Log.d(TAG, "isUrlPathChanged " + mNodeId + " ret:" + ret + " old:" + mUrlPath + " new:" + newUrlPath);
        return ret;
    }

    protected static String getPath(Bundle aBundle) {
        String path = null;
        if (aBundle.containsKey("src")) {
            path = QbicSmilUtils
                    .nativeGetCachePathById(aBundle.getInt("node_id"));
        }
        return path;
    }

    protected static URL getUrlPath(Bundle aBundle, int aNodeId) {
        String path = getPath(aBundle);
        URL urlPath = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                urlPath = new URL(path);
            } catch (Exception e) {
                Log.e(TAG, "getUrlPath() " + aNodeId + " exception during transfer path string to url " + path, e);
            }
        }
        // Only file: URLs are kept. Any other protocol gives null.
        if (urlPath != null && !"file".equals(urlPath.getProtocol())) {
            urlPath = null;
        }
        return urlPath;
    }
}
