/*
 * Plays a SMIL region in an Android WebView. The content is either a packaged widget (content type
 * APP) or a page named by the bundle's "src". A widget archive is unzipped into a per-node cache
 * directory and opened at its index.html, with query parameters from the bundle. The constructor
 * fixes the region geometry and the URL, and may queue the unzip as a background task. start()
 * waits for any pending unzip and posts WebView creation to the main thread, show() posts a
 * one-time loadUrl, and stop() pauses the view. Failures set mIsInvalid and write play and event
 * log entries, after which show() does nothing.
 */
package com.sollario.smilplayer.playable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.task.BGTask;
import com.sollario.smilplayer.task.BGTaskHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class SmilWebPlayable extends SmilWindowPlayable {
	private static final String TAG = SmilWebPlayable.class.getSimpleName();
	private static final String BLANK_PAGE = "about:blank";
	private static final WebChromeClient sWebChromeClient = new WebChromeClient();
	
	/**
	 * Any load error marks the playable invalid and records a start, media-not-available and end
	 * log sequence.
	 */
	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mIsInvalid = true;
            playLogStart();
            eventLogMediaNotAvailable();
            playLogEnd("unknown");
        }
	};
	
	/**
	 * Set on the main thread after the first loadUrl, so repeated show() calls never reload the
	 * page.
	 */
	private boolean mIsLoad = false;
	/**
	 * Directory the widget archive is unzipped into; it stays empty for non-widget content.
	 */
	private String mSmallCacheFilePath = "";
	private final String mWebViewPath;
	/**
	 * Written only inside the runnable that start() posts to the main thread, and read from
	 * stop(), getActivityView() and onUserAgentChange(), so it is null until that runnable has
	 * run.
	 */
	private volatile WebView mWebView = null;
	private final QbicSmilUtils.CONTENT_TYPE mContentType;
	/** 
	 * Note: mIsUnzipping tells whether the web content is being unzipped, it is changed by another thread. 
	 *       Please use this variable carefully.
	 */
	private volatile boolean mIsUnzipping = false;
	/**
	 * Runs as a background task: it empties the old cache directory, then extracts the archive at
	 * mUrlPath into it. mIsUnzipping is cleared whether or not extraction succeeded.
	 */
	private final Runnable mUnzipRunnable = new Runnable() {
		@Override
		public void run() {
			File dir = new File(mSmallCacheFilePath);
			if (dir.exists()) {
				List<File> files = QbicUtils.getDirFiles(mSmallCacheFilePath, true, null, null);
				for (int f=files.size()-1; f >= 0; f--){
					File file = files.get(f);
					file.delete();
				}			
			}
			// File.delete removes a directory only when it is empty, so this succeeds only if the
			// loop removed every entry.
			dir.delete();
			try {
				QbicUtils.unzipFile(mUrlPath.getPath(), mSmallCacheFilePath);
			} catch (IOException e) {
				Log.e(TAG, "unzipping fail for " + mNodeId, e);
				
				mIsInvalid = true;
				playLogStart();
				eventLogMediaOpenError();
				playLogEnd("unknown");
			}
			
			mIsUnzipping = false;
		}
	};
	
	public static final SmilWebPlayable newInstance(Bundle aBundle, Context aContext, QbicSmilUtils.CONTENT_TYPE aContentType) {
		int nodeId = aBundle.getInt("node_id");
		return new SmilWebPlayable(aContext, aBundle, 
				nodeId, 
				getUrlPath(aBundle, nodeId), aContentType);
	}
	
	private SmilWebPlayable(Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath, QbicSmilUtils.CONTENT_TYPE aContentType) {
		super(aContext, aBundle, aNodeId, aUrlPath);
		mContentType = aContentType;
		
		// The source size equals the region size, so the page is laid out at region size. The
		// display rect is then clipped to the region, for example (-10, 5, 700, 300) in a 640x360
		// region becomes (0, 5, 640, 300).
		mRegionRect = getRegionRect(null);
		
		setSrcSize(new Size(mRegionRect.width(), mRegionRect.height()));
		mDisplayRect = new Rect(Math.max(mDisplayRect.left, 0), Math.max(mDisplayRect.top, 0), 
				Math.min(mDisplayRect.right, mRegionRect.width()), Math.min(mDisplayRect.bottom, mRegionRect.height()));
		mDrawRectBaseOnCanvas = getDrawRectBaseOnCanvas(mDisplayRect, mRegionRect);
		mDrawRect = getDrawRect(mDrawRectBaseOnCanvas, mRegionRect);
		
		if (isWidget()) {
			if (mUrlPath != null) {
				boolean isRenewPlayable = mBundle.getBoolean("renew_playable", false);
				String cacheDirPath = QbicSmilUtils.getDispCacheDirWithStartId(mContext);
				mSmallCacheFilePath = cacheDirPath + "/" + mNodeId + ".wgt";

				File desFile = new File(mSmallCacheFilePath);
				// The archive is re-extracted when the bundle sets renew_playable or when no cache
				// directory exists yet; otherwise the earlier extraction is reused.
				if (isRenewPlayable || !desFile.exists()) {
					mIsUnzipping = true;
					// Queued at HIGH priority here; start() raises it to CRITICAL if it is still
					// pending.
					BGTaskHandler.add(new BGTask.Request(this, mUnzipRunnable, BGTask.PRIORITY.HIGH));
				}
				String[] paramNames = null;
				String[] paramValues = null;
				if (mBundle.containsKey("params_name")) {
					paramNames = mBundle.getStringArray("params_name");
				}
				if (mBundle.containsKey("params_value")) {
					paramValues = mBundle.getStringArray("params_value");
				}
				Uri.Builder uriBuilder = Uri.parse("file://"+mSmallCacheFilePath + "/index.html").buildUpon();
				// Parameters are added only when both arrays exist and have equal length, for
				// example names {a, b} and values {1, 2} give index.html?a=1&b=2. Mismatched
				// lengths are logged and no parameters are added.
				if (paramNames != null && paramValues != null) {
					if (paramNames.length == paramValues.length) {
						for (int i=0; i< paramNames.length; i++){
							uriBuilder = uriBuilder.appendQueryParameter(paramNames[i], paramValues[i]);
						}
					} else {
						Log.v(TAG, "params number is wrong");
					}
				}
				mWebViewPath = uriBuilder.build().toString();
				
			} else {
				mIsInvalid = true;
				mWebViewPath = BLANK_PAGE;
			}
		} else {
			if (mBundle.containsKey("src")) {
				String webviewPath = mBundle.getString("src");
				try {
					// A src whose host is localhost is replaced by the resolved mUrlPath; any
					// other host keeps src. A src that fails to parse is left as it is.
					URL url = new URL(webviewPath);
					if (url.getHost().equalsIgnoreCase("localhost")) {
						Log.v(TAG, "webview path is local");
						webviewPath = mUrlPath.toString();
					} else
						webviewPath = mBundle.getString("src");
				} catch (Exception e) {}
				// Falls back to the raw src when the localhost replacement produced an empty
				// string.
				if (TextUtils.isEmpty(webviewPath))
					webviewPath = mBundle.getString("src");
				mWebViewPath = webviewPath;
			} else {
				mIsInvalid = true;
				mWebViewPath = BLANK_PAGE;
			}
		}
	}

	@Override
	public void start() {
		Log.v(TAG, "start() " + mNodeId + " invalid:" + mIsInvalid);
		if (mIsInvalid) 
			super.start();
		else {
			// Raises the pending unzip to CRITICAL and blocks this thread until it finishes, so
			// the WebView is never pointed at a half-extracted directory.
			if (mIsUnzipping) {
				BGTask.Request req = new BGTask.Request(this, mUnzipRunnable, BGTask.PRIORITY.CRITICAL);
				BGTaskHandler.update(req);
				BGTaskHandler.wait(req);
			}
			
			// The WebView is created on the main thread, so mWebView is usually still null when
			// super.start() returns below.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mWebView = new WebView(mContext);
					if (isWidget()) {
						// A transparent background lets whatever lies beneath the region show
						// through around the widget's page.
						mWebView.setBackgroundColor(Color.TRANSPARENT);
					} 
					
					mWebView.setFocusable(true);
					mWebView.setFocusableInTouchMode(true);
					mWebView.setClickable(true);
					
					WebSettings webSettings = mWebView.getSettings();
					webSettings.setAllowFileAccess(true);
					webSettings.setAllowFileAccessFromFileURLs(false);
					webSettings.setAllowUniversalAccessFromFileURLs(false);
					webSettings.setAppCachePath(mContext.getCacheDir().getAbsolutePath());
					webSettings.setAppCacheEnabled(true);
					webSettings.setBuiltInZoomControls(false);
					webSettings.setDisplayZoomControls(false);
					webSettings.setDatabaseEnabled(true);
			        webSettings.setDomStorageEnabled(true);
			        webSettings.setGeolocationEnabled(true);
			        webSettings.setJavaScriptEnabled(true);
			        webSettings.setLoadWithOverviewMode(true);
			        webSettings.setMediaPlaybackRequiresUserGesture(false);
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			        webSettings.setSaveFormData(false);
					
					// Both calls need mWebView, so they come after its assignment. The user agent
					// is applied at once, while the cache mode change is posted again to the main
					// looper.
					onUserAgentChange();
					setWebCacheMode(QbicUtils.isNetworkConnected(mContext));
					
					mWebView.setWebChromeClient(sWebChromeClient);
					mWebView.setWebViewClient(mWebViewClient);
				}
			});
			super.start();
		}
	}
	
	/**
	 * Applies only to non-widget pages. Losing the connection from LOAD_DEFAULT switches to
	 * LOAD_CACHE_ELSE_NETWORK. Regaining it from LOAD_CACHE_ELSE_NETWORK or LOAD_NO_CACHE switches
	 * to LOAD_DEFAULT and reloads the page.
	 */
	private void setWebCacheMode(final boolean aIsConnected) {
		if (!isWidget()) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mWebView != null) {
						WebSettings webSettings = mWebView.getSettings();
			            switch(webSettings.getCacheMode()) {
						case WebSettings.LOAD_DEFAULT:
						case WebSettings.LOAD_CACHE_ONLY:
							if (!aIsConnected)
								webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							break;
						case WebSettings.LOAD_CACHE_ELSE_NETWORK:
						case WebSettings.LOAD_NO_CACHE:
							if (aIsConnected) {
								webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
								
								// The reload is posted separately, so it runs after the new cache
								// mode is in place.
								new Handler(mContext.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Log.d(TAG, "reload webview");
										mWebView.reload();
									}
								});
							}
							break;
						default:
							if (aIsConnected)
								webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
							else
								webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							break;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onNetworkConnectionChange(boolean aIsConnected) {
		setWebCacheMode(aIsConnected);
	}

	@Override
	public void show() {
		Log.v(TAG, "show() " + mNodeId + " invalid:" + mIsInvalid);
		if (mIsInvalid) {
			return;
		}
		// Both this post and start()'s creation post go to the main looper, which runs them in
		// order, so the WebView normally exists by the time loadUrl runs.
		if (mState == PLAYABLE_STATE_START) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mWebView != null && !mIsLoad) {
						mWebView.loadUrl(mWebViewPath);
						mIsLoad = true;
					}
				}
			});
		}
		super.show();
	}
	
	@Override
	public void stop() {
		Log.v(TAG, "QbicSmilWebPlayable stop:" + mNodeId + " invalid:" + mIsInvalid);
		
		// The queued unzip is cancelled only when the playable is invalid.
		if (mIsInvalid) 
			BGTaskHandler.remove(new BGTask.Request(this, mUnzipRunnable));
		
		// The local copy makes the posted runnable pause the same view that was current when
		// stop() was called.
		final WebView webView = mWebView;
		if (webView != null) {
			PlayerActivity.getPlayerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.onPause();
				}
			});
		}
		
		super.stop();
	}
	
	@Override
	public View getActivityView() {
		View result = mWebView;
		// Off the main thread a missing WebView cannot be created, so the playable is marked
		// invalid and an open error is logged. On the main thread a null view is returned without
		// this.
		if (result == null && !Looper.getMainLooper().equals(Looper.myLooper())) {
			Log.e(TAG, "webview can't create at non-main thread, current:" + Thread.currentThread());
			mIsInvalid = true;
            playLogStart();
            eventLogMediaOpenError();
            playLogEnd("unknown");
            return null;
		} else
			return result;
	}
	
	public boolean isWidget(){
		return QbicSmilUtils.CONTENT_TYPE.CONTENT_TYPE_APP.equals(mContentType);
	}
	
	@Override
	public boolean hasActivityView() {
		return true;
	}
	
	@Override
	public void onUserAgentChange() {
		// May be called before the WebView exists, in which case nothing changes.
		final WebView webView = mWebView;
		
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setUserAgentString(PlayerActivity.getUserAgent());
		}
	}
}
