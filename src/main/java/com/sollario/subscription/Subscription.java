/*
 * Base class for a job that sends data for one start ID to a server on a schedule. The constructor
 * parses the URL and its user:password part and derives a subscription ID from the type. start()
 * checks the settings, may install a process-wide Authenticator, and launches a ConnectionThread.
 * That thread runs in normal mode, calling refreshTimeUp and doWork on the refresh schedule and
 * retrying failures after the retry interval. stop() switches it to remains mode, where
 * doRemainsWork repeats every retry interval until it succeeds; close() ends it. The mode, timer
 * fields and listener are written by the caller's thread and read by the connection thread.
 */
package com.sollario.subscription;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;

public abstract class Subscription {
    private static final String TAG = Subscription.class.getName();
    protected Context mContext = null;
    public static final String STR_SYSTEM_REPORT_TYPE_NAME = "SystemReport";
    public static final String STR_PLAY_LOG_TYPE_NAME = "PlaylogCollection";
    public static final String STR_EVENT_LOG_TYPE_NAME = "EventlogCollection";
    public static final String STR_TASK_SCHEDULE_TYPE_NAME = "TaskSchedule";
    public static final String STR_INVENTORY_REPORT_NAME = "InventoryReport";

    public static final String STR_REPORT_XMLNS_PROP = "ro.qbic.report.xmlns";
    public static final String STR_REPORT_DEFAULT_XMLNS = "http://schemas.open-smil.org/smartapi-1.0";
    
    
    /**
     * Used for both the connect timeout and the read timeout of every connection, in milliseconds.
     */
    private static final int HTTP_TIMEOUT = 60 * 1000;

    public static final int DEFAULT_INTERVAL = 3600;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_REMAINS = 1;
    public static final int MODE_EXIT = 2;

    /**
     * A negative start ID makes start() refuse to run.
     */
    protected final int mStartID;
    protected final String mType;
    protected URL mUrl;
    protected final String mMethod;
    protected final int mRefreshInterval;
    protected final int mRetryInterval;
    /**
     * Ten times the start ID plus a digit for the type, or -1 for an unknown type.
     */
    protected final int mSubscriptionID;

    protected Thread mThread = null;
    private String mUser = null;
    private String mPassword = null;

    protected Callback mCallbackListener = null;

    /* timer info */
    private long mNextRefreshTime = -1;
    /**
     * Uptime in milliseconds of the next retry, or -1 when no retry is pending.
     */
    private long mNextRetryTime = -1;
    /**
     * Uptime at which the thread last called doWork; isDoWorkTimeUp measures from it.
     */
    private long mBeforeDoWorkMillis = 0;

    public interface Callback {
        void update(int subscriptionID, int status);
    }

    /* execution mode */
    private int mMode = MODE_EXIT;

    /**
     * Constructer
     * 
     * @param ctx A context of application
     * @param startid Number to indicate which SMIL being executed
     * @param type Type of subscription
     * @param url Server URL
     * @param method HTTP Method
     * @param refreshInterval refresh Interval
     * @param retryInterval retry Interval
     */
    Subscription(Context ctx, int startid, String type, String url, String method,
            int refreshInterval, int retryInterval) {
        mContext = ctx;
        mStartID = startid;
        mType = type;
        // A malformed URL leaves mUrl null, and start() then returns false without starting a
        // thread.
        try {
            mUrl = new URL(url);
            mUrl = QbicUtils.removeUrlDefaultPort(mUrl);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Subscription MalformedURLException", e);
            mUrl = null;
        }
        mMethod = method;
        mRefreshInterval = refreshInterval;
        mRetryInterval = retryInterval;

        String userinfo = null;
        if (mUrl != null) {
            userinfo = mUrl.getUserInfo();
        }
        if (userinfo != null) {
            String[] tmp = userinfo.split(":");
            // Credentials are taken only when the user info splits into exactly two parts;
            // "user:pa:ss" gives three parts, so no user or password is set.
            if (tmp.length == 2) {
                mUser = tmp[0];
                mPassword = tmp[1];
            }
        }

        // The type name is matched ignoring case. For example, start ID 7 with "PlaylogCollection"
        // gives ID 72.
        if (type.equalsIgnoreCase(STR_SYSTEM_REPORT_TYPE_NAME)) {
            mSubscriptionID = (mStartID * 10) + 1;
        } else if (type.equalsIgnoreCase(STR_PLAY_LOG_TYPE_NAME)) {
            mSubscriptionID = (mStartID * 10) + 2;
        } else if (type.equalsIgnoreCase(STR_EVENT_LOG_TYPE_NAME)) {
            mSubscriptionID = (mStartID * 10) + 3;
        } else if (type.equalsIgnoreCase(STR_TASK_SCHEDULE_TYPE_NAME)) {
            mSubscriptionID = (mStartID * 10) + 4;
        } else if (type.equalsIgnoreCase(STR_INVENTORY_REPORT_NAME)) {
            mSubscriptionID = (mStartID * 10) + 5;
        } else {
            mSubscriptionID = -1;
        }

        Log.d(TAG, "create " + mType + ", " + mUrl + ", " + mMethod + ", " + mRefreshInterval
                + ", " + mRetryInterval);

    }

