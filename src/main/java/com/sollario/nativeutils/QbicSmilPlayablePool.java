package com.sollario.nativeutils;

import android.util.SparseArray;

import com.sollario.smilplayer.playable.SmilPlayable;
import com.sollario.smilplayer.playable.SmilVideoPlayable;

/**
 * The playables of the SMIL nodes now playing, keyed by node id. The SMIL handler thread, the main
 * thread and the playables all use it, so every access holds the class lock, and getPool() hands
 * out a copy that callers may iterate while the pool itself changes.
 */
public class QbicSmilPlayablePool {
    /**
     * The largest frame the video decoder takes, in either orientation; the pixels of all videos
     * playing at once share this budget, e.g. one 4K video or four 1080p videos.
     */
    private static final int MAX_VIDEO_BIGGER_DIMEN = 4096;
    private static final int MAX_VIDEO_SMALLER_DIMEN = 2160;
    private static final long MAX_VIDEO_PIXELS = (long) MAX_VIDEO_BIGGER_DIMEN * MAX_VIDEO_SMALLER_DIMEN;

    private static final SparseArray<SmilPlayable> sPool = new SparseArray<SmilPlayable>();

    public static synchronized SmilPlayable get(int aNodeId) {
        return sPool.get(aNodeId);
    }

    public static synchronized void put(int aNodeId, SmilPlayable aPlayable) {
        sPool.put(aNodeId, aPlayable);
    }

    public static synchronized void remove(int aNodeId) {
        sPool.remove(aNodeId);
    }

    public static synchronized void clear() {
        sPool.clear();
    }

    public static synchronized SparseArray<SmilPlayable> getPool() {
        return sPool.clone();
    }

    /**
     * Whether a new video of aWidth x aHeight for aNodeId can be decoded beside the valid videos
     * of the other nodes in the pool: it must fit the decoder's largest frame, and all their
     * pixels together the decoder's budget.
     */
    public static synchronized boolean isNewVideoAvailable(int aNodeId, int aWidth, int aHeight) {
        if (Math.max(aWidth, aHeight) > MAX_VIDEO_BIGGER_DIMEN
                || Math.min(aWidth, aHeight) > MAX_VIDEO_SMALLER_DIMEN) {
            return false;
        }
        long pixels = (long) aWidth * aHeight;
        for (int i = 0; i < sPool.size(); i++) {
            SmilPlayable p = sPool.valueAt(i);
            if (sPool.keyAt(i) != aNodeId && p instanceof SmilVideoPlayable && !p.isInvalid()) {
                SmilVideoPlayable video = (SmilVideoPlayable) p;
                pixels += (long) video.getBiggerDimen() * video.getSmallerDimen();
            }
        }
        return pixels <= MAX_VIDEO_PIXELS;
    }
}
