/*
 * Shows a live feed from camera 0 through the android.hardware.Camera API on a CameraTextureView,
 * as a window playable. The constructor picks a preview size from camera2 characteristics or the
 * HDMI-in setting. It then posts the open to one background handler thread shared by every
 * instance, so opens and closes run there in the order they were posted. The preview starts once
 * the camera is open and the texture surface is available, whichever happens last, and mState
 * under mCameraStateLock decides which. Camera errors close and reopen the camera up to five times
 * per playable; after that, a failure count kept in shared preferences either fails playback or,
 * on every fifth count, reboots the device, and a stop after a working preview resets that count.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.CameraProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.widget.CameraTextureView;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmilCameraApi1Playable extends SmilWindowPlayable {
    public static final String TAG = SmilCameraApi1Playable.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final String STR_CAPTURE = "capture";
    private static final int INT_MAX_RETRY_CNT = 5;
    /**
     * Shared-preferences key for the persisted count of failures that reached
     * handleOpenCameraFail; being stored on disk, it outlasts player restarts and reboots.
     */
    private static final String STR_HDMIIN_FAIL_COUNT = "hdmiin.fail.counts";

    /**
     * Set once by release; after that the error callback stops reopening and handleHdmiBlack does
     * nothing.
     */
    private AtomicBoolean mIsRelease = new AtomicBoolean(false);
    /**
     * Static, so every instance queues its camera work on the same thread, and a new playable's
     * open waits behind an earlier one's close.
     */
    private static HandlerThread sCameraThread = null;
    private static Handler sCameraHandler = null;

    private boolean isAudioTrack = false;
    /**
     * Volatile because the open loop on the camera thread reads it to check surface availability.
     */
    private volatile CameraTextureView mTextureView = null;

    /**
     * Camera2 lookups use this id as a string, while Camera.open, CamcorderProfile and
     * CameraProfile parse it as an int.
     */
    private String mCameraId = "0";

    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_PREVIEW = 2;
    private static final int STATE_CLOSING = 3;
    /**
     * Written on the camera thread and the UI thread; the transitions that start a preview happen
     * under mCameraStateLock, while stop and closeCamera read it without the lock, relying on
     * volatile for visibility.
     */
    private volatile int mState = STATE_CLOSED;
    private int mRetryCnt = 0;

    public static final SmilCameraApi1Playable newInstance(Bundle aBundle, Context aContext) {
        int nodeId = aBundle.getInt("node_id");
        return new SmilCameraApi1Playable(aContext, aBundle, nodeId, null, "0");
    }

    private SmilCameraApi1Playable(
            Context aContext,
            Bundle aBundle,
            int aNodeId,
            URL aUrlPath,
            String aCameraId) {
        super(aContext, aBundle, aNodeId, aUrlPath);

        // Stays invalid unless setup below finishes and the size check passes; an invalid playable
        // is released right away and show reports it stopped.
        mIsInvalid = true;
        mCameraId = aCameraId;

        try {
            setSrcSize(getCameraPreviewSize());
            Log.v(TAG, "show preview size:" + mSrcSize);

            if (mTextureView == null) {
                mTextureView = new CameraTextureView(mContext);
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }

            // The open is only posted, so the constructor returns before the camera is open; the
            // preview starts later from the camera thread or the surface callback.
            startCameraThread();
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

        if (mIsInvalid) {
            release();
        }
    }

    /**
     * Assigned on the camera thread by open and close but read from other threads too, hence
     * volatile.
     */
    private volatile Camera mCamera = null;
    /**
     * Closing runs on the shared camera thread, so it is ordered after any open already posted
     * there. Unless the playable is released, it does nothing, and leaves mState unchanged, when
     * no camera is held; a released one also closes the camera that a pending open brings.
     */
    private void closeCamera(boolean isSync) {
        // A fresh monitor per call, used only so the posted close can wake this caller when isSync
        // is true.
        final Object lock = new Object();
        if (mCamera != null || mIsRelease.get()) {
            synchronized(mCameraStateLock) {
                // Marked closing before the runnable runs, so a synchronous waiter sees a state
                // other than closed until the camera thread finishes, and the surface callback,
                // which needs opened, cannot start a preview meanwhile.
                mState = STATE_CLOSING;
            }

            sCameraHandler.post(new Runnable( ) {
                public void run( ) {
                    try {
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.setErrorCallback(null);
                            mCamera.release();
                            mCamera = null;
                        }

                        synchronized(mCameraStateLock) {
                            mState = STATE_CLOSED;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "close camera failed", e);
                    } finally {
                        // Notifies from finally so the waiter wakes even when stopping or
                        // releasing throws; mState then is not closed and the waiter takes the
                        // failure path.
                        if (isSync) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                }
            });

            // 等close camera 完全结束
            if (isSync) {
                synchronized (lock) {
                    try {
                        // The runnable sets closed before it notifies under this same monitor, so
                        // a close that already finished skips the wait.
                        if (mState != STATE_CLOSED) {
                            lock.wait(10000);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "closeCamera interrupt: " + Log.getStackTraceString(e));
                    } finally {
                        // Whether woken, timed out after 10 s or interrupted, a camera still not
                        // closed is logged as a media open error and playback fails with the
                        // camera-close code.
                        if (mState != STATE_CLOSED) {
                            Log.e(TAG, "close camera failed, restart player");
                            QbicUtils.dumpCameraService();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playLogStart();
                            eventLogMediaOpenError();
                            playLogEnd("unknown");
                            PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_CAMERA_CLOSE_FAIL);
                        }
                    }
                }
            }
        }
    }
        
    /**
     * With HDMI-in display support, resolution setting "3" gives 720x480 and "2" gives 1280x720;
     * any other setting, or no HDMI-in support, takes the first size camera2 lists for
     * SurfaceTexture output. If camera access fails or no size is listed, the region rectangle's
     * size is used, e.g. a 1920x1080 region gives Size(1920, 1080).
     */
    private Size getCameraPreviewSize() {
        CameraManager manager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics character = manager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = character.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            
            if (DEBUG) {
                for (int i = 0; i < previewSizes.length; i++) {
                     Log.d(TAG, "get preview size:" + previewSizes[i]);
                }
            }

            if (QbicUtils.supportHdmiinDisplay()) {
                String pixel = QbicUtils.getHdmiinResolution();
                if ("3".equals(pixel)) {
                    return new Size(720, 480);
                } else if ("2".equals(pixel)) {
                    return new Size(1280, 720);
                } else {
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
             Log.e(TAG, "getCameraPreviewSize e:"+e.getMessage());
        }
        Log.e(TAG, "getCameraPreviewSize error");
        Rect region = getRegionRect(null);
        return new Size(region.width(), region.height());
    }        

    /**
     * Maps the same resolution setting to a camcorder quality: "2" to 720P, "3" to 480P, anything
     * else 1080P. Only the profile's frame rate is used, and only when the camera lists no preview
     * fps ranges.
     */
    private CamcorderProfile getCamcorderProfile() {
        // camcorder Quality
        int quality;
        String resolution = QbicUtils.getHdmiinResolution();
        quality = CamcorderProfile.QUALITY_1080P;
        if ("2".equals(resolution)) {
            quality = CamcorderProfile.QUALITY_720P;
        } 
        if ("3".equals(resolution)) {
            quality = CamcorderProfile.QUALITY_480P;
        } 
        Log.v(TAG, "getCamcorderProfile Quality:"+quality);
        return CamcorderProfile.get(Integer.parseInt(mCameraId), quality);
    }
    
    /**
     * Returns the last listed range as {min, max}, in Camera API units of frames per second times
     * 1000, e.g. {15000, 30000}; an empty array tells the caller to fall back to the profile frame
     * rate.
     */
    private static int[] getMaxPreviewFpsRange(Camera.Parameters params) {
        List<int[]> frameRates = params.getSupportedPreviewFpsRange();
        if (frameRates != null && frameRates.size() > 0) {
            // Return the last element.
            return frameRates.get(frameRates.size() - 1);
        }
        return new int[0];
    }

    private static final double ASPECT_TOLERANCE = 0.001;
    /**
     * Picks the widest size whose width/height is within 0.001 of targetRatio, else the widest of
     * all; null for a null list. Example: target 720/480 = 1.5 with sizes 1920x1080 (1.7778) and
     * 2592x1944 (1.3333) matches neither, so 2592x1944 is returned; target 1.7778 would give
     * 1920x1080.
     */
    public static Camera.Size getOptimalVideoSnapshotPictureSize(
            List<Camera.Size> sizes, double targetRatio) {
        // Use a very small tolerance because we want an exact match.
       
        if (sizes == null) return null;
        
        Camera.Size optimalSize = null;
        // Try to find a size match aspect ratio and has the largest width
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (optimalSize == null || size.width > optimalSize.width) {
                optimalSize = size;
            }
        }

        // Cannot find one that matches the aspect ratio.
        // Ignore the requirement.
        if (optimalSize == null) {

            Log.w(TAG, "No picture size match the aspect ratio");
            for (Camera.Size size : sizes) {
                if (optimalSize == null || size.width > optimalSize.width) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }
    
    /**
     * Both callers hold mCameraStateLock and have checked that the camera is opened and the
     * texture available. Any exception is only logged, which leaves mState at opened rather than
     * preview, and that keeps stop from resetting the failure count.
     */
    private void createCameraPreviewSessionLocked() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            
            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(mSrcSize.getWidth(), mSrcSize.getHeight());
            
            if (mCamera!=null) {
                Camera.Parameters parameter = mCamera.getParameters();
                parameter.setPreviewSize(mSrcSize.getWidth(), mSrcSize.getHeight());
                // Registered on each preview start, so errors from this camera go to the
                // close-and-reopen path in mErrCallback.
                mCamera.setErrorCallback(mErrCallback);           

                //frame
                int[] fpsRange = getMaxPreviewFpsRange(parameter);
                if (fpsRange.length > 0) {
                    // Index 0 is the minimum and index 1 the maximum of the chosen range.
                    parameter.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                } else {
                    parameter.setPreviewFrameRate(getCamcorderProfile().videoFrameRate);
                }
               
                // Raw parameter keys set by string; stabilization is only requested when the
                // camera reports support for it.
                parameter.set("recording-hint", "true");
                
                // Enable video stabilization if supported.
                String vstabSupported = parameter.get("video-stabilization-supported");
                if ("true".equals(vstabSupported)) {
                    parameter.set("video-stabilization", "true");
                }
                
                // Set picture size.    
                List<Camera.Size> supportedPictureSizes = parameter.getSupportedPictureSizes();
                // For a 1280x720 source the target is 1.7778, so a 16:9 picture size is preferred.
                double aspectRatio = (double) mSrcSize.getWidth() / mSrcSize.getHeight();
                Camera.Size optimalSize = getOptimalVideoSnapshotPictureSize(supportedPictureSizes, aspectRatio);
                Camera.Size original = parameter.getPictureSize();
                // Camera.Size equality compares width and height, so the picture size is only set
                // when it differs.
                if (!original.equals(optimalSize)) {
                    parameter.setPictureSize(optimalSize.width, optimalSize.height);
                }
                Log.v(TAG, "Video snapshot size is " + optimalSize.width + "x" + optimalSize.height);
    
                // Set JPEG quality.
                int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(Integer.parseInt(mCameraId),
                        CameraProfile.QUALITY_HIGH);
                parameter.setJpegQuality(jpegQuality);

                // Parameters go in before the texture is attached and the preview starts; mState
                // becomes preview only if startPreview returns without throwing.
                mCamera.setParameters(parameter);
                mCamera.setPreviewTexture(texture);
                Log.v(TAG, "createCameraPreviewSessionLocked -- startPreview");
                mCamera.startPreview();
                mState = STATE_PREVIEW;
            }
        }  catch (Exception e) {
            Log.e(TAG, "createCameraPreviewSessionLocked err:"+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Runs on the camera thread, since Camera API 1 delivers callbacks to the looper of the thread
     * that called open; the close and open it posts therefore run after it returns, close first.
     */
    private Camera.ErrorCallback mErrCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            Log.e(TAG, "Camera errorCallback err:" + error);
            boolean isRetryOpen = false;

            // Not synchronous: a waiting close would block the very thread that has to run it,
            // until the 10 s timeout.
            closeCamera(false);

            // 失败尝试重开camera    
            if (!mIsRelease.get()) {    
                // mRetryCnt belongs to the playable and only goes up here. A sixth error stops
                // reopening and hands over to handleOpenCameraFail.
                mRetryCnt++;
                if (mRetryCnt <= INT_MAX_RETRY_CNT) {           
                    Log.v(TAG, "retry:"+mRetryCnt+" open camera");
                    isRetryOpen = true;
                    openCamera();    
                }    
            }

            // An error that leads to no reopen, because the playable is released or its retries
            // are spent, is logged as a media open error.
            if (!isRetryOpen) { 
                playLogStart();
                eventLogMediaOpenError();
                playLogEnd("unknown");
            }

            // True from the sixth counted error on; handleOpenCameraFail then runs here on the
            // camera thread, including its 1 s sleep.
            if (mRetryCnt > INT_MAX_RETRY_CNT) {
                Log.e(TAG, "retry cnt exceed cnt:"+mRetryCnt);
                handleOpenCameraFail();
            }
        }
    };    
    
    /**
     * Guards the mState changes that decide the preview start, so the camera-thread open and the
     * UI-thread surface callback can neither both start it nor both miss it.
     */
    private final Object mCameraStateLock = new Object();
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");
            synchronized(mCameraStateLock) {
                // Starts the preview only if the open already finished; otherwise the open loop
                // starts it when it sees the texture available.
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
            // Releasing here closes the camera before its texture goes away; returning true lets
            // the TextureView release the SurfaceTexture itself.
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private  void startCameraThread() {
        // Created on first use and reused by later instances; the handler is bound to this
        // thread's looper, so every post runs there in order.
        if (sCameraThread == null) {
            sCameraThread = new HandlerThread("CameraBackground");
            sCameraThread.start();
        }

        if (sCameraHandler == null) {
            sCameraHandler = new Handler(sCameraThread.getLooper());
        }
    }

    // 开关camera service失败处理
    private void handleOpenCameraFail() {
        // Dumps the camera service state and sleeps 1 s on the calling thread, then bumps the
        // persisted count with commit, which writes synchronously so the count is stored before
        // any reboot. Counts 1 to 4 fail playback; count 5, and every multiple of 5 after it,
        // reboots instead. Any exception is only logged.
        try {
            QbicUtils.dumpCameraService();
            Thread.sleep(1000);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                    PlayerActivity.getPlayerActivity());
            long count = sp.getLong(
                    STR_HDMIIN_FAIL_COUNT, 0) + 1;
            sp.edit().putLong(
                    STR_HDMIIN_FAIL_COUNT, count).commit();
            if (count%INT_MAX_RETRY_CNT==0) {
                // reboot
                PowerManager pm = (PowerManager) PlayerActivity.getPlayerActivity()
                        .getSystemService(Context.POWER_SERVICE);
                pm.reboot("reboot for camera open failed cnt:" + count);
            } else {
                PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_CAMERA_CLOSE_FAIL);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleOpenCameraFail:"+Log.getStackTraceString(e));
        }
    }
    // camera open 失败，重试5次, 仍失败则交给handleOpenCameraFail处理
    private void openCamera() {
        Log.v(TAG, "openCamera");
        // All attempts run on the camera thread. Each failed attempt sleeps 2 s, so after five
        // failures (about 10 s) the thread moves on to handleOpenCameraFail and any later close or
        // open posted there waits its turn.
        sCameraHandler.post(new Runnable( ) {
            public void run( ) {
                int retryCnt = 0;
                // The loop ends once a camera is held, so an open posted while one is held does
                // nothing; retryCnt is local to this posted attempt and separate from mRetryCnt.
                while (mCamera==null) {
                    if (retryCnt < INT_MAX_RETRY_CNT) {
                        try {
                            if (mCamera == null) {
                                Log.v(TAG, "openCamera Id:"+mCameraId);
                                mCamera = Camera.open(Integer.parseInt(mCameraId));
                                if (mCamera != null) {
                                    synchronized(mCameraStateLock) {
                                        mState = STATE_OPENED;
                                    }
                                }
                            }
                            // Checked right after a successful open, so if the texture became
                            // available first and its callback found no opened camera, the preview
                            // starts here.
                            synchronized(mCameraStateLock) {
                                if (mState == STATE_OPENED && mTextureView!=null && mTextureView.isAvailable()) {
                                    createCameraPreviewSessionLocked();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "open camera failed:"+Log.getStackTraceString(e));
                            // Camera.open throws when the camera cannot be opened, and that counts
                            // as one failed attempt.
                            mCamera = null;
                        } finally {
                            if (mCamera == null) {    
                                retryCnt++;
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.v(TAG, "open camera failed retry:"+retryCnt);
                            }
                        }
                    } else {
                        Log.e(TAG, "openCamera failed after retry");
                        // Reached after five failed attempts; the runnable returns without a
                        // camera once the failure handling is done.
                        handleOpenCameraFail();
                        return;
                    }
                }
            }
        });
    }
    
    @Override
    public View getActivityView() {
        return mTextureView;
    }

    @Override
    public void start() {
        Log.v(TAG, "start() " + mNodeId +" invalid:"+mIsInvalid);
        super.start();
    }

    @Override
    public void show() {
        Log.v(TAG, "show() " + mNodeId+" invalid:"+mIsInvalid);
        super.show();
        // An invalid playable still shows, then at once reports a media stop.
        if (mIsInvalid) {
            sendMediaStop();
        }
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop() " + mNodeId+" invalid:"+mIsInvalid);
        // The persisted failure count resets only when this playable reached preview without
        // spending its error retries, so the reboot rule counts failures since the last such stop.
        if (mRetryCnt <= INT_MAX_RETRY_CNT && mState==STATE_PREVIEW) {
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                        PlayerActivity.getPlayerActivity());
                long count = sp.getLong(
                        STR_HDMIIN_FAIL_COUNT, 0);
                if (count > 0) {
                    sp.edit().putLong(
                            STR_HDMIIN_FAIL_COUNT, 0).commit();
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }  
        // Released before super.stop; the close is posted, not awaited.
        release();
        super.stop();
    }
    
    private void release() {
        // compareAndSet lets only the first caller among the constructor, stop and surface
        // destruction post a close.
        if (mIsRelease.compareAndSet(false, true)) {
            closeCamera(false);
        }
    }

    public boolean isAudioTrackExist() {
        return isAudioTrack;
    }

    @Override
    public boolean hasActivityView() {
        return true;
    }

    @Override
    public void handleHdmiBlack() {
        // Only for a playable not yet released: a synchronous close that waits up to 10 s, then a
        // fresh open, both running on the camera thread in that order.
        if (!mIsRelease.get()) {
            Log.v(TAG, "handle reopen camera");    
            closeCamera(true);    
            openCamera();
        }
    }

    @Override
    public void handleExitPlayer() {
        Log.v(TAG, "handle close camera for exit");
        // Waits for the close so the camera is released before the player exits.
        closeCamera(true);
    }
}
