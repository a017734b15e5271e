/*
 * Checks camera items. A camera2 preview must sit at its region's margins and size, and the camera
 * must be opened again after a device error. An exit must return when the camera never opened. A
 * camera served only at the LEGACY level must go through the old camera API path. Nested shadows
 * fake what the device would do: JPEG quality levels, a camera busy for its first opens, and a
 * camera2 manager whose every open fails as in use. Several tests reach private fields of
 * SmilCameraPlayable by reflection, so they break if those fields are renamed.
 */
package com.sollario.smilplayer.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.CameraProfile;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.sollario.smilplayer.Host;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.widget.CameraTextureView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/** J25: a camera item previews on a CameraTextureView in its region. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayableCameraTest {

    @After
    public void tearDown() {
        // the player is paused: its engine and items stop, so none reaches the next test
        Host.perform("pause");
    }

    /** The device's JPEG qualities for the old camera API, which Robolectric doesn't give. */
    @Implements(CameraProfile.class)
    public static class DeviceCameraProfile {
        @Implementation
        protected static int native_get_num_image_encoding_quality_levels(int aCameraId) {
            // Three levels, read at indexes 0 to 2 by the method below.
            return 3;
        }

        @Implementation
        protected static int native_get_image_encoding_quality_level(int aCameraId, int aIndex) {
            // Indexes 0, 1 and 2 give qualities 70, 80 and 90.
            return 70 + 10 * aIndex;
        }
    }

    /** An old-API camera that is busy for its first two opens; the last one opened. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Post-decrement: the first two calls see 2 and 1 and throw, leaving 0. The third sees 0,
         * opens and records the camera, and later opens keep succeeding.
         */
        static int sBusy = 2;
        static Camera sOpened;

        @Implementation
        protected static Camera open(int aCameraId) {
            if (sBusy-- > 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            sOpened = ShadowCamera.open(aCameraId);
            return sOpened;
        }
    }

    /** A camera2 device in use by another client: every open throws CameraAccessException. */
    @Implements(CameraManager.class)
    public static class InUseCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String aCameraId, CameraDevice.StateCallback aCallback,
                Executor aExecutor, int aUid, int aOomScoreOffset, int aRotationOverride) {
            // CameraAccessException is checked and this method doesn't declare it; sneakyThrow
            // lets it through unchanged.
            return PlayableCameraTest.<RuntimeException>sneakyThrow(new CameraAccessException(CameraAccessException.CAMERA_IN_USE));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> CameraDevice sneakyThrow(Throwable aThrowable) throws E {
        // The cast to E is erased at run time, so the original throwable leaves as it is. The
        // CameraDevice return type only lets callers write the call in a return statement, since
        // it never returns.
        throw (E) aThrowable;
    }

    /** Camera "0" as one that camera2 serves only at the LEGACY level: the old camera API previews it. */
    private static void legacyCamera() {
        // Tests that use this wait on SmilCameraApi1Playable rather than SmilCameraPlayable.
        Host.camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    /** A SMIL document: the camera for that long, then an image in its region. */
    private static String cameraThenImage(PlayableSite aSite, String aDur) throws Exception {
        // A 64 by 36 image, shown in the camera's region once the camera item's duration ends.
        aSite.png("after.png", 64, 36, 0x000000);
        return aSite.smil("j25s.smil", "<region id=\"c\" left=\"960\" top=\"540\" width=\"640\" height=\"360\"/>",
                "<seq><ref src=\"camera:0\" region=\"c\" fit=\"fill\" dur=\"" + aDur + "\"/>"
                        + "<img src=\"after.png\" region=\"c\" dur=\"30s\"/></seq>");
    }

    private static boolean previewing() {
        // Null until the camera playable enters the pool, so a check before that returns false.
        SmilPlayable camera = PlayableSite.pooled(SmilCameraPlayable.class);
        // the camera's own state: 2 once the preview's repeating request runs
        return camera != null && (int) ReflectionHelpers.getField(camera, "mState") == 2;
    }

    @Test
    public void cameraPreviewsInItsRegion() throws Exception {
        PlayableSite site = new PlayableSite();
        Host.launch(site.smil("j25.smil", "<region id=\"c\" left=\"960\" top=\"540\" width=\"640\" height=\"360\"/>",
                "<ref src=\"camera:0\" region=\"c\" fit=\"fill\" dur=\"60s\"/>"), null);
        assertTrue(PlayableSite.runUntil(PlayableCameraTest::previewing, 20000));

        CameraTextureView view = (CameraTextureView) PlayableSite.pooled(SmilCameraPlayable.class).getActivityView();
        assertSame(PlayerActivity.getRootView(), view.getParent());
        // The region's left, top, width and height (960, 540, 640 and 360) must reach the view's
        // layout parameters unchanged.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(960, lp.leftMargin);
        assertEquals(540, lp.topMargin);
        assertEquals(640, lp.width);
        assertEquals(360, lp.height);
        site.stop();
    }

    @Test
    public void cameraOpenedAgainAfterADeviceErrorStaysValid() throws Exception {
        PlayableSite site = new PlayableSite();
        Host.launch(cameraThenImage(site, "60s"), null);
        assertTrue(PlayableSite.runUntil(PlayableCameraTest::previewing, 20000));
        SmilCameraPlayable camera = PlayableSite.pooled(SmilCameraPlayable.class);
        CameraDevice first = ReflectionHelpers.getField(camera, "mCameraDevice");
        // the device reports an error once; the playable opens the camera again
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(camera, "mStateCallback");
        // Posted on the playable's static background handler rather than called here, so the
        // callback runs on that handler.
        Handler handler = ReflectionHelpers.getStaticField(SmilCameraPlayable.class, "mBackgroundHandler");
        handler.post(() -> callback.onError(first, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE));
        // Success needs a preview again on a device object other than the one that failed.
        assertTrue(PlayableSite.runUntil(() -> previewing() && ReflectionHelpers.getField(camera, "mCameraDevice") != first, 10000));
        assertFalse(camera.isInvalid());
        site.stop();
    }

    @Test
    @Config(shadows = InUseCameraManager.class)
    public void cameraInUseIsClosedOnExit() throws Exception {
        PlayableSite site = new PlayableSite();
        Host.launch(cameraThenImage(site, "60s"), null);
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilCameraPlayable.class) != null, 20000));
        // the player exits: the camera that never opened is closed all the same
        Thread exit = new Thread(PlayableSite.pooled(SmilCameraPlayable.class)::handleExitPlayer);
        // A daemon thread, so a hang in handleExitPlayer can't keep the JVM running after the
        // test.
        exit.setDaemon(true);
        exit.start();
        exit.join(5000);
        // A thread still alive after the 5 s join means handleExitPlayer didn't return in time.
        assertFalse(exit.isAlive());
        site.stop();
    }

    @Test
    @Config(shadows = DeviceCameraProfile.class)
    public void legacyCameraStoppedAfterItsPreviewClearsTheFailureCount() throws Exception {
        legacyCamera();
        // three failed opens before this run
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the count is in place before the launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("hdmiin.fail.counts", 3).commit();
        PlayableSite site = new PlayableSite();
        Host.launch(cameraThenImage(site, "4s"), null);
        // The first wait sees the legacy playable pooled, the second sees it gone after its 4 s.
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilCameraApi1Playable.class) != null, 20000));
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilCameraApi1Playable.class) == null, 20000));
        // The default of -1 makes a removed key fail, just as a count left unchanged does.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("hdmiin.fail.counts", -1));
        site.stop();
    }

    @Test
    @Config(shadows = {DeviceCameraProfile.class, BusyCamera.class})
    public void legacyCameraStoppedWhileItsOpenIsRetriedIsReleased() throws Exception {
        legacyCamera();
        PlayableSite site = new PlayableSite();
        // the item ends while the busy camera's open is retried, every 2 s
        Host.launch(cameraThenImage(site, "1s"), null);
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilCameraApi1Playable.class) != null, 20000));
        assertTrue(PlayableSite.runUntil(() -> PlayableSite.pooled(SmilCameraApi1Playable.class) == null, 20000));
        // The third open succeeds and records the camera, which must then be released even though
        // its item already ended.
        assertTrue(PlayableSite.runUntil(() -> BusyCamera.sOpened != null && shadowOf(BusyCamera.sOpened).isReleased(), 10000));
        site.stop();
    }
}
