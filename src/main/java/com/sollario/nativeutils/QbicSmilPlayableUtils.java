/*
 * Chooses and builds the playable class for one SMIL item from its bundle. It tries the src
 * protocol first, then the declared MIME type, then the src's extension and finally the SMIL tag,
 * moving to each step only while the type is still unknown. For a camera src it also asks the
 * camera service which camera API to use. The new playable goes back to the caller and nothing is
 * kept here.
 */
package com.sollario.nativeutils;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils.CONTENT_TYPE;
import com.sollario.nativeutils.QbicSmilUtils.EXTENSION_TYPE;
import com.sollario.nativeutils.QbicSmilUtils.PROTOCOL_TYPE;
import com.sollario.nativeutils.QbicSmilUtils.SMIL_TAG;
import com.sollario.smilplayer.playable.SmilAudioPlayable;
import com.sollario.smilplayer.playable.SmilCameraApi1Playable;
import com.sollario.smilplayer.playable.SmilCameraPlayable;
import com.sollario.smilplayer.playable.SmilImagePlayable;
import com.sollario.smilplayer.playable.SmilPlayable;
import com.sollario.smilplayer.playable.SmilRestApiPlayable;
import com.sollario.smilplayer.playable.SmilVideoPlayable;
import com.sollario.smilplayer.playable.SmilWebPlayable;

/**
 * Makes the playable for a PLAYABLE_START bundle of the SMIL engine.
 */
public class QbicSmilPlayableUtils {
    private static final String TAG = QbicSmilPlayableUtils.class.getSimpleName();

    /**
     * A prefetch plays nothing. The src protocol picks device commands, the camera and streamed
     * video; otherwise the kind comes from the bundle's MIME type, else from the src's extension,
     * else from the SMIL tag. Returns null when none fits.
     */
    public static SmilPlayable createQbicSmilPlayable(Bundle aBundle, Context aContext) {
        // A missing src reads as empty, and the trim keeps surrounding spaces out of the protocol
        // and extension checks below.
        String src = aBundle.getString("src", "").trim();
        SMIL_TAG tag = SMIL_TAG.fromName(aBundle.getString("tag"));
        if (SMIL_TAG.SMIL_TAG_PREFETCH == tag) {
            return null;
        }

        // The protocol wins over any type: an rtsp src becomes a video playable even when the
        // bundle names another MIME type or the tag is img.
        switch (PROTOCOL_TYPE.fromName(src)) {
            case PROTOCOL_TYPE_SMARTAPI:
            case PROTOCOL_TYPE_ADAPI:
            case PROTOCOL_TYPE_QBAPI:
                return SmilRestApiPlayable.newInstance(aBundle, aContext);
            case PROTOCOL_TYPE_CAMERA:
                // Only the legacy check picks between the old-API and camera2 playables, and a
                // failed check falls back to camera2.
                return isLegacyCamera(aContext) ? SmilCameraApi1Playable.newInstance(aBundle, aContext)
                        : SmilCameraPlayable.newInstance(aBundle, aContext);
            case PROTOCOL_TYPE_RTSP:
                return SmilVideoPlayable.newInstance(aBundle, aContext);
            default:
                break;
        }

        CONTENT_TYPE type = CONTENT_TYPE.fromName(aBundle.getString("type"));
        if (CONTENT_TYPE.CONTENT_TYPE_UNKNOWN == type) {
            String path = Uri.parse(src).getPath();
            type = EXTENSION_TYPE.fromName(TextUtils.isEmpty(path) ? src : path).mType;
        }
        if (CONTENT_TYPE.CONTENT_TYPE_UNKNOWN == type) {
            // The tag is the last resort; any other tag leaves the type unknown, and the method
            // then ends in the null return below.
            switch (tag) {
                case SMIL_TAG_IMG: type = CONTENT_TYPE.CONTENT_TYPE_IMAGE; break;
                case SMIL_TAG_VIDEO: type = CONTENT_TYPE.CONTENT_TYPE_VIDEO; break;
                case SMIL_TAG_AUDIO: type = CONTENT_TYPE.CONTENT_TYPE_AUDIO; break;
                case SMIL_TAG_TEXT: type = CONTENT_TYPE.CONTENT_TYPE_TEXT; break;
                default: break;
            }
        }

        switch (type) {
            case CONTENT_TYPE_IMAGE:
                return SmilImagePlayable.newInstance(aBundle, aContext);
            case CONTENT_TYPE_VIDEO:
                return SmilVideoPlayable.newInstance(aBundle, aContext);
            case CONTENT_TYPE_AUDIO:
                return SmilAudioPlayable.newInstance(aBundle, aContext);
            case CONTENT_TYPE_TEXT:
            case CONTENT_TYPE_APP:
                // An application type is a widget package, unzipped by the web playable.
                return SmilWebPlayable.newInstance(aBundle, aContext, type);
            default:
                Log.e(TAG, "createQbicSmilPlayable, no playable for src:" + src + " type:" + aBundle.getString("type"));
                return null;
        }
    }

    /**
     * A camera that camera2 serves only at the LEGACY level runs through the old camera API.
     */
    private static boolean isLegacyCamera(Context aContext) {
        try {
            CameraManager manager = (CameraManager) aContext.getSystemService(Context.CAMERA_SERVICE);
            // Only camera id "0" is examined. A device without it, or a missing camera service,
            // throws into the catch and counts as not legacy.
            Integer level = manager.getCameraCharacteristics("0")
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // The null check comes before the unboxing comparison, so an unreported level counts
            // as not legacy instead of throwing.
            return level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (Exception e) {
            Log.e(TAG, "isLegacyCamera, no camera characteristics", e);
            return false;
        }
    }
}
