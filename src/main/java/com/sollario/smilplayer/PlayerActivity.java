/*
 * Plays the device's content full screen from the URL in the launching intent. It picks what to
 * show (an emergency text page, a schedule-off page, an error page or the URL), resolves the MIME
 * type on a background handler, then starts native SMIL playback, unpacks and plays a zip package,
 * or loads the page in a browser tab. Static fields publish the live activity, root view and
 * drawing surfaces to other code, and failToPlay ends the activity with a result code. Observers
 * and receivers registered in onCreate and onResume, and removed in onPause and onDestroy, restart
 * playback when content, messages, network, kiosk or HDMI-in state changes; clear then ends the
 * process.
 */
package com.sollario.smilplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.browser.BrowserWebView;
import com.android.browser.PageDialogsHandler;
import com.android.browser.Tab;
import com.android.browser.WebViewController;
import com.sollario.common.MqttTextMsgUtils;
import com.sollario.common.MqttTextMsgUtils.TextMsg;
import com.sollario.common.QbicInterfaceInstance;
import com.sollario.common.QbicUtils;
import com.sollario.common.UserAgent;
import com.sollario.nativeutils.QbicSmilHandler;
import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.playable.SmilPlayable;
import com.sollario.smilplayer.reporting.EventLog;
import com.sollario.smilplayer.reporting.QbicPlayLogControl;
import com.sollario.smilplayer.storage.StorageMonitorThread;
import com.sollario.smilplayer.widget.BackgroundSurfaceView;
import com.sollario.smilplayer.widget.DrawCanvas;
import com.sollario.smilplayer.widget.ImageSurfaceView;
import com.sollario.smilplayer.widget.ImageTextureView;
import com.sollario.subscription.SubscriptionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also serves as the WebViewController for the single Tab it creates. Only one instance is
 * expected at a time, because onCreate overwrites sActivity and the other statics and clear sets
 * them to null.
 */
public class PlayerActivity extends Activity implements WebViewController{

	
    private final static String TAG = PlayerActivity.class.getSimpleName();
	
    /**
     * Set in onCreate and set to null in clear. failToPlay and restartPlayer only log or return
     * false without it, and getScreenSize needs it non-null on its first call.
     */
    private static volatile PlayerActivity sActivity = null;
    /**
     * Non-null only while SMIL content plays. It is set on the UI thread when the SMIL branch
     * starts, and the receivers and the HDMI-in monitor check it to decide whether to notify
     * pooled playables.
     */
    private static volatile Handler sSmilHandler = null;
    private static volatile ImageTextureView sImageTextureView = null;
    private static volatile ImageSurfaceView sSecImageSurfaceView = null;
    private static volatile BackgroundSurfaceView sBackgroundSurfaceView = null;
    private static volatile FrameLayout sRootView = null;
    private static volatile FrameLayout sTextMsgView = null;
    private static volatile Point sDisplaySize = null;
    
    /**
     * Baseline HDMI-in resolution, taken when monitoring starts; a later reading that differs
     * requests a restart.
     */
    private static String sHdmiinResolution = null;
    /**
     * Loop flag for the HDMI-in monitor thread; stopHdmiinMonitor clears it so the loop ends at
     * its next check.
     */
    private static boolean sLoopHdmiinMonitor = true;
    private volatile BrowserWebView mWebView = null;

    private static volatile UserAgent sUserAgent = null;

    /**
     * Used only to request audio focus in onResume and give it up in onPause.
     */
    private AudioManager mAm;
    
    /**
     * The last countdown toast, kept so the next tap can cancel it.
     */
    private Toast mHitToast;
    
    /**
     * NFC
     */
    private BroadcastReceiver mNfcReceiver = null;
    private IntentFilter mNfcPendingIntentFilter = null;
    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mNfcPendingIntent = null;
    private IntentFilter[] mNfcFilters = null;
    private String[][] mNfcTechLists = null;
    /**
     * Counts black-display polls since the HDMI-in monitor last acted; once it is above 5 the
     * monitor acts and resets it to 0.
     */
    private int checkResCount = 0;
    /**
     * Thread running mScanHdmiIn; null when HDMI-in display is unsupported or after
     * stopHdmiinMonitor.
     */
    private Thread mHdmiinMonitorThread = null;
    HdmiinHandler mHdmiinRestartHandler = null;
    
    private final static String BROADCAST_ACTION_USB_PLUGIN = "com.sollario.usbservice.USB_STORAGE_PLUGIN";
    private final static String BROADCAST_ACTION_INTENT_NFC = "qbic.action.intent.NFC";
    private final static String BROADCAST_ACTION_INTENT_NTP_SYNC = "qbic.action.intent.NTP_SYNC";

    /**
     * Null until the first connectivity check in onCreate, so the receiver can tell an unknown
     * state apart from a real change from disconnected to connected.
     */
    private volatile Boolean mIsConnected = null;
    private boolean mIsShowErrorPage = false;
    private boolean mIsShowFakeScheduleOffPage = false;
    private boolean mIsShowEmergencyMessage = false;
    
    /**
     * Ten taps in the bottom-right exit corner finish the player; mExitCounter counts down from
     * this value.
     */
    private static final int HIT_NUM_TO_EXIT = 10;
    private static final int MSG_RESET_EXIT_COUNTER = 101;
    private static final int MSG_RESET_KIOSK_TIMEOUT = 102;
    /**
     * Milliseconds without corner taps after which MSG_RESET_EXIT_COUNTER restores the counter.
     */
    private static final int RESET_EXIT_COUNTER_TIMER = 5000;
    
    /**
     * Configuration values recorded in onResume and compared in onConfigurationChanged; -1 and
     * null mean nothing has been recorded yet.
     */
    private int mConfigKeyboard = -1;
    private int mConfigOrientation = -1;
    private Locale mConfigLocale = null;
    
