/*
 * Runs a started background service that keeps a list of report and log subscriptions, starting
 * them from intents and restoring them from shared preferences after a restart. Each start request
 * is validated, turned into a typed Subscription by matching its type string, started, then added
 * to the in-memory list and recorded in preferences. A subscription reports its own exit through
 * update(), which posts a message so that it is closed, removed from the list and dropped from
 * preferences on the handler's thread. A settings observer rebuilds the shared user agent whenever
 * the player name setting changes.
 */
package com.sollario.subscription;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.sollario.common.QbicInterfaceInstance;
import com.sollario.common.UserAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SubscriptionService extends Service implements Subscription.Callback {

    private static String TAG          = SubscriptionService.class.getName();
    /**
     * Live subscriptions; onStartCommand and mHandler both modify it, and posting exits through
     * mHandler keeps those changes off the caller's thread.
     */
    private ArrayList<Subscription> mList  = new ArrayList<Subscription>();

    /**
     * Static so getUserAgent works without a service reference; volatile because it is replaced on
     * the main thread but can be read from any thread.
     */
    private static volatile UserAgent sUserAgent = null;

    /**
     * Returns an empty string until onCreate has built the first UserAgent.
     */
    public static String getUserAgent() {
        if (sUserAgent != null) {
            return sUserAgent.getFinalUserAgent();
        }

        return "";
    }

    private SharedPreferences mPrefs;
    private static final String PREF_KEY_SUBSCRIPTIONS = "subscriptions";

    /**
     * Last player name applied to the user agent; volatile because the observer thread reads it
     * and the main thread writes it.
     */
    private volatile String mPlayerName = "";
    /**
     * A ContentObserver built with a null Handler gets onChange calls on a binder thread, not the
     * main thread.
     */
    private ContentObserver mContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            String playerName = QbicInterfaceInstance.getInstance(SubscriptionService.this).getPlayerName();
            // Rebuilds the user agent only on a real change, so repeated notifications with the
            // same name cost nothing.
            if (!TextUtils.equals(mPlayerName, playerName)) {
                // The WebView has to be created on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sUserAgent = new UserAgent(new WebView(SubscriptionService.this));
                        Log.d(TAG, "UserAgent playerName has changed from " + mPlayerName + " to " + playerName);
                        // mPlayerName is updated only after the new UserAgent is in place, so a
                        // second notification arriving first still sees the old name and posts
                        // another rebuild.
                        mPlayerName = playerName;
                    }
                });
         }
       }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The observer is registered with notifyForDescendants set to true, so only the exact
            // player name URI is passed on.
            if (Settings.System.getUriFor("qbic_player_name").equals(uri)) {
                onChange(selfChange);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mPrefs = getSharedPreferences("SubscriptionList", Context.MODE_PRIVATE);

        // The initial user agent and player name are captured before the observer is registered,
        // so the first real change is compared against a known value.
        sUserAgent = new UserAgent(new WebView(this));
        mPlayerName = QbicInterfaceInstance.getInstance(this).getPlayerName();
        getContentResolver().registerContentObserver(Settings.System.getUriFor("qbic_player_name"), true, mContentObserver);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Closed here but kept in prefs, so a restarted service resumes them.
        for (Subscription sb : mList) {
            sb.close();
        }
        // Unregistering stops onChange from posting WebView work for a destroyed service.
        getContentResolver().unregisterContentObserver(mContentObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service; clients control it solely through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand - " + intent);

        // An empty list means a fresh or restarted process, so saved subscriptions are resumed
        // before the new intent is handled.
        if (mList.isEmpty()) {
            parsePrefsToResume();
        }

        // START_STICKY redelivers a null intent after the process is killed, and then only the
        // resume above runs.
        if (null != intent) {

            // stop the Subscriptions that were started with the stopped player's start id
            if (intent.getBooleanExtra("stop_player", false)) {
                Subscription sb = null;
                Log.d(TAG, "player is stopped, playerid - "
                        + intent.getIntExtra("start_id", -1));
                // Stops every subscription whose start id matches, not just the first; e.g.
                // start_id 7 stops all entries created with id 7, and a missing extra gives -1,
                // which matches none of the created ones because createSubscription rejects
                // negative ids.
                for (int i=0; i<mList.size(); i++) {
                    sb = mList.get(i);
                    if (sb.getStartID() == intent.getIntExtra("start_id", -1)) {
                        sb.stop();
                    }
                }
            } else {

                Log.d(TAG,
                        intent.getStringExtra("type") + ", "
                                + intent.getStringExtra("action") + ", "
                                + intent.getStringExtra("method") + ", "
                                + intent.getIntExtra("refreshInterval", -1)
                                + ", "
                                + intent.getIntExtra("retryInterval", -1));

                Subscription sb = createSubscription(intent);
                if (null != sb) {
                    // set the callback for the subscription session closed
                    sb.setCallback(this);
                    // A subscription is listed and persisted only if start() succeeds; otherwise
                    // it is closed at once so nothing stays open without an owner.
                    if (sb.start()) {
                        mList.add(sb);
                        saveToPrefs(sb);
                    } else {
                        Log.d(TAG, "Subscription start failed ");
                        sb.close();
                    }
                } else {
                    Log.d(TAG, "createSubscription failed");
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is what
        // makes the preference-based resume path run.
        return Service.START_STICKY;
    }

    private Subscription createSubscription(Intent intent) {
        Subscription sb = null;
        // Missing int extras default to -1, so every check below rejects absent values while
        // allowing 0; e.g. refreshInterval 0 with retryInterval 30 passes, but an intent with no
        // retryInterval returns null.
        int id = intent.getIntExtra("start_id", -1);
        if (id >= 0) {
            String type = intent.getStringExtra("type");
            if (null != type) {
                String action = intent.getStringExtra("action");
                if (null != action) {
                    String method = intent.getStringExtra("method");
                    if (null != method) {
                        int refreshInterval = intent.getIntExtra(
                                "refreshInterval", -1);
                        if (refreshInterval >= 0) {
                            int retryInterval = intent.getIntExtra(
                                    "retryInterval", -1);
                            if (retryInterval >= 0) {
                                sb = createSubscription(id, type, action,
                                        method, refreshInterval, retryInterval);
                            }
                        }
                    }
                }
            }
        }

        return sb;
    }

    private Subscription createSubscription(int id, String type, String action,
            String method, int refreshInterval, int retryInterval) {
        Subscription sb = null;

        // Type names are matched ignoring case, and an unknown type returns null, which callers
        // treat as a failed creation.
        if (type.equalsIgnoreCase(Subscription.STR_SYSTEM_REPORT_TYPE_NAME)) {
            sb = new SystemReportSubscription(this, id, type, action, method,
                    refreshInterval, retryInterval);
        } else if (type.equalsIgnoreCase(Subscription.STR_PLAY_LOG_TYPE_NAME)) {
            sb = new PlayLogSubscription(this, id, type, action, method,
                    refreshInterval, retryInterval);
        } else if (type.equalsIgnoreCase(Subscription.STR_EVENT_LOG_TYPE_NAME)) {
            sb = new EventLogSubscription(this, id, type, action, method,
                    refreshInterval, retryInterval);
        } else if (type.equalsIgnoreCase(Subscription.STR_TASK_SCHEDULE_TYPE_NAME)) {
            sb = new TaskScheduleSubscription(this, id, type, action, method,
                    refreshInterval, retryInterval);
        } else if (type.equalsIgnoreCase(Subscription.STR_INVENTORY_REPORT_NAME)) {
            sb = new InventoryReportSubscription(this, id, type, action,
                    method, refreshInterval, retryInterval);
        }

        return sb;
    }

    private static final int MSG_UNSUBSCRIBE = 1000;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so every
     * MSG_UNSUBSCRIBE is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_UNSUBSCRIBE:
                    Log.d(TAG, "MSG_UNSUBSCRIBE id - " + msg.arg1);

                    Subscription sb = null;
                    // The Iterator is used so that entries can be removed while walking the list,
                    // and all entries with the matching id are removed.
                    Iterator<Subscription> it = mList.iterator();
                    while (it.hasNext()) {
                        sb = it.next();
                        if (msg.arg1 == sb.getID()) {

                            // The preference entry is removed before close() so that a later
                            // restart does not resume a subscription that has already exited.
                            removeFromPrefs(sb);

                            // close the Subscription instance before remove it
                            sb.close();

                            // remove the subscription from list
                            it.remove();

                        }

                    }


                default:
                    break;

            }
        }

    };

    @Override
    public void update(int id, int state) {
        Log.d(TAG, "callback update id - " + id + ", status - " + state);

        // the subscription has closed
        if (state == Subscription.MODE_EXIT) {
            // send a message to close the Subscription instance by the same
            // thread who creates it.
            Message msg = Message.obtain(mHandler, MSG_UNSUBSCRIBE, id, 0);
            mHandler.sendMessage(msg);
        }

    }

    private void saveToPrefs(Subscription sb) {
        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified in place.
        Set<String> set = new HashSet<String>(
                mPrefs.getStringSet(PREF_KEY_SUBSCRIPTIONS, new HashSet<String>()));
        set.add(sb.toString());
        SharedPreferences.Editor editor = mPrefs.edit();
        // clear() wipes every key in this preferences file, so the subscription set is the only
        // thing it keeps.
        editor.clear();
        editor.putStringSet(PREF_KEY_SUBSCRIPTIONS, set);
        editor.commit();
    }

    private void removeFromPrefs(Subscription sb) {
        Set<String> set = new HashSet<String>(
                mPrefs.getStringSet(PREF_KEY_SUBSCRIPTIONS, new HashSet<String>()));
        // Removal matches on the exact toString() text, so an entry is dropped only if the same
        // string was saved.
        set.remove(sb.toString());
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.putStringSet(PREF_KEY_SUBSCRIPTIONS, set);
        editor.commit();
    }

    private void parsePrefsToResume() {
        // Resume reads the saved set but never writes to it, so an entry that fails to resume
        // stays stored and is tried again on the next empty-list start.
        Set<String> set = mPrefs.getStringSet(PREF_KEY_SUBSCRIPTIONS, new HashSet<String>());
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String sbcrbStr = it.next();
            // Each saved entry is read as comma-separated fields in the order id, type, action,
            // method, refresh interval, retry interval; fewer than six fields skips the entry, and
            // a non-numeric number field throws NumberFormatException.
            String[] sbcrbData = sbcrbStr.split(",");
            if (sbcrbData.length < 6) {
                Log.e(TAG, "fail Subscription data");
                continue;
            }

            Subscription sb = createSubscription(Integer.valueOf(sbcrbData[0]),
                    sbcrbData[1],
                    sbcrbData[2],
                    sbcrbData[3],
                    Integer.valueOf(sbcrbData[4]),
                    Integer.valueOf(sbcrbData[5]));

            if (null != sb) {
                // set the callback for the subscription session closed
                sb.setCallback(this);
                // resume() is used here instead of start(); a subscription that cannot resume is
                // closed and left out of the list.
                if (sb.resume()) {
                    mList.add(sb);
                } else {
                    sb.close();
                }
            }
        }
    }

}
