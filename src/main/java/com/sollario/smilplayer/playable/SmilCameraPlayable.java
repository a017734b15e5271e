/*
 * Shows a live camera preview as a SMIL window playable: the constructor picks a preview size,
 * creates a texture view, starts a background handler thread and asks the camera service to open
 * camera "0". The open result arrives in mStateCallback. The preview session is built once the
 * device is open and the view's surface exists, by whichever of the two events comes second. A
 * one-permit semaphore is held from each open request until its callback answers, and closing
 * takes the same permit, so a close waits for a pending open. Repeated device errors retry the
 * open up to five times, then count the failure in shared preferences and either fail the player
 * or reboot; release() runs the close and thread shutdown once.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.widget.CameraTextureView;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmilCameraPlayable extends SmilWindowPlayable {
    public static final String TAG = SmilCameraPlayable.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Number of opens retried after device errors; mRetryCnt is never reset in this class, so the
     * limit covers the whole life of the playable.
     */
    private static final int INT_MAX_RETRY_CNT = 5;

    /**
     * Preference key for a persistent count of runs that used up their retries; it survives
     * restarts and reboots, so the modulo in onError can space out reboots.
     */
    private static final String STR_HDMIIN_FAIL_COUNT = "hdmiin.fail.counts";

    public static final String STR_CAPTURE = "capture";

    /**
     * Builds the playable for the bundle's "node_id", with no source URL and camera id "0".
     */
    public static final SmilCameraPlayable newInstance(Bundle aBundle,
                                                       Context aContext) {
        int nodeId = aBundle.getInt("node_id");
        return new SmilCameraPlayable(aContext, aBundle, nodeId, null, "0");
    }

    private SmilCameraPlayable(Context aContext, Bundle aBundle, int aNodeId,
                               final URL aUrlPath, String aCameraId) {
        super(aContext, aBundle, aNodeId, aUrlPath);
        // Starts invalid; only a completed setup with a non-zero smaller dimension clears the
        // flag, and any exception caught below leaves it set so the instance is released.
        mIsInvalid = true;
        mCameraId = aCameraId;
        try {
            // The size is set before the view and session exist, because
            // createCameraPreviewSessionLocked sizes the surface buffer from mSrcSize.
            setSrcSize(getCameraPreviewSize());
            Log.v(TAG, "show preview size:" + mSrcSize);
            // Field initializers run after the super constructor and before this body, so
            // mTextureView is still null here, and mSurfaceTextureListener, though declared
            // further down, is already set.
            if (mTextureView == null) {
                mTextureView = new CameraTextureView(mContext);
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
            // The handler must exist before openCamera, which gives it to the camera service for
            // all state callbacks.
            startBackgroundThread();
            openCamera();
            if (getSmallerDimen() > 0) {
                mIsInvalid = false;
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDataSource IllegalArgumentException", e);
        } catch (SecurityException e) {
            Log.e(TAG, "setDataSource SecurityException", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "setDataSource IllegalStateException", e);
        }

        // Releasing on failure closes anything the open started and stops the background thread;
        // show() then reports the item as stopped.
        if (mIsInvalid) {
            release();
        }
    }

    // Camera preview
    private AtomicBoolean mIsRelease = new AtomicBoolean(false);

    private CaptureRequest.Builder mPreviewRequestBuilder;
    private float mSoundLevel = 1;

    /**
     * Static, so every instance reads and replaces the same thread and handler:
     * startBackgroundThread overwrites them and stopBackgroundThread clears them.
     */
    private static HandlerThread mBackgroundThread = null;
    private static Handler mBackgroundHandler = null;
    private boolean isAudioTrack = false;
    /**
     * One permit. openCamera takes it, and the open's callback returns it (onOpened, or
     * onDisconnected/onError while the state is still CLOSED). closeCamera holds it for the whole
     * close.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private volatile CameraTextureView mTextureView = null;

    private String mCameraId = "0";

    /**
     * The state moves to OPENED in onOpened and to PREVIEW once the repeating request starts, then
     * to CLOSING and CLOSED in closeCamera; errors and disconnects go straight to CLOSED.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_PREVIEW = 2;
    private static final int STATE_CLOSING = 3;
    private volatile int mState = STATE_CLOSED;
    private int mRetryCnt = 0;

    private volatile CameraDevice mCameraDevice = null;
    /**
     * Guards state changes made from the handler thread and the view callbacks; the closer thread
     * writes mState and mCameraDevice without it, and both fields are volatile.
     */
    private final Object mCameraStateLock = new Object();

    /**
     * Closes the device on a separate thread and waits up to 10 s, so a close that hangs in the
     * camera service is noticed. If the state has not reached CLOSED by then, the camera service
     * is dumped and the player is failed with a close-fail code.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            synchronized (mCameraStateLock) {
                // Private monitor for the handshake with the closer thread, which notifies it
                // whether or not close() threw.
                final Object lock = new Object();
                mState = STATE_CLOSING;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // try to close camera
                            if (mCameraDevice != null) {
                                mCameraDevice.close();
                                mCameraDevice = null;
                            }
                            // Only reached when close() returned normally; if it throws, mState
                            // stays CLOSING and the waiter below treats the close as failed.
                            mState = STATE_CLOSED;
                        } catch (Exception e) {
                            Log.e(TAG, "close camera failed", e);
                        } finally {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                }, "CameraCloser").start();
                // Checking mState while holding lock prevents a lost wake-up: the closer can only
                // notify while holding lock, so it cannot do so between the check and wait(),
                // which releases it.
                synchronized (lock) {
                    try {
                        // wait for complete close, unless the closer has already done it
                        if (mState != STATE_CLOSED) {
                            lock.wait(1000 * 10);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "closeCamera interrupt: "
                            + Log.getStackTraceString(e));
                    } finally {
                        // check if camera really closed
                        if (mState != STATE_CLOSED) {
                            Log.e(TAG, "close camera failed, restart player");
                            QbicUtils.dumpCameraService();
                            // An InterruptedException from this sleep goes to the outer catch and
                            // becomes a RuntimeException; the outer finally still returns the
                            // permit.
                            Thread.sleep(1000);
                            PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_CAMERA_CLOSE_FAIL);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(
                    "Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");
            // The preview needs both an open device and an available surface; this callback and
            // onOpened each check for the other, so whichever comes second starts the session.
            synchronized(mCameraStateLock) {
                if (mState == STATE_OPENED) {
                    createCameraPreviewSessionLocked();
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Losing the surface ends the playable; returning true lets the view release the
            // SurfaceTexture itself.
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued run before the looper stops; join waits at
            // most 1 s, and the references are cleared whether or not the thread has finished.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join(1000);
                mBackgroundThread = null;
                synchronized (mCameraStateLock) {
                    mBackgroundHandler = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "stopBackgroundThread exception:", e);
                mBackgroundThread = null;
            }
        }
    }

    /**
     * Chooses the preview size. On HDMI-in devices, a resolution setting of "3" gives 720x480 and
     * "2" gives 1280x720; otherwise it takes the first size the camera lists for SurfaceTexture
     * output. If no size is listed or access fails, the size of the region rectangle is used
     * instead.
     */
    private Size getCameraPreviewSize() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // An unknown camera id throws IllegalArgumentException here; this method does not
            // catch it, so it reaches the constructor's handler.
            CameraCharacteristics character = manager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = character.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size previewSizes[] = map.getOutputSizes(SurfaceTexture.class);
            if (QbicUtils.supportHdmiinDisplay()) {
                String hdmiInResolution = QbicUtils.getHdmiinResolution();
                if ("3".equals(hdmiInResolution)) {
                    // select 480p
                    return new Size(720, 480);
                } else if ("2".equals(hdmiInResolution)) {
                    // select 720p
                    return new Size(1280, 720);
                }else{
                    if (previewSizes.length > 0) {
                        return previewSizes[0];
                    }
                }
            } else {
                if (previewSizes.length > 0) {
                    return previewSizes[0];
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "getCameraPreviewSize e:" + e.getMessage());
        }
        Log.e(TAG, "getCameraPreviewSize error");
        Rect regionRect = getRegionRect(null);
        return new Size(regionRect.width(), regionRect.height());

    }

    /**
     * CameraDevice.StateCallback is called when a CameraDevice changes its state.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            synchronized (mCameraStateLock) {
                // The permit is returned under the same lock that stores the device, so a waiting
                // closeCamera, which takes the permit and then this lock, always sees
                // mCameraDevice set.
                mState = STATE_OPENED;
                mCameraOpenCloseLock.release();
                mCameraDevice = cameraDevice;

                // Start the preview session if the TextureView has been set up already.
                if (mTextureView.isAvailable()) {
                    createCameraPreviewSessionLocked();
                }
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG, "camera is closed");
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d(TAG, "camera is disconnected");
            // A disconnect is not retried: it logs a playback error and releases the playable.
            mIsInvalid = true;
            playLogStart();
            eventLogMediaPlaybackError();
            playLogEnd("unknown");
            synchronized (mCameraStateLock) {
                // the permit is still held only while the open is pending: onOpened returns it
                if (mState == STATE_CLOSED) {
                    mCameraOpenCloseLock.release();
                }
                mState = STATE_CLOSED;
                cameraDevice.close();
                mCameraDevice = null;
            }
            // By now mCameraDevice is null, so the closer thread started through release() only
            // sets the state to CLOSED.
            release();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, "Received camera device error: " + error);

            boolean isRetryOpen = false;

            synchronized (mCameraStateLock) {
                // the permit is still held only while the open is pending: onOpened returns it
                if (mState == STATE_CLOSED) {
                    mCameraOpenCloseLock.release();
                }
                mState = STATE_CLOSED;
                cameraDevice.close();
                mCameraDevice = null;
            }
            // No retry once release() has begun, so a playable that is being closed does not
            // reopen the camera.
            if (!mIsRelease.get()) {
                mRetryCnt++;
                if (mRetryCnt <= INT_MAX_RETRY_CNT) {
                    Log.v(TAG, "retry:" + mRetryCnt + " open camera");
                    isRetryOpen = true;
                    // This runs on the background handler thread, or on the thread of a failed
                    // preview session, so the retry can block it for up to 2.5 s waiting for the
                    // open lock.
                    openCamera();
                }
            }
            if (!isRetryOpen) {
                // Only an error that is not retried leaves the playable invalid.
                mIsInvalid = true;
                playLogStart();
                eventLogMediaOpenError();
                playLogEnd("unknown");
            }
            // Errors one to five each retry; the sixth and every later error skip the retry and
            // land here, because mRetryCnt keeps growing.
            if (mRetryCnt > INT_MAX_RETRY_CNT) {
                Log.e(TAG, "retry cnt exceed cnt:" + mRetryCnt);
                QbicUtils.dumpCameraService();
                try {
                    Thread.sleep(1000);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.getPlayerActivity());
                    // The stored count grows once per exhausted run: a stored 4 becomes 5 and
                    // reboots the device, while a stored 5 becomes 6 and only fails the player.
                    long countOfFail = sp.getLong(STR_HDMIIN_FAIL_COUNT, 0) + 1;
                    // commit() writes synchronously, so the count is on disk before a possible
                    // reboot.
                    sp.edit().putLong(STR_HDMIIN_FAIL_COUNT, countOfFail).commit();
                    // reboot device every 5 times
                    if (countOfFail % 5 == 0) {
                        PowerManager powerManager = (PowerManager) PlayerActivity.getPlayerActivity().getSystemService(Context.POWER_SERVICE);
                        powerManager.reboot("reboot for camera open failed cnt:" + countOfFail);
                    } else {
                        PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_CAMERA_CLOSE_FAIL);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onError:" + Log.getStackTraceString(e));
                }
            }
        }
    };

    /**
     * Start a background thread and its Handler.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        synchronized (mCameraStateLock) {
            // The handler is set under mCameraStateLock, the same lock under which
            // stopBackgroundThread clears it.
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    /**
     * Tries to open a {@link CameraDevice}. The result is listened by
     * `mStateCallback`.
     */
    private void openCamera() {
        Log.v(TAG, "openCamera");
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits at most 2.5 s for the permit, which a pending open or a running close holds; a
            // timeout throws a plain RuntimeException, which none of the constructor's catch
            // clauses matches.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Callbacks for this open run on mBackgroundHandler; a SecurityException, for example
            // from a missing camera permission, propagates to the caller.
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // no state callback comes for this open to return the permit
            mCameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Callers hold mCameraStateLock and have checked both that the state is OPENED and that the
     * surface is available, so mCameraDevice and the texture exist.
     */
    private void createCameraPreviewSessionLocked() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Sizing the buffer to mSrcSize makes the camera deliver frames at the chosen preview
            // size rather than at the view's size.
            texture.setDefaultBufferSize(mSrcSize.getWidth(), mSrcSize.getHeight());
            Surface surface = new Surface(texture);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mCameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            synchronized (mCameraStateLock){
                                // The device may have been closed or have failed while the session
                                // was being configured; the session is then left without a
                                // request.
                                if (mCameraDevice == null) {
                                    return;
                                }
                                // When the session is ready, we start displaying the preview.
                                try {
                                    // No capture callback is given: frames go only to the texture
                                    // surface, repeating until the session or the device closes.
                                    cameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                            null, mBackgroundHandler);
                                    mState = STATE_PREVIEW;
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // A configuration failure is only logged; the state stays OPENED and
                            // no retry follows.
                            Log.e(TAG, "Failed to configure camera.");
                        }
                    }, mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            // onError is called while mCameraStateLock is still held; its own synchronized blocks
            // re-enter that lock.
            Log.v(TAG, "createCameraPreviewSessionLocked: e:" + e.getMessage());
            // as a device error: the camera is closed and opened again, or the failure reported
            mStateCallback.onError(mCameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        }
    }

    @Override
    public View getActivityView() {
        return mTextureView;
    }

    @Override
    public void start() {
        Log.v(TAG, "start() " + mNodeId + " invalid:" + mIsInvalid);
        super.start();
    }

    @Override
    public void show() {
        Log.v(TAG, "show() " + mNodeId + " invalid:" + mIsInvalid);
        super.show();

        // An instance whose setup failed or whose camera was lost reports itself stopped as soon
        // as it is shown.
        if (mIsInvalid) {
            sendMediaStop();
        }
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop() " + mNodeId  + " invalid:" + mIsInvalid);
        // Only a run that reached the preview without using up its retries clears the stored fail
        // count, so the reboot spacing starts over after a good session.
        if (mRetryCnt <= INT_MAX_RETRY_CNT && mState == STATE_PREVIEW) {
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.getPlayerActivity());
                long countOfFail = sp.getLong(STR_HDMIIN_FAIL_COUNT, 0);
                if (countOfFail > 0) {
                    sp.edit().putLong(STR_HDMIIN_FAIL_COUNT, 0).commit();
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        // The camera is closed and the thread stopped before the parent's stop logic runs.
        release();
        super.stop();
    }

    @Override
    public void handleHdmiBlack() {

    }

    @Override
    public void handleExitPlayer(){
        release();
    }

    private void release() {
        // compareAndSet makes the close and the thread shutdown run once, even though release() is
        // reached from the constructor, stop(), handleExitPlayer(), the surface listener and
        // onDisconnected.
        if (mIsRelease.compareAndSet(false, true)) {
            closeCamera();
            stopBackgroundThread();
        }
    }

    public boolean isAudioTrackExist() {
        // Always false: isAudioTrack is set only by its initializer.
        return this.isAudioTrack;
    }

    @Override
    public boolean hasActivityView() {
        // The playable always supplies a view, the camera texture view returned by
        // getActivityView().
        return true;
    }

}
