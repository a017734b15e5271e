package com.sollario.common;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * The User-Agent the player sends: the WebView's own user agent followed by the player's name
 * in parentheses. Built again by its callers whenever qbic_player_name changes.
 */
public class UserAgent {
    private final String mFinalUserAgent;

    public UserAgent(WebView webView) {
        String base = webView.getSettings().getUserAgentString();
        String name = QbicInterfaceInstance.getInstance(webView.getContext()).getPlayerName();
        String ua = (base != null ? base.trim() : "");
        if (!TextUtils.isEmpty(name)) {
            ua = (ua + " (" + name.trim() + ")").trim();
        }
        // a header value stays on one line
        mFinalUserAgent = ua.replaceAll("[\\r\\n]+", " ");
    }

    public String getFinalUserAgent() {
        return mFinalUserAgent;
    }
}
