/*
 * Stand-in for the platform browser's WebViewController (com.android.browser), which no
 * registry serves: the callbacks a Tab hands to the activity that hosts it. Only the members
 * that PlayerActivity implements.
 */
package com.android.browser;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface WebViewController {

    Context getContext();

    Activity getActivity();

    Object getTabControl();

    void onReceivedHttpAuthRequest(Tab tab, WebView view, HttpAuthHandler handler, String host, String realm);

    void showSslCertificateOnError(WebView view, SslErrorHandler handler, SslError error);

    void onUserCanceledSsl(Tab tab);

    void onProgressChanged(Tab tab);

    void showCustomView(Tab tab, View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();

    Tab getTabFromView(WebView webView);

    WebView getCurrentTopWebView();
}
