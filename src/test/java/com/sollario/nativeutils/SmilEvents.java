package com.sollario.nativeutils;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the events the engine stand-in reported, as QbicSmilUtils.jniCallback logged them. */
final class SmilEvents {
    private static final String PREFIX = "jniCallback event =";

    private SmilEvents() {
    }

    static List<JSONObject> all() {
        List<JSONObject> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QbicNativeUtils")) {
            if (item.msg.startsWith(PREFIX)) {
                try {
                    list.add(new JSONObject(item.msg.substring(PREFIX.length())));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }

    /** The first event of that type (and node, unless 0), else null. */
    static JSONObject first(int type, int node) {
        for (JSONObject e : all()) {
            if (e.optInt("event_type") == type && (node == 0 || e.optInt("node_id") == node)) {
                return e;
            }
        }
        return null;
    }

    static boolean started(int node) {
        return first(QbicSmilUtils.MSG_SMIL_PLAYABLE_START, node) != null;
    }

    /** A pixel of the last frame a DrawCanvas view drew; 0 while there is none. */
    static int pixel(View v, int x, int y) {
        try {
            Field f = v.getClass().getDeclaredField("mBitmap");
            f.setAccessible(true);
            Bitmap frame = (Bitmap) f.get(v);
            return frame == null ? 0 : frame.getPixel(x, y);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return 0;
        }
    }

    /** A pixel of the screen as the host composites it. */
    static int screen(int x, int y) {
        return com.sollario.smilplayer.Host.screen().getPixel(x, y);
    }
}
