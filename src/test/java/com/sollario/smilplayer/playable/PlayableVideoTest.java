/*
 * Drives SMIL video items under Robolectric's shadow MediaPlayer and checks the video playable
 * that the pool holds: its view on the player's root view at its region's margins and size, its
 * volume from soundLevel, and that a live stream with no duration keeps playing. The helpers reach
 * the playable's private mMediaPlayer field by reflection and read its shadow. The pause in
 * tearDown stops the items so no playable is left in the pool for the next test.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** J20: a video item plays on its own surface in its region, at its sound level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableVideoTest {

    @After
    public void tearDown() {
        // the player is paused: its items stop and leave the pool to the next test
        Host.perform("pause");
    }

    /**
     * Reads the private mMediaPlayer field, so the player must already exist; playing checks that
     * first.
     */
    static ShadowMediaPlayer player(SmilPlayable aPlayable) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(aPlayable, "mMediaPlayer"));
    }

    static boolean playing(SmilPlayable aPlayable) {
        return aPlayable != null && ReflectionHelpers.getField(aPlayable, "mMediaPlayer") != null
                && player(aPlayable).isReallyPlaying();
    }

    /** From now on every source is a live stream, whose duration the player reports as -1. */
    static void liveStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // Each source reports a length of 600000 ms, then its duration is overwritten with -1,
            // the value a live stream gives.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(600000, 0);
            live.duration = -1;
            return live;
        });
    }

    @Test
    public void videoFileFillsItsRegionAtItsSoundLevel() throws Exception {
        PlayableSite site = new PlayableSite();
        // Robolectric decodes no video: its frame size is the retriever's, registered for the
        // copy the engine keeps (named by the content's MD5 and length).
        byte[] clip = "a clip that only its size describes here".getBytes(StandardCharsets.UTF_8);
        site.write("clip.mp4", new String(clip, StandardCharsets.UTF_8));
        // The MD5 in hex, left-padded to 32 digits, which with the byte length forms the name of
        // the engine's cached copy.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(clip)));
        DataSource copy = DataSource.toDataSource("file://" + QbicUtils.JARVIS_CACHE_DIR + "/" + md5 + "-" + clip.length + ".mp4");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        String url = site.smil("j20.smil", "<region id=\"v\" left=\"100\" top=\"50\" width=\"960\" height=\"540\"/>",
                "<video src=\"clip.mp4\" region=\"v\" fit=\"fill\" soundLevel=\"50%\" dur=\"30s\"/>");
        Host.launch(url, null);
        // Waits for the shadow player to reach STARTED, not just for the playable to appear in the
        // pool.
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilVideoPlayable.class) != null
                && player(PlayableSite.pooled(SmilVideoPlayable.class)).getState() == ShadowMediaPlayer.State.STARTED, 20000));

        SmilVideoPlayable video = PlayableSite.pooled(SmilVideoPlayable.class);
        assertFalse(video.isInvalid());
        assertSame(PlayerActivity.getRootView(), video.getActivityView().getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getActivityView().getLayoutParams();
        // The region's left 100, top 50 and 960x540 size become the view's margins and size in the
        // root FrameLayout.
        assertEquals(100, lp.leftMargin);
        assertEquals(50, lp.topMargin);
        assertEquals(960, lp.width);
        assertEquals(540, lp.height);
        // A soundLevel of 50% sets the volume to 0.5.
        assertEquals(0.5f, player(video).getLeftVolume(), 0.001f);
        site.stop();
    }

    @Test
    public void liveStreamKeepsPlaying() throws Exception {
        PlayableSite site = new PlayableSite();
        String url = site.smil("j20s.smil", "<region id=\"v\" left=\"0\" top=\"0\" width=\"640\" height=\"360\"/>",
                "<video src=\"rtsp://127.0.0.1:1/live\" region=\"v\" begin=\"2s\" dur=\"30s\"/>");
        Host.launch(url, null);
        // Set just after launch, while the 2s begin still holds the video back.
        liveStreams();
        assertTrue(PlayableSite.runUntil(() -> playing(PlayableSite.pooled(SmilVideoPlayable.class)), 20000));
        SmilVideoPlayable video = PlayableSite.pooled(SmilVideoPlayable.class);
        // Three more seconds of running: a -1 duration must neither end nor invalidate the item.
        Host.run(3000);
        assertFalse(video.isInvalid());
        assertTrue(playing(video));
        site.stop();
    }
}
