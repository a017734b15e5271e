/*
 * Stand-in for the platform browser's Tab (com.android.browser), which no registry serves:
 * one page in one WebView. It installs on the WebView the clients whose callbacks reach the
 * WebViewController (HTTP auth request, SSL error, progress, custom view shown and hidden).
 * Only the members that PlayerActivity calls.
 */
package com.android.browser;

import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class Tab {

    private final WebViewController mWebViewController;
    private final BrowserWebView mMainView;
    private boolean mInForeground = false;

    // isRk3188: the device quirk flag the player hands in; nothing in this stand-in depends on it
    public Tab(WebViewController controller, BrowserWebView webView, boolean isRk3188) {
        mWebViewController = controller;
        mMainView = webView;
        mMainView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                mWebViewController.onReceivedHttpAuthRequest(Tab.this, view, handler, host, realm);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (mInForeground) {
                    mWebViewController.showSslCertificateOnError(view, handler, error);
                } else {
                    handler.cancel();
                }
            }
        });
        mMainView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mWebViewController.onProgressChanged(Tab.this);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                mWebViewController.showCustomView(Tab.this, view,
                        mWebViewController.getActivity().getRequestedOrientation(), callback);
            }

            @Override
            public void onHideCustomView() {
                mWebViewController.hideCustomView();
            }
        });
    }

    public void putInForeground() {
        mInForeground = true;
        resume();
    }

    public boolean inForeground() {
        return mInForeground;
    }

    public void loadUrl(String url, Map<String, String> headers) {
        if (headers == null) {
            mMainView.loadUrl(url);
        } else {
            mMainView.loadUrl(url, headers);
        }
    }

    public void resume() {
        mMainView.onResume();
    }

    public void pause() {
        mMainView.onPause();
    }

    public boolean canGoBack() {
        return mMainView.canGoBack();
    }

    public void goBack() {
        mMainView.goBack();
    }

    public WebView getTopWindow() {
        return mMainView;
    }
}
