/*
 * Connects a native SMIL playback engine to the Android player. It loads the native libraries,
 * starts and ends a playback session, and turns the JSON events the engine reports through
 * jniCallback into Handler messages, root-view layout changes, subscriptions and event-log
 * entries. Drawing coordinates are shifted by the root-layout origin, moved onto a second display
 * when needed, and scaled by the factors that getAutoFitDisplayRect stores while a root-size event
 * is handled; until then the factors stay 1.0. Static state ties these steps together: the start
 * id, sync string and IP, host flag, autofit scales and origin. The class also frames time-sync
 * packets, gzips strings, and sends commands to a REST service on the local host.
 */
package com.sollario.nativeutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.App;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.reporting.EventLog;
import com.sollario.smilplayer.reporting.QbicPlayLogControl;
import com.sollario.smilplayer.storage.SpeedControl;
import com.sollario.smilplayer.storage.StorageMonitorThread;
import com.sollario.smilplayer.task.BGTaskHandler;
import com.sollario.smilplayer.task.OldDispDirTravrsalRequest;
import com.sollario.smilplayer.timesync.SmilClientThread;
import com.sollario.smilplayer.timesync.SmilDiscoveryThread;
import com.sollario.smilplayer.timesync.SmilServerEventHandler;
import com.sollario.smilplayer.timesync.SmilServerThread;
import com.sollario.smilplayer.wallclock.WallClock;
import com.sollario.smilplayer.wallclock.WallClockMgr;
import com.sollario.smilplayer.widget.BackgroundSurfaceView;
import com.sollario.subscription.SubscriptionService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method and field is static, so all callers share one state per process.
 */
public class QbicSmilUtils
{
  public static String TAG = "QbicNativeUtils";
  public static final boolean DEBUG = false;

  /**
   * Keys for the system settings this class reads: the first through Settings.Global in
   * isRunPTPSync, the other two through Settings.System in the static initializer.
   */
  private static final String SETTING_GLOBAL_PTPD                  = "qbic_ptpd_enabled";
  private static final String SETTINGS_ROOT_LAYOUT_AUTO_FIT        = "qbic_smil_autofit";
  private static final String SETTINGS_ROOT_LAYOUT_ORIGIN          = "qbic_smil_origin";

  // Time sync commands
  public static final int     TIME_SYNC_UNKNOWN                    = 0;
  /**
   * Time-sync command codes. getCommand writes them with %01X, so values 0 to 15 take exactly one
   * hex character.
   */
  public static final int     TIME_SYNC_C_SEARCH                   = 1;
  public static final int     TIME_SYNC_S_NOTIFY                   = 2;
  public static final int     TIME_SYNC_C_SYNCREQ                  = 3;
  public static final int     TIME_SYNC_S_SYNCRSP                  = 4;
  public static final int     TIME_SYNC_S_PLAY                     = 5;
  public static final int     TIME_SYNC_C_PINGREQ                  = 6;
  public static final int     TIME_SYNC_S_PINGRSP                  = 7;
  
  public static final String  MULTICAST_ADDRESS                    = "230.1.1.7";
  public static final int     BUFFER_LENGTH                        = 2048;
  public static final int     MULTICAST_SEARCH_PORT                =  49521;
  public static final int     CLIENT_RESPONSE_PORT                 =  49522;
  public static final int     SERVER_PORT                          =  49523;
  /**
   * Used as both the connect timeout and the socket read timeout of every REST call below, in
   * milliseconds.
   */
  public static final int     INT_CLIENT_CONNECTION_TIMEOUT        = 5000;
  /**
   * Two-character prefixes that mark whether a sync packet or sync JSON object comes from the host
   * or from a client; getCommand and getCommandObj pick one from their isHost argument.
   */
  public static final String  HEADER_SERVER                             = "SC";
  public static final String  HEADER_CLIENT                             = "CS";
  
  /**
   * Both keys name the same JSON field, so code using either one reads and writes the same value.
   */
  public static final String  JSON_KEY_HEADER                      = "header";
  public static final String  JSON_KEY_SYNC_HEADER                 = "header";
  public static final String  JSON_KEY_SYNC_COMMAND                = "sync_cmd";
  public static final String  JSON_KEY_SYNC_PLAY_ITEM              = "play_item";
  public static final String  JSON_KEY_SYNC_GROUP_ID               = "group_id";
  public static final String  JSON_KEY_SYNC_TOTAL_CNT              = "sync_total_cnt";
  public static final String  JSON_KEY_SYNC_BEGIN_CNT              = "sync_begin_cnt";
  public static final String  JSON_KEY_SYNC_RESULT_CODE            = "result_code";
  public static final String  JSON_KEY_SYNC_ITEM_ARRAY             = "sync_item_array";
  public static final String  JSON_KEY_SYNC_NOTIFY_PLAYER          = "player_name";
  public static final String  JSON_KEY_SYNC_INFO_AUTOFIT           = "auto-fit";
  public static final String  JSON_KEY_SYNC_INFO_ORIGIN            = "origin";
  public static final String  JSON_KEY_SYNC_INFO_ROTATION          = "rotation";
  
  public static final int     INT_SYNC_RESULT_OK                   = 0;
  public static final int     INT_SYNC_RESULT_ERR_HEADER           = 1;
  public static final int     INT_SYNC_RESULT_ERR_HOST             = 2;
  public static final int     INT_SYNC_RESULT_ERR_CONTENT          = 3;
  public static final int     INT_SYNC_RESULT_ERR_CMD             = 4;
  public static final String  JSON_VALUE_SYNC_NOTIFY_PLAYER        = "qbic_player_1_0";
  /* For PTP sync */
  public static final boolean  TIME_SYNC_FEATURE_ENABLE            = true;
  /**
   * Added to the current time to form play_time for events queued to peers when PTP sync runs,
   * which gives peers this many milliseconds to receive the event before it is due.
   */
  public static final long     PTP_SYNC_DELAY_TIME_MS              = 500;
  /* For PTP sync */ 
  public static final String  STR_METHOD_POST = "POST";
  public static final String  STR_METHOD_DELETE = "DELETE";
  /**
   * Command paths are appended directly to this base, so a path must not begin with a slash.
   */
  public static final String  STR_LOCAL_HOST = "http://127.0.0.1:8080/";

  /**
   * KEY_JSON_STRING carries the whole adjusted JSON text next to the parsed fields.
   * KEY_BUNDLE_SEC_DISP is true when the start point was shifted onto the second display.
   */
  public static final String  KEY_JSON_STRING               = "key_json_str";
  public static final String  KEY_BUNDLE_SEC_DISP           = "key_second_display";
  public static final String  JSON_KEY_SYNC_GROUP      = "smartapi:syncGroup";
  public static final String  JSON_KEY_EVENT               = "event_type";
  public static final String  JSON_KEY_EVENT_TIME    = "event_time";
  public static final String  JSON_KEY_BGCOLOR             = "bgcolor";
  public static final String  JSON_KEY_FIT                 = "fit";
  public static final String  JSON_KEY_SRC                 = "src";
  public static final String  JSON_KEY_TAG                 = "tag";
  public static final String  JSON_KEY_RECT                = "rect";
  public static final String  JSON_KEY_SOUND_LEVEL         = "sound_level";
  public static final String  JSON_KEY_REGION_NAME         = "region_name";
  public static final String  JSON_KEY_PARAMS_NAME         = "params_name";
  public static final String  JSON_KEY_PARAMS_VALUE        = "params_value";
  public static final String  JSON_KEY_POINT               = "start_point";
  public static final String  JSON_KEY_FILE                = "file";
  public static final String  JSON_KEY_ZINDEX              = "zindex";
  public static final String  JSON_KEY_DIRTY               = "dirty";
  public static final String  JSON_KEY_NODE_ID             = "node_id";
  public static final String  JSON_KEY_TYPE                = "type";
  public static final String  JSON_KEY_IMAGE_FIXPOINT      = "image_fixpoint";
  public static final String  JSON_KEY_SURFACE_FIXPOINT      = "surface_fixpoint";
  public static final String  JSON_KEY_PLAY_TIME= "play_time";
  public static final String  JSON_KEY_SYNC                = "sync";
  public static final String  JSON_KEY_RENEW_PLAYABLE      = "renew_playable";
  /**
   * Sub-folder of the app's files directory that holds one cache folder per session start id.
   */
  private static final String  DISP_CACHE_DIR_NAME         = "disp";
  /**
   * These codes serve both as the event_type value in engine JSON and as Message.what for the
   * player handler, which is why handleSmilCommand can switch on the value it copies into the
   * message.
   */
  public static final int     MSG_SMIL_PLAYABLE_START       = 1;
  public static final int     MSG_SMIL_PLAYABLE_STOP        = 2;
  public static final int     MSG_SMIL_DRAW_BACKGROUND      = 3;
  public static final int     MSG_SMIL_PLAYABLE_REDRAW   = 4;
  public static final int     MSG_SMIL_PLAYABLE_PREROLL   = 5;
  public static final int     MSG_SMIL_SYNC_ATTRIBUTE     = 6;
  public static final int     MSG_SMIL_ROOT_SIZE          = 7;
  public static final int     MSG_SMIL_CHANGED            = 8;
  public static final int     MSG_SMIL_DOC_PATH         = 9;
  public static final int     MSG_SMIL_DOCUMENT_FAILED = 10;
  public static final int     MSG_SMIL_EP_START = 11;
  public static final int     MSG_SMIL_EP_END = 12;
  public static final int    MSG_SMIL_SUBSCRIBE = 13;
  public static final int    MSG_SMIL_SUBSCRIBE_DONE = 14;
  public static final int    MSG_SMIL_EVENT_LOG = 15;
  public static final int    MSG_SMIL_SYNC_GROUP = 16;
  public static final int    MSG_SMIL_SYNC_INFO = 17;

  public static final int     MSG_SMIL_SYNC_START        = 10006;

  public static final String DUAL_DISP_REGION_NAME = "DualScreen";

