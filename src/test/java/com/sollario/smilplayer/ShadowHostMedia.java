/*
 * Gives the player media behavior Robolectric lacks. A MediaPlayer shadow reports one audio track
 * for every source. A metadata retriever shadow reports a size of 1280 by 720, but only when no
 * width or height was registered.
 */
package com.sollario.smilplayer;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for media, which Robolectric doesn't decode: as on the device's decoder, every
 * source has a sound track, and a video whose size nobody registered is 1280x720.
 */
public final class ShadowHostMedia {

    /**
     * Only a holder for the two shadow classes, never instantiated.
     */
    private ShadowHostMedia() {
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // The single track is built through reflection from the audio track type and an empty
            // MediaFormat.
            return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                    ClassParameter.from(MediaFormat.class, new MediaFormat()))};
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            // A registered value, for width or height alike, passes through unchanged; only a
            // missing one is filled in.
            if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) {
                return "1280";
            }
            if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) {
                return "720";
            }
            return value;
        }
    }
}
