package com.sollario.common;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/**
 * The player's one instance of the device interface; pages reach it as the JavaScript
 * interface SmartApi.
 */
public class QbicInterfaceInstance {
    private static final String KEY_PLAYER_NAME = "qbic_player_name";

    private static volatile QbicInterfaceInstance sInstance = null;

    private final Context mContext;

    private QbicInterfaceInstance(Context context) {
        Context app = context.getApplicationContext();
        mContext = (app != null ? app : context);
    }

    public static QbicInterfaceInstance getInstance(Context context) {
        if (sInstance == null) {
            synchronized (QbicInterfaceInstance.class) {
                if (sInstance == null) {
                    sInstance = new QbicInterfaceInstance(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The player's name from Settings.System, null when it was never set.
     */
    @JavascriptInterface
    public String getPlayerName() {
        return Settings.System.getString(mContext.getContentResolver(), KEY_PLAYER_NAME);
    }
}