  /**
   * Upper bound of the engine's sound level scale; getSoundVolume divides by it to get a 0..1
   * volume.
   */
  public static final float MAX_SOUND_LEVEL = 100.0f;

  public static String data_dir = null;

  public static volatile String my_string = null;  // Smil URL
  /**
   * Session id chosen by smilInit and persisted, alongside the id of the session before it.
   * Volatile, so a read from another thread sees the latest write.
   */
  public static volatile int my_start_id = 0;
  public static volatile int my_previous_start_id = 0;
  /**
   * Set together when a sync attribute event arrives: the raw attribute text and the host part
   * parsed from it.
   */
  public static String sSyncString = "";
  public static String sSyncIp = "";
  private static volatile WallClockMgr sWallClockMgr = null;

  /**
   * Scale factors from SMIL root coordinates to screen pixels, written by getAutoFitDisplayRect
   * and read by handleSmilCommand for every drawing event; 1.0 means coordinates pass through
   * unscaled.
   */
  public static volatile double sAutofitX = 1.0;
  public static volatile double sAutofitY = 1.0;
  /**
   * Set once a root-size event names the dual-screen region and is larger than the screen. While
   * true, autofit is skipped and drawing points past the screen edge are shifted to the second
   * display.
   */
  public static boolean sSmilIsDualScreen = false;

  public static SmilDiscoveryThread m_discovery_thread = null;
  /**
   * Read and written under the class lock in isHost and setHost; jniCallback reads it through
   * isHost.
   */
  public static boolean isHost = false;

  static {
      // Loaded when the class is initialized, before any native method below can run; if a library
      // is missing, System.loadLibrary throws UnsatisfiedLinkError and the class fails to
      // initialize.
      System.loadLibrary("qbic_jni");
      System.loadLibrary("gnustl_shared");
      System.loadLibrary("expat");
      System.loadLibrary("curl");
  }
  
  /**
   * Returns 0 on success; smilInit reports any other value through PlayerActivity.failToPlay.
   */
  private native static int nativeInit();

  /**
   * Called with 0 from smilRelease and with 1 from handleSmilCommand when no player handler
   * exists.
   */
  private native static void nativeRelease(final int aFrom);

  private native static void nativeMediaStop(int node_id);

  public native static void  nativeOnChar(int aChar);

  public native static void  nativeSetUserAgent(String aUserAgentString);

  public native static String nativeDownloadIfNeed(final String url, final String urlEncoded);
  public native static void nativeUpdateIsNetworkConnected(boolean connected);
  public native static void nativeTouchFile(final String filename);
  public native static boolean nativeIsSmilCacheFileExist(final String path);
  public native static String nativeGetCachePath(String srcUrl);
  public native static String nativeGetHeaderPath(String srcUrl);
  public native static String nativeGetCachePathById(int aId);
  public native static String nativeGetHeaderPathById(int aId);
  public native static String nativeGetCacheHeaderPath(String srcUrl);
  public native static String nativeGetInventoryLog();
  public native static String nativeGetMimeType(String srcUrl);
  public native static void nativeSetDefaultDisplay(int type, int height);
  public native static void nativeOnWallclock(String wallclock);
  public native static String nativeTimeSyncDataSource(int type);

  /**
   * Gets the offset between now and the given wallclock string from WallClock.getDiffMillis, then
   * records the string with the same timestamp in WallClockMgr. If parsing throws
   * NumberFormatException, nothing is recorded and 0 is returned.
   */
  public static long getWallclockMillisOffset(String wallclock) {
    WallClockMgr mgr = WallClockMgr.getInstance();
    long now = System.currentTimeMillis();
    long offset = 0;
    try {
      offset = WallClock.getDiffMillis(now, wallclock, false);
      mgr.addTimeStr(wallclock, now);
    } catch (NumberFormatException e) {
      Log.e(TAG, "getWallclockMillisOffset, NumberFormatException ",e);
    }
    // The formatter only builds the log line and does not affect the result.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    Calendar cNow = Calendar.getInstance();
    cNow.setTimeInMillis(now);
    Log.d(TAG, "[" + wallclock + "]" +
        " getWallclockMillisOffset is " + offset +
        " base on " + df.format(cNow.getTime()));
    return offset;
  }

  /**
   * Updates the download flag in the shared SpeedControl first, so the status that
   * StorageMonitorThread may broadcast already reflects the change.
   */
  public static void setIsDownloading(boolean isDownloading) {
    SpeedControl.getInstance().setIsDownloading(isDownloading);
    StorageMonitorThread.broadcastStatusIfNeed();
  }

  /**
   * Hands the byte count to the shared SpeedControl, which meters downloads against the download
   * state set above.
   */
  public static void speedAcquire(int size) {
    SpeedControl.getInstance().acquire(size);
  }