    private String getURLWithoutFileName() { // If file name is present, it will
                                             // be removed
        String url = mUrl.toString();
        if (url.charAt(url.length() - 1) == '/')
            return url;
        int i = url.lastIndexOf('/');
        if (i == -1)
            return url;
        return url.substring(0, i + 1);
    }

    /**
     * Connection check. Wifi,3G and wired LAN communication enabled. Bluetooth
     * communication disabled
     * 
     * @return true : In case of communication enabled. false : communication
     *         disabled.
     */
    protected boolean isNetworkAvailable() {
        boolean isConnected = false;
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Only Wi-Fi, Ethernet and mobile networks count, and only when connected; any other
        // active network type reports no network.
        if (activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                        || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetwork
                        .getType() == ConnectivityManager.TYPE_MOBILE)
                && activeNetwork.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    protected boolean isSameTime(long t1, long t2) {
        // Two uptimes match when they are less than 3 seconds apart in either direction, which
        // absorbs the lag between the planned wake-up time and the actual one.
        return (Math.abs(t1 - t2) < 3000) ? true : false;
    }

    protected final boolean isDoWorkTimeUp() {
        // 1000L keeps the product in long arithmetic. With a 3600 s interval, the limit is reached
        // 3,600,001 ms after doWork began.
        return (SystemClock.uptimeMillis() - mBeforeDoWorkMillis) > mRefreshInterval * 1000L ? true
                : false;
    }

    public void setCallback(Callback cb) {
        mCallbackListener = cb;
    }

    /**
     * Process to start communication with server
     */
    public boolean start() {
        return start(MODE_NORMAL);
    }

    /**
     * Needs a non-negative start ID, a parsed URL and positive intervals. The method must be "put"
     * (any case), or the type must be TaskSchedule. Each successful call starts a new thread and
     * replaces mThread.
     */
    protected boolean start(int mode) {
        if (mStartID < 0 || mUrl == null || mRefreshInterval <= 0 || mRetryInterval <= 0) {
            return false;
        }
        if (mMethod.equalsIgnoreCase("put") || STR_TASK_SCHEDULE_TYPE_NAME.equalsIgnoreCase(mType)) {
            if (mUser != null && mPassword != null) {
                // Authenticator.setDefault is process-wide, so the last subscription started with
                // credentials supplies them, and only to its own server's host and port.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // An explicit port is compared as given; with no port in the URL, the
                        // scheme's default is used (for example 443 for https).
                        int port = mUrl.getPort() == -1 ? mUrl.getDefaultPort() : mUrl.getPort();
                        if (!mUrl.getHost().equalsIgnoreCase(getRequestingHost())
                                || (getRequestingPort() != -1 && getRequestingPort() != port)) {
                            return null;
                        }
                        return new PasswordAuthentication(mUser, mPassword.toCharArray());
                    }
                });
            }

