/*
 * Stand-in for the platform browser's BrowserWebView (com.android.browser), which no registry
 * serves: the WebView a Tab shows. Only the constructor that PlayerActivity calls.
 */
package com.android.browser;

import android.content.Context;
import android.webkit.WebView;

public class BrowserWebView extends WebView {

    public BrowserWebView(Context context) {
        super(context);
    }
}
