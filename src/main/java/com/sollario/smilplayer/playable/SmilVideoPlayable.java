/*
 * Plays one SMIL video item, either a local file or an RTSP stream, through an Android MediaPlayer
 * drawn into a VideoSurfaceView. The constructor configures the player, sets its data source,
 * scans tracks, fixes the source size and decides whether the item is valid; an invalid item
 * completes at once. Creating the surface attaches it and starts asynchronous preparation, and
 * playback then begins in whichever of onPrepared or show() finds the player prepared and the item
 * shown. Those two paths share mIsPrepared and mIsStart under a lock on the class object. A
 * watchdog thread polls the position once a second, and completion, errors, stop and surface loss
 * all end in release(), which acts only on its first call.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.widget.VideoSurfaceView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmilVideoPlayable extends SmilTransparentPlayable implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    public static final String TAG = SmilVideoPlayable.class.getSimpleName();

    private static final boolean DEBUG = true;
    /**
     * Returned by getActivityView() for display; its holder's callbacks drive preparation and
     * teardown.
     */
    private volatile VideoSurfaceView mVideoSurfaceView = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Becomes true at the start of the first release(); surfaceCreated checks it so a released
     * player is not prepared.
     */
    private AtomicBoolean isRelease = new AtomicBoolean(false);
    private float mSoundLevel = 1.0f;
    /**
     * Seconds without any position change before the watchdog ends playback.
     */
    private static final int MAX_DURATION_FREEZE_SEC = 10;
    /**
     * Seconds of continuously low playback rate before the watchdog ends playback.
     */
    private static final int MAX_DURATION_SLOW_SEC = 10;
    /**
     * Media milliseconds per wall-clock millisecond below which playback counts as slow.
     */
    private static final float MIN_PLAYBACK_RATE = 0.5f;
    private Thread mPositionUpdateThread = null;
    /**
     * Watchdog bookkeeping: uptime of the last position change, the change before it, and when the
     * current run of slow playback began (0 when none).
     */
    private long mPosUpdateTime = 0L;
    private long mPreviousPosUpdateTime = 0L;
    private long mFirstLowSpeedTime = 0L;
    /**
     * Last two distinct positions seen by the watchdog, in milliseconds.
     */
    private int mCurrentPos = 0;
    private int mPreviousPos = 0;
    private boolean mHasAudioTrack = false;
    /**
     * Set by onPrepared; show() starts playback only once this is true.
     */
    private boolean mIsPrepared = false;
    /**
     * Guards against starting playback twice from show() and onPrepared.
     */
    private boolean mIsStart = false;
    /**
     * True only when the "src" value parses as the RTSP protocol; then the src string itself is
     * played and the size comes from the region.
     */
    protected final boolean mIsStreaming;

    // MediaPlayer parameter keys
    private static final int KEY_PARAMETER_SET_START_TIME = 3000;
    private static final int KEY_PARAMETER_GET_START_TIME = 3001;
    /**
     * Resolved once per class by reflection; null when the runtime's MediaPlayer lacks the method,
     * in which case setStartTime does nothing.
     */
    private static Method sMediaplayer_setParams = null;
    private static Method sMediaplayer_getParams = null;

    static {
        // Looks up setParameter(int, long); any lookup failure leaves the field null rather than
        // failing class loading.
        try {
            sMediaplayer_setParams = MediaPlayer.class.getMethod("setParameter",
                    new Class[] {Integer.TYPE, Long.TYPE});
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "Not found setParam.");
            }
            sMediaplayer_setParams = null;
        }
        try {
            sMediaplayer_getParams = MediaPlayer.class.getMethod("getLongParameter",
                    new Class[] {Integer.TYPE});
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "Not found setParam.");
            }
            sMediaplayer_getParams = null;
        }
    }

    /**
     * Reads the node id from the bundle and derives the URL from the bundle and that id before
     * constructing.
     */
    public static final SmilVideoPlayable newInstance(Bundle aBundle, Context aContext) {
        int nodeId = aBundle.getInt("node_id");
        return new SmilVideoPlayable(aContext, aBundle, nodeId, getUrlPath(aBundle, nodeId));
    }

    private SmilVideoPlayable(Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath) {
        super(aContext, aBundle, aNodeId, aUrlPath);
        // Starts invalid so that any failure below leaves it invalid; only the availability check
        // near the end clears it.
        mIsInvalid = true;

        //create a MediaPlayer object and init
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Volume levels are read only for logging; they do not affect playback.
        AudioManager audio = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.v(TAG, "show currentVol=" + currentVolume + " maxVol=" + maxVolume);

        // The level is stored as an integer from the bundle and mapped to a gain applied to both
        // channels; without the key the player keeps its default volume.
        if (aBundle.containsKey("sound_level")) {
            mSoundLevel = aBundle.getInt("sound_level");
            float scale = QbicSmilUtils.getSoundVolume(mSoundLevel);
            mMediaPlayer.setVolume(scale, scale);
        }

        mVideoSurfaceView = new VideoSurfaceView(mContext);
        // On a second display, setSecondDisplayTitle is called reflectively if the view class has
        // it; lookup or call failures are ignored.
        if (QbicUtils.supportSecondDisplay() && isSecondDisplay()) {
            Method setSecondDisplayTitle = null;
            try {
                setSecondDisplayTitle = mVideoSurfaceView.getClass()
                        .getMethod("setSecondDisplayTitle");
            } catch (Exception e) {
            }
            if (setSecondDisplayTitle != null) {
                try {
                    setSecondDisplayTitle.invoke(mVideoSurfaceView);
                } catch (Exception e) {
                }
            }
        }
        // Registering here makes surfaceCreated, not the constructor, start preparation.
        mVideoSurfaceView.getHolder().addCallback(this);

        String src = "";
        if (getBundle().containsKey("src")) {
            src = getBundle().getString("src");
        }

        String playPath;
        // Protocol detection uses the trimmed src, but an RTSP stream is opened with src as given;
        // anything else is played from getPath(aBundle).
        if (!TextUtils.isEmpty(src) && QbicSmilUtils.PROTOCOL_TYPE.PROTOCOL_TYPE_RTSP
                .equals(QbicSmilUtils.PROTOCOL_TYPE.fromName(src.trim()))) {
            mIsStreaming = true;
            playPath = src;
        } else {
            mIsStreaming = false;
            playPath = getPath(aBundle);
        }

        try {
            Uri uriPath = Uri.parse(playPath);
            Log.d(TAG, "init media player data src as " + uriPath + " for " + mNodeId);
            mMediaPlayer.setDataSource(aContext, uriPath);

            // mHasAudioTrack becomes true if at least one track reports the audio type; an
            // exception here skips the size setup and leaves the item invalid.
            MediaPlayer.TrackInfo[] ti = mMediaPlayer.getTrackInfo();
            Log.v(TAG, "nodeId:" + aNodeId + " getTrack Length" + ti.length);
            for (int i = 0; i < ti.length; i++) {
                Log.v(TAG, "nodeId:" + aNodeId + " getTrackType:" + ti[i].getTrackType());

                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    mHasAudioTrack = true;
                }
            }

            // A stream's size is taken from the region with fill fit instead of from file
            // metadata.
            if (mIsStreaming) {
                mRegionRect = getRegionRect(null);
                mFit = QbicSmilUtils.fit_t.fit_fill;
                Log.d(TAG, "Width:" + mRegionRect.width() + ", Height:" + mRegionRect.height());
                setSrcSize(new Size(mRegionRect.width(), mRegionRect.height()));
            } else {
                // Local files get their size from metadata; the retriever is released in finally
                // even when reading fails.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(aContext, uriPath);
                    int width = Integer.valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    Log.d(TAG, "Width:" + width + ", Height:" + height);
                    setSrcSize(new Size(width, height));
                } finally {
                    retriever.release();
                }
            }

            // the playable stays invalid unless a new video can be shown in the region
            if (getSmallerDimen() > 0 && QbicSmilPlayablePool.isNewVideoAvailable(aNodeId
                            , mSrcSize.getWidth(), mSrcSize.getHeight())) {
                mIsInvalid = false;
            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDataSource IllegalArgumentException", e);
        } catch (SecurityException e) {
            Log.e(TAG, "setDataSource SecurityException", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "setDataSource IllegalStateException", e);
        } catch (IOException e) {
            Log.e(TAG, "setDataSource IOException", e);
        }

        // An invalid item reports stop and releases immediately, so it never reaches preparation.
        if (mIsInvalid) {
            onCompletion(mMediaPlayer);
        }
    }

    /**
     * Returns true only if the reflective method exists, "play_time" is positive and the call
     * itself returns true; any failure gives false.
     */
    private boolean setStartTime(MediaPlayer player) {
        if (sMediaplayer_setParams != null) {
            long playtime = mBundle.getLong("play_time");
            if (DEBUG) {
                Log.d(TAG, "set start time: " + playtime);
            }
            if (playtime > 0) {
                try {
                    Object ret = sMediaplayer_setParams.invoke(player, KEY_PARAMETER_SET_START_TIME,
                            playtime);
                    return (Boolean) ret;
                } catch (Exception e) {
                    Log.e(TAG, "setStartTime failed - " + e.toString());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Jumps into the media by the time elapsed since "play_time", treated as a wall-clock
     * millisecond timestamp.
     */
    private void seekToPlayTime() {
        if (DEBUG) {
            Log.d(TAG, "seekToPlayTime!!");
        }
        if (mMediaPlayer != null) {
            long playtime = mBundle.getLong("play_time");
            if (playtime > 0) {
                int duration = mMediaPlayer.getDuration();
                // A duration of zero or less gives no bound to check against, so no seek is made.
                if (duration <= 0) {
                    Log.e(TAG, "Can't get duration!!");
                    return;
                }
                // Adds 500 ms ahead; e.g. play_time 10,000 ms ago gives timeMS 10,500, which is
                // sought only if it exceeds 1000 and is below the duration, so starts under about
                // half a second late are not sought.
                int timeMS = (int) (System.currentTimeMillis() - playtime) + 500;
                if (DEBUG) {
                    Log.d(TAG, "seekToPlayTime timeMS: " + timeMS + ", duration: " + duration);
                }
                if (timeMS > 1000 && timeMS < duration) {
                    mMediaPlayer.seekTo(timeMS);
                }
            }
        }
    }

    @Override
    public boolean hasActivityView() {
        // The video is drawn in its own view rather than by the parent playable.
        return true;
    }

    @Override
    public View getActivityView() {
        return mVideoSurfaceView;
    }

    @Override
    public void start() {
        Log.v(TAG, "start() " + mNodeId);
        super.start();
    }

    /**
     * Starts playback if preparation already finished; if not, nothing starts here and onPrepared
     * is left to start it.
     */
    @Override
    public void show() {
        Log.v(TAG, "show() " + mNodeId + " invalid:" + mIsInvalid);
        super.show();

        // Start playback on the main thread if the player is already prepared
        if (mIsInvalid == false) {
            // Posted to the main looper and locked on the class object, the same lock as
            // onPrepared, so the mIsPrepared and mIsStart check and the start happen as one step.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SmilVideoPlayable.class) {
                        if (mIsPrepared && !mIsStart) {
                            Log.d(TAG, "MediaPlayer start(): " + mNodeId);
                            try {
                                mMediaPlayer.start();
                                createUpdateCheckThread();
                                mIsStart = true;
                            } catch (Exception e) {
                                // A failed start marks the item invalid and logs an open error,
                                // but does not call onCompletion.
                                mIsInvalid = true;
                                playLogStart();
                                eventLogMediaOpenError();
                                playLogEnd("unknown");
                                Log.e(TAG, "Start media play failed", e);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop() " + mNodeId);
        // Releases the player before the parent stop runs.
        release();
        super.stop();
    }

    // Implement OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion()" + mNodeId);
        sendMediaStop();
        release();
    }

    // Implement OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "QbicSmilVideoPlayable onError " + mp + " onError " + what + " "
                + Integer.toHexString(extra));
        mIsInvalid = true;
        playLogStart();
        // Media Not Available
        if (mIsStreaming && (MediaPlayer.MEDIA_ERROR_SERVER_DIED == extra
                || MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK == extra
                || MediaPlayer.MEDIA_ERROR_IO == extra
                || MediaPlayer.MEDIA_ERROR_TIMED_OUT == extra)) {
            eventLogMediaNotAvailable();
        } else {
            eventLogMediaPlaybackError();
        }
        playLogEnd("unknown");
        onCompletion(mp);
        return false;
    }

    // Implement SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged() " + mNodeId + " w" + width + " h" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated() " + mNodeId);
        if (!isRelease.get()) {
            mMediaPlayer.setDisplay(mVideoSurfaceView.getHolder());
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        release();
    }

    @Override
    public void
    onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    // implements MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "onPrepared() " + mNodeId);
        synchronized (SmilVideoPlayable.class) {
            mIsPrepared = true;
            seekToPlayTime();
            // Starts here only when mState is PLAYABLE_STATE_SHOW; otherwise playback waits for show(). The
            // start-time parameter is applied only on this path, not in show().
            if (mState == PLAYABLE_STATE_SHOW && !mIsStart) {
                setStartTime(mMediaPlayer);
                mMediaPlayer.start();
                createUpdateCheckThread();
                mIsStart = true;
            }
        }
    }

    /**
     * Creates at most one watchdog per item; the null check stops a second start from adding
     * another thread.
     */
    private void createUpdateCheckThread() {
        if (mPositionUpdateThread == null) {
            mPositionUpdateThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Seeds the last-move time so the freeze check counts from thread start
                        // until the first move.
                        mPosUpdateTime = SystemClock.uptimeMillis();
                        // The loop ends when release() nulls the player or interrupts the thread;
                        // an exception from a released player is caught below and ends the thread.
                        while (mMediaPlayer != null) {
                            int pos = mMediaPlayer.getCurrentPosition();
                            long time = SystemClock.uptimeMillis();
                            Log.v(TAG, "NodeId =" + mNodeId + " curPos:" + pos + " totalDur:"
                                    + mMediaPlayer.getDuration());
                            // A position past the reported duration is treated as a playback error
                            // and ends the playable; a live stream reports a duration of zero or less.
                            int duration = mMediaPlayer.getDuration();
                            // Overrunning a positive duration is treated as an error and ends the
                            // item.
                            if (duration > 0 && pos > duration) {
                                Log.e(TAG, "current position over the total duration");
                                mIsInvalid = true;
                                playLogStart();
                                eventLogMediaPlaybackError();
                                playLogEnd("unknown");
                                onCompletion(mMediaPlayer);
                                return;
                            }
                            if (pos != mCurrentPos) {
                                // position moved, update time
                                mPreviousPos = mCurrentPos;
                                mCurrentPos = pos;
                                mPreviousPosUpdateTime = mPosUpdateTime;
                                mPosUpdateTime = time;
                                // The rate compares this move with the previous one; on the first
                                // move the previous time is the seeded thread-start time.
                                if (mPreviousPosUpdateTime != 0L) {
                                    // Media milliseconds advanced per wall-clock millisecond
                                    // between two observed moves; e.g. 400 ms of media over 1000
                                    // ms gives 0.4, which is below MIN_PLAYBACK_RATE.
                                    float playbackRate = (float) (mCurrentPos - mPreviousPos)
                                            / (float) (mPosUpdateTime - mPreviousPosUpdateTime);
                                    // The first slow move records when slowness began; e.g. first
                                    // slow at 5000 ms uptime and still slow at 15,001 ms gives
                                    // 10,001 > 10,000, so playback stops. Any move at normal rate
                                    // clears the record.
                                    if (playbackRate < MIN_PLAYBACK_RATE) {
                                        if (mFirstLowSpeedTime == 0L) {
                                            mFirstLowSpeedTime = mPosUpdateTime;
                                        }
                                        if ((mPosUpdateTime - mFirstLowSpeedTime)
                                                > (MAX_DURATION_SLOW_SEC * 1000L)) {
                                            Log.e(TAG, "playback too slow, stop play");
                                            mIsInvalid = true;
                                            playLogStart();
                                            eventLogMediaPlaybackError();
                                            playLogEnd("unknown");
                                            onCompletion(mMediaPlayer);
                                            return;
                                        }
                                    } else {
                                        // reset low speed time
                                        mFirstLowSpeedTime = 0L;
                                    }
                                }
                            } else {
                                // No position change for over 10 s since the last move, e.g. still
                                // at the same position at 20,001 ms after a move at 10,000 ms,
                                // ends the item.
                                if ((MAX_DURATION_FREEZE_SEC * 1000L) < (time - mPosUpdateTime)) {
                                    Log.e(TAG, "time freeze, stop play");
                                    mIsInvalid = true;
                                    playLogStart();
                                    eventLogMediaPlaybackError();
                                    playLogEnd("unknown");
                                    onCompletion(mMediaPlayer);
                                    return;
                                }
                            }
                            // Sleeping one second sets the polling rate; an interrupt from
                            // release() raises InterruptedException here.
                            Thread.sleep(1 * 1000L);
                        }
                    } catch (InterruptedException ie) {
                        Log.v(TAG, "PositionUpdateThread intterupt");
                    } catch (Exception e) {
                        Log.v(TAG, "Exception:" + e);
                    } finally {
                        Log.v(TAG, "PositionUpdateThread exit");
                    }
                }
            });
            mPositionUpdateThread.setName("VideoPositionThread" + mNodeId);
            mPositionUpdateThread.start();
        }
    }

    private void
    release() {
        // compareAndSet lets exactly one caller, from any thread, tear the player down; later
        // calls do nothing.
        if (isRelease.compareAndSet(false, true)) {
            if (mPositionUpdateThread != null) {
                // Interrupting wakes the watchdog from its sleep so it exits.
                mPositionUpdateThread.interrupt();
                mPositionUpdateThread = null;
            }

            if (mMediaPlayer != null) {
                // Listeners are cleared first so the player cannot call back into this item during
                // or after teardown.
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.setOnBufferingUpdateListener(null);
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnCompletionListener(null);

                // stop() and setDisplay(null) may throw depending on player state, so each is
                // caught to let reset and release still run.
                try {
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Media stop exception");
                }
                try {
                    mMediaPlayer.setDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Media setDisplay exception");
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                // Nulling the field also tells the watchdog loop to end.
                mMediaPlayer = null;
            }
            // The holder callback is removed and the surface released only while the surface is
            // still valid.
            if (mVideoSurfaceView.getHolder().getSurface().isValid()) {
                mVideoSurfaceView.getHolder().removeCallback(this);
                mVideoSurfaceView.getHolder().getSurface().release();
            }
        }
    }

    /**
     * Reports the result of the constructor's track scan; false when that scan did not run or
     * found no audio track.
     */
    public boolean
    isAudioTrackExist() {
        return mHasAudioTrack;
    }
}