            // The mode is set before the thread starts, because run() reads it at once. A start in
            // MODE_REMAINS skips the normal loop entirely.
            mMode = mode;
            mThread = new ConnectionThread();
            mThread.start();
        } else {
            Log.d(TAG, "not support " + mMethod);
            return false;
        }
        return true;
    }

    /**
     * Communication suspend process
     */
    public void stop() {
        Log.d(TAG, "id - " + mSubscriptionID + ", stop.");
        mMode = MODE_REMAINS;
        // The interrupt ends the thread's sleep early. After the sleep, the normal loop sees the
        // mode change and moves on to the remains loop. This requires start() to have run, since
        // mThread is used without a null check.
        mThread.interrupt();
    }

    /**
     * Communication resumed process
     * 
     * @return true : In case the connection thread was started in remains mode.
     *         false : otherwise
     */
    public boolean resume() {
        Log.d(TAG, "id - " + mSubscriptionID + ", resume to do remains mode.");
        // Uses the same checks as start(), so it returns false when those settings are invalid.
        return start(MODE_REMAINS);
    }

    /**
     * Terminal process
     */
    public void close() {
        Log.d(TAG, "id - " + mSubscriptionID + ", close.");
        // As in stop(), the mode is set first, so the woken thread leaves its loop and ends.
        mMode = MODE_EXIT;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }

        // A thread still finishing after this point finds no listener and reports nothing.
        mCallbackListener = null;
    }

    /**
     * Get subscription identifier
     * 
     * @return Subscription identifier
     */
    public int getID() {
        return mSubscriptionID;
    }

    /**
     * Get application identifier
     * 
     * @return Application identifier
     */
    public int getStartID() {
        return mStartID;
    }

    public String toString() {
        return String.format("%d,%s,%s,%s,%d,%d", mStartID, mType, mUrl, mMethod,
                mRefreshInterval, mRetryInterval);
    }

    /**
     * Sets up a PUT request with output enabled and the shared timeouts. It returns null for any
     * exception, so callers must check for null and treat it as a failed attempt. No request is
     * sent here; the connection is made when the caller writes to it.
     */
    protected HttpURLConnection createConnection(String _url) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(_url);
            conn = (HttpURLConnection) url.openConnection();

            // connection parameter
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");

            // Connection parameter
            conn.setRequestProperty("Connection", "Keep-Alive");
            String ua = SubscriptionService.getUserAgent();
            // The User-Agent header is sent only when SubscriptionService supplies a non-empty
            // value.
            if (!TextUtils.isEmpty(ua)) {
                conn.setRequestProperty("User-Agent", ua);
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charsetf-8");
        } catch (MalformedURLException ex) {
            Log.e(TAG, "error: " + ex.getMessage(), ex);
            conn = null;
        } catch (SocketTimeoutException se) {
            Log.e(TAG, "error: " + se.getMessage(), se);
            conn = null;
        } catch (IOException ioe) {
            Log.e(TAG, "error: " + ioe.getMessage(), ioe);
            conn = null;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            conn = null;
        }
        return conn;
    }

    protected abstract void refreshTimeUp();

    protected abstract boolean doWork(boolean refresh);

    protected abstract boolean doRemainsWork();

    /**
     * Created by the connection thread on its first pass with this subscription's credentials and
     * then reused.
     */
    WebDAVhandler httpHandler = null;

    class ConnectionThread extends Thread {
        public void run() {
            boolean bRetry;
            // Starting with the refresh time equal to now makes the first pass a refresh.
            mNextRefreshTime = SystemClock.uptimeMillis();
            // REMAINS mode flag is false
            while (mMode == MODE_NORMAL) {
                long curTime = SystemClock.uptimeMillis();
                boolean status_refresh = isSameTime(curTime, mNextRefreshTime);
                boolean status_retry = isSameTime(curTime, mNextRetryTime);
                Log.d(TAG, "id - " + mSubscriptionID + ", refresh - " + status_refresh
                        + ", retry - " + status_retry + ", curTime - " + curTime);
                // With no usable network, doWork is skipped and a retry is scheduled, but
                // refreshTimeUp still runs on a refresh tick.
                bRetry = !isNetworkAvailable();
                // Neither time matches when the thread wakes early, for example after an
                // interrupt. The pass then counts as a retry and does no work.
                if (status_refresh == false && status_retry == false) {
                    Log.e(TAG, "no match time.");
                    bRetry = true;
                    // Move mNextRefreshTime forward to the next refresh slot
                    // after curTime.
                    if (curTime > mNextRefreshTime) {
                        // Example with a 3600 s interval, slot at 10,000 ms and now 7,300,000:
                        // times = 7,290,000 / 3,600,000 + 1 = 3, next slot = 10,000 +
                        // 10,800,000 = 10,810,000. Interval times 1000 is int arithmetic, so
                        // intervals must stay below about 2,147,483 seconds.
                        long times = ((curTime - mNextRefreshTime) / (mRefreshInterval * 1000)) + 1;
                        mNextRefreshTime = (mNextRefreshTime + ((times) * (mRefreshInterval * 1000)));
                    }
                }

                if (httpHandler == null) {
                    httpHandler = new WebDAVhandler("", mUser, mPassword);
                    httpHandler.setTrustAllSSLCerts(false);
                }

                try {
                    // A collection is created at the URL's directory on every pass; a failure is
                    // only logged and does not stop the upload.
                    httpHandler.mkCol(getURLWithoutFileName());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                if (status_refresh) {
                    refreshTimeUp();
                }
                if (bRetry == false) {
                    mBeforeDoWorkMillis = SystemClock.uptimeMillis();
                    // A false result from doWork means retry.
                    bRetry = !doWork(status_refresh);
                }
                Log.d(TAG, "should do retry - " + bRetry);

                if (bRetry) {
                    // For example, with a 60 s retry interval, a failure at uptime 100,000 sets
                    // the retry for 160,000. A success clears it to -1.
                    mNextRetryTime = SystemClock.uptimeMillis() + (mRetryInterval * 1000);
                } else {
                    mNextRetryTime = -1;
                }
                if (status_refresh) {
                    // The next refresh is measured from this pass's start, not from when the work
                    // ended, so slow work does not push the schedule back.
                    mNextRefreshTime = curTime + (mRefreshInterval * 1000);
                }

                long nexttime = 0;
                if (mNextRetryTime == -1) {
                    nexttime = mNextRefreshTime;
                } else {
                    // The thread sleeps until the earlier of the next refresh and the pending
                    // retry.
                    nexttime = Math.min(mNextRefreshTime, mNextRetryTime);
                }
                long sleepTime = nexttime - SystemClock.uptimeMillis();

                Log.d(TAG, "sleep time - " + sleepTime);
                if (sleepTime <= 0) {
                    // A target time already in the past still gets a one-second sleep, so a late
                    // pass cannot spin the loop.
                    sleepTime = 1000; // avoid continuing loop
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Log.d(TAG, "InterruptedException - " + e.toString());
                }

                // Set by stop() or close() on another thread; checking after the sleep means the
                // mode change takes effect as soon as the interrupt wakes the thread.
                if (mMode != MODE_NORMAL) {
                    break;
                }
            }

            Log.d(TAG, "id - " + mSubscriptionID + ", REMAINS mode - " + mMode);
            // REMAINS mode flag is true
            while (mMode == MODE_REMAINS) {
                long curTime = SystemClock.uptimeMillis();
                long sleepTime = 0;
                // Unlike the normal loop, there is no refresh schedule here: each pass checks the
                // network, tries doRemainsWork, and on failure waits one full retry interval.
                bRetry = !isNetworkAvailable();
                if (bRetry == false) {
                    bRetry = !doRemainsWork();
                }
                Log.d(TAG, "should do retry - " + bRetry);
                if (bRetry == false) {
                    // success
                    mMode = MODE_EXIT;
                    break;
                }
                sleepTime = mRetryInterval * 1000;
                Log.d(TAG, "sleep time - " + sleepTime);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Log.d(TAG, "InterruptedException - " + e.toString());
                }

                // close() sets MODE_EXIT and interrupts, so the loop ends after the current pass.
                if (mMode != MODE_REMAINS) {
                    break;
                }
            }
            Log.d(TAG, "id - " + mSubscriptionID + ", thread exit  mode - " + mMode);
            // The listener hears EXIT whichever mode ended the thread; a close() clears it.
            Callback listener = mCallbackListener;
            if (listener != null) {
                listener.update(mSubscriptionID, MODE_EXIT);
            }
        }
    } // end of connection thread

} // end of Subscription
