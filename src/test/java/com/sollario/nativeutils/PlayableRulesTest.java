/*
 * Tests QbicSmilPlayablePool's video admission and getPool copy, the class
 * QbicSmilPlayableUtils.createQbicSmilPlayable picks for a node, and SMARTAPI_COMMAND.fromName.
 * Each case builds a Bundle describing a node; mNodeId numbers them from 1, and tearDown empties
 * the static pool so no entries carry over between tests.
 */
package com.sollario.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.sollario.nativeutils.QbicSmilUtils.SMARTAPI_COMMAND;
import com.sollario.smilplayer.playable.SmilAudioPlayable;
import com.sollario.smilplayer.playable.SmilCameraApi1Playable;
import com.sollario.smilplayer.playable.SmilCameraPlayable;
import com.sollario.smilplayer.playable.SmilImagePlayable;
import com.sollario.smilplayer.playable.SmilPlayable;
import com.sollario.smilplayer.playable.SmilRestApiPlayable;
import com.sollario.smilplayer.playable.SmilVideoPlayable;
import com.sollario.smilplayer.playable.SmilWebPlayable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

/** The pool's video rule and copy, the factory's choice of playable, SMARTAPI_COMMAND.fromName. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so ids restart at 1; videosShareTheDecoderBudget relies
     * on its first two videos being nodes 1 and 2.
     */
    private int mNodeId = 1;

    @After
    public void tearDown() {
        QbicSmilPlayablePool.clear();
    }

    private Bundle bundle(String tag, String src, String type, int w, int h) {
        Bundle b = new Bundle();
        b.putInt("node_id", mNodeId++);
        b.putString("tag", tag);
        b.putString("src", src);
        // With no type the factory must infer from src or tag.
        if (type != null) {
            b.putString("type", type);
        }
        b.putIntArray("start_point", new int[]{0, 0});
        // Rect is {0, 0, w, h}, and the pool weighs video size from this region.
        b.putIntArray("rect", new int[]{0, 0, w, h});
        return b;
    }

    /** A streamed video takes its region's size, so the region sets the size the pool weighs. */
    private SmilPlayable pooledVideo(int w, int h) {
        // Every data source reports a 30000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Bundle b = bundle("video", "rtsp://127.0.0.1/live", null, w, h);
        SmilPlayable p = QbicSmilPlayableUtils.createQbicSmilPlayable(b, mContext);
        QbicSmilPlayablePool.put(b.getInt("node_id"), p);
        return p;
    }

    @Test
    public void videosShareTheDecoderBudget() {
        for (int i = 0; i < 4; i++) {
            assertFalse(pooledVideo(1920, 1080).isInvalid());
        }
        assertTrue(pooledVideo(1920, 1080).isInvalid());
        assertFalse(QbicSmilPlayablePool.isNewVideoAvailable(99, 1280, 720));
        // a node's own pooled video and invalid videos take no share
        assertTrue(QbicSmilPlayablePool.isNewVideoAvailable(1, 1920, 1080));
        // Invalidating node 2's video frees its share, so a full-HD video fits again.
        QbicSmilPlayablePool.get(2).setInvalid();
        assertTrue(QbicSmilPlayablePool.isNewVideoAvailable(99, 1920, 1080));
    }

    @Test
    public void videoFrameLimitInEitherOrientation() {
        // Worked limits: 2160x4096 passes, a 4097 side fails, and 2161x2161 fails because both
        // sides exceed 2160; the long side may be up to 4096 and the short side up to 2160, in
        // either orientation.
        assertTrue(QbicSmilPlayablePool.isNewVideoAvailable(1, 2160, 4096));
        assertFalse(QbicSmilPlayablePool.isNewVideoAvailable(1, 4097, 1000));
        assertFalse(QbicSmilPlayablePool.isNewVideoAvailable(1, 2161, 2161));
    }

    @Test
    public void poolCopyLetsCallersRemoveWhileIterating() {
        for (int i = 1; i <= 3; i++) {
            QbicSmilPlayablePool.put(i, QbicSmilPlayableUtils.createQbicSmilPlayable(
                    bundle("ref", "smartapi:screen_off", null, 10, 10), mContext));
        }
        // With a live map, each remove would shift the indexes: after removing index 0 and then
        // index 1, size 1 ends the loop with seen = 2. Seeing 3 shows getPool returned a separate
        // map.
        SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
        int seen = 0;
        for (int i = 0; i < map.size(); i++) {
            QbicSmilPlayablePool.remove(map.get(map.keyAt(i)).getNodeId());
            seen++;
        }
        assertEquals(3, seen);
        assertEquals(0, QbicSmilPlayablePool.getPool().size());
    }

    private Class<?> made(String tag, String src, String type) {
        SmilPlayable p = QbicSmilPlayableUtils.createQbicSmilPlayable(bundle(tag, src, type, 320, 240), mContext);
        return p == null ? null : p.getClass();
    }

    @Test
    public void factoryChoosesByTagProtocolTypeExtensionThenTag() {
        // prefetch yields no playable, even with an image type.
        assertNull(made("prefetch", "http://127.0.0.1/a.png", "image/png"));
        // The adapi: scheme decides before any type or tag.
        assertEquals(SmilRestApiPlayable.class, made("ref", "adapi:led_bars", null));
        // The type decides when the URL has no extension.
        assertEquals(SmilImagePlayable.class, made("ref", "http://127.0.0.1/a", "image/png"));
        // An audio type wins over the video tag.
        assertEquals(SmilAudioPlayable.class, made("video", "http://127.0.0.1/a", "audio/mpeg"));
        // The .wgt extension is found despite the query string.
        SmilPlayable widget = QbicSmilPlayableUtils.createQbicSmilPlayable(
                bundle("ref", "http://127.0.0.1/w.wgt?x=1", null, 320, 240), mContext);
        assertTrue(((SmilWebPlayable) widget).isWidget());
        assertFalse(((SmilWebPlayable) QbicSmilPlayableUtils.createQbicSmilPlayable(
                bundle("text", "http://127.0.0.1/page", null, 320, 240), mContext)).isWidget());
        // A ref with an http URL, no type and no extension gets no playable, although a text tag
        // gets a web one.
        assertNull(made("ref", "http://127.0.0.1/page", null));
    }

    @Test
    public void cameraThroughCamera2UnlessLegacy() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.PRIVATE, new android.util.Size(1280, 720)).build());
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(manager).addCamera("0", c);
        assertEquals(SmilCameraPlayable.class, made("ref", "camera:0", null));
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // The registered characteristics object is changed in place, so LEGACY now makes the
        // factory choose the Camera API 1 playable.
        assertEquals(SmilCameraApi1Playable.class, made("ref", "camera:0", null));
    }

    @Test
    public void smartApiLongerNameWinsOverItsPrefix() {
        // fromName must match the longer names exactly instead of stopping at the "reboot" prefix.
        assertEquals(SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE, SMARTAPI_COMMAND.fromName("reboot_mode"));
        assertEquals(SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_TIME, SMARTAPI_COMMAND.fromName("reboot_time"));
        assertEquals(SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT, SMARTAPI_COMMAND.fromName("reboot"));
    }
}
