/*
 * Checks audio levels through the player's pooled playables. A 40% soundLevel must give a left
 * volume of 0.4. The volume must drop to 0 while a video item is pooled and return to 0.4 after it
 * leaves. An audio stream of unknown length must still be valid and playing 3 s after it starts.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.smilplayer.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J21: an audio item plays at its sound level, muted while a video with sound plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableAudioTest {

    @After
    public void tearDown() {
        // the player is paused: its items stop and leave the pool to the next test
        Host.perform("pause");
    }

    /**
     * Returns -1 when no audio is pooled, which matches none of the levels the tests wait for.
     */
    private static float audioVolume() {
        SmilPlayable audio = PlayableSite.pooled(SmilAudioPlayable.class);
        return audio == null ? -1 : PlayableVideoTest.player(audio).getLeftVolume();
    }

    @Test
    public void audioMutedUnderVideoWithSoundThenUnmuted() throws Exception {
        PlayableSite site = new PlayableSite();
        site.wav("tone.wav");
        String url = site.smil("j21.smil", "<region id=\"v\" left=\"0\" top=\"0\" width=\"640\" height=\"360\"/>",
                "<par><audio src=\"tone.wav\" soundLevel=\"40%\" dur=\"30s\"/>"
                        + "<video src=\"rtsp://127.0.0.1:1/live\" region=\"v\" begin=\"3s\" dur=\"3s\"/></par>");
        Host.launch(url, null);
        // 40% becomes 0.4; the tolerance absorbs float rounding.
        assertTrue(PlayableSite.runUntil(() -> Math.abs(audioVolume() - 0.4f) < 0.001f, 20000));
        // The video begins at 3 s and lasts 3 s, so the muted level is checked while it is pooled.
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilVideoPlayable.class) != null && audioVolume() == 0f, 10000));
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilVideoPlayable.class) == null
                && Math.abs(audioVolume() - 0.4f) < 0.001f, 10000));
        site.stop();
    }

    @Test
    public void audioStreamOfUnknownLengthKeepsPlaying() throws Exception {
        PlayableSite site = new PlayableSite();
        site.wav("live.wav");
        String url = site.smil("j21s.smil", "", "<audio src=\"live.wav\" begin=\"2s\" dur=\"30s\"/>");
        Host.launch(url, null);
        // Called after the launch and before waiting for the audio, which begins at 2 s.
        PlayableVideoTest.liveStreams();
        assertTrue(PlayableSite.runUntil(() -> PlayableVideoTest.playing(PlayableSite.pooled(SmilAudioPlayable.class)), 20000));
        SmilAudioPlayable audio = PlayableSite.pooled(SmilAudioPlayable.class);
        // After three more seconds, the same playable must still be valid and playing.
        Host.run(3000);
        assertFalse(audio.isInvalid());
        assertTrue(PlayableVideoTest.playing(audio));
        site.stop();
    }
}