    private int mExitCounter = HIT_NUM_TO_EXIT;
    /**
     * Created on the main thread during construction, so its messages and posted runnables run on
     * the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // Arrives 5 s after the last corner tap. If kiosk mode is on, the idle tap sequence is
            // handled like any other kiosk touch before the counter is restored.
            case MSG_RESET_EXIT_COUNTER: {
                if(isKioskEnabled()) {
                    if(QbicUtils.hasKioskPassword()) {
                        createKioskPasswordDialog();
                    } else {
                        failToPlay(QbicUtils.PLAYFAIL_KIOSK_CLICK);
                    }
                }
                mExitCounter = HIT_NUM_TO_EXIT;
                break;
            }
            
            // Sent after the kiosk user timeout passes without typing; dismissing the dialog also
            // clears mKioskPasswordDialog through its dismiss listener.
            case MSG_RESET_KIOSK_TIMEOUT: {
                if(mKioskPasswordDialog != null) {
                    mKioskPasswordDialog.dismiss();
                }
                break;
            }
            
            
            default:
                break;
            }
        }
    };
    
    private volatile String mContent = "";
    private volatile String mPlayerName = "";
    /**
     * Read from the intent's bypassKiosk extra. When true, kiosk touches are ignored and every
     * result becomes the bypass result.
     */
    private volatile boolean mBypassKiosk = false;
    /**
     * Passed to QbicUtils.isKioskEnabled on the next check and then cleared. It starts true and is
     * set again whenever the kiosk provider changes.
     */
    private volatile boolean mKioskForceRefresh = true;
    /**
     * The open kiosk password dialog, or null; it is written under the activity lock.
     */
    private volatile AlertDialog mKioskPasswordDialog = null;
    private final ContentObserver mKioskObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mKioskForceRefresh = true;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    };

    /**
     * Registered only in bypass-kiosk mode, for the user-activity timeout broadcast; any such
     * broadcast ends the player with the bypass result.
     */
    private final BroadcastReceiver mBypassKioskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "broadcast action "+action);
            failToPlay(QbicUtils.PLAYFAIL_BYPASS_KIOSK_FINISH);
        }
    };
    /**
     * Account or play-group changes wait 5 s before messages are re-read. Removing the pending
     * runnable first means a burst of changes causes a single re-read.
     */
    private ContentObserver mAccountGroupObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            Log.v(TAG, "SignEffeX account, group changed, update text message after 5 sec");
            mHandler.removeCallbacks(mCheckTextMsgUpdater);
            mHandler.postDelayed(mCheckTextMsgUpdater, 5000);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    };
    /**
     * Changes to the message settings are re-read at once; removing the pending updater first
     * keeps only one check queued.
     */
    private ContentObserver mMqttTextMsgObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeCallbacks(mCheckTextMsgUpdater);
            mHandler.post(mCheckTextMsgUpdater);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    };
	/**
	 * Registered in onCreate for both the content provider and the player-name setting, and kept
	 * until onDestroy. With a null handler, onChange can arrive off the main thread, which is why
	 * the user-agent work is posted to the main looper.
	 */
	private ContentObserver mContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
            String content = QbicUtils.getContentUrl(getContentResolver());
            // An empty URL is ignored, so clearing the setting does not restart the player; only a
            // different non-empty URL does.
            boolean isContentDiff = !TextUtils.isEmpty(content) 
            		&& !content.equals(mContent);
            
            if(isContentDiff) {
                Log.d(TAG, "Content changed, restart player for "+content);
                failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
            } else {
                final String playerName = QbicInterfaceInstance.getInstance(PlayerActivity.this).getPlayerName();
                
                if(!TextUtils.equals(mPlayerName, playerName)) {
                    // A WebView must be built on the UI thread, and the new agent must then reach
                    // both native code and every live playable.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // Rebuilding the UserAgent picks up the new player name; the native
                            // engine receives the refreshed string right after.
                            sUserAgent = new UserAgent(new WebView(PlayerActivity.this));
                            QbicSmilUtils.nativeSetUserAgent(getUserAgent());

                            Log.d(TAG, "UserAgent playerName has changed from "+mPlayerName+" to "+playerName);
                            mPlayerName = playerName;

                            SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                            for (int i = 0; map!=null && i < map.size(); i++) {
                                int key = map.keyAt(i);
                                SmilPlayable p = map.get(key);
                                if (p != null){
                                    p.onUserAgentChange();
                                }
                            }
                        }
                    });
                }
            }
		}
        
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // registered for both the content provider uri and the player name setting
            if(QbicUtils.CONTENT_PROVIDER_URI.equals(uri) || Settings.System.getUriFor("qbic_player_name").equals(uri)) {
                onChange(selfChange);
            }
            
        }
	};
	
	/**
	 * A blank page, used to empty the text-message web view when a message closes.
	 */
	private static final String BLANK_HTML ="about:blank";
	private static final String EMERGENCY_HTML ="file:///android_asset/emergencyMessage.html";
	/**
	 * Both error pages are candidates: the one under /flex is used when that file exists on disk,
	 * otherwise the bundled asset copy.
	 */
	private static final String ERR_HTML_PATH = "file:///android_asset/error.html";
	private static final String FLEX_ERR_HTML_PATH = "file:///flex/etc/error.html";
	
	/**
	 * Settings.System keys for the play group, the account and nine message slots: three
	 * priorities each for this player, for all players and for the group.
	 */
	private static final String KEY_PLAY_GROUP = "qbic_play_group";
	private static final String KEY_SIGNEFFEX_ACCOUNT = "signeffex_account";
	private static final String KEY_MQTT_ALL_TEXTMSG_1000 = "mqtt_msg_1000_all";
	private static final String KEY_MQTT_ALL_TEXTMSG_2000 = "mqtt_msg_2000_all";
	private static final String KEY_MQTT_ALL_TEXTMSG_3000 = "mqtt_msg_3000_all";
	private static final String KEY_MQTT_GROUP_TEXTMSG_1000 = "mqtt_msg_1000_group";
	private static final String KEY_MQTT_GROUP_TEXTMSG_2000 = "mqtt_msg_2000_group";
	private static final String KEY_MQTT_GROUP_TEXTMSG_3000 = "mqtt_msg_3000_group";
	private static final String KEY_MQTT_TEXTMSG_1000 = "mqtt_msg_1000";
	private static final String KEY_MQTT_TEXTMSG_2000 = "mqtt_msg_2000";
	private static final String KEY_MQTT_TEXTMSG_3000 = "mqtt_msg_3000";
	private static final String STR_MQTT_PAYLOAD = "mqtt_payload";
	private static final String PERMISSION_MQTT_MSG = "qbic.permission.MQTT_TEXT_MSG";
	private static final String FAKE_SCHEDULE_OFF_HTML_PATH = "file:///android_asset/fakeScheduleOff.html";
	
	/**
	 * Used when the intent has no errorPageTimeout extra. It is multiplied by 1000 before posting,
	 * so 3600 becomes 3,600,000 ms.
	 */
	private static final long ERROR_PAGE_DEFAULT_TIMEOUT = 3600;  // in seconds
	private static final String PERMISSION_RESTART_PLAYER = "qbic.permission.RESTART_PLAYER";
    
    /**
     * Returns the trimmed play group, or an empty string when the setting is absent.
     */
    private String getGroupName() {
        String group = Settings.System.getString(getContentResolver(), KEY_PLAY_GROUP);
        return (group != null ? group.trim() : "");
    }
    
    /**
     * Returns the trimmed, lower-cased account, or an empty string when it is unset; an empty
     * result stops the message lookup.
     */
    private String getSignEffeXAccount() {
        String account = Settings.System.getString(getContentResolver(), KEY_SIGNEFFEX_ACCOUNT);
        return (account != null ? account.trim().toLowerCase() : "");
    }
    
    /**
     * Builds the list of messages to show by reading all nine message settings. Without an account
     * the list is empty, and handleMqttTextMsg treats that as closing any shown message. A slot is
     * kept only when it parses, is not a delete message and is valid for this account and group.
     * The list keeps key order, not priority order.
     */
    private ArrayList<TextMsg> checkMqttUpdateMessage() {
        Log.v(TAG, "checkMqttUpdateMessage");
        ArrayList<TextMsg> textList = new ArrayList<TextMsg>();
        // check account
        String account = getSignEffeXAccount();
        if(TextUtils.isEmpty(account)) {
            Log.v(TAG, "no SignEffeX account, return");
            return textList;
        }

        //check group name
        String group = getGroupName();
        ArrayList<String> keyList = new ArrayList<String>();
        keyList.add(KEY_MQTT_TEXTMSG_1000);
        keyList.add(KEY_MQTT_TEXTMSG_2000);
        keyList.add(KEY_MQTT_TEXTMSG_3000);
        keyList.add(KEY_MQTT_ALL_TEXTMSG_1000);
        keyList.add(KEY_MQTT_ALL_TEXTMSG_2000);
        keyList.add(KEY_MQTT_ALL_TEXTMSG_3000);
        keyList.add(KEY_MQTT_GROUP_TEXTMSG_1000);
        keyList.add(KEY_MQTT_GROUP_TEXTMSG_2000);
        keyList.add(KEY_MQTT_GROUP_TEXTMSG_3000);

        // collect the valid messages of every priority for this player, all players and the play group
        for(int i=0; i < keyList.size(); i++){
            String payload = Settings.System.getString(getContentResolver(), keyList.get(i));
            if(!TextUtils.isEmpty(payload)){
                TextMsg msg = TextMsg.build(payload);
                // Empty slots, payloads that build returns null for, and delete messages are all
                // dropped.
                if(msg!=null && !msg.isDeleteMsg()){
                    if(msg.isValid(account, group)){
                        textList.add(msg);
                    }
                }
            }
        }

        return textList;
    }

    /**
     * Bypass mode and the fake schedule-off page turn kiosk handling off without touching the
     * setting. Otherwise the setting is read, with a forced refresh only on the first check after
     * each change.
     */
    private boolean isKioskEnabled() {
        boolean isKioskEnabled;
        if(mBypassKiosk || mIsShowFakeScheduleOffPage) {
            isKioskEnabled = false;
        } else {
            isKioskEnabled = QbicUtils.isKioskEnabled(this, mKioskForceRefresh);
            mKioskForceRefresh = false;
        }
        return isKioskEnabled;
    }

    /**
     * Shows at most one password dialog, guarded by the activity lock because the dismiss listener
     * also clears the field. Each call while the dialog is open, and each typed character, pushes
     * the auto-dismiss timeout back.
     */
    private void createKioskPasswordDialog() {
        synchronized (this) {
            if(mKioskPasswordDialog == null) {
                AlertDialog.Builder editorBuilder = new AlertDialog.Builder(this);
                editorBuilder.setTitle(R.string.password);
                
                final EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mHandler.removeMessages(MSG_RESET_KIOSK_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_RESET_KIOSK_TIMEOUT, QbicUtils.getKioskUserTimeout());
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    
                    @Override
                    public void afterTextChanged(Editable s) {}
                });
                editorBuilder.setView(editText);
                
                editorBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						// The correct password ends the player with the kiosk result; the finish
						// is posted so it runs after the click handler returns.
						if (TextUtils.equals(editText.getText().toString(), QbicUtils.getKioskPassword())) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    failToPlay(QbicUtils.PLAYFAIL_KIOSK_CLICK);
                                }
                            });
                        } else {
                            Toast.makeText(PlayerActivity.this, R.string.toast_incorrect_kiosk_password, Toast.LENGTH_LONG).show();
                        }
                        mKioskPasswordDialog.dismiss();
                    }
                });
                editorBuilder.setNegativeButton(android.R.string.cancel, null);
                // Clearing the field on every dismissal, whether by timeout, cancel or OK, lets
                // the next kiosk touch build a fresh dialog.
                editorBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mHandler.removeMessages(MSG_RESET_KIOSK_TIMEOUT);
                        synchronized (PlayerActivity.this) {
                            mKioskPasswordDialog = null;
                        }
                    }
                });
                mKioskPasswordDialog = editorBuilder.show();
            } else {
                mHandler.removeMessages(MSG_RESET_KIOSK_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_RESET_KIOSK_TIMEOUT, QbicUtils.getKioskUserTimeout());
            }
        }
    }

	/**
	 * In bypass-kiosk mode every result is replaced by the bypass result, so the starter always
	 * sees that the bypass session ended.
	 */
	public void setActivityResult(int resultCode) {
        setResult(mBypassKiosk ? QbicUtils.PLAYFAIL_BYPASS_KIOSK_FINISH : resultCode);
	}

	/**
	 * Returns false when no player activity exists. Otherwise it asks the activity to finish with
	 * the content-changed result and returns true at once, before the finish runs.
	 */
	public static boolean restartPlayer() {
	    boolean hasRestartPlayer = false;
	    PlayerActivity activity = sActivity;
	    if(activity != null) {
	        hasRestartPlayer = true;
	        failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
	    }
	    return hasRestartPlayer;
	}
	
	public static Activity getPlayerActivity(){
		return sActivity;
	}
	
	public static Handler getSmilHandler(){
		return sSmilHandler;
	}

	public static DrawCanvas getDrawCanvasApi(){
		return sImageTextureView;
	}
	public static ImageSurfaceView getSecImageSurfaceView(){
		return sSecImageSurfaceView;
	}
	
	public static String getUserAgent(){
		return (sUserAgent != null? sUserAgent.getFinalUserAgent() : "");
	}
	
	public static final int INT_TAG_UNKNOWN = -3;
	public static final int INT_TAG_MAIN_IMAGESURFACE = -1;
	public static final int INT_TAG_SECOND_IMAGESURFACE = -2;
	/**
	 * Adds the second-display surface at the back of the root view, creating it on first use. The
	 * work runs on the main looper while the caller waits up to 5 s for it, so this is meant for a
	 * background thread; on the main thread the wait would use its full 5 s before the posted work
	 * could start.
	 */
	public static void initSecondDisplay(){
		if(QbicUtils.supportSecondDisplay()){

			Log.v(TAG, "Run initSecondDisplay");

			final Object lock = new Object();
			final boolean[] added = {false};
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					if(sSecImageSurfaceView == null){
						sSecImageSurfaceView = new ImageSurfaceView(sActivity);
						sSecImageSurfaceView.setTag(INT_TAG_SECOND_IMAGESURFACE);
						
						// setSecondDisplayTitle is looked up by reflection and skipped silently
						// when ImageSurfaceView lacks it or the call throws.
						Method setSecondDisplayTitle = null;
						try {
							setSecondDisplayTitle = sSecImageSurfaceView.getClass().getMethod("setSecondDisplayTitle");
						} catch (Exception e) {
						}
						if(setSecondDisplayTitle != null){
							try {
								setSecondDisplayTitle.invoke(sSecImageSurfaceView);
							} catch (Exception e) {
							}
						}
					}
					
					// Index 0 places the view below the other children; the parent check stops a
					// second add when the method is called again.
					if (sSecImageSurfaceView != null && sSecImageSurfaceView.getParent() == null && sRootView != null) {
						sRootView.addView(sSecImageSurfaceView, 0);
					}
					
					synchronized (lock) {
						added[0] = true;
						lock.notify();
					}
				}
			});
			// The flag check avoids a lost wakeup when the posted work has already finished before
			// the wait begins.
			synchronized (lock) {
				try {
					if(!added[0]) {
						lock.wait(1000 * 5);
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "initSecondDisplay timeout");
				}
			}
		}
	}
	
	public static BackgroundSurfaceView getBackgroundSurfaceView(){
		return sBackgroundSurfaceView;
	}
	
	public static FrameLayout getRootView(){
	    return sRootView;
	}
	
	/**
	 * Caches the real display size, which includes the system bars, on the first call; the cached
	 * value is kept for the life of the process.
	 */
	public static Point getScreenSize(){
		if(sDisplaySize == null){
			Display display = sActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			sDisplaySize = size;
		}
		return sDisplaySize;
	}

    /**
     * Ends the player with a result code that tells the starter why. It can be called from any
     * thread because the finish is posted to the UI thread; without a live activity it only logs.
     */
    public static void failToPlay(final int resultCode) {
        if(sActivity == null) {
            Log.d(TAG, "fail to play w/o activity because of "+resultCode);
        } else {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "fail to play because of "+resultCode);
                    sActivity.setActivityResult(resultCode);
                    sActivity.finish();
                }
            });
        }
    }
	
	/**
	 * Shows the message that MqttTextMsgUtils picks from the list, or closes the current one, then
	 * schedules the next re-check. Example: an update time 3000 ms ahead is posted 3000 ms out; an
	 * update time already past gives a negative gap, which is replaced by 100 ms so the check runs
	 * almost at once. No re-check is scheduled for an empty list or an update time of 0 or less.
	 */
	private void handleMqttTextMsg(ArrayList<TextMsg> list) {

	    if(list == null || list.isEmpty()) {
	        closeTextMsg();
	    } else {
	        TextMsg msg = MqttTextMsgUtils.getCurrentDisplayMsg(list);
	        if(msg != null) {
	            showTextMsg(msg);
	        } else {
	            closeTextMsg();
	        }

	        // set next update time
	        long updateTime = MqttTextMsgUtils.getNextTextMsgUpdateTime(list);
	        if(updateTime > 0) {
	            long curTime = System.currentTimeMillis();
	            long schedule = (updateTime - curTime) < 0 ? 100 : (updateTime - curTime);
	            Log.v(TAG, "show next textmsg update time:"+schedule+" ms");
	            mHandler.removeCallbacks(mCheckTextMsgUpdater);
	            mHandler.postDelayed(mCheckTextMsgUpdater, schedule);
	        }
	    }
	}
	
	/**
	 * While the emergency page is the main content, closing means restarting the player so
	 * checkIntentUrl loads the normal URL again. Otherwise the text web view is blanked and the
	 * overlay is emptied and hidden.
	 */
	private void closeTextMsg() {
	    Log.v(TAG, "closeTextMsg");
	    if(mIsShowEmergencyMessage) {
	        Log.v(TAG, "Close text message, restart player with normal url content");
	        failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
	    } else {
	        WebView web = MqttTextMsgUtils.getMqttTextMsgWebView(this);
	        if(web != null) {
	            web.loadUrl(BLANK_HTML);
	        }
    
	        if(sTextMsgView != null) {
	            sTextMsgView.removeAllViews();
	            sTextMsgView.setVisibility(View.INVISIBLE);
	        }
	    }
	}
	
	/**
	 * Priority 1000 messages are shown as the emergency page chosen at startup, so moving into or
	 * out of that priority restarts the player instead of changing the overlay. Otherwise an
	 * existing text web view is reused and reloaded only when its tagged id differs, or a new one
	 * is added. Emergency messages fill the screen; others are aligned to the bottom.
	 */
	private void showTextMsg(TextMsg msg) {

	    if(msg != null && msg.isAlive()) {
            Log.v(TAG, "Show textmsg prority:"+msg.getPriority()+" text:"+msg.getTextMsg());
            
            // restart player check
            boolean isRestart = false;
            if(mIsShowEmergencyMessage == false && msg.getPriority() == 1000) {
                isRestart = true;
                Log.v(TAG, "restart player to play emergency message");
            } else if (mIsShowEmergencyMessage && msg.getPriority() != 1000){
                isRestart = true;
                Log.v(TAG, "restart player to play non-emergency message");
            }
            if(isRestart) {
                failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
                return;
            }

            if(sTextMsgView != null) {

                WebView view = sTextMsgView.findViewById(1001);
                if(view != null) {
                    // The tag holds the Long id set when the view was last loaded, so an unchanged
                    // message is not reloaded.
                    Long id = (Long)view.getTag();
                    if(!id.equals(msg.getId())){
                        FrameLayout.LayoutParams params;
                        if(msg.getPriority() == 1000){
                            params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                        } else {
                            params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    Gravity.BOTTOM);
                        }

                        view.loadUrl(MqttTextMsgUtils.getTextMsgUrl(msg));
                        view.setLayoutParams(params);
                        view.setTag(msg.getId());
                        view.invalidate();
                    }
                    return;
                }

                view = MqttTextMsgUtils.getMqttTextMsgWebView(this);
                FrameLayout.LayoutParams params;
                if(msg.getPriority() == 1000){
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Gravity.BOTTOM);
                }

                view.loadUrl(MqttTextMsgUtils.getTextMsgUrl(msg));
                view.setTag(msg.getId());
                sTextMsgView.addView(view, params);
                sTextMsgView.setVisibility(View.VISIBLE);
                sTextMsgView.invalidate();
                return;
            }
	    }
	    
	    // error handling - try again after 1 second later
	    Log.e(TAG, "showTextMsg error");
	    // Reached for a null or expired message, or when the overlay view is missing; the whole
	    // check is retried after 1 s.
	    mHandler.removeCallbacks(mCheckTextMsgUpdater);
	    mHandler.postDelayed(mCheckTextMsgUpdater, 1000);
	}
	
	/**
	 * Re-reads all message settings and updates the overlay. It always runs through mHandler,
	 * which both the observers and handleMqttTextMsg use to schedule it.
	 */
	private Runnable mCheckTextMsgUpdater = new Runnable() {
        
        @Override
        public void run() {
            handleMqttTextMsg(checkMqttUpdateMessage());
        }
    };
    
	/**
	 * Sets up NFC foreground dispatch only when the device has NFC and it is enabled. Tags are
	 * delivered as a broadcast PendingIntent to mNfcReceiver, not through onNewIntent. If the
	 * activity is already resumed it registers at once; otherwise onResume does so, and onPause
	 * undoes it.
	 */
	private void enableNFC(){
		
		final PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            Log.d(TAG, "Not support NFC, bypass NFC init");
            return;
        }
        
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if(mNfcAdapter != null && mNfcAdapter.isEnabled()){

			mNfcReceiver = (new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					resolveIntent(intent);
				}
			});

			
			mNfcPendingIntent = PendingIntent.getBroadcast(this, 101, new Intent(BROADCAST_ACTION_INTENT_NFC), 0);
			mNfcPendingIntentFilter = new IntentFilter(BROADCAST_ACTION_INTENT_NFC);
			
		    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	        try {
	            ndef.addDataType("*/*");
	        } catch (IntentFilter.MalformedMimeTypeException e) {
	            throw new RuntimeException("fail", e);
	        }
	        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	        mNfcFilters = new IntentFilter[] {
	                ndef, tech
	        };
	        
	        // Each inner array holds one technology, so a tag that supports any one of them
	        // matches.
	        mNfcTechLists = new String[][] { new String[] { NfcA.class.getName() },
					new String[] { NfcB.class.getName() }, new String[] { NfcF.class.getName() },
					new String[] { NfcV.class.getName() }, new String[] { Ndef.class.getName() },
					new String[] { NdefFormatable.class.getName() }, new String[] { IsoDep.class.getName() },
					new String[] { MifareClassic.class.getName() },
					new String[] { MifareUltralight.class.getName() } };
			
	        if(mIsResume) {
	        	registerReceiver(mNfcReceiver, mNfcPendingIntentFilter);
	        	mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcFilters, mNfcTechLists);
	        }
		}
	}
	
    /**
     * Startup order matters: sActivity and the static views are set first, then the observers,
     * network state, messages, the intent URL and the HDMI-in monitor.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		        
        mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
		QbicUtils.hideSystemUI(this);
		setContentView(R.layout.activity_player);

		// Other code reaches the activity and the root view through these statics as soon as they
		// are set.
		sActivity = this;
		sRootView = findViewById(R.id.root);
		sTextMsgView = findViewById(R.id.text_msg);

		// Builds the user agent from a WebView made on the UI thread; getUserAgent returns an
		// empty string until this runs.
		sUserAgent = new UserAgent(new WebView(this));

		mContent = QbicUtils.getContentUrl(getContentResolver());
		mPlayerName = QbicInterfaceInstance.getInstance(this).getPlayerName();
		getContentResolver().registerContentObserver(QbicUtils.CONTENT_PROVIDER_URI, true, mContentObserver);
		getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor("qbic_player_name") , true, mContentObserver);

		// Feeding a connectivity intent by hand seeds mIsConnected and the native network flag
		// before any content loads. mIsConnected is still null here, so the restart branch cannot
		// fire.
		mBroadcastReceiver.onReceive(this, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// handle text msg
		ArrayList<TextMsg> textMsgList = checkMqttUpdateMessage();
		// A live priority 1000 message must be known before checkIntentUrl runs, because that
		// method then loads the emergency page instead of the content URL.
		for(TextMsg msg : textMsgList){
			if(msg != null && msg.isAlive()){
				if(msg.getPriority() == 1000){
					mIsShowEmergencyMessage = true;
					break;
				}
			}
		}
		// Skipped for an empty list so nothing is closed or scheduled when there is nothing to
		// show.
		if(!textMsgList.isEmpty()){
			handleMqttTextMsg(textMsgList);
		}

		checkIntentUrl(getIntent());

		startHdmiinMonitor();

	}
	
    /**
     * Only the first differing field is acted on per call. A keyboard change is just recorded,
     * while an orientation or locale change finishes the player with a result code that names the
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged");
        if(mConfigKeyboard != newConfig.keyboard) {
            mConfigKeyboard = newConfig.keyboard;
            Log.v(TAG, "new keyboard:"+newConfig.keyboard);
        } else if (mConfigOrientation != newConfig.orientation) {
            mConfigOrientation = newConfig.orientation;
            Log.v(TAG, "new orientation:"+newConfig.orientation);
            setActivityResult(QbicUtils.PLAYFAIL_ORIENTATION_CHANGED);
            finish();
        } else if(!mConfigLocale.equals(newConfig.locale)) {
            Log.v(TAG, "new locale:"+getResources().getConfiguration().locale.toString());
            setActivityResult(QbicUtils.PLAYFAIL_LOCALE_CHANGED);
            finish();
        }       
    }
    private boolean mHasCalledFinish = false;

	/**
	 * Logs a stack trace showing who called finish and marks the activity as finishing, so onPause
	 * calls clear at once instead of waiting for onStop.
	 */
	public void finish() {
	    Log.e(TAG, "finish callstack", new Exception());
	    mHasCalledFinish = true;
	    super.finish();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent "+intent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if(mTab == null && event != null) {
	        if(KeyEvent.ACTION_UP == event.getAction()) {
	            int keyCode = event.getUnicodeChar();
	            Log.d(TAG, "Pass key "+(char) keyCode +"("+keyCode+") to engine");
	            QbicSmilUtils.nativeOnChar(keyCode);
	        }
	        return true;
	    } else {
	        return super.dispatchKeyEvent(event);
	    }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

	    if(isOnExitEntry(ev)) {
	        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	            // A new down cancels the pending reset, so the tap sequence continues while the
	            // user keeps tapping.
	            click_flag = true;
	            mHandler.removeMessages(MSG_RESET_EXIT_COUNTER);
	        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
	            // do nothing
	        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
	            if (click_flag) {
	                --mExitCounter;
	                if(mExitCounter <= 0) {
	                    setActivityResult(Activity.RESULT_OK);
	                    finish();
	                } else if(mExitCounter <= HIT_NUM_TO_EXIT-7){
	                    if(mHitToast != null) {
	                        mHitToast.cancel();
	                    }
	                    mHitToast = Toast.makeText(getActivity(), 
	                            getResources().getQuantityString(R.plurals.show_exit_countdown, mExitCounter, mExitCounter), Toast.LENGTH_SHORT);
	                    mHitToast.show();
	                }
	            }
	            click_flag = false;
	        } else {
	            click_flag = false;
	        }
	    } else if (isKioskEnabled() && !isOnExitEntry(ev)) {
	        if (QbicUtils.hasKioskPassword()) {
	            createKioskPasswordDialog();
	        } else {
	            failToPlay(QbicUtils.PLAYFAIL_KIOSK_CLICK);
	        }
	    } else {
	        click_flag = false;
	    }
	    
	    // Once a tap sequence has begun and no finger is down in the corner, a reset is scheduled
	    // 5 s out unless one is already pending.
	    if(mExitCounter < HIT_NUM_TO_EXIT && !click_flag && !mHandler.hasMessages(MSG_RESET_EXIT_COUNTER)) {
	        mHandler.sendEmptyMessageDelayed(MSG_RESET_EXIT_COUNTER, RESET_EXIT_COUNTER_TIMER);
	    }

		return super.dispatchTouchEvent(ev);
	}
	
	private boolean click_flag = false;
	private int mExitEntryRange = -1;
    
	/**
	 * The corner is a square 100 dp on each side at the screen's bottom-right. Example: density
	 * 1.5 gives 150 px, so on a 1920x1080 screen x must lie between 1770 and 1920 and y between
	 * 930 and 1080, with both ends excluded.
	 */
	private boolean isOnExitEntry(MotionEvent ev) {
	    // The pixel size is computed once, on first use.
	    if(mExitEntryRange <= 0) {
	        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
	        mExitEntryRange = (int)(100.0f*scale);
	    }
	    Point screen = getScreenSize();
	    return ev.getX() < screen.x && ev.getX() > screen.x-mExitEntryRange 
	    		&& ev.getY() < screen.y && ev.getY() > screen.y-mExitEntryRange ;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
        if(mTab == null) {
            mWebView = new BrowserWebView(this);
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            mWebView.setClickable(true);

            WebSettings webSettings = mWebView.getSettings();
            // File URLs may load, but scripts running in them cannot read other files or other
            // origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
            webSettings.setAppCacheEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Multiple-window support is set straight from QbicUtils.isBlockNewWindow.
            webSettings.setSupportMultipleWindows(QbicUtils.isBlockNewWindow());
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setSaveFormData(false);
            webSettings.setUserAgentString(getUserAgent());

            // The Tab reports page events back through this activity as its WebViewController; the
            // dialogs handler serves the auth and SSL prompts below.
            mTab = new Tab(this, mWebView, QbicUtils.isrk3188());
            mTab.putInForeground();
            mPageDialogsHandler = new PageDialogsHandler(this, this);
            
            sRootView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.requestFocus();

            // Pages loaded in this tab can call the player interface object from JavaScript under
            // the name SmartApi.
            mWebView.addJavascriptInterface(QbicInterfaceInstance.getInstance(this), "SmartApi");
        }
    }

    /**
     * Plays an unpacked zip entry as a local file. It switches to the UI thread because the
     * ZipPlayer thread calls it.
     */
    private void playFilePath(final String filePath) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                enableNFC();
                setupWebView();
                mTab.loadUrl("file://"+filePath, null);
            }
        });
    }

	/**
	 * Chooses the URL to play and starts it. Fixed pages take priority in this order: emergency
	 * message, fake schedule-off page, error page. Then an empty intent URL falls back to a fixed
	 * default web address, and a remote URL with no network and no native SMIL cache ends at once
	 * with the no-network result. The MIME type is then resolved on the background handler, and
	 * the UI thread picks SMIL, zip or browser playback.
	 */
	private void checkIntentUrl(final Intent intent) {

        String urlStr = intent.getDataString();

        mIsShowErrorPage = intent.getBooleanExtra("showErrorPage", false);
        mBypassKiosk = intent.getBooleanExtra("bypassKiosk", false);
        if(mBypassKiosk) {
            // Sets the result at once, so a finish that never calls setActivityResult still
            // reports the bypass result.
            setActivityResult(QbicUtils.PLAYFAIL_BYPASS_KIOSK_FINISH);
        }
        
        mIsShowFakeScheduleOffPage = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).getBoolean("fake.schedule.off", false);
        if(mIsShowEmergencyMessage) {
            urlStr = EMERGENCY_HTML;
            Log.d(TAG, "Show emergency message");
        } else if (mIsShowFakeScheduleOffPage) {
            urlStr = FAKE_SCHEDULE_OFF_HTML_PATH;
            Log.d(TAG, "Show fake schedule off html, path is "+urlStr);
        } else if(mIsShowErrorPage) {
        	// Timeout in seconds; when it expires, the player ends with the error-page timeout
        	// result.
        	long errorPageTimeout = intent.getLongExtra("errorPageTimeout", ERROR_PAGE_DEFAULT_TIMEOUT);
        	
            Uri flexUri = Uri.parse(FLEX_ERR_HTML_PATH);
            String flexPath = flexUri.getPath();
            File flexFile = new File(flexPath);
            if(flexFile.exists() && flexFile.isFile()) {
                urlStr = FLEX_ERR_HTML_PATH;
            } else {
                urlStr = ERR_HTML_PATH;
            }
            
            // Posted on a UI-thread handler; the connectivity receiver may end the error page
            // sooner when the network comes back.
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    failToPlay(QbicUtils.PLAYFAIL_ERROR_PAGE_TIMEOUT);
                }
            }, errorPageTimeout*1000);
            
            Log.d(TAG, "Show error html, path is "+urlStr);
            
        } else if(TextUtils.isEmpty(urlStr)) {
			urlStr = "http://www.google.com.tw";
		} else {
		    // Local and file URLs skip this check; a remote URL plays when the device is online or
		    // the native layer holds a cached SMIL copy of it.
		    if(!QbicUtils.isLocalhostUrl(urlStr) && !QbicUtils.isFileUrl(urlStr)) {
		        if(QbicUtils.isNetworkConnected(PlayerActivity.this)
		                || QbicSmilUtils.nativeIsSmilCacheFileExist(urlStr)) {
		            // nothing todo
		        } else {
		            failToPlay(QbicUtils.PLAYFAIL_NO_NETWORK);
		            return;
		        }
		    }
		}

        final String fUrlStr = urlStr;

        // The MIME lookup may reach the network through native code, so it runs on the app's
        // background handler; the result is handed back to the UI thread for playback.
        App.getBGHandler().post(new Runnable() {
            @Override
            public void run() {

                QbicSmilUtils.nativeSetUserAgent(getUserAgent());

                // SMIL is the starting guess; error pages and file URLs become HTML.
                String mimeType = QbicUtils.SMIL_MIME_TYPES[0];
                if(FLEX_ERR_HTML_PATH.equals(fUrlStr) 
                		|| ERR_HTML_PATH.equals(fUrlStr) || QbicUtils.isFileUrl(fUrlStr)) {
                    // html 
                    mimeType = QbicUtils.HTML_MIME_TYPES[0];
                } else if(QbicUtils.isLocalhostJarvisUrl(fUrlStr)) {
                    // handle files not in cache
                    String path = QbicUtils.getFilePathFromLocalhostJarvisUrl(fUrlStr);
                    // A localhost URL whose backing file is missing fails with the invalid-URL
                    // result before any view is built.
                    File file = new File(path);
                    if(!file.exists() || !file.isFile()) {
                        Log.e(TAG, "File not exist "+path);
                        failToPlay(QbicUtils.PLAYFAIL_INVALID_URL);
                        return;
                    }
                    // The file extension decides between SMIL and HTML for localhost files.
                    if(QbicUtils.isSmilExtension(fUrlStr)) {
                    	mimeType = QbicUtils.SMIL_MIME_TYPES[0];
                    } else {
                    	mimeType = QbicUtils.HTML_MIME_TYPES[0];
                    }
                    // make sure not to be wiped
                    file.setLastModified(System.currentTimeMillis());

                } else {

                	// Offline, for a non-localhost URL, the type comes from the cached response
                	// header, and only a zip Content-Type changes the SMIL guess. In every other
                	// case the native layer reads the type from the HTTP header and may return an
                	// empty string.
                	if(!QbicUtils.isNetworkConnected(PlayerActivity.this) && !QbicUtils.isLocalhostUrl(fUrlStr)){
                		String headerPath = QbicSmilUtils.nativeGetCacheHeaderPath(fUrlStr);
                		if(!TextUtils.isEmpty(headerPath)){
                			File headerFile = new File(headerPath);
                			if(headerFile.exists()){
                				String content_type = QbicUtils.getHeaderProperty(headerFile, "Content-Type");
                				if(QbicUtils.isZipMimeType(content_type)){
                					mimeType = QbicUtils.ZIP_MIME_TYPES[0];
                				}
                			}
                		}
                	}else{
                		// get mime type from http header
                		mimeType = QbicSmilUtils.nativeGetMimeType(fUrlStr);
                	}

                    // An empty type is recovered only for the URL last stored as smil_latest_url,
                    // which is then played as SMIL; any other empty type fails with the
                    // invalid-URL result on the UI thread.
                    if(TextUtils.isEmpty(mimeType)) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);
                        if (fUrlStr.equals(sp.getString("smil_latest_url", ""))) {
                            mimeType = QbicUtils.SMIL_MIME_TYPES[0];
                        }
                    }
                }
                
                final String fMimeType = mimeType;
                
                Log.d(TAG, "mime type for "+fUrlStr+" is "+fMimeType);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(TextUtils.isEmpty(fMimeType)) {
                            Log.e(TAG, "Can't get mime type from url:"+fUrlStr);
                            failToPlay(QbicUtils.PLAYFAIL_INVALID_URL);
                        } else {
                            // SMIL: a transparent texture view is added for drawing, the SMIL
                            // handler is created on the UI thread, and setting sSmilHandler marks
                            // SMIL playback as active for the receivers and the HDMI-in monitor.
                            if (QbicUtils.isSmilMimeType(fMimeType)) {
                                Log.d(TAG, "SMIL format " + fMimeType);
                                sImageTextureView = new ImageTextureView(PlayerActivity.this);
                                sImageTextureView.setTag(INT_TAG_MAIN_IMAGESURFACE);
                                Log.v(TAG, "Set textureview to non-Opaque");
                                sImageTextureView.setOpaque(false);
                                sRootView.addView(sImageTextureView);

                                sSmilHandler = new QbicSmilHandler(PlayerActivity.this);
                                new Thread(new Runnable() {
                                    public void run() {
                                        // The default display size is set before smilInit, and
                                        // both run on the NativeSmil thread so the UI thread is
                                        // not blocked.
                                        Point size = getScreenSize();
                                        QbicSmilUtils.nativeSetDefaultDisplay(size.x, size.y);
                                        QbicSmilUtils.smilInit(PlayerActivity.this, fUrlStr);
                                    }
                                }, "NativeSmil").start();
                            } else if(QbicUtils.isZipMimeType(fMimeType)){
                            	// Zip: a ZipPlayer thread finds or downloads the package, unpacks
                            	// it if needed, plays its entry file in the browser tab and then
                            	// keeps checking for a new package.
                            	Log.d(TAG, "Zip format " + fMimeType);
                            	new Thread(new Runnable() {
									
									@Override
									public void run() {
										File zipFile = null;

										// The MD5-n-Length property of the cached header names the
										// zip file in the cache directory; touching the file marks
										// it as used.
										String headerPath = QbicSmilUtils.nativeGetCacheHeaderPath(fUrlStr);
										if(!TextUtils.isEmpty(headerPath)){
											File headerfile = new File(headerPath);
											if(headerfile.exists()){
												String zipFileName = QbicUtils.getHeaderProperty(headerfile, "MD5-n-Length");
												if(!TextUtils.isEmpty(zipFileName)){
													String zipFilePath = QbicUtils.JARVIS_CACHE_DIR + File.separator + zipFileName;
													zipFile = new File(zipFilePath);
													if(!zipFile.exists()){
														Log.v(TAG, "zipFile is not exist");
														zipFile = null;
													}else{
														QbicSmilUtils.nativeTouchFile(zipFilePath);
													}
												}
											}
										}

										// A download is tried only when no cached zip was found
										// and the network is up.
										if(zipFile == null && QbicUtils.isNetworkConnected(PlayerActivity.this)){
											String path = QbicSmilUtils.nativeDownloadIfNeed(fUrlStr, "GET");
											zipFile = new File(path);
										}

										if(zipFile != null && zipFile.exists()){
											Log.v(TAG, "start play zip file");
											String playPath = QbicUtils.getZipCachePlayPath(zipFile.getName());
											// No play path means the package is not unpacked yet.
											// The temp folder is cleared, the package is unzipped
											// into its own folder and the path is looked up again;
											// an unzip error ends with the invalid-URL result.
											if(TextUtils.isEmpty(playPath)){
												// clean files in temp dir
												QbicUtils.deleteFolder(QbicUtils.JARVIS_ZIPTEMP_DIR, false);
												File zipcacheDir = new File(QbicUtils.getZipCachePlayDir(zipFile.getName()));
												zipcacheDir.mkdirs();
												try {
													QbicUtils.unzipFile(zipFile.getPath(), zipcacheDir.getPath());
													playPath = QbicUtils.getZipCachePlayPath(zipFile.getName());
												} catch (IOException e) {
													Log.e(TAG, "unzipping fail for zip cache file:"+zipFile.toString(), e);
													failToPlay(QbicUtils.PLAYFAIL_INVALID_URL);
													return;
												}
											}

											if(new File(playPath).exists()){
												playFilePath(playPath);

												// Checks every 60 s while online; a download that
												// returns a file with a different name means new
												// content and restarts the player. The loop has no
												// other exit, so while the content stays the same
												// the thread runs until the process ends.
												while(true){
													try{
														if(QbicUtils.isNetworkConnected(PlayerActivity.this)){
															String path = QbicSmilUtils.nativeDownloadIfNeed(fUrlStr, "GET");
															if(!TextUtils.isEmpty(path)) {
																if (new File(path).getName().equals(zipFile.getName())) {
																	Log.v(TAG, "The same zip file path:" + path);
																} else {
																	Log.v(TAG, "zip file path is changed from " + zipFile.getName() + " to " + path);
																	failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
																	return;
																}
															}
														}

														Thread.sleep(1000 * 60);
													} catch (InterruptedException e){
														Log.e(TAG, "ZipPlayer interrupt:"+ Log.getStackTraceString(e));
													}
												}
											}

											// Reached only when the unpacked entry file is
											// missing.
											Log.v(TAG, "zip cache file doesn't exist:" + playPath);
											failToPlay(QbicUtils.PLAYFAIL_INVALID_URL);
										} else {
											Log.e(TAG, "find zipFile failed, fail to play");
											failToPlay(QbicUtils.PLAYFAIL_INVALID_URL);
										}
									}
								}, "ZipPlayer").start();
                            } else {
                                // Any other type plays in the browser tab; localhost cache URLs
                                // are turned into file URLs so the file is read directly.
                                enableNFC();
                                setupWebView();

                                if (QbicUtils.isLocalhostJarvisUrl(fUrlStr)) {
                                    // handle files not in cache
                                    String filePathUrl = QbicUtils.getFilePathFromLocalhostJarvisUrl(fUrlStr);
                                    mTab.loadUrl("file://" + filePathUrl, null);
                                } else {
                                    mTab.loadUrl(fUrlStr, null);
                                }
                            }

                        	// StorageMonitorThread.setIsPlaying receives true only for the error
                        	// page or the deprecated mount URLs and paths, and false for all other
                        	// content.
                        	if(!TextUtils.isEmpty(fMimeType)) {
	                        	boolean isMounted = mIsShowErrorPage || QbicUtils.isLocalhostDeprecatedMntUrl(fUrlStr)
	                        						|| QbicUtils.isLocalhostDeprecatedMntFilePath(fUrlStr);
	                            StorageMonitorThread.setIsPlaying(isMounted);
                        	}
                        }
                    }
                });
            }
        });
	}

	/**
	 * True between onResume and onPause; enableNFC checks it to decide whether to register at
	 * once.
	 */
	private boolean mIsResume = false;
	
    @Override
    protected void onResume() {
        QbicUtils.hideSystemUI(this);
    	Log.d(TAG, "onResume");
        super.onResume();
        
        mIsResume  =true;
        
        // Requests lasting focus on the music stream while resumed; it is given up in onPause.
        mAm.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        
        // Observe restarting player with the same content url.
        IntentFilter filter = new IntentFilter();
        filter.addAction("qbic.action.intent.RESET_SAME_CONTENT_URL");
		// Only senders that hold the restart permission can trigger the same-URL restart.
		registerReceiver(mRestartPlayerReceiver, filter, PERMISSION_RESTART_PLAYER, null);
        
        // Account, group and the nine message slots are watched only while resumed; changes made
        // while paused are not checked again on resume.
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_SIGNEFFEX_ACCOUNT), true, mAccountGroupObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_PLAY_GROUP) , true, mAccountGroupObserver);

        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_TEXTMSG_1000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_TEXTMSG_2000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_TEXTMSG_3000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_ALL_TEXTMSG_1000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_ALL_TEXTMSG_2000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_ALL_TEXTMSG_3000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_GROUP_TEXTMSG_1000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_GROUP_TEXTMSG_2000) , true, mMqttTextMsgObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(KEY_MQTT_GROUP_TEXTMSG_3000) , true, mMqttTextMsgObserver);
        
        // mBypassKiosk is fixed in onCreate, so onPause makes the same choice and unregisters the
        // matching listener.
        if(mBypassKiosk) {
            registerReceiver(mBypassKioskReceiver, new IntentFilter("qbic.intent.action.USER_ACTIVITY_TIME_OUT"));
        } else {
            getContentResolver().registerContentObserver(QbicUtils.KIOSK_PROVIDER_URI, true, mKioskObserver);
        }
        
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(BROADCAST_ACTION_USB_PLUGIN);
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction("com.sollario.player.NFC_EMPTY_MSG");
        ifilter.addAction(BROADCAST_ACTION_INTENT_NTP_SYNC);
        registerReceiver(mBroadcastReceiver,ifilter);
        
        if (mTab != null) {
            mTab.resume();
        }
        
        // The NFC fields stay null unless enableNFC succeeded, so this step is skipped on devices
        // without enabled NFC.
        if(mNfcAdapter != null && mNfcAdapter.isEnabled()){
        	registerReceiver(mNfcReceiver, mNfcPendingIntentFilter);
			mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcFilters, mNfcTechLists);
		}

        // Takes a fresh baseline for onConfigurationChanged each time the activity resumes.
        mConfigKeyboard = getResources().getConfiguration().keyboard;
        mConfigOrientation = getResources().getConfiguration().orientation;
        mConfigLocale = getResources().getConfiguration().locale;

        // On one device model, the framebuffer scale and shift are reset on each resume.
        if(Build.MODEL.equals("D-2850")) {
        	resetHdmiScaleAndShift();
        }

    };

    /**
     * Releases any camera the App holds and clears its reference, then tells each pooled playable
     * that the player is exiting; a failed release is only logged.
     */
    private void releaseCamera(){

		Camera cam = ((App ) getApplication()).getCamera();
		if(cam != null){
			try {
				Log.d(TAG, "release webview camera");
				cam.stopPreview();
				cam.release();
				((App ) getApplication()).setCamera(null);
			}catch (Exception e) {
				Log.e(TAG, "camera release failed");
			}
		}

		SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
		for (int i = 0; i < map.size(); i++) {
			int key = map.keyAt(i);
			SmilPlayable p = map.get(key);
			p.handleExitPlayer();
		}
	}

    @Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		mIsResume  =false;
		informStop();

		releaseCamera();

		getContentResolver().unregisterContentObserver(mMqttTextMsgObserver);
        getContentResolver().unregisterContentObserver(mAccountGroupObserver);
        
        if(mBypassKiosk) {
            unregisterReceiver(mBypassKioskReceiver);
        } else {
            getContentResolver().unregisterContentObserver(mKioskObserver);
        }
        
        // Waits up to 8 s for the play-log handler to write an aborted entry, so it is recorded
        // before clear may end the process. The flag avoids a lost wakeup if the write finishes
        // first.
        if(QbicPlayLogControl.isEnable()) {
            
            // write onLeave playlog
            final long elapsed_time = SystemClock.uptimeMillis();
            final String date_time = QbicUtils.getReportingTimeStr();
            final Object lock = new Object();
            final boolean[] written = {false};
            if(QbicPlayLogControl.getHandler() != null){
            	QbicPlayLogControl.getHandler().post(new Runnable() {
            		
            		@Override
            		public void run() {
            			JSONObject jobj = new JSONObject();
            			try {
            				// Set Properties
            				jobj.put(QbicPlayLogControl.STR_LOG_ID_KEY, QbicPlayLogControl.STR_LOG_ID_ALL);
            				jobj.put(QbicPlayLogControl.STR_UPDATE_ELAPSED_TIME_KEY, elapsed_time);
            				jobj.put(QbicPlayLogControl.STR_UPDATE_DATE_TIME_KEY, date_time);
            				jobj.put(QbicPlayLogControl.STR_PLAY_COMPLETION_KEY, QbicPlayLogControl.STR_PLAY_ABORTED);
            				QbicPlayLogControl.writeJsonString(jobj.toString());

            			} catch (Exception e) {
            				Log.e(TAG, "write playlog onLeave failed", e);
            			} finally {
            				synchronized (lock) {
            					written[0] = true;
            					lock.notify();
            				}
            			}
            		}
            	});
            	
            	synchronized (lock) {
            		try {
            			if(!written[0]) {
            				lock.wait(8000);
            			}
            		} catch (InterruptedException e) {
            			Log.e(TAG, "onPause: failed to write playlog", e);
            		}
            	}
            }
        }

		mAm.abandonAudioFocus(mAfChangeListener);
		unregisterReceiver(mRestartPlayerReceiver);
		unregisterReceiver(mBroadcastReceiver);
		
		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			mNfcAdapter.disableForegroundDispatch(this);
			unregisterReceiver(mNfcReceiver);
		}
		
        // The native SMIL pool and engine are released only when QbicSmilUtils.my_string is
        // non-empty.
        if (!TextUtils.isEmpty(QbicSmilUtils.my_string)) {
            QbicSmilPlayablePool.clear();
            QbicSmilUtils.smilRelease();
        }

    	if (mTab != null) {
    	    mTab.pause();
        }
    	
    	mHandler.removeMessages(MSG_RESET_EXIT_COUNTER);
        mHandler.removeMessages(MSG_RESET_KIOSK_TIMEOUT);
    	super.onPause();

    	// After finish, the process is ended here instead of in onStop.
    	if(mHasCalledFinish) {
    	    clear();
    	}
    }
    
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        // onStop always ends with clear, which exits the process, so the activity does not outlive
        // being hidden.
        stopHdmiinMonitor();

        clear();
    }
    
    /**
     * Tells SubscriptionService to stop the player run identified by QbicSmilUtils.my_start_id.
     */
    private void informStop(){
    	Intent i = new Intent(getPlayerActivity(), SubscriptionService.class);
        i.putExtra("stop_player", true);
        i.putExtra("start_id", QbicSmilUtils.my_start_id);
        getPlayerActivity().startService(i);
    }
    
    private boolean mHasCalledClear = false;
    
    /**
     * Drops all static references and empties the root view, then ends the process with
     * System.exit, so no static state carries over to the next start.
     */
    private void clear() {
        if(!mHasCalledClear) {
            sActivity = null;
            sSmilHandler = null;
            sImageTextureView = null;
            sSecImageSurfaceView = null;
            sBackgroundSurfaceView = null;
            ViewGroup rootView = sRootView;
            sRootView = null;
            mWebView = null;
            if(rootView != null) {
                rootView.removeAllViews();
            }
            System.exit(0);
        }
        mHasCalledClear = true;
    }
    
	/**
	 * Removes the content observer registered in onCreate.
	 */
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onDestroy();
	}
	
	/**
	 * Back only navigates the tab's history. Without history or without a tab it does nothing, so
	 * the user cannot leave the player this way.
	 */
	public void onBackPressed(){
		Log.d(TAG, "onBackPressed");
		if (mTab != null && mTab.canGoBack()) {
			mTab.goBack();
		}
	}
    
    /**
     * Restarts with the same URL by finishing with the content-changed result; it is registered in
     * onResume behind PERMISSION_RESTART_PLAYER.
     */
    private BroadcastReceiver mRestartPlayerReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "Content changed, restart player with the same content");
                failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
    	    }
	};
	
    /**
     * Handles USB storage insertion, time-sync reports, connectivity changes and the empty NFC
     * message. It is registered in onResume and is also called directly from onCreate to seed the
     * network state.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BROADCAST_ACTION_USB_PLUGIN.equals(action)){
					Log.d(TAG, "Got Usb plugin event");
					// Inserting USB storage ends the player with RESULT_OK.
					setActivityResult(RESULT_OK);
					finish();
				}else if(BROADCAST_ACTION_INTENT_NTP_SYNC.equals(action)){
					boolean result = intent.getBooleanExtra("result", false);
					String protocol = intent.getStringExtra("protocol");
					String server = intent.getStringExtra("server");
					Log.d(TAG, BROADCAST_ACTION_INTENT_NTP_SYNC+" "+result + " "+ server + " "+ protocol);
					// Time-sync events are logged only while SMIL plays.
					if(sSmilHandler != null){
						EventLog.timeSync(result, protocol, server);
					}
				} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				    boolean isConnected = QbicUtils.isNetworkConnected(PlayerActivity.this);
				    // While the error page shows, a change from disconnected to connected restarts
				    // the player instead of updating state. Otherwise the new state is stored,
				    // passed to the native layer, and sent to each pooled playable when SMIL is
				    // active.
				    if(mIsConnected != null && mIsConnected == false && true == isConnected && mIsShowErrorPage) {
				        failToPlay(QbicUtils.PLAYFAIL_ERROR_PAGE_NETWORK_RESTART);
				    } else {
				        // Set status to native control
		                mIsConnected = isConnected;
		                QbicSmilUtils.nativeUpdateIsNetworkConnected(mIsConnected);

		                if(sSmilHandler != null){
		                    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
		                    for (int i = 0; i < map.size(); i++) {
		                        int key = map.keyAt(i);
		                        SmilPlayable p = map.get(key);
		                        p.onNetworkConnectionChange(isConnected);
		                    }
		                }
				    }
				}else if ("com.sollario.player.NFC_EMPTY_MSG".equals(action)) {
					resolveIntent(intent);
				} else {
					Log.v(TAG, "mBroadcastReceiver::onReceive() Unknown event");
				}
    	    }
	};

	/**
	 * Focus changes are ignored; the listener exists only so focus can be requested and given up
	 * in onResume and onPause.
	 */
	AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	/**
	 * Turns an NFC tag into typed input. The tag id becomes a lowercase hex string, or the literal
	 * !ERROR! for the empty-message broadcast, and autoInput types it followed by Enter. Other
	 * actions are logged and ignored, and an empty uid types nothing.
	 */
	public void resolveIntent(Intent intent) {
		String action = intent.getAction();
		String uid = "";
		if (BROADCAST_ACTION_INTENT_NFC.equals(action)) {
			// Parse the intent
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	        // Get the id of the tag.
	        byte[] id = tagFromIntent.getId();
	        try {

				uid = getHexString(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("com.sollario.player.NFC_EMPTY_MSG".equals(action)) {
			uid = "!ERROR!";
		} else {
			
			Log.d(TAG, "Unknown intent " + intent);
			return;
		}
		if(!"".equals(uid)){
			Log.d(TAG, "resolveIntent uid: " + uid);
			autoInput(uid);
		}
		
		
	}
	
	/**
	 * Produces two lowercase hex digits per byte, high nibble first. Adding 0x100 forces a
	 * three-digit result whose leading 1 is dropped: byte 0x0A gives 266, "10a", then "0a"; byte
	 * -1 gives 255+256=511, "1ff", then "ff". An empty array gives an empty string.
	 */
	public static String getHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
    
    /**
     * Instrumentation's synchronous send methods cannot run on the main thread, so each call
     * injects the text and the Enter key from a new thread.
     */
    public void autoInput(final String text){
    	final Instrumentation inst = new Instrumentation();
    	new Thread(new Runnable() {

			@Override
			public void run() {
				inst.sendStringSync(text);
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
			}
		}).start();
    }

    /**
     * Injects an F8 key press from a new thread; it is called on every page progress change.
     */
    public void sendFullScreenEvent(){
    	final Instrumentation inst = new Instrumentation();
    	new Thread(new Runnable() {

			@Override
			public void run() {
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_F8);
			}
		}).start();
    }
    
    /**
     * Writes fixed scale and shift values to the framebuffer's sysfs scale file when that file
     * exists; write errors are only logged.
     */
    private void resetHdmiScaleAndShift(){
	    File scaleFile = new File("/sys/class/graphics/fb0/scale");
	    if(scaleFile != null && scaleFile.exists()){
	    	try{
	    		FileOutputStream fout = new FileOutputStream(scaleFile);
				PrintWriter pWriter = new PrintWriter(fout);
				pWriter.println("shiftscale 100,100,100,100,0,0");
				pWriter.flush();
				pWriter.close();
				fout.close();
	    	}catch(IOException re){
	    		Log.d(TAG, "write error:" + re);
	    	}
	    }
	
    }
	
	/**
	 * Created on the main thread in startHdmiinMonitor, so monitor messages are handled on the UI
	 * thread; any message restarts the player.
	 */
	class HdmiinHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			failToPlay(QbicUtils.PLAYFAIL_CONTENT_URL_CHANGED);
		}
	}
	
    public static final int HDMIIN_EVENT_RESTART = 1;
    /**
     * On devices with HDMI-in display support, records the current HDMI-in resolution as the
     * baseline and starts the polling thread.
     */
    public void startHdmiinMonitor(){
    	
    	if(QbicUtils.supportHdmiinDisplay()){
        	checkResCount = 0;
        	sLoopHdmiinMonitor = true;
    	    sHdmiinResolution = QbicUtils.getHdmiinResolution();
    	    
    	    mHdmiinRestartHandler = new HdmiinHandler();
    	    mHdmiinMonitorThread = new Thread(mScanHdmiIn);
        	mHdmiinMonitorThread.start();
		}
    }

    /**
     * Clears the loop flag and interrupts the thread so a sleep ends early; the loop sees the
     * cleared flag at its next check.
     */
    public void stopHdmiinMonitor(){
    	if(QbicUtils.supportHdmiinDisplay()){
	    	sLoopHdmiinMonitor = false;
	    	mHdmiinMonitorThread.interrupt();
	        mHdmiinMonitorThread = null;
	        mHdmiinRestartHandler = null;
    	}
    }
    /**
     * Polls the HDMI-in state. A black display (sys.hdmiin.display equal to "0") is acted on after
     * more than 5 black polls at 400 ms: a resolution change restarts; otherwise, without SMIL, a
     * restart happens only when the stored hdmiin.player.count is 0, and with SMIL each playable
     * handles it. A non-black display requests a restart whenever the resolution differs from the
     * baseline.
     */
    Runnable mScanHdmiIn = new Runnable() {
        

        @Override
        public void run() {

            while(sLoopHdmiinMonitor) {
            	String resolution = QbicUtils.getHdmiinResolution();
	            String hdmiDisplayState = QbicUtils.getSystemProperties("sys.hdmiin.display");
	            if("0".equals(hdmiDisplayState)) {
	                Log.i(TAG, "hdmi in black display");
	                // Example: polls that find the counter at 0 through 5 each add one and sleep
	                // 400 ms, so the seventh black poll sees 6 and acts, about 2.4 s after the
	                // first.
	                if(checkResCount > 5) {
	                	if(!resolution.equals(sHdmiinResolution)) {
	                		Log.i(TAG, "hdmi in resolution change!");
	                		mHdmiinRestartHandler.sendEmptyMessage(HDMIIN_EVENT_RESTART);
	                		checkResCount = 0;
	                		try {
		                		Thread.sleep(2000);
		                	} catch (InterruptedException e) {
		                		Log.i(TAG, "mHdmiinMonitorThread was interrupted!");
		                	}
	                		continue;
	                	}
		                if (sSmilHandler == null) {
		                	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);
			                int count = sp.getInt("hdmiin.player.count", 0);
			                // The stored count stops at 2, and only a stored 0 triggers a restart,
			                // so this restart happens once while that stored value persists.
			                if(count <= 1) {
			                    sp.edit().putInt("hdmiin.player.count", count+1).commit();
			                }
			                if(count == 0){
			                	Log.i(TAG, "hdmiin restart because of black display for 2 secs count:"+ count);
			                	mHdmiinRestartHandler.sendEmptyMessage(HDMIIN_EVENT_RESTART);
			                }

		            	} else {
		            		Log.v(TAG, "handle hdmi is black when play smil");
		            	    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                           for (int i = 0; i < map.size(); i++) {
                               int key = map.keyAt(i);
                               SmilPlayable p = map.get(key);
                               p.handleHdmiBlack();
                           }
		            	}
		                checkResCount = 0;
		                try {
		                	Thread.sleep(2000);
		                } catch (InterruptedException e) {
		                	Log.i(TAG, "mHdmiinMonitorThread was interrupted!");
		                }
	            	}  else {
	            		checkResCount++;
	            		try {
		                	Thread.sleep(400);
		                } catch (InterruptedException e) {
		                	Log.i(TAG, "mHdmiinMonitorThread was interrupted!");
		                }
	            	}
	            } else {
	        		// The baseline is not updated here; the restart leads to a new
	        		// startHdmiinMonitor call, which records a new baseline.
	        		if(!resolution.equals(sHdmiinResolution)) {
	        			Log.i(TAG, "hdmi in resolution change!");
	            		mHdmiinRestartHandler.sendEmptyMessage(HDMIIN_EVENT_RESTART);
	            		try {
	                		Thread.sleep(2000);
	                	} catch (InterruptedException e) {
	                		Log.i(TAG, "mHdmiinMonitorThread was interrupted!");
	                	}
	            	}
	            }
            }
        }
    };

	////////////
	// WebViewController Implement Interface
	////////////
	
	private Tab mTab = null;
	private PageDialogsHandler mPageDialogsHandler = null;
	
	/**
	 * One tab serves every web view, so the view argument is not consulted.
	 */
	public Tab getTabFromView(WebView webView) {
		return mTab;
	}

	/**
	 * Returns null until setupWebView has run.
	 */
	public WebView getCurrentTopWebView() {
		return mTab == null ? null : mTab.getTopWindow();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public PlayerActivity getTabControl() {
		return this;
	}

    /**
     * Stored credentials are reused when the handler allows it and the view returns exactly a name
     * and password pair. Otherwise a dialog is shown if the tab is in the foreground and the
     * hidden suppressDialog method, reached by reflection, returns false; if that method does not
     * exist, the foreground check alone decides. Every path that shows no dialog cancels the
     * request so the page does not wait.
     */
    @Override
    public void onReceivedHttpAuthRequest(Tab tab, WebView view,
            HttpAuthHandler handler, String host, String realm) {
        
        String name = null;
        String password = null;

        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if(reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if(credentials != null && credentials.length == 2) {
                name = credentials[0];
                password = credentials[1];            }
        }

        if(name != null && password != null) {
            handler.proceed(name, password);
        } else {
            // Basic Auth & Digest Auth
            boolean isShowHttpAuthentication = false;
            try {
                Method suppressDialogMethod = HttpAuthHandler.class.getMethod("suppressDialog");
                // show if tab is in foreground and the dialog is not suppressed
                if (tab.inForeground() && 
                        Boolean.FALSE.equals(suppressDialogMethod.invoke(handler))) {
                	mPageDialogsHandler.showHttpAuthentication(tab, handler, host, realm);
                    isShowHttpAuthentication = true;
                }
            } catch (IllegalAccessException e1) {
                Log.e(TAG, "onReceivedHttpAuthRequest IllegalAccessException", e1);
            } catch (IllegalArgumentException e2) {
                Log.e(TAG, "onReceivedHttpAuthRequest IllegalArgumentException", e2);
            } catch (InvocationTargetException e3) {
                Log.e(TAG, "onReceivedHttpAuthRequest InvocationTargetException", e3);
            } catch (NoSuchMethodException e4) {
                // without the hidden suppressDialog, nothing suppresses the dialog
                if (tab.inForeground()) {
                    mPageDialogsHandler.showHttpAuthentication(tab, handler, host, realm);
                    isShowHttpAuthentication = true;
                }
            } finally {
                if(!isShowHttpAuthentication) {
                    handler.cancel();
                }
            }
        }
        
    }

    @Override
    public void showSslCertificateOnError(WebView view, SslErrorHandler handler, SslError error) {
        // The dialogs handler decides whether the load proceeds or is cancelled.
        mPageDialogsHandler.showSSLCertificateOnError(view, handler, error);
    }

    @Override
    public void onUserCanceledSsl(Tab tab) {
        // A cancelled SSL prompt goes back one page when there is history.
        if(mTab.canGoBack()) {
            mTab.goBack();
        }
    }

    @Override
    public void onProgressChanged(Tab tab) {
        // Each progress change injects the full-screen key event.
        sendFullScreenEvent();
    }

    @Override
    public void showCustomView(Tab tab, View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        Log.i("setupWebView", "onShowCustomView");

        // A FrameLayout custom view replaces every child of the root view, including any surfaces;
        // other view types are ignored.
        if(view instanceof FrameLayout) {
            sRootView.removeAllViews();
            sRootView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void hideCustomView() {
        Log.i("setupWebView", "onHideCustomView");
        // Only the web view is put back; the other children removed in showCustomView are not
        // restored.
        sRootView.removeAllViews();
        sRootView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