  /**
   * Starts a session: it stores the URL, picks a start id that differs from the previous one,
   * persists both, creates the session cache folder, schedules cleanup of older session folders,
   * and then starts the native engine.
   */
  public static void smilInit(Context aContext, String aUrlStr) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
    my_string = aUrlStr;
    my_previous_start_id = sp.getInt("smil_latest_start_id", 0);
    do {
        int random = QbicUtils.random().nextInt(1000);
        // The id moves to the next thousand block above the previous id, wraps at one million,
        // never goes below 100000, and gets a random 0..999 added. For example, previous 123456
        // gives 124000 plus the random part, and previous 999500 wraps to 0 and is raised to
        // 100000, so the id lands in 100000..100999.
        my_start_id = Math.max(((my_previous_start_id / 1000 + 1) * 1000 )% 1000000, 100000) + random;
    }
    while (my_previous_start_id == my_start_id);
    Log.v(TAG, "Smilplayer Init() " + my_string + " s:" + my_start_id +  " p:" + my_previous_start_id);
    // Saved before the native engine starts, so the next launch reads this session's id as the
    // previous one; apply writes to disk asynchronously.
    sp.edit().putString("smil_latest_url", my_string).putInt("smil_latest_start_id", my_start_id)
             .apply();
    // The folder must exist before the engine starts caching into it and before the delayed
    // traversal compares it with the other session folders.
    createDispCacheDirWithStartId(aContext);
    App.getBGHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Both paths are computed when the task runs 30 seconds later, so it uses whatever
        // my_start_id holds at that moment.
        BGTaskHandler.add(new OldDispDirTravrsalRequest(
            QbicSmilUtils.getDispCacheDir(aContext),
            QbicSmilUtils.getDispCacheDirWithStartId(aContext)));
      }
    }, 30 * 1000);
    int ret = nativeInit();
    Log.v(TAG, "nativeInit ret =" + ret);
    if(ret != 0) {
      PlayerActivity.failToPlay(8891);
    }
  }

  /**
   * Root folder that holds all per-session cache folders.
   */
  public static String getDispCacheDir(Context aContext) {
    final File f = aContext.getFilesDir();
    return f.getAbsolutePath() + "/" + DISP_CACHE_DIR_NAME;
  }

  public static String getDispCacheDirWithStartId(Context aContext) {
    final File f = aContext.getFilesDir();
    // %05d pads to at least five digits. Ids from smilInit are six digits, so 124321 gives
    // ".../disp/124321". Before smilInit runs, the id 0 gives ".../disp/00000".
    return String.format(Locale.US, "%s/%s/%05d", f.getAbsolutePath(),
        DISP_CACHE_DIR_NAME, my_start_id);
  }

  /**
   * Creates the session folder and any missing parents. The path is returned whether or not mkdirs
   * succeeds.
   */
  public static String createDispCacheDirWithStartId(Context aContext) {
    String dir = getDispCacheDirWithStartId(aContext);
    File f = new File(dir);
    if (!f.exists()) {
      f.mkdirs();
    }
    return dir;
  }

  /**
   * Time-sync threads are stopped before the native engine is released.
   */
  public static void smilRelease(){
    Log.v(TAG, "Smilplayer Release()");
    stopTimesyncThread();
    nativeRelease(0);
  }

  public static void smilMediaStop(int node_id) {
    Log.v(TAG, "smilMediaStop() node:"+node_id);
    nativeMediaStop(node_id);
  }

  /**
   * Copies each known key of an engine event into a Bundle with the matching type, and skips
   * absent keys. If event_type is missing or is not a number, the first getInt throws and an empty
   * Bundle comes back. A field with the wrong type stops the copy at that point, so only the keys
   * handled before it are kept.
   */
  public static Bundle parsingJsonToBundle(JSONObject aObj)
  {
    Bundle aBundle = new Bundle();
    try {
      int event = aObj.getInt(JSON_KEY_EVENT);
      if (aObj.has(JSON_KEY_RECT)) {
        JSONArray rectJsonArray = aObj.getJSONArray(JSON_KEY_RECT);
        int[] rectIntArray = new int[rectJsonArray.length()];
        for (int i =0; i < rectJsonArray.length(); i++)
        {
          // optInt turns missing or non-numeric entries into 0, so the array length always matches
          // the JSON array.
          rectIntArray[i] = rectJsonArray.optInt(i);
        }
        aBundle.putIntArray(JSON_KEY_RECT, rectIntArray);
      }
      if (aObj.has(JSON_KEY_POINT)) {
        JSONArray pointJsonArray = aObj.getJSONArray(JSON_KEY_POINT);
        int[] pointIntArray = new int[pointJsonArray.length()];
        for (int i =0; i < pointJsonArray.length(); i++)
        {
          pointIntArray[i] = pointJsonArray.optInt(i);
        }
        aBundle.putIntArray(JSON_KEY_POINT, pointIntArray);
      }
      if (aObj.has(JSON_KEY_BGCOLOR)) {
        int color = aObj.getInt(JSON_KEY_BGCOLOR);
        // The engine's color has red in the low byte. Swapping the red and blue channels makes
        // 0x0000FF become 0xFFFF0000, which is opaque red for Android.
        color = transferBgrToRgb(255, color);
        aBundle.putInt(JSON_KEY_BGCOLOR, color);
      }
      if (aObj.has(JSON_KEY_FIT)) {
        int fit = aObj.getInt(JSON_KEY_FIT);
        aBundle.putInt(JSON_KEY_FIT, fit);
      }
      if (aObj.has(JSON_KEY_SOUND_LEVEL)) {
        int sound = aObj.getInt(JSON_KEY_SOUND_LEVEL);
        aBundle.putInt(JSON_KEY_SOUND_LEVEL, sound);
      }
      if (aObj.has(JSON_KEY_REGION_NAME)) {
        String region_name = aObj.getString(JSON_KEY_REGION_NAME);
        aBundle.putString(JSON_KEY_REGION_NAME, region_name);
      }
      if (aObj.has(JSON_KEY_SYNC_HEADER)) {
        String header = aObj.getString(JSON_KEY_SYNC_HEADER);
        aBundle.putString(JSON_KEY_SYNC_HEADER, header);
      }
      if (aObj.has(JSON_KEY_SRC)) {
        String src = aObj.getString(JSON_KEY_SRC);
        Log.v(TAG, "show src =" + src);
        aBundle.putString(JSON_KEY_SRC, src);
      }
      if (aObj.has(JSON_KEY_TYPE)) {
        String type = aObj.getString(JSON_KEY_TYPE);
        Log.v(TAG, "type src =" + type);
        aBundle.putString(JSON_KEY_TYPE, type);
      }
      if (aObj.has(JSON_KEY_PARAMS_NAME)) {
        JSONArray paramNameArray = aObj.getJSONArray(JSON_KEY_PARAMS_NAME);
        String[] param_name = new String[paramNameArray.length()];
        for (int i =0; i < paramNameArray.length(); i++)
        {
          param_name[i] = paramNameArray.optString(i);
          Log.v(TAG, "param_name:[" + i +"]:" + param_name[i]);
        }
        aBundle.putStringArray(JSON_KEY_PARAMS_NAME, param_name);
      }
      if (aObj.has(JSON_KEY_PARAMS_VALUE)) {
        JSONArray paramValueArray = aObj.getJSONArray(JSON_KEY_PARAMS_VALUE);
        String[] param_value = new String[paramValueArray.length()];
        for (int i =0; i < paramValueArray.length(); i++)
        {
          param_value[i] = paramValueArray.optString(i);
          Log.v(TAG, "param_value:[" + i +"]:" + param_value[i]);
        }
        aBundle.putStringArray(JSON_KEY_PARAMS_VALUE, param_value);
      }
      if (aObj.has(JSON_KEY_ZINDEX)) {
        JSONArray zIndexJsonArray = aObj.getJSONArray(JSON_KEY_ZINDEX);
        int[] zindex = new int[zIndexJsonArray.length()];
        for( int i =0; i< zIndexJsonArray.length(); i++)
        {
          zindex[i] = zIndexJsonArray.optInt(i);
        }
        aBundle.putIntArray(JSON_KEY_ZINDEX, zindex);
      }
      if (aObj.has(JSON_KEY_FILE)) {
        String filestr = aObj.getString(JSON_KEY_FILE);
        aBundle.putString(JSON_KEY_FILE, filestr);
      }
      if (aObj.has(JSON_KEY_TAG)) {
        String filetag = aObj.getString(JSON_KEY_TAG);
        aBundle.putString(JSON_KEY_TAG, filetag);
      }
      // Always true when reached, because the getInt at the start of the method would otherwise
      // have thrown.
      if (aObj.has(JSON_KEY_EVENT)) {
        aBundle.putInt(JSON_KEY_EVENT, event);
      }
      if (aObj.has(JSON_KEY_NODE_ID)) {
        aBundle.putInt(JSON_KEY_NODE_ID, aObj.getInt(JSON_KEY_NODE_ID));
      }
      if (aObj.has(JSON_KEY_DIRTY)) {
        JSONArray jsonArray = aObj.getJSONArray(JSON_KEY_DIRTY);
        int[] intArray = new int[jsonArray.length()];
        for (int i =0; i < jsonArray.length(); i ++) {
            intArray[i] = jsonArray.optInt(i);
        }
        aBundle.putIntArray(JSON_KEY_DIRTY, intArray);
      }
      if (aObj.has(JSON_KEY_EVENT_TIME)) {
        long eventTime = aObj.getLong(JSON_KEY_EVENT_TIME);
        aBundle.putLong(JSON_KEY_EVENT_TIME, eventTime);
      }
      if (aObj.has(JSON_KEY_IMAGE_FIXPOINT)) {
        String image_fixpoint = aObj.getString(JSON_KEY_IMAGE_FIXPOINT);
        aBundle.putString(JSON_KEY_IMAGE_FIXPOINT, image_fixpoint);
      }
      if (aObj.has(JSON_KEY_SURFACE_FIXPOINT)) {
        String surface_fixpoint = aObj.getString(JSON_KEY_SURFACE_FIXPOINT);
        aBundle.putString(JSON_KEY_SURFACE_FIXPOINT, surface_fixpoint);
      }
      if (aObj.has(JSON_KEY_PLAY_TIME)) {
        long playTime = aObj.getLong(JSON_KEY_PLAY_TIME);
        aBundle.putLong(JSON_KEY_PLAY_TIME, playTime);
      }
    } catch(Exception e) {
      Log.e(TAG, "Fail to parsing JSON String", e);
    }
    return aBundle;
  }

  /**
   * Builds an opaque color with Color.rgb, taking red from the input's blue channel and blue from
   * its red channel; green is unchanged.
   */
  private static int transferBgrToRgb(final int opacity, final int color) {
    int r = Color.blue(color);
    int b = Color.red(color);
    int g = Color.green(color);
    return Color.rgb(r, g, b);
  }

  /* Parse json string and send event to main actvity */
  public static void handleSmilCommand(JSONObject aJsonObj)
  {
    // With no player handler, events cannot be delivered, so the native engine is told to release
    // itself instead.
    Handler aHandler = PlayerActivity.getSmilHandler();
    if (aHandler == null) {
      Log.v(TAG, "MainHandler == null, run release procedure");
      nativeRelease(1);
      return;
    }
    if (aJsonObj == null) {
      Log.e(TAG, "Json format wrong");
      return;
    }

    Message aMsg = new Message();
    try {
      aMsg.what = aJsonObj.getInt(JSON_KEY_EVENT);
      switch (aMsg.what) {
        case MSG_SMIL_PLAYABLE_START:
        case MSG_SMIL_PLAYABLE_STOP:
        case MSG_SMIL_DRAW_BACKGROUND:
        case MSG_SMIL_PLAYABLE_REDRAW:
        case MSG_SMIL_PLAYABLE_PREROLL:
        {
          int dst_startX = 0, dst_startY = 0;
          int src_startX = 0, src_startY = 0;
          int sec_shiftX = 0, sec_shiftY = 0;
          // Converts the start point to screen pixels: add the root-layout origin, take off the
          // second-display offset, then scale. With origin (100,50), point [200,100], no second
          // display and scale 0.5, the source becomes (300,150) and the stored point becomes
          // (150,75).
          if (aJsonObj.has(JSON_KEY_POINT)) {
            JSONArray pointJsonArray = aJsonObj.getJSONArray(JSON_KEY_POINT);
            src_startX= pointJsonArray.optInt(0);
            src_startY= pointJsonArray.optInt(1);
            if (sRootLayoutOrigin != null) {
              src_startX += sRootLayoutOrigin.x;
              src_startY += sRootLayoutOrigin.y;
            }
            // On a 1920x1080 screen, a source x of 2000 is at or past the width, so 1920 is
            // subtracted and the item draws at x 80 on the second display; each axis is checked on
            // its own.
            if (QbicUtils.supportSecondDisplay() && sSmilIsDualScreen) {
              Point aPoint  = PlayerActivity.getScreenSize();
              if (src_startX >= aPoint.x) {
                sec_shiftX = aPoint.x;
              }
              if (src_startY >= aPoint.y) {
                sec_shiftY = aPoint.y;
              }
            }
            src_startX -= sec_shiftX;
            src_startY -= sec_shiftY;
            dst_startX = QbicUtils.double2int(src_startX * sAutofitX);
            dst_startY = QbicUtils.double2int(src_startY * sAutofitY);
            if (dst_startX != pointJsonArray.optInt(0) || dst_startY != pointJsonArray.optInt(1)) {
              Log.d(TAG, "start_point has changed from " + pointJsonArray.optInt(0) + "," +  pointJsonArray.optInt(1) +
                  " to " + dst_startX + "," + dst_startY);
            }
            // The caller's JSON object is changed in place, and KEY_JSON_STRING later carries this
            // adjusted text.
            pointJsonArray.put(0, dst_startX);
            pointJsonArray.put(1, dst_startY);
            aJsonObj.put(JSON_KEY_POINT, pointJsonArray);
          }
          if (aJsonObj.has(JSON_KEY_RECT)) {
            JSONArray rectJsonArray = aJsonObj.getJSONArray(JSON_KEY_RECT);
            // Each edge is scaled as an absolute position and then made relative to the scaled
            // start point, so rounding of the start does not stretch the box. With the example
            // above, rect [0,0,400,300] becomes [0,0,200,150]. Without a start point, both offsets
            // are 0 and the edges are only scaled.
            rectJsonArray.put(0, QbicUtils.double2int((rectJsonArray.optInt(0) + src_startX) * sAutofitX - dst_startX));
            rectJsonArray.put(1, QbicUtils.double2int((rectJsonArray.optInt(1) + src_startY) * sAutofitY - dst_startY));
            rectJsonArray.put(2, QbicUtils.double2int((rectJsonArray.optInt(2) + src_startX) * sAutofitX - dst_startX));
            rectJsonArray.put(3, QbicUtils.double2int((rectJsonArray.optInt(3) + src_startY) * sAutofitY - dst_startY));
            aJsonObj.put(JSON_KEY_RECT, rectJsonArray);
          }
          if (aJsonObj.has(JSON_KEY_DIRTY)) {
            JSONArray dirtyJsonArray = aJsonObj.getJSONArray(JSON_KEY_DIRTY);
            dirtyJsonArray.put(0, QbicUtils.double2int((dirtyJsonArray.optInt(0) + src_startX) * sAutofitX - dst_startX));
            dirtyJsonArray.put(1, QbicUtils.double2int((dirtyJsonArray.optInt(1) + src_startY) * sAutofitY - dst_startY));
            dirtyJsonArray.put(2, QbicUtils.double2int((dirtyJsonArray.optInt(2) + src_startX) * sAutofitX - dst_startX));
            dirtyJsonArray.put(3, QbicUtils.double2int((dirtyJsonArray.optInt(3) + src_startY) * sAutofitY - dst_startY));
            aJsonObj.put(JSON_KEY_DIRTY, dirtyJsonArray);
          }
          Bundle aBundle = QbicSmilUtils.parsingJsonToBundle(aJsonObj);
          aBundle.putString(KEY_JSON_STRING, aJsonObj.toString()) ;
          // Tells the receiver whether this item belongs on the second display, which is the case
          // when either axis was shifted.
          if (sec_shiftX == 0 && sec_shiftY == 0) {
              aBundle.putBoolean(KEY_BUNDLE_SEC_DISP, false);
          } else {
              aBundle.putBoolean(KEY_BUNDLE_SEC_DISP, true);
          }
          Log.v(TAG, "show modify json string"  + aJsonObj.toString());
          aMsg.setData(aBundle);
          aHandler.sendMessage(aMsg);
          break;
        }
        case MSG_SMIL_SYNC_ATTRIBUTE:
        {
          if (aJsonObj.has(JSON_KEY_EVENT)) {
            // getString throws if the sync key is absent, and the outer catch then skips starting
            // the sync thread.
            sSyncString = aJsonObj.getString(JSON_KEY_SYNC);
            sSyncIp = getIpFromSyncAttribute(sSyncString);
            Log.v(TAG, "Got sync string:" + sSyncString);
            Log.v(TAG, "Got sync ip:" + sSyncIp);
            startTimesyncThread();
          }
          break;
        }
        case MSG_SMIL_ROOT_SIZE:
        {
          Bundle aBundle = QbicSmilUtils.parsingJsonToBundle(aJsonObj);
          if (aBundle.containsKey(JSON_KEY_RECT)) {
            int[] aRectArray = aBundle.getIntArray(JSON_KEY_RECT);
            final Rect aRect = new Rect(aRectArray[0], aRectArray[1], aRectArray[2], aRectArray[3]);
            final Point aPoint = PlayerActivity.getScreenSize();
            Log.v(TAG, "root rect =" + aRect.toShortString());
            if (QbicUtils.supportSecondDisplay()) {
              String region_name = null;
              if (aBundle.containsKey(JSON_KEY_REGION_NAME)) {
                region_name = aBundle.getString(JSON_KEY_REGION_NAME);
                Log.v(TAG, "root region name =" + region_name);
              }
              // The second display is used only when the root region has the dual-screen name and
              // is wider or taller than the main screen.
              if (DUAL_DISP_REGION_NAME.equals(region_name) &&
                  (aRect.width() > aPoint.x || aRect.height() > aPoint.y)) {
                sSmilIsDualScreen = true;
                PlayerActivity.initSecondDisplay();
              }
            }
            // Besides returning the margins, this call stores the autofit scales that all later
            // drawing events use.
            final Rect ret = getAutoFitDisplayRect(aRect, new Rect(0, 0, aPoint.x, aPoint.y), fit_t.fit_meet);
            // An absent bgcolor leaves the background as it is; opaque white is -1 as an int, so
            // presence is kept apart from the value.
            final boolean hasBgColor = aBundle.containsKey(JSON_KEY_BGCOLOR);
            final int bgColorValue = hasBgColor?aBundle.getInt(JSON_KEY_BGCOLOR):-1;
            if (hasBgColor) {
              BackgroundSurfaceView.setBgColor(bgColorValue);
            }
            // Views may only be changed on the main thread, so the layout update is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                Log.v(TAG, "Handle MSG_SMIL_ROOT_SIZE");
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) PlayerActivity.getRootView().getLayoutParams();
                // The returned rect carries the letterbox offset in left and top, and those
                // margins are applied on both sides to center the root view. A 1920x1080 root on a
                // 1280x1024 screen scales by 2/3 to 1280x720, and 152 pixels of margin go above
                // and below.
                lp.setMargins(ret.left, ret.top, ret.left, ret.top);
                PlayerActivity.getRootView().setLayoutParams(lp);
                if (hasBgColor) {
                  PlayerActivity.getRootView().setBackgroundColor(bgColorValue);
                }
              }
            });
          }
          break;
        }
        case MSG_SMIL_CHANGED:
        {
          PlayerActivity.failToPlay(8888);
          break;
        }
        case MSG_SMIL_DOC_PATH:
        {
          Bundle bundle = QbicSmilUtils.parsingJsonToBundle(aJsonObj);
          aMsg.setData(bundle);
          aHandler.sendMessage(aMsg);
          break;
        }
        case MSG_SMIL_DOCUMENT_FAILED:
        {
          PlayerActivity.failToPlay(8891);
          break;
        }
        case MSG_SMIL_SYNC_START:
        case MSG_SMIL_EP_START:
        case MSG_SMIL_EP_END: {
          Bundle aBundle = QbicSmilUtils.parsingJsonToBundle(aJsonObj);
          aBundle.putString(KEY_JSON_STRING, aJsonObj.toString()) ;
          aMsg.setData(aBundle);
          aHandler.sendMessage(aMsg);
          break;
        }
        case MSG_SMIL_SUBSCRIBE: {
          // A missing type gives an empty string and missing intervals default to 3600, so the
          // service always receives every extra.
          String type = getJsonString(aJsonObj, "type");
          int refreshInterval = getJsonInteger(aJsonObj, "refreshInterval", 3600);
          if ("EventlogCollection".equalsIgnoreCase(type)) {
            EventLog.setInterval(refreshInterval);
          }
          Intent i1 = new Intent (PlayerActivity.getPlayerActivity(), SubscriptionService.class);
          i1.putExtra("start_id", my_start_id);
          i1.putExtra("type", type);
          i1.putExtra("action", getJsonString(aJsonObj, "action"));
          i1.putExtra("method", getJsonString(aJsonObj, "method"));
          i1.putExtra("refreshInterval", refreshInterval);
          i1.putExtra("retryInterval", getJsonInteger(aJsonObj, "retryInterval", 3600));
          PlayerActivity.getPlayerActivity().startService(i1);
          try {
            if (type.equals("PlaylogCollection")) {
              QbicPlayLogControl.setEnable(true);
            }
          } catch (Exception e) {
            Log.e(TAG, "subscribe PlaylogCollection failed", e);
          }
          break;
        }
        case MSG_SMIL_SUBSCRIBE_DONE: {
          EventLog.onSubscribeDone();
          break;
        }
        case MSG_SMIL_EVENT_LOG: {
          // A copy is made so that removing the event fields does not change the caller's object.
          JSONObject copy = new JSONObject(aJsonObj.toString());
          copy.remove("event_type");
          copy.remove("event_time");
          EventLog.add(copy);
          break;
        }
        case MSG_SMIL_SYNC_GROUP:
        {
          if (aJsonObj.has(JSON_KEY_EVENT)) {
            sSyncGroup = aJsonObj.getString(JSON_KEY_SYNC_GROUP);
            Log.v(TAG, "Got sync group :" + sSyncGroup);
          }
          break;
        }
        case MSG_SMIL_SYNC_INFO:
        {
          if (aJsonObj.has(JSON_KEY_EVENT)) {
            if (aJsonObj.has(JSON_KEY_SYNC_INFO_AUTOFIT)) {
              // Only the text "true", in any case, turns autofit on; any other value turns it off.
              sRootLayoutAutoFit = aJsonObj.getString(JSON_KEY_SYNC_INFO_AUTOFIT).equalsIgnoreCase("true");
            }
            if (aJsonObj.has(JSON_KEY_SYNC_INFO_ORIGIN)) {
              JSONArray array = aJsonObj.getJSONArray(JSON_KEY_SYNC_INFO_ORIGIN);
              // Missing array entries become 0 through optInt.
              sRootLayoutOrigin = new Point(array.optInt(0), array.optInt(1));
            }
            Log.v(TAG, "Got sync info : sDisableAutoFit = " + sRootLayoutAutoFit + ", origin = "
                + sRootLayoutOrigin.toString());
          }
          break;
        }
        default:
          Log.e(TAG, "Unknown event:" + aMsg.what);
          break;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  /**
   * Returns an empty string when the key is missing or cannot be read as a string; the other
   * getters below follow the same rule with -1 or the given default.
   */
  public static String getJsonString(JSONObject obj, String key) {
    String rtn = "";
    try {
      rtn = obj.getString(key);
    } catch (JSONException e) {
      // Do nothing
    }
    return rtn;
  }

  public static int getJsonInteger(JSONObject obj, String key) {
    int rtn = -1;
    try {
      rtn = obj.getInt(key);
    } catch (JSONException e) {
      // Do nothing
    }
    return rtn;
  }
  public static int getJsonInteger(JSONObject obj, String key, int defaultValue) {
    int rtn = defaultValue;
    try {
      rtn = obj.getInt(key);
    } catch (JSONException e) {
      // Do nothing
    }
    return rtn;
  }
  public static long getJsonLong(JSONObject obj, String key) {
    long rtn = -1;
    try {
      rtn = obj.getLong(key);
    } catch (JSONException e) {
      // Do nothing
    }
    return rtn;
  }
  /**
   * Set by startTimesyncThread and cleared by stopTimesyncThread.
   */
  public static boolean m_isSmilSync = false;
  /**
   * True only when the feature flag is on, a sync session is running and the global PTP setting is
   * nonzero. The setting is read on every call, so a change applies at the next event.
   */
  public static boolean isRunPTPSync() {
      boolean ret = false;
      if (TIME_SYNC_FEATURE_ENABLE) {
          if (m_isSmilSync) {
            int ptp_enabled = Settings.Global.getInt(
                App.getAppContext().getContentResolver(),
                SETTING_GLOBAL_PTPD,
                0);
              if (ptp_enabled != 0)
                  ret = true;
          }
      }

      return ret;
  }

  public static void jniCallback(String event_str) {
    Log.v(TAG, "jniCallback event =" + event_str);
    try { 
    // The string is parsed again for each local call because handleSmilCommand rewrites
    // coordinates in its object; the queued json therefore stays unscaled and carries play_time,
    // while local handling gets a fresh copy without it.
    JSONObject json = new JSONObject(event_str);
    // A missing or non-numeric event_type yields -1, which is in neither event list, so nothing is
    // done.
    int event = QbicSmilUtils.getJsonInteger(json, QbicSmilUtils.JSON_KEY_EVENT);
    // Server events are always queued for peers. With PTP, peers get play_time = now + 500 ms, and
    // this player plays locally at once only when it is not host and time sync is offline. Without
    // PTP, it plays locally whenever time sync is offline.
    if (isTimeSyncServerEvent(event)) {
        if (isRunPTPSync()) {
            json.put(QbicSmilUtils.JSON_KEY_PLAY_TIME, System.currentTimeMillis() + QbicSmilUtils.PTP_SYNC_DELAY_TIME_MS);
            SmilServerEventHandler.addEvent(new SmilServerEventHandler.QbicSmilSyncEvent(QbicSmilUtils.TIME_SYNC_S_PLAY, json));
            if(!QbicSmilUtils.isHost() && SmilDiscoveryThread.getSyncState() == SmilDiscoveryThread.INT_TIMESYNC_STATE_OFFLINE) {
              handleSmilCommand(new JSONObject(event_str));
            }
        } else {
            SmilServerEventHandler.addEvent(new SmilServerEventHandler.QbicSmilSyncEvent(QbicSmilUtils.TIME_SYNC_S_PLAY, json));
            if(SmilDiscoveryThread.getSyncState() == SmilDiscoveryThread.INT_TIMESYNC_STATE_OFFLINE) {
                handleSmilCommand(new JSONObject(event_str));
            }
        }
    }
    // These events are handled at once whatever the sync state. The two lists share no codes, so
    // each event takes one path, and codes in neither list are not passed on by this method.
    if (isTimeSyncOnlineNoBlockEvent(event)) {
        handleSmilCommand(new JSONObject(event_str));
    }
    } catch(JSONException e) {
        Log.e(TAG, "jniCallback:" + e.getMessage(), e);
    }
  }
  
  /**
   * Defaults that the static block below overrides from system settings and that
   * MSG_SMIL_SYNC_INFO events can change later.
   */
  public static boolean sRootLayoutAutoFit = true;
  public static Point   sRootLayoutOrigin = new Point(0, 0);
  static {
    // The setting defaults to 1 when absent, and any other value turns autofit off. App's context
    // must exist when this class is first loaded, because the static initializer reads it.
    int autoFitSetting = Settings.System.getInt(
        App.getAppContext().getContentResolver(),
        SETTINGS_ROOT_LAYOUT_AUTO_FIT,
        1);
    sRootLayoutAutoFit = (autoFitSetting == 1);
    // The origin Point is created at its declaration above this block, which must stay above it
    // because the block assigns to its fields. The setting is expected as "x,y": "100,50" gives
    // (100,50), while text with no comma or a non-number falls back to (0,0).
    String originSetting = Settings.System.getString(
        App.getAppContext().getContentResolver(),
        SETTINGS_ROOT_LAYOUT_ORIGIN);
    if (originSetting != null && !originSetting.isEmpty()) {
      String originStr[] = originSetting.split(",");
      try {
        sRootLayoutOrigin.x = Integer.valueOf(originStr[0]);
        sRootLayoutOrigin.y = Integer.valueOf(originStr[1]);
      } catch (NumberFormatException ne) {
        Log.d(TAG, "parse int error: " + ne.toString());
        sRootLayoutOrigin.x = 0;
        sRootLayoutOrigin.y = 0;
      } catch (Exception e) {
        Log.d(TAG, e.toString());
        sRootLayoutOrigin.x = 0;
        sRootLayoutOrigin.y = 0;
      }
      Log.d(TAG, "default rootlayout info change: " +
          sRootLayoutAutoFit + ", " + sRootLayoutOrigin.x + ", " + sRootLayoutOrigin.y);
    }
  }
  /**
   * Only fit_meet is handled; any other mode returns null. The returned Rect is not a coordinate
   * box: left and top hold the centering offset, while right and bottom hold the scaled width and
   * height.
   */
  public static Rect getAutoFitDisplayRect(Rect org, Rect dest, fit_t aFit)
  {
    Rect ret = null;
    switch(aFit) {
      case fit_meet:
        int startX = 0, startY = 0;
        int lp_w, lp_h;
        // The smaller of the two ratios is applied to both axes so the whole root fits, and the
        // leftover space on the other axis is split evenly as the offset.
        if (!sSmilIsDualScreen && sRootLayoutAutoFit) {
          sAutofitX = (float) dest.width() / org.width();
          sAutofitY = (float) dest.height() / org.height();
          if (sAutofitX > sAutofitY) {
            sAutofitX = sAutofitY;
            lp_w = (int)(org.width() * sAutofitY);
            lp_h = dest.height();
            startX = Math.abs((dest.width() - lp_w) / 2);
          } else {
            sAutofitY = sAutofitX;
            lp_w = dest.width();
            lp_h = (int)(org.height() * sAutofitX);
            startY = Math.abs((dest.height() - lp_h) / 2);
          }
        } else {
          // With dual screen or autofit off, there is no scaling and the root fills the
          // destination unchanged.
          sAutofitX = 1.0;
          sAutofitY = 1.0;
          lp_w = dest.width();
          lp_h = dest.height();
        }
        ret = new Rect(startX, startY, lp_w, lp_h);
        Log.v(TAG, "getDisplayRect Rect=" +ret.toShortString() + ", scale(" +sAutofitX + "," + sAutofitY + ")");
        break;
      default:
        break;
    }
    return ret;
  }

  public static String getIpFromSyncAttribute(String inStr) {
    String ret = "";
    if (inStr.length() >= 2) {
      if (inStr.substring(0,2).equals("//")) {
        inStr = "sync:" + inStr;
      }
      String[] tmp = inStr.split("//");
      if (tmp.length >= 2) {
        ret = tmp[1].trim();
      }
    }
    Log.v(TAG, "show sync ip:" + ret);
        return ret;
  }

  /**
   * Linear scan of a six-entry table.
   */
  private static boolean isTimeSyncServerEvent(int event_type) {
    for (int e = 0; e < TIMESYNC_SERVER_EVENTS.length; e++) {
        if (TIMESYNC_SERVER_EVENTS[e] == event_type)
            return true;
    }
    return false;
  }
  /**
   * Events that can be time-synced: jniCallback queues them for peers and may hold back local
   * playback.
   */
  private static final int TIMESYNC_SERVER_EVENTS[] = {
      MSG_SMIL_PLAYABLE_START,
      MSG_SMIL_PLAYABLE_STOP,
      MSG_SMIL_PLAYABLE_REDRAW,
      MSG_SMIL_ROOT_SIZE,
      MSG_SMIL_EP_START,
      MSG_SMIL_EP_END
  };
  private static boolean isTimeSyncOnlineNoBlockEvent(int event_type) {
    for (int e = 0; e < TIMESYNC_ONLINE_NO_BLOCK_EVENTS.length; e++) {
        if (TIMESYNC_ONLINE_NO_BLOCK_EVENTS[e] == event_type)
            return true;
    }
    return false;
  }
  /**
   * Events that jniCallback always handles locally at once.
   */
  private static final int TIMESYNC_ONLINE_NO_BLOCK_EVENTS[] = {
      MSG_SMIL_SYNC_ATTRIBUTE,
      MSG_SMIL_CHANGED,
      MSG_SMIL_DOC_PATH,
      MSG_SMIL_DOCUMENT_FAILED,
      MSG_SMIL_SUBSCRIBE,
      MSG_SMIL_SUBSCRIBE_DONE,
      MSG_SMIL_EVENT_LOG,
      MSG_SMIL_SYNC_GROUP,
      MSG_SMIL_SYNC_INFO
  };
  public static String sSyncGroup = "";

  /**
   * Starts a new discovery thread and marks sync as running, which isRunPTPSync requires.
   */
  public static void startTimesyncThread() {
    Log.v(TAG, "startTimesyncThread");
    QbicSmilUtils.m_discovery_thread = new SmilDiscoveryThread();
    QbicSmilUtils.m_discovery_thread.setName("QbicSmilDiscoveryThread");
    QbicSmilUtils.m_discovery_thread.start();
    m_isSmilSync= true;
    Log.d(TAG,"isRunPTPSync - " + isRunPTPSync());
  }
  
  /**
   * terminate asks the discovery thread to end and interrupt wakes it from any sleep or wait. The
   * client and server threads are then released and the sync flag is cleared.
   */
  public static void stopTimesyncThread() {
    Log.v(TAG, "stopTimesyncThread");
    if (QbicSmilUtils.m_discovery_thread != null) {
        QbicSmilUtils.m_discovery_thread.terminate();
        QbicSmilUtils.m_discovery_thread.interrupt();
        QbicSmilUtils.m_discovery_thread = null;
    }
    SmilClientThread.release();
    SmilServerThread.release();
    m_isSmilSync = false;
    Log.d(TAG,"isRunPTPSync - " + isRunPTPSync());
  }

  /**
   * Reads under the class lock so the value agrees with the last setHost.
   */
  public static boolean isHost() {
    synchronized(QbicSmilUtils.class) {
        return isHost;
    }
  }
  
  /**
   * Becoming host needs the server thread instance; if there is none, the host flag is left
   * unchanged. Otherwise the client thread is released first. Leaving host mode releases the
   * server thread.
   */
  public static void setHost(boolean aHost) {
    Log.v(TAG, "setHost:" + aHost);
    if (aHost) {
        SmilServerThread aThread = SmilServerThread.getInstance();
        if (aThread == null) {
          Log.e(TAG, "Run to host mode failed");
        } else {
          SmilClientThread.release();
          synchronized(QbicSmilUtils.class) {
        isHost = aHost;
          }
        }
    } else {
      SmilServerThread.release();
        synchronized(QbicSmilUtils.class) {
          isHost = aHost;
        }
    }
  }


  
  /**
   * Frames a sync packet as the header, one hex digit for the command, four hex digits for the
   * UTF-8 byte length of the data, and then the data. For example, host, command 5 and "{}" give
   * "SC50002{}". Four digits cover lengths up to 65535 bytes.
   */
  public static byte[] getCommand(boolean isHost, int cmd, String data) {
    String command;
    if (isHost) {
        command = HEADER_SERVER;
    } else {
        command = HEADER_CLIENT;
    }
    command += String.format(Locale.ENGLISH, "%01X", cmd);
    command += String.format(Locale.ENGLISH, "%04X", data.getBytes(Charset.forName("UTF-8")).length);
    command += data;
    
    return command.getBytes(Charset.forName("UTF-8"));
  }

  /**
   * Builds the JSON form of a command with the same header rule as getCommand; the caller adds any
   * payload.
   */
  public static JSONObject getCommandObj(boolean isHost, int cmd) {
    JSONObject aObj = new JSONObject();
    try {
        if (isHost) {
           aObj.put(JSON_KEY_SYNC_HEADER, HEADER_SERVER);
        } else {
           aObj.put(JSON_KEY_SYNC_HEADER, HEADER_CLIENT);
        }
        aObj.put(JSON_KEY_SYNC_COMMAND, cmd);
    } catch (Exception e) {
        Log.e(TAG, "getCommandObj", e);
    }
    return aObj;
  }
  
  /**
   * The GZIP stream must be closed before toByteArray so the trailer is written into the buffer.
   */
  public static byte[] compress(String data) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length());
    GZIPOutputStream gzip = new GZIPOutputStream(bos);
    gzip.write(data.getBytes());
    gzip.close();
    byte[] compressed = bos.toByteArray();
    bos.close();
    return compressed;
  }

  /**
   * Reads the inflated text as UTF-8 line by line; readLine drops line breaks, so multi-line text
   * comes back joined into one line.
   */
  public static String decompress(byte[] compressed) throws IOException {
    ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
    GZIPInputStream gis = new GZIPInputStream(bis);
    BufferedReader br = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = br.readLine()) != null) {
       sb.append(line);
    }
    br.close();
    gis.close();
    bis.close();
    return sb.toString();
  }

  /**
   * Clamps the level to 0..100 and then divides by 100, so 40 gives 0.4, 150 gives 1.0 and -5
   * gives 0.
   */
  public static float getSoundVolume(float soundLevel) {
    if (soundLevel < 0) {
      Log.v(TAG, "Adjust soundLevel from" + soundLevel + " to:" + 0);
      soundLevel = 0;
    } else if (soundLevel > MAX_SOUND_LEVEL) {
      Log.v(TAG, "Adjust soundLevel from" + soundLevel + " to:100");
      soundLevel = MAX_SOUND_LEVEL;
    }
    float ratio = soundLevel / MAX_SOUND_LEVEL;
    Log.v(TAG, "getSoundVolume: from soundLevel:" + soundLevel + " to:" + ratio);
    return ratio;
  }

  /**
   * Orders z-index paths: null sorts first, a longer array ranks above a shorter one, and equal
   * lengths compare element by element. For example, [1,2] against [1,3] gives -1, and [5] against
   * [1,1] gives -1 because it is shorter.
   */
  public static int zIndexCompare(int[] srcArray,int[] dstArray) {
    int result = 0;
    if (srcArray == null && dstArray == null) {
        result = 0;
    } else if (srcArray == null && dstArray != null) {
        result = -1;
    } else if (srcArray != null && dstArray == null) {
        result = 1;
    } else if (srcArray.length > dstArray.length) {
        result = 1;
    } else if (srcArray.length < dstArray.length){
        result = -1;
    } else {
        for (int idx = 0; idx < srcArray.length; idx++) {
            if (srcArray[idx] > dstArray[idx]) {
                result = 1;
                break;
            } else if (srcArray[idx] < dstArray[idx]) {
                result = -1;
                break;
            }
        }
    }
    return result;
  }

  /**
   * Sends a GET for the given path on the local service. It returns the body for HTTP 200 or 202,
   * and null for any other status or any error.
   */
  public static String getRestfulApiResponseStr(String apiStr) {
    HttpClient client = null;
    try {
      String urlStr = QbicSmilUtils.STR_LOCAL_HOST + apiStr;
      client = new DefaultHttpClient();
      HttpParams httpParameters = client.getParams();
      HttpConnectionParams.setConnectionTimeout(httpParameters, INT_CLIENT_CONNECTION_TIMEOUT);
      HttpConnectionParams.setSoTimeout(httpParameters, INT_CLIENT_CONNECTION_TIMEOUT);
      HttpConnectionParams.setTcpNoDelay(httpParameters, true);
      HttpRequestBase http = new HttpGet(urlStr);
      http.setHeader("Content-Type","application/json");
      HttpResponse resp = client.execute(http);
      int respCode = resp.getStatusLine().getStatusCode();
      boolean ret = (respCode == HttpURLConnection.HTTP_OK ||
          respCode == HttpURLConnection.HTTP_ACCEPTED);
      if (ret) {
        final BasicResponseHandler handler = new BasicResponseHandler();
        return handler.handleResponse(resp);
      }
    } catch (Exception e) {
      Log.e(TAG, "getRestfulApiResponseStr e:" + e);
    } finally {
      // Closes the connection, also when the response was not read.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return null;
  }

  /**
   * Sends one command to the local REST service and returns true for HTTP 200 or 202. Key and
   * value arrays must have equal lengths, with null counting as zero; otherwise nothing is sent
   * and false is returned.
   */
  public static boolean sendRestfulApiCmd(SMARTAPI_COMMAND aCmd, String[] aParamKey, String[] aParamValue)
  {
    boolean ret = false;
    String urlStr = QbicSmilUtils.STR_LOCAL_HOST + aCmd.mPath;
    int keyLength = 0, valueLength = 0;
    if (aParamKey != null) {
      keyLength = aParamKey.length;
    }
    if (aParamValue != null) {
      valueLength = aParamValue.length;
    }
    if (keyLength != valueLength) {
      Log.e(TAG, "sendRestfulApiCmd parameter length is incorrect");
    } else {
      HttpURLConnection conn = null;
      HttpClient client = null;
      try {
        JSONObject aObj = new JSONObject();
        if (aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_FORGET_WIFI) {
          if (aParamKey != null && aParamValue!= null) {
            for (int idx =0 ; idx < keyLength; idx++) {
              if (aParamKey[idx].toLowerCase().trim().equals("network_id")) {
                // The network id value is appended to the path, which ends with a slash, and no
                // body is built for this command.
                urlStr += aParamValue[idx];
                break;
              }
            }
          }
        } else if (aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SHUTDOWN) {
          aObj.put("reason", "shutdown");
        } else if (aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCREEN_ORIENTATION) {
          if (aParamKey != null && aParamValue != null) {
            for (int idx = 0; idx < keyLength; idx++) {
              try {
                int val = Integer.parseInt(aParamValue[idx]);
                // Values above 3 are read as degrees, so 270 becomes 3 and 90 becomes 1, while
                // 0..3 pass through as rotation steps.
                if (val > 3) {
                  val = val / 90;
                }
                aObj.put(aParamKey[idx], Integer.toString(val));
              } catch(Exception e) {
                Log.e(TAG, "sendRestfulApiCmd screen_orientation failed", e);
                break;
              }
            }
          }
        } else if (aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_SET_FRONT_LED_COLOR ||
            aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SIDE_LED ||
            aCmd == SMARTAPI_COMMAND.EXTAPI_CMD_SET_LED_BARS) {
          if (aParamKey != null && aParamValue!= null) {
            boolean isAdd = false;
            for (int idx = 0 ; idx < keyLength; idx++) {
              if (aParamKey[idx].toLowerCase().equals("color")) {
                try {
                  // Takes the text after the first '#', or the whole text if there is none.
                  // "#FF8000" then becomes red 255, green 128, blue 0.
                  String str_color = aParamValue[idx].substring(aParamValue[idx].indexOf("#") + 1);
                  int int_color = Integer.parseInt(str_color, 16);
                  int red = ((int_color >> 16) & 0xFF);
                  int green = ((int_color >> 8) & 0xFF);
                  int blue = (int_color & 0xFF);
                  Log.v(TAG, "show color:" + red + " " + green + " " + blue);
                  aObj.put("red", Integer.toString(red));
                  aObj.put("green", Integer.toString(green));
                  aObj.put("blue", Integer.toString(blue));
                  isAdd = true;
                } catch (Exception e) {
                  Log.e(TAG, "sendRestfulApiCmd led color failed", e);
                }
              }
            }
            // If no color key could be parsed, the raw key and value pairs are sent instead.
            if (!isAdd) {
              for (int idx = 0 ; idx < keyLength; idx++) {
                aObj.put(aParamKey[idx], aParamValue[idx]);
              }
            }
          }
        } else if (aCmd == SMARTAPI_COMMAND.SMARTAPI_CMD_SET_LIGHT_CONTROL) {
          if (aParamKey != null && aParamValue!= null) {
            boolean ret_light_front = true, ret_light_side =true;
            for (int idx = 0 ; idx < keyLength; idx++) {
              if (aParamKey[idx].toLowerCase().equals("light1")) {
                // Each light key triggers its own LED request through this method; a light whose
                // key is absent counts as success.
                ret_light_front = sendRestfulApiCmd(SMARTAPI_COMMAND.SMARTAPI_CMD_SET_FRONT_LED_COLOR, new String[] {"color"}, new String[] {aParamValue[idx]});
              } else if (aParamKey[idx].toLowerCase().equals("light2")) {
                ret_light_side = sendRestfulApiCmd(SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SIDE_LED, new String[] {"color"}, new String[] {aParamValue[idx]});
              }
            }
            ret = (ret_light_front & ret_light_side);
            return ret;
          }
        } else if (aParamKey != null && aParamValue!= null) {
          for (int idx = 0 ; idx < keyLength; idx++) {
            aObj.put(aParamKey[idx], aParamValue[idx]);
          }
        }
        client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, INT_CLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, INT_CLIENT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpRequestBase http;
        // Any method other than POST, DELETE or PUT, including an empty one, is sent as GET. Only
        // a POST carries the JSON body.
        if (STR_METHOD_POST.equalsIgnoreCase(aCmd.mMethod)) {
          http = new HttpPost(urlStr);
        } else if (STR_METHOD_DELETE.equalsIgnoreCase(aCmd.mMethod)) {
          http = new HttpDelete(urlStr);
        } else if ("put".equalsIgnoreCase(aCmd.mMethod)) {
          http = new HttpPut(urlStr);
        } else {
          http = new HttpGet(urlStr);
        }
        http.setHeader("Content-Type","application/json;charset=UTF-8");
        if (http instanceof HttpPost) {
          ((HttpPost)http).setEntity(new ByteArrayEntity(aObj.toString().getBytes("UTF-8")));
        }
        HttpResponse resp = client.execute(http);
        int respCode = resp.getStatusLine().getStatusCode();
        ret = (respCode == HttpURLConnection.HTTP_OK ||
            respCode == HttpURLConnection.HTTP_ACCEPTED);
        String respStr = resp.getEntity().toString();
        if (!ret)
          Log.d(TAG, "Get response:" + respStr);
      } catch (JSONException e) {
        Log.e(TAG, "sendRestfulApiCmd JSONException", e);
      } catch (SSLHandshakeException e) {
        Log.e(TAG, "sendRestfulApiCmd, SSLHandshakeException", e);
      } catch (UnknownHostException e) {
        Log.e(TAG, "sendRestfulApiCmd, UnknownHostException", e);
      } catch (MalformedURLException e) {
        Log.e(TAG, "sendRestfulApiCmd, MalformedURLException", e);
      } catch (IOException e) {
        Log.e(TAG, "sendRestfulApiCmd, IOException", e);
      } catch (Exception e) {
        Log.e(TAG, "sendRestfulApiCmd, Exception", e);
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
        // Closes the connection, whose response is not read.
        if (client != null) {
          client.getConnectionManager().shutdown();
        }
      }
      Log.v(TAG, "sendRestfulApiCmd ret:" + ret);
    }
    return ret;
  }

  /**
   * Maps SMIL element names and engine codes to tags. fromName and fromInt return SMIL_TAG_UNKNOWN
   * when nothing matches, including for a null name.
   */
  public enum SMIL_TAG {
      SMIL_TAG_IMG(0, "img"),
      SMIL_TAG_VIDEO(1, "video"),
      SMIL_TAG_AUDIO(2, "audio"),
      SMIL_TAG_REF(3, "ref"),
      SMIL_TAG_PREFETCH(4, "prefetch"),
      SMIL_TAG_TEXT(5, "text"),
      /* Keep last */
      SMIL_TAG_UNKNOWN(-1,"");
      public static final SMIL_TAG[] ALL = values();
      public static final int LENGTH = ALL.length;
      public final int mValue;
      public final String mTagName;
      SMIL_TAG(int value, String tag_name) {
          this.mValue = value;
          this.mTagName = tag_name;
        }
      public static SMIL_TAG fromInt(int i) {
          for (SMIL_TAG val : ALL) {
              if (val.mValue == i) {
                  return val;
              }
          }
          return SMIL_TAG_UNKNOWN;
      }
      public static SMIL_TAG fromName(String tag) {
          for (SMIL_TAG val : ALL) {
              if (val.mTagName.equals(tag)) {
                  return val;
              }
          }
          return SMIL_TAG_UNKNOWN;
      }
  }

  /**
   * Fit modes by engine code; unlike the other enums here, fromInt returns null for an unknown
   * code.
   */
  public enum fit_t {
      fit_default(0),
      fit_hidden(1),
      fit_fill(2),
      fit_meet(3),
      fit_meetbest(4),
      fit_scroll(5),
      fit_slice(6)
      ;
      public static final fit_t[] ALL = values();
      public final int mValue;
      fit_t(int value) {
        this.mValue = value;
      }
      public static fit_t fromInt(int i) {
        for (fit_t val : ALL) {
          if (val.mValue == i) {
            return val;
          }
        }
        return null;
      }
   }

  /**
   * fromName lowercases the type and returns the first entry, in declaration order, whose prefix
   * occurs anywhere in it, so "Text/HTML" gives CONTENT_TYPE_TEXT. Empty, null or unmatched input
   * gives CONTENT_TYPE_UNKNOWN.
   */
  public enum CONTENT_TYPE {
      CONTENT_TYPE_AUDIO(0, "audio/"),
      CONTENT_TYPE_VIDEO(1, "video/"),
      CONTENT_TYPE_IMAGE(2, "image/"),
      CONTENT_TYPE_TEXT(3, "text/"),
      CONTENT_TYPE_APP(4, "application/"),
      /* Keep last */
      CONTENT_TYPE_UNKNOWN(-1,"");
      public static final CONTENT_TYPE[] ALL = values();
      public static final int LENGTH = ALL.length;
      public final int mValue;
      public final String mTypeName;
      CONTENT_TYPE(int value, String tag_name) {
          this.mValue = value;
          this.mTypeName = tag_name;
        }
      public static CONTENT_TYPE fromInt(int i) {
          for (CONTENT_TYPE val : ALL) {
              if (val.mValue == i) {
                  return val;
              }
          }
          return CONTENT_TYPE_UNKNOWN;
      }
      public static CONTENT_TYPE fromName(String content_type) {
          if (!TextUtils.isEmpty(content_type)) {
              for (CONTENT_TYPE val : ALL) {
                  if (content_type.toLowerCase().contains(val.mTypeName)) {
                      return val;
                  }
              }
          }
          return CONTENT_TYPE_UNKNOWN;
      }
  }

  public enum PROTOCOL_TYPE {
      PROTOCOL_TYPE_HTTP(0, "http:"),
      PROTOCOL_TYPE_RTSP(1, "rtsp:"),
      PROTOCOL_TYPE_CAMERA(2, "camera:"),
      PROTOCOL_TYPE_QBAPI(3, "qbapi:"),
      PROTOCOL_TYPE_ADAPI(4, "adapi:"),      
      PROTOCOL_TYPE_SMARTAPI(5, "smartapi:"),
      PROTOCOL_TYPE_HTTPS(6, "https:"),
      /* Keep last */
      PROTOCOL_TYPE_UNKNOWN(-1,"");
      public static final PROTOCOL_TYPE[] ALL = values();
      public static final int LENGTH = ALL.length;
      public final int mValue;
      public final String mName;
      PROTOCOL_TYPE(int value, String name) {
          this.mValue = value;
          this.mName = name;
        }
      public static PROTOCOL_TYPE fromInt(int i) {
          for (PROTOCOL_TYPE val : ALL) {
              if (val.mValue == i) {
                  return val;
              }
          }
          return PROTOCOL_TYPE_UNKNOWN;
      }
      public static PROTOCOL_TYPE fromName(String name) {
          for (PROTOCOL_TYPE val : ALL) {
              if (name.toLowerCase().startsWith(val.mName)) {
                  return val;
              }
          }
          return PROTOCOL_TYPE_UNKNOWN;
      }
  }

  /**
   * fromName matches the lowercase file ending against the listed suffixes only, so "clip.MP4"
   * gives MP4 while "photo.jpeg" gives EXTENSION_TYPE_UNKNOWN. Each entry also carries its content
   * type.
   */
  public enum EXTENSION_TYPE {
      EXTENSION_TYPE_JPEG(0, ".jpg", CONTENT_TYPE.CONTENT_TYPE_IMAGE),
      EXTENSION_TYPE_GIF(1, ".gif", CONTENT_TYPE.CONTENT_TYPE_IMAGE),
      EXTENSION_TYPE_PNG(2, ".png", CONTENT_TYPE.CONTENT_TYPE_IMAGE),
      EXTENSION_TYPE_MKV(3, ".mkv", CONTENT_TYPE.CONTENT_TYPE_VIDEO),
      EXTENSION_TYPE_MP4(4, ".mp4", CONTENT_TYPE.CONTENT_TYPE_VIDEO),
      EXTENSION_TYPE_MPEG(5, ".mpeg", CONTENT_TYPE.CONTENT_TYPE_VIDEO),
      EXTENSION_TYPE_AVI(6, ".avi", CONTENT_TYPE.CONTENT_TYPE_VIDEO),
      EXTENSION_TYPE_MP3(7, ".mp3", CONTENT_TYPE.CONTENT_TYPE_AUDIO),
      EXTENSION_TYPE_WAV(8, ".wav", CONTENT_TYPE.CONTENT_TYPE_AUDIO),
      EXTENSION_TYPE_HPK(9, ".hpk", CONTENT_TYPE.CONTENT_TYPE_APP),
      EXTENSION_TYPE_WGT(10, ".wgt", CONTENT_TYPE.CONTENT_TYPE_APP),
      /* Keep last */
      EXTENSION_TYPE_UNKNOWN(-1,"",CONTENT_TYPE.CONTENT_TYPE_UNKNOWN);
      public static final EXTENSION_TYPE[] ALL = values();
      public static final int LENGTH = ALL.length;
      public final int mValue;
      public final String mName;
      public final CONTENT_TYPE mType;
      EXTENSION_TYPE(int value, String name, CONTENT_TYPE type) {
          this.mValue = value;
          this.mName = name;
          this.mType = type;
        }
      public static EXTENSION_TYPE fromName(String name) {
          for (EXTENSION_TYPE val : ALL) {
              if (name.toLowerCase().endsWith(val.mName)) {
                  return val;
              }
          }
          return EXTENSION_TYPE_UNKNOWN;
      }
  }

  /**
   * Each command has an engine code, a name, an HTTP method and a path under the local service
   * base URL. Codes are not in declaration order, so fromInt searches by value. fromName returns
   * the first entry whose name starts the lowercase input, so "rebootnow" gives
   * SMARTAPI_CMD_SET_REBOOT. The light-control entry has an empty path because sendRestfulApiCmd
   * splits it into LED requests.
   */
  public enum SMARTAPI_COMMAND
  {
    SMARTAPI_CMD_SET_PASSWORD(0, "set_password", STR_METHOD_POST, "v1/user/password"),
    SMARTAPI_CMD_DELETE_PASSWORD(1, "delete_password", STR_METHOD_DELETE, "v1/user/password"),
    SMARTAPI_CMD_SET_ETHERNET(2, "set_ethernet", STR_METHOD_POST, "v1/eth/0/network"),
    SMARTAPI_CMD_SET_ETHERNET_STATE(3, "set_etherent_state", STR_METHOD_POST, "v1/eth/0/state"),
    SMARTAPI_CMD_CONNETC_WIFI(4, "connect_wifi", STR_METHOD_POST, "v1/wifi/network"),
    SMARTAPI_CMD_FORGET_WIFI(5, "forget_wifi", STR_METHOD_DELETE, "v1/wifi/network/"),
    SMARTAPI_CMD_SET_WIFI_STATE(6, "set_wifi_state", STR_METHOD_POST, "v1/wifi/state"),
    SMARTAPI_CMD_SET_NTP_SERVER(7, "ntp_server", STR_METHOD_POST, "v1/settings/ntp_server"),
    SMARTAPI_CMD_SET_REBOOT_TIME(8, "reboot_time", STR_METHOD_POST, "v1/settings/reboot_time"),
    SMARTAPI_CMD_SET_REBOOT_OPT(9, "reboot_optimized", STR_METHOD_POST, "v1/settings/is_reboot_optimized"),
    SMARTAPI_CMD_SET_LCD_STATE(10, "display_state", STR_METHOD_POST, "v1/settings/display_state"),
    SMARTAPI_CMD_SET_SMIL_CONTENT_URL(11, "content_url", STR_METHOD_POST, "v1/settings/content_url"),
    SMARTAPI_CMD_SET_ADB(12, "adb_enabled", STR_METHOD_POST, "v1/settings/adb_enabled"),
    SMARTAPI_CMD_SET_PLAYER_NAME(13, "player_name", STR_METHOD_POST, "v1/settings/player_name"),
    SMARTAPI_CMD_SET_SCREEN_ORIENTATION(14, "screen_orientation", STR_METHOD_POST, "v1/settings/screen_orientation"),
    SMARTAPI_CMD_SET_FRONT_LED_COLOR(15, "front_led", STR_METHOD_POST, "v1/led/front_led"),
    SMARTAPI_CMD_SET_SIDE_LED(16, "side_led", STR_METHOD_POST, "v1/led/side_led"),
    SMARTAPI_CMD_SET_PROPERTY_TIMEZONE(17, "time_zone", STR_METHOD_POST, "v1/settings/timezone"),
    SMARTAPI_CMD_SET_PROPERTY_TCPPORT(18, "prop_adb_tcp_port", STR_METHOD_POST, "v1/prop/persist.adb.tcp.port"),
    SMARTAPI_CMD_SET_AUDIO_SYSTEM(19, "stream_system_vol", STR_METHOD_POST, "v1/audio/volume/stream_system"),
    SMARTAPI_CMD_SET_AUDIO_MUSIC(20, "stream_music_vol", STR_METHOD_POST, "v1/audio/volume/stream_music"),
    SMARTAPI_CMD_SET_AUDIO_NOTIFICATION(21, "stream_notification_vol", STR_METHOD_POST, "v1/audio/volume/stream_notification"),
    SMARTAPI_CMD_SET_AUDIO_ALARM(22, "stream_alarm_vol", STR_METHOD_POST, "v1/audio/volume/stream_alarm"),
    SMARTAPI_CMD_SET_REBOOT_MODE(32, "reboot_mode", STR_METHOD_POST, "v1/settings/schedule_reboot_mode"),
    SMARTAPI_CMD_SET_REBOOT(23, "reboot", STR_METHOD_POST, "v1/task/reboot"),
    SMARTAPI_CMD_SET_SHUTDOWN(24, "shutdown", STR_METHOD_POST, "v1/task/reboot"),
    SMARTAPI_CMD_SCREENOFF(25, "screen_off", STR_METHOD_POST, "v1/settings/is_lcd_on"),
    SMARTAPI_CMD_SET_OTA_XML_URL(26,"ota_xml_url",STR_METHOD_POST, "v1/settings/ota_xml_url"),
    SMARTAPI_CMD_SET_LIGHT_CONTROL(27, "light_control", STR_METHOD_POST, ""),
    SMARTAPI_CMD_SET_ADB_OVER_TCP(28, "adb_over_tcp", STR_METHOD_POST, "v1/settings/adb_over_tcp"),
    SMARTAPI_CMD_SET_PLAY_GROUP(29, "play_group", STR_METHOD_POST, "v1/settings/play_group"),
    SMARTAPI_CMD_SET_NET_PROXY(30, "net_proxy", STR_METHOD_POST, "v1/net/proxy"),
  	SMARTAPI_CMD_SET_IBEACON(31, "set_ibeacon", STR_METHOD_POST, "v1/net/beacon/ibeacon"),
    SMARTAPI_CMD_SET_SCHEDULE_ON_TIME(33, "schedule_on_time", STR_METHOD_POST, "v1/settings/schedule_on_time"),
    SMARTAPI_CMD_SET_SCHEDULE_OFF_TIME(34, "schedule_off_time", STR_METHOD_POST, "v1/settings/schedule_off_time"),
    SMARTAPI_CMD_SET_APP_OTA_XML(35, "app_ota_url", STR_METHOD_POST, "v1/settings/app_ota_xml_url"),
    SMARTAPI_CMD_SET_AUTOTIME_ENABLED(36, "auto_time_enabled", STR_METHOD_POST, "v1/settings/auto_time_enabled"),
    SMARTAPI_CMD_SET_DIS_0_RESOLUTION(37, "set_dis_0_resolution", STR_METHOD_POST, "v1/settings/display0_resolution"),
    EXTAPI_CMD_BLANKSCREEN(101, "blankScreen", STR_METHOD_POST, "v1/settings/display_state"),
    EXTAPI_CMD_SET_LCD_STATE(102, "lcd_state", STR_METHOD_POST, "v1/settings/display_state"),
    EXTAPI_CMD_SET_SMIL_CONTENT_URL(103, "smil_content_url", STR_METHOD_POST, "v1/settings/content_url"),
    EXTAPI_CMD_SET_LED_BARS(104, "led_bars", STR_METHOD_POST, "v1/led/side_led"),
    EXTAPI_CMD_RESTART(105, "restart", "", ""),
    /* Keep last */
    SMARTAPI_CMD_UNKNOWN(-1, "", "", "");
    public static final SMARTAPI_COMMAND[] ALL = values();
    public static final int LENGTH = ALL.length;
    public final int mValue;
    public final String mName;
    public final String mMethod;
    public final String mPath;
    SMARTAPI_COMMAND(int value, String name, String method, String path) {
      this.mValue= value;
      this.mName= name;
      this.mMethod = method;
      this.mPath = path;
      }
    public static SMARTAPI_COMMAND fromInt(int i) {
        for (SMARTAPI_COMMAND val : ALL) {
            if (val.mValue == i) {
                return val;
            }
        }
        return SMARTAPI_CMD_UNKNOWN;
    }
    public static SMARTAPI_COMMAND fromName(String name) {
        for (SMARTAPI_COMMAND val : ALL) {
            if (name.toLowerCase().startsWith(val.mName.toLowerCase())) {
                return val;
            }
        }
        return SMARTAPI_CMD_UNKNOWN;
    }
  }

  /**
   * Turns a rect relative to a start point into absolute coordinates: point [100,50] with rect
   * [0,0,200,150] gives Rect(100,50,300,200). It returns null unless the point has two values and
   * the rect has four values with positive width and height.
   */
  public static Rect getRegion(int[] point, int[] aRect) {
    Rect rect = null;
    if (point == null || point.length != 2) {
      Log.e(TAG, "getRegion invalid start point");
      return null;
    }
    if (aRect == null ||
        aRect.length != 4 ||
        aRect[2] <= aRect[0] || aRect[3] <= aRect[1]) {
      Log.e(TAG, "getRegion invalid rect");
      return null;
    }
    rect = new Rect(point[0] + aRect[0], point[1] + aRect[1],
        point[0] + aRect[2], point[1] + aRect[3]);
    return rect;
  }
  /**
   * Generates a time-based UUID from the MAC address of the device itself
   *
   * @return The time-based UUID
   */
   public static UUID getTimeBasedUUID() {
    // A new generator is built from the network address on every call.
    EthernetAddress addr = EthernetAddress.fromInterface();
    TimeBasedGenerator uuidGenerator = Generators.timeBasedGenerator(addr);
    return uuidGenerator.generate();
  }
}
