/*
 * Static helpers that sort strings into remote URLs, local-server URLs, file URLs and activity
 * names, and convert between URLs served on localhost port 8080 and files under the resource
 * folders. Hidden platform APIs (system properties, locale, status and navigation bars, the
 * security password key) are reached by reflection, and each wrapper turns a failure into a
 * default value instead of an exception. Kiosk settings are read from Settings.System with a
 * system-property fallback and cached in static fields under the class lock until a caller forces
 * a refresh. Other helpers read and write HDMI and CEC sysfs nodes, unpack zips while rejecting
 * entries that resolve outside the target folder, list, size and delete files on the data
 * partition, parse saved header files and format report timestamps.
 */
package com.sollario.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds no instance state; the mutable shared state is the kiosk cache fields, guarded by the
 * class lock, plus the shared Random and StatFs.
 */
public class QbicUtils {
    private static final String TAG = QbicUtils.class.getSimpleName();
    /**
     * Seeded once from the clock at class load and handed out by random(), so every caller draws
     * from this one generator.
     */
    private static final Random sRandom = new Random(System.currentTimeMillis());
    /**
     * Bound to the data directory at class load; getDataPartitionAvailableBytes restats it before
     * reading, while getDataPartitionBlockSizeLong reads whatever the most recent stat recorded.
     */
    private static final StatFs sDataFileStats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    
    public static final String FILE_PREFIX 					= "file://";
    public static final String INTERNAL_STORAGE_PATH        = "/mnt/internal_storage";
    /**
     * On Android File.separator is "/", giving "/data/jarvis/resource"; the local, cache, dling
     * and ziptemp folders below all sit under it.
     */
    public static final String JARVIS_RES_DIR               = File.separator+"data"+File.separator+"jarvis"+File.separator+"resource";
    public static final String JARVIS_LOCAL_URLPATH_PREFIX  = File.separator + "local";
    public static final String JARVIS_LOCAL_URL             = QbicUtils.QJETTY_URL + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_LOCAL_DIR             = JARVIS_RES_DIR + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_CACHE_DIR             = JARVIS_RES_DIR + File.separator +"cache";
    public static final String JARVIS_DLING_DIR             = JARVIS_RES_DIR + File.separator +"dling";
    public static final String JARVIS_ZIPTEMP_DIR           = JARVIS_RES_DIR + File.separator +"ziptemp";
    /**
     * Entry page names that getZipCachePlayPath looks for at the top of an unpacked zip folder.
     */
    public static final String STR_ZIP_HTML                 = "index.html";
    public static final String STR_ZIP_HTM                  = "index.htm";
    public static final String SMIL_LAUNCH_KEY_BYPASS_KIOSK = "bypassKiosk";
    public static final String SMIL_LAUNCH_KEY_SHOW_ERR_PAGE= "showErrorPage";
    public static final String SMIL_LAUNCH_KEY_ERR_PAGE_TIMEOUT= "errorPageTimeout";
    public static final String DEPRECATED_MNT_LOCAL_DIR     = INTERNAL_STORAGE_PATH + File.separator + "l";
    /**
     * Equal to the directory itself, so the URL path of a deprecated local file is its full file
     * path.
     */
    public static final String DEPRECATED_MNT_LOCAL_URLPATH = DEPRECATED_MNT_LOCAL_DIR;
    /**
     * These lists are compared whole and ignoring case by isSmilMimeType and isZipMimeType.
     */
    public static final String[] HTML_MIME_TYPES            = new String[]{"text/html"};
    public static final String[] SMIL_MIME_TYPES            = new String[]{"application/smil", "application/smil+xml", "application/xml"};
    public static final String[] ZIP_MIME_TYPES             = new String[]{"application/zip", "application/octet-stream", "application/widget"};
    public static final String STR_HEADER_CONTENT_TYPE      = "Content-Type";
    public static final String STR_HEADER_MD5_N_LENGTH      = "MD5-n-Length";
    public static final long ZIP_CHECK_INTERVAL             = 60*1000;//one minute
    /**
     * Distinct codes running from 8888 to 8901, one per cause in the constant name.
     */
    public static final int PLAYFAIL_REMOTE_SMIL_CHANGED    = 8888; 
    public static final int PLAYFAIL_ORIENTATION_CHANGED    = 8889; 
    public static final int PLAYFAIL_INVALID_URL            = 8890;
    public static final int PLAYFAIL_UNSUPPORTED_SMIL_FORMAT= 8891;
    public static final int PLAYFAIL_NO_NETWORK             = 8892;
    public static final int PLAYFAIL_ERROR_PAGE_TIMEOUT     = 8893;
    public static final int PLAYFAIL_TIMESYNC_SWITCH        = 8894;
    public static final int PLAYFAIL_CONTENT_URL_CHANGED    = 8895;
    public static final int PLAYFAIL_TIME_CHANGED           = 8896;
    public static final int PLAYFAIL_ERROR_PAGE_NETWORK_RESTART = 8897;
    public static final int PLAYFAIL_LOCALE_CHANGED         = 8898;
    public static final int PLAYFAIL_KIOSK_CLICK            = 8899;
    public static final int PLAYFAIL_BYPASS_KIOSK_FINISH    = 8900;
    public static final int PLAYFAIL_CAMERA_CLOSE_FAIL      = 8901;
    /**
     * Settings.System key holding the content URL; within this class it is read only by
     * getContentUrl and written only by setContentUrl.
     */
    private static final String CONTENT_PROVIDER_KEY        = "qbic_content_url";
    /**
     * The Settings.System Uri for that key, which a ContentResolver observer can watch for changes
     * to the stored value.
     */
    public static final Uri CONTENT_PROVIDER_URI            = Settings.System.getUriFor(CONTENT_PROVIDER_KEY);
    public static final String KIOSK_PROVIDER_KEY           = "qbic_kiosk_content";
    public static final Uri KIOSK_PROVIDER_URI              = Settings.System.getUriFor(KIOSK_PROVIDER_KEY);
    /**
     * Fallback source for the kiosk value when the Settings.System entry is empty.
     */
    private static final String KIOSK_SYSPROP_KEY           = "persist.sys.qbic-ads-app";
    /**
     * Kiosk caches shared by every caller and guarded by the QbicUtils class lock: the last parsed
     * kiosk component, whether it resolved (null meaning not yet known), and the last read kiosk
     * value.
     */
    private static volatile ComponentName sKioskComponentName = null;
    private static volatile Boolean sIsKioskAppExist         = null;
    private static volatile String sKioskValue               = null;
    public static final String KIOSK_SYSPROP_USER_TIMEOUT   = "persist.sys.qbic-user-timeout";
    public static final String KIOSK_SYSPROP_KIOSK_PASSWORD   = "persist.sys.kiosk-password";
	public static final String INTENT_FAKE_SCHEDULE_OFF		= "qbic.action.intent.FAKE_SCHEDULE_OFF";
    public static final String INTENT_RESET_SAME_CONTENT_URL= "qbic.action.intent.RESET_SAME_CONTENT_URL";
    public static final String INTENT_KIOSK_ACTIVITY_TIMEOUT= "qbic.intent.action.USER_ACTIVITY_TIME_OUT";
    public static final String INTENT_START_WRITE_CACHE     = "qbic.intent.action.START_WRITE_CACHE";
    public static final String INTENT_END_WRITE_CACHE       = "qbic.intent.action.END_WRITE_CACHE";
    public static final String INTENT_QUERY_SPEED           = "qbic.intent.action.QUERY_SPEED";
    /**
     * Read-only property that supplies the content URL when none is stored in Settings.System.
     */
    private static final String DEFCONTENT_PROPERTY_KEY     = "ro.qbic.content.def";
    /**
     * Evaluated in int arithmetic as 524288000, which still fits in an int before widening to
     * long.
     */
    public static final long DEF_SYSTEM_RESERVE_SPACE_BYTES = 500*1024*1024;//500 MB default reserve space
    public static final int QJETTY_PORT                     = 8080;
    public static final String QJETTY_URL                   = "http://localhost:"+QJETTY_PORT;
    public static final long KB_IN_BYTES                    = 1024;
    public static final long MB_IN_BYTES                    = KB_IN_BYTES*KB_IN_BYTES;
    /**
     * KB_IN_BYTES is long, so these products are long: 1048576 and 1073741824.
     */
    public static final long GB_IN_BYTES                    = MB_IN_BYTES*KB_IN_BYTES;
    /**
     * Tolerance used by double2int to absorb floating-point error around whole numbers.
     */
    public static final double DOUBLE_CORRECTION            = 0.00001;
    public static final String LOCALHOST                    = "localhost";
    /**
     * sysfs nodes for the first (HDMI) and second (HDMI1) output, read by getCEC and written by
     * triggerCEC.
     */
    private static final String CEC0_SYS_FILE = "/sys/class/display/HDMI/cec_power_status";
    private static final String CEC1_SYS_FILE = "/sys/class/display/HDMI1/cec_power_status";
    
    //newest file first, missing files count as oldest
    public static final Comparator<File> sFileTimeNew2OldComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // A null or missing file gets time 0; with times 200 and 100 the difference 100-200 is
            // negative, so compare returns -1 and the newer file sorts first.
            long lhst = ((lhs != null) && (lhs.exists())) ? lhs.lastModified() : 0;
            long rhst = ((rhs != null) && (rhs.exists())) ? rhs.lastModified() : 0;
            // Returning only the sign keeps the result correct where casting the long difference
            // straight to int could overflow.
            long ret = rhst - lhst;
            if (ret > 0) {
                return 1;
            }else if (ret < 0) {
                return -1;
            }
            return 0;
        }
    };
    
    /**
     * Looks up the hidden Window.addPrivateFlags method and the PRIVATE_FLAG_FORCE_HIDE_NAV_BAR
     * constant by reflection; if either lookup fails the method reference is cleared and nothing
     * is applied, so on builds lacking them the call quietly does nothing.
     */
    public static void hideSystemUI(Activity activity) {      
        final Window window = activity.getWindow();
        Method addPrivateFlags = null;
        int private_flag_force_hide_nav_bar = 0;
        try {
            addPrivateFlags = Window.class.getMethod("addPrivateFlags", int.class);
            private_flag_force_hide_nav_bar = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
        }catch (Exception e){
            addPrivateFlags = null;
        }
        
        if (addPrivateFlags != null) {
            try {
                Log.d(TAG, "Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
                // Errors from the invocation itself are swallowed, so the caller gets no signal
                // that the flag was not applied.
                addPrivateFlags.invoke(window, private_flag_force_hide_nav_bar);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Reaches the hidden StatusBarManager through the "statusbar" system service and calls
     * disable(DISABLE_EXPAND) reflectively; any failure, including a null service, only prints a
     * stack trace.
     */
    public static void disableStatusBarExpand(Activity activity) {
        Object service = activity.getSystemService("statusbar");
        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method disable = statusbarManager.getMethod("disable", int.class);
            int disable_expand = statusbarManager.getField("DISABLE_EXPAND").getInt(null);
            disable.invoke(service, disable_expand);
       } catch (Exception e) { 
           e.printStackTrace();
       }
    }
    
    /**
     * Calls the internal LocalePicker.updateLocale reflectively; true means the invocation
     * returned without throwing, otherwise the failure is logged and false returned.
     */
    public static boolean setSystemLocale(Locale locale) {
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName("com.android.internal.app.LocalePicker");
            Method method = clazz.getMethod("updateLocale", new Class[] { Locale.class });
            method.invoke(null, new Object[] { locale });
            ret = true;
        } catch (Exception e) { 
            Log.e(TAG, "setSystemLocale, Fail to set "+locale.toString(), e);
        }
        
        return ret;
    }
    
    /**
     * Writes through android.os.SystemProperties.set by reflection; true means the call did not
     * throw, not that the value was read back.
     */
    public static boolean setSystemProperties(String property, String value) {
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("set", new Class[] { String.class, String.class});
            method.invoke(null, new Object[] { property, value });
            ret = true;
        } catch (Exception e) { 
            Log.e(TAG, "setSystemProperties, Fail to set "+property +" as "+value, e);
        }
        
        return ret;
    }
    
    /**
     * Returns "" when reflection fails or the result is not a String, so callers cannot tell a
     * failed read from an empty property; the "true" checks further down treat both as false.
     */
    public static String getSystemProperties(String property) {
        String ret = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[] { String.class });
            Object obj = method.invoke(null, new Object[] { property });
            if ((obj!=null) && (obj instanceof String)) {
                ret = (String)obj;
            }
        } catch (Exception e) { 
            Log.e(TAG, "getSystemProperties, Fail to get "+property, e);
        }
        
        return ret;
    }
    
    public static boolean isLocalhostUrl(String urlStr) {
        boolean result = false;
        if (QbicUtils.isUrl(urlStr)) {
            Uri uri = Uri.parse(addHttpHeaderIfNeed(urlStr));
            if (uri != null) {
                String hostUri = uri.getHost();
                if (LOCALHOST.equalsIgnoreCase(hostUri) || "127.0.0.1".equalsIgnoreCase(hostUri)) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Beyond a localhost host, the port must be exactly QJETTY_PORT; Uri.getPort gives -1 when no
     * port is written, so "localhost/mnt/internal_storage/l/x" fails while
     * "localhost:8080/mnt/internal_storage/l/x" passes.
     */
    public static boolean isLocalhostDeprecatedMntUrl(String urlStr) {
        boolean result = false;
        if (isLocalhostUrl(urlStr)) {
            Uri uri = Uri.parse(addHttpHeaderIfNeed(urlStr));
            if (uri != null) {
                int port = uri.getPort();  
                String path = uri.getPath();
                if ((QJETTY_PORT == port) && (path.startsWith(DEPRECATED_MNT_LOCAL_URLPATH+File.separator))) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * A plain case-insensitive prefix test for file URLs under /sdcard/l/; unlike the URL checks
     * it does not parse the string.
     */
    public static boolean isLocalhostDeprecatedMntFilePath(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }else {
            String lowerStr = urlStr.toLowerCase(Locale.US);
            if (lowerStr.startsWith("file:///sdcard/l/")){
                return true;
            }else {
                return false;
            }
        }
    }
    
    public static boolean isLocalhostJarvisUrl(String urlStr) {
        boolean result = false;
        if (QbicUtils.isLocalhostUrl(urlStr)) {
            Uri uri = Uri.parse(addHttpHeaderIfNeed(urlStr));
            if (uri != null) {
                int port = uri.getPort();    
                String path = uri.getPath();
                if ((QJETTY_PORT == port) && (path.startsWith(JARVIS_LOCAL_URLPATH_PREFIX+File.separator))) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Maps the URL path onto JARVIS_RES_DIR without validating the URL:
     * "localhost:8080/local/v.mp4" becomes "/data/jarvis/resource/local/v.mp4", and any query or
     * fragment is dropped because only getPath is used. isLocalhostJarvisUrl is the matching test.
     */
    public static String getFilePathFromLocalhostJarvisUrl(String urlStr) {
        String filePath = null;
        Uri uri = Uri.parse(addHttpHeaderIfNeed(urlStr));
        if (uri != null) {
            filePath = JARVIS_RES_DIR + uri.getPath();
        }
        
        return filePath;
    }
    
    public static String getUrlFromLocalhostJarvisFilePath(String urlStr) {
        String urlPath = null;
        if ((!TextUtils.isEmpty(urlStr)) && (urlStr.startsWith(JARVIS_LOCAL_DIR+"/"))) {
            urlPath = QJETTY_URL + urlStr.substring(JARVIS_RES_DIR.length());
        }
        
        return urlPath;
    }
    
    public static String getUrlFromLocalhostDeprecatedMntFilePath(String urlStr) {
        String urlPath = null;
        if ((!TextUtils.isEmpty(urlStr)) && (urlStr.startsWith(DEPRECATED_MNT_LOCAL_DIR+File.separator))) {
            urlPath = QJETTY_URL + urlStr;
        }
        
        return urlPath;
    }
    
    /**
     * Case-insensitive suffix test on the whole string, so "show.SMIL" passes but "show.smil?v=2"
     * does not.
     */
    public static boolean isSmilExtension(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }else {
            String lowerStr = urlStr.toLowerCase(Locale.US);
            if (lowerStr.endsWith(".smil")){
                return true;
            }else {
                return false;
            }
        }
    }

    public static boolean isRemoteUrl(String urlStr) {
        return (isUrl(urlStr)) && (!isLocalhostUrl(urlStr));
    }

    public static boolean isFileUrl(String urlStr) {
        boolean result = false;
        if (!TextUtils.isEmpty(urlStr)){
           String contentStr = urlStr.toLowerCase(Locale.US);
           if (contentStr.startsWith(FILE_PREFIX)) {
               result = true;
           }
        }
        
        return result;
    }
    
    /**
     * True only when the string resolves to an installed activity through
     * getActivityComponentName.
     */
    public static boolean isActivity(Context context, String contentUrl) {
        return (!TextUtils.isEmpty(contentUrl)) && (null != QbicUtils.getActivityComponentName(context,contentUrl));
    }

    /**
     * Reads contentUrl as "package/class", ignoring anything after a second slash, and asks
     * PackageManager for that activity; a lookup that throws or returns null leaves the result
     * null.
     */
    public static ComponentName getActivityComponentName(Context context,String contentUrl) {
        ComponentName cn = null;
        if (TextUtils.isEmpty(contentUrl)){
            Log.d(TAG, "getComponentName, empty component name " + contentUrl);
        }else{
            String[] names = contentUrl.split("/");
            if((names != null)&&(names.length>=2)) {
                String pkgName = names[0];
                String clsName = names[1];
                
                try {
                    //step 1:directly
                    cn = new ComponentName(pkgName, clsName);
                    ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                    if (info == null) {
                        Log.d(TAG,  "can't find info for component "+contentUrl);
                        cn = null;
                    }
                }catch(Exception e) {
                    Log.d(TAG, "exception for component "+contentUrl);
                    cn = null;
                }
    
                // A second try happens only when the first failed and the class is not already
                // prefixed with the package: "a.b/.Main" and "a.b/Main" both retry as "a.b.Main",
                // while "a.b/a.b.Main" gets no retry.
                if ((cn == null)&&(!clsName.startsWith(pkgName))){
                    //step2:with package
                    clsName = pkgName+ (clsName.startsWith(".") ? "" : ".") + clsName;
                    try {
                        cn = new ComponentName(pkgName, clsName);
                        ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                        if (info == null) {
                            Log.d(TAG,  "can't find info for component "+contentUrl);
                            cn = null;
                        }
                    }catch(Exception e) {
                        Log.d(TAG, "exception for component "+contentUrl);
                        cn = null;
                    }
                }              
            }else{
                Log.d(TAG, "getComponentName, not a component name " + contentUrl);
            }
        }
        
        return cn;
    }
    
    /**
     * Launches the component in a new task, resetting that task if needed; a null component or any
     * exception during launch gives false.
     */
    public static boolean startActivity(Activity activity,ComponentName cn) {
    	if(cn == null) {
    	    return false;
        }
    	
        try {
            Intent i = new Intent();
            i.setComponent(cn);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(i);                    
            return true;
        }catch(Exception e) {
            Log.d(TAG, "Error during launch activity "+cn, e);
        }
        
        return false;
    }


    public static boolean isUrl(String urlStr) {
        boolean result = false;
        if (TextUtils.isEmpty(urlStr)){
            result = false;
        }else{
            String httpUrlStr = addHttpHeaderIfNeed(urlStr);
            result = Patterns.WEB_URL.matcher(httpUrlStr).matches();
            //fall back to java.net.URL for network urls that Patterns.WEB_URL rejects
            if ((!result) && (URLUtil.isNetworkUrl(httpUrlStr))) {
                try{
                    // Any string java.net.URL can parse is accepted here, which is looser than the
                    // pattern.
                    new URL(httpUrlStr);
                    result = true;
                }catch(Exception e){
                }
            }
        }

        return result;
    }
    
    /**
     * Null becomes ""; strings starting with "content:" or "browser:", matched case-sensitively,
     * are also blanked, and everything else is returned unchanged.
     */
    public static String filteredUrl(String inUrl) {
        String url = inUrl;
        if (url == null) {
            url = "";
        }else if ((url.startsWith("content:")) || (url.startsWith("browser:"))) {
            url = "";
        }
        
        return url;
    }

    /**
     * Compares the whole string with each SMIL type ignoring case, so a parameter such as ";
     * charset=utf-8" prevents a match.
     */
    public static boolean isSmilMimeType(String mimeType) {
        boolean result = false;
        if (!TextUtils.isEmpty(mimeType)) {
            for(String smileMimeType : SMIL_MIME_TYPES) {
                if (mimeType.toLowerCase(Locale.US).equals(smileMimeType.toLowerCase(Locale.US))) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Same exact match against ZIP_MIME_TYPES, which also lists application/octet-stream, so a
     * generic binary type counts as zip here.
     */
    public static boolean isZipMimeType(String mimeType) {
        boolean result = false;
        if (!TextUtils.isEmpty(mimeType)) {
            for(String smileMimeType : ZIP_MIME_TYPES) {
                if (mimeType.toLowerCase(Locale.US).equals(smileMimeType.toLowerCase(Locale.US))) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    public static String addHttpHeaderIfNeed(String urlStr) {
        String result = null;
            if (TextUtils.isEmpty(urlStr)){
                result = null;
            }else {
                result = urlStr;
                if (!QbicUtils.isFileUrl(urlStr)) { //eg. file://system/media/video/xxx/index.html
                    if ((!urlStr.toLowerCase(Locale.US).startsWith("http://"))
                             &&(!urlStr.toLowerCase(Locale.US).startsWith("https://"))) {
                        result = "http://" + urlStr;
                    }
                }
        }

        return result;
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * means false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }
    
    /**
     * The Settings.Global key name comes from a hidden QBIC_SECURITY_PWD field read by reflection,
     * with "qbic_security_pwd" used when that field is absent; the stored value, or null when
     * unset, is returned as is.
     */
    public static String getSecurityPasswd(Context context) {
        String pwdKey = null;
        String result = null;
        try {
            pwdKey = (String)Settings.Global.class.getDeclaredField("QBIC_SECURITY_PWD").get(null);
        }catch(Exception e) {
            Log.e(TAG, "getSecurityPasswd, Fail to get QBIC_SECURITY_PWD define", e);
            pwdKey = "qbic_security_pwd";
        }
        
        if (!TextUtils.isEmpty(pwdKey)) {
            result =  Settings.Global.getString(context.getContentResolver(), pwdKey);
        }

        return result; 
    }
    
	/**
	 * Hashes the UTF-8 bytes of the string and renders the digest as lowercase hex, always 32
	 * characters because each byte is padded to two digits: byte 0x0A becomes "0a", not "a".
	 */
	public static String MD5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}
	
    public static String readContentType(String uriPath) {
        String ret = null;
        if (TextUtils.isEmpty(uriPath)) {
            return ret;
        }

        FileReader fr = null;
        BufferedReader reader = null;
        try {
            String realPath = uriPath;
            if (realPath.startsWith(FILE_PREFIX)) {
                realPath = realPath.substring(FILE_PREFIX.length());
            }
            fr = new FileReader(realPath);
            reader = new BufferedReader(fr);
            String line = null;
            while ((line=reader.readLine()) != null){
                if (line.toLowerCase(Locale.US).startsWith("content-type")) {
                    String[] strs = line.split(":");
                    if ((strs!=null) && (2 == strs.length)) {
                        ret = strs[1].trim();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readContentType, Exception for "+uriPath, e);  
            ret = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(IOException ioe) {
                    Log.e(TAG, "IOException for closing reader for "+uriPath, ioe);
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch(IOException ioe) {
                    Log.e(TAG, "IOException for closing fr for "+uriPath, ioe);
                }
            }
        }

        return ret;
    } 
    
    /**
     * Scans for lines starting exactly with "Curl-Final-URL: ", case and single space included;
     * the last such line wins, the text after the prefix is returned untrimmed, and read errors
     * give null.
     */
    public static String readCurlFinalUrl(String uriPath) {
        String ret = null;
        if (TextUtils.isEmpty(uriPath)) {
            return ret;
        }

        FileReader fr = null;
        BufferedReader reader = null;
        try {
            String realPath = uriPath;
            if (realPath.startsWith(FILE_PREFIX)) {
                realPath = realPath.substring(FILE_PREFIX.length());
            }
            fr = new FileReader(realPath);
            reader = new BufferedReader(fr);
            String line = null;
            while ((line=reader.readLine()) != null){
                if (line.startsWith("Curl-Final-URL: ")) {
                    ret = line.replaceFirst("Curl-Final-URL: ", "");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readCurlFinalUrl, Exception for "+uriPath, e);  
            ret = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(IOException ioe) {
                    Log.e(TAG, "IOException for closing reader for "+uriPath, ioe);
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch(IOException ioe) {
                    Log.e(TAG, "IOException for closing fr for "+uriPath, ioe);
                }
            }
        }

        return ret;
    } 
	   
    /**
     * Returns the first interface, in enumeration order, that has at least one address of any
     * kind, loopback included; the inner loop breaks on its first address, so it only tests that
     * the list is not empty. Null when none qualifies or enumeration throws.
     */
    public static NetworkInterface getNetworkInterface() {
        NetworkInterface netinf = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {//check interface
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {//check ip
                    netinf = intf;
                    break;
                }
                if (netinf!=null){
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getNetworkInterface:" + ex);
        }
        return netinf;
    }
    
    /**
     * Drops any %scope suffix, upper-cases, and parses the last colon-separated group as hex:
     * "fe80::1a2b%wlan0" gives 0x1A2B, i.e. 6699. A last group that is not valid hex gives -1.
     */
    public static long getIpv6Priority(String ip) {
        long cnt=-1;
        int delim = ip.indexOf('%');
        try {
            String base = delim < 0 ? ip.toUpperCase() : ip.substring(0,delim).toUpperCase();
            String[] token = base.split(":");
            if(token.length > 0) {
                cnt = Long.parseLong(token[token.length-1], 16);
                Log.v(TAG, "show getIpv6Priority:"+cnt);
            }
        }catch(Exception e) {
            Log.e(TAG, "getIpv6Priority parsing weigth invailed");
        }
        
        return cnt;
    }
    //0 ~ 255
    public static long getIpv4Priority(String ip) {
        long cnt=-1;
        String[] token = ip.split("\\.");
         try {
             if(token.length > 0) {
                 cnt = Long.parseLong(token[token.length-1]);
                 Log.v(TAG, "show getIpv4Priority:"+cnt);
             }
         }catch(Exception e) {
             Log.e(TAG, "getIpv4Priority parsing weigth invailed");
         }
         
         return cnt;
    }
    
    /**
     * Classifies by the presence of a colon alone: any colon means IPv6, so an empty string counts
     * as IPv4.
     */
    public static boolean isIpv4Addr(String line) {
        boolean isIpv4=true;
        int status = line.indexOf(':');
        if(status >= 0)  {
            isIpv4 = false;
        }
        return isIpv4;
    }

    /**
     * Collects every non-loopback address of every interface as upper-cased host strings, suited
     * to isIpv4Addr and the priority parsers; an exception ends the scan silently and keeps what
     * was gathered so far.
     */
    public static List<String> getIPAddress() {
        List<String> ipList = new ArrayList<String>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                Log.v(TAG, "show network interface:"+intf.getName());
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
                        ipList.add(sAddr);
                        Log.v(TAG, "Show ip adress ="+sAddr);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ipList;
    }
	
	/**
	 * Returns the one shared generator rather than creating one per call.
	 */
	public static Random random() {
		return sRandom;
	}
	
    /**
     * Extracts a zip file specified by aZipFilePath to a directory specified
     * by aDestFolderPath (will be created if does not exists)
     *
     * @param aZipFilePath
     * @param aDestFolderPath
     * @throws IOException
     */
    public static void unzipFile(String aZipFilePath, String aDestFolderPath) throws IOException {
		Log.v(TAG, "start unzipFile from:" + aZipFilePath + " to:" + aDestFolderPath);

        // Uses mkdir, so only the last level is made here; each file entry later calls mkdirs on
        // its own parent folder.
        File destDir = new File(aDestFolderPath);
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        // The canonical destination has .. and symbolic links resolved once, so every entry's
        // canonical path can be compared against it.
        String destCanonicalPath = destDir.getCanonicalPath();
        ZipInputStream aZipInputStream = new ZipInputStream(
                new FileInputStream(aZipFilePath));
        try {
            ZipEntry aZipEntry = aZipInputStream.getNextEntry();
            while (aZipEntry != null) {
                String filePath = aDestFolderPath + File.separator + aZipEntry.getName();
                String entryCanonicalPath = new File(filePath).getCanonicalPath();
                // An entry resolving outside the destination, such as "../x.txt", aborts the whole
                // extraction with IOException; entries extracted before it stay on disk.
                if (!entryCanonicalPath.equals(destCanonicalPath)
                        && !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target dir: " + aZipEntry.getName());
                }
                // A file entry's folders are made here, so archives without directory entries unzip.
                if (!aZipEntry.isDirectory()) {
                    // if a file
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(aZipInputStream, filePath);
                } else {
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                // closeEntry skips any unread bytes of the current entry so that getNextEntry
                // starts at the next entry header.
                aZipInputStream.closeEntry();
                aZipEntry = aZipInputStream.getNextEntry();
            }
        } finally {
            // Closing in finally releases the archive file even when an entry is rejected or a
            // write fails.
            aZipInputStream.close();
        }
    }

    /**
     * Copies the entry the stream is positioned on in 4096-byte chunks; ZipInputStream.read
     * returns -1 at the end of that entry, not of the archive, and the zip stream is left open for
     * the caller.
     */
    private static void extractFile(ZipInputStream aZipInputStream, String aFilePath) throws IOException {
        // FileOutputStream truncates, so an existing file at this path is overwritten.
        BufferedOutputStream aBOS = new BufferedOutputStream(new FileOutputStream(aFilePath));
        try {
            byte[] byteBuffer = new byte[4096];
            int read;
            while ((read = aZipInputStream.read(byteBuffer)) != -1) {
                aBOS.write(byteBuffer, 0, read);
            }
        } finally {
            aBOS.close();
        }
    }

	/**
	 * Writes only to a file that already exists, with a line separator after value; errors are
	 * logged and not returned, so callers learn nothing about a failed write.
	 */
	private static void write2SysFile(File file, String value) {
		if (file != null && file.exists() && value != null) {
			try {
				FileOutputStream fout = new FileOutputStream(file);
				PrintWriter pWriter = new PrintWriter(fout);
				pWriter.println(value);
				pWriter.flush();
				pWriter.close();
				fout.close();
			} catch (Exception e) {
				Log.e(TAG, "write error:", e);
			}
		}
	}
    
    /**
     * The write goes ahead only while the chosen HDMI port reports connected; the first display
     * uses the HDMI node and the second the HDMI1 node.
     */
    public static void triggerCEC(boolean isSecondDisplay){
        if (isHdmiConnected(isSecondDisplay)) {
			File file;
			if (!isSecondDisplay) {
				file = new File(CEC0_SYS_FILE);
			} else {
				file = new File(CEC1_SYS_FILE);
			}
			write2SysFile(file, "5");
        }
    }
    
    public static int getCEC(boolean isSecondDisplay){
        // This 0x1 is returned whenever HDMI is not connected, the status node is missing or its
        // first token is not an integer; otherwise the integer read from the node replaces it.
        int result = 0x1;
		File file;
		if (!isHdmiConnected(isSecondDisplay)) {
		    Log.d(TAG,"getCEC"+(isSecondDisplay ? 1 : 0)+" hdmi not connected");
		} else {
			if (!isSecondDisplay) {
				file = new File(CEC0_SYS_FILE);
			} else {
				file = new File(CEC1_SYS_FILE);
			}
			if (!file.exists()) {
			    Log.d(TAG,"getCEC"+(isSecondDisplay ? 1 : 0)+" file not exist "+file.getAbsolutePath());
			} else {
				try {
					Scanner scanner = new Scanner(file);
					result = scanner.nextInt();
					scanner.close();
				    Log.d(TAG,"getCEC"+(isSecondDisplay ? 1 : 0)+" Result "+result);
				} catch (Exception e) {
				    Log.d(TAG,"getCEC"+(isSecondDisplay ? 1 : 0)+" Exception", e);
				}
	        }
        }
        
        return result;
    }

    public static boolean isHdmiDevice() {
        // Only the exact string "true" counts; an unset property or failed read gives false.
        String hdmiOnly = getSystemProperties("ro.qbic.hdmionly");
        return "true".equals(hdmiOnly);
    }

    /**
     * Reads the first integer of the chosen connect node; a value above 0 means connected, and a
     * missing node or unreadable value means not connected.
     */
    public static boolean isHdmiConnected(boolean isSecondDisplay) {
        boolean isHdmiConnected = false;
		int status = 0;
		File file;
		if (!isSecondDisplay) {
			file = new File("/sys/class/display/HDMI/connect");
		} else {
			file = new File("/sys/class/display/HDMI1/connect");
		}
		if (file.exists()) {
			try {
				Scanner scanner = new Scanner(file);
				status = scanner.nextInt();
				scanner.close();
				if (status > 0) {
					isHdmiConnected = true;
				}
			} catch (Exception e) {
			}
		}
        return isHdmiConnected;
    }

    public static boolean supportSecondDisplay() {
        // Exact "true" required, as in isHdmiDevice.
        String value = getSystemProperties("ro.qbic.seconddisplay");
        return "true".equals(value);
    }

    public static boolean supportHdmiinDisplay() {
        // Exact "true" required, as in isHdmiDevice.
        String value = getSystemProperties("ro.qbic.hdmiin");
        return "true".equals(value);
    }

    /**
     * Any value other than "1", "2" or "3", an unset property included, is replaced by "1", so
     * callers always get one of those three strings.
     */
    public static String getHdmiinResolution() {
        String value = getSystemProperties("persist.sys.hdmiin.resolution");
        if (!("1".equals(value) || "2".equals(value) || "3".equals(value))) {
            value = "1";
        }
        return value;
    }

    public static boolean isrk3188() {
        String value = getSystemProperties("ro.board.platform");
        return "rk3188".equals(value);
    }

    public static boolean isBlockNewWindow(){
        // Opt-in: only the exact string "true" turns it on.
        String value = getSystemProperties("persist.sys.qbic-block-new-win");
        return Boolean.TRUE.toString().equals(value);
    }
    
    public static boolean showSecurityWarning(){
        // Opt-out: anything but exactly "false", an unset property included, returns true.
        String value = getSystemProperties("persist.sys.qbic-security-warn");
        return !Boolean.FALSE.toString().equals(value);
    }
    
    /**
     * Prefers the Settings.System value, trimmed; only a null or empty stored value falls back to
     * the read-only default property, and "" results when both are empty.
     */
    public static String getContentUrl(ContentResolver cr) {
        String ret = "";
        String contentUrl = Settings.System.getString(cr, QbicUtils.CONTENT_PROVIDER_KEY);
        if (!TextUtils.isEmpty(contentUrl)) {
            ret = contentUrl.trim();
        }else {
            String defContentUrl = QbicUtils.getSystemProperties(QbicUtils.DEFCONTENT_PROPERTY_KEY);
            if (!TextUtils.isEmpty(defContentUrl)){
                ret = defContentUrl.trim();
            }
        }
        
        return ret;
    }
    
    public static void setContentUrl(String contentUrl, ContentResolver cr) {
        // An empty URL is stored as a single space: that string is not empty, so getContentUrl
        // trims it to "" instead of falling back to the default property.
        Settings.System.putString(cr, QbicUtils.CONTENT_PROVIDER_KEY, (TextUtils.isEmpty(contentUrl) ? " " : contentUrl));
    }
    
    /**
     * Truncates toward zero after nudging the value by DOUBLE_CORRECTION away from zero, so values
     * just below a whole number reach it: 2.999999 gives 3, -2.999999 gives -3, 2.5 gives 2, and
     * anything within 0.00001 of zero gives 0.
     */
    public static int double2int(double d) {
        int result;
        if (Math.abs(d) < DOUBLE_CORRECTION) {
            result = 0;
        }else if (d < 0) {
            result = (int)(d-DOUBLE_CORRECTION);
        }else {
            result = (int)(d+DOUBLE_CORRECTION);
        }
        
        return result;
    }
    
    public static String getReportingTimeStr(){
        return getReportingTimeStr(System.currentTimeMillis());
    }
    
    /**
     * Formats in the device's default time zone with the pattern's offset suffix; a new formatter
     * per call means no SimpleDateFormat instance is shared between threads. A failure gives "".
     */
    public static String getReportingTimeStr(long millis){
        String timeStr = "";
        try {
        	SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        	timeStr = outDateFormat.format(millis);
        }catch (Exception e) {
            Log.e(TAG, "getReportingTimeStr, Fail to create timestr", e);
        }
        
        return timeStr;
    }
    
    public static String getReportingUtcTimeStr(){
        return getReportingUtcTimeStr(System.currentTimeMillis());
    }
    
    /**
     * Formats in UTC and appends a literal Z, so the string ends in Z whatever the device time
     * zone; a failure gives "".
     */
    public static String getReportingUtcTimeStr(long millis){
        String timeStr = "";
        try {
            SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            outDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeStr = outDateFormat.format(millis) +"Z";
        }catch (Exception e) {
            Log.e(TAG, "getReportingUtcTimeStr, Fail to create timestr", e);
        }
        
        return timeStr;
    }
    
    /**
     * Parses activityName in ComponentName's flattened "package/class" form and checks that
     * PackageManager resolves an activity with MATCH_DEFAULT_ONLY; any exception gives false.
     * Unlike getActivityComponentName it makes a single attempt.
     */
    public static boolean isValidActivity(Context context, String activityName) {
        boolean result = false;
        if (!TextUtils.isEmpty(activityName)) {
            try {
                ComponentName cm=ComponentName.unflattenFromString(activityName);
                Intent i = new Intent();
                i.setComponent(cm);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
                PackageManager pckManager = context.getPackageManager();  
                List<ResolveInfo> resolveInfo = pckManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                if ((resolveInfo != null) && (resolveInfo.size() > 0)) {
                    result = true;
                }
            } catch(Exception e) {}
        }
        
        return result;
    }
    
    /**
     * With forceRefresh the cached kiosk value is reloaded once and both checks then read the
     * cache; kiosk mode needs a positive user timeout plus either a resolvable kiosk activity or a
     * kiosk value that is a URL.
     */
    public static boolean isKioskEnabled(Context context, boolean forceRefresh) {
        boolean result = false;
        if (forceRefresh) {
            getKioskValue(context.getContentResolver(), forceRefresh);
        }
        result = (QbicUtils.getKioskUserTimeout() > 0)
                          && ((QbicUtils.isKioskAppExist(context, false)) 
                          || (QbicUtils.isKioskUrlExist(context, false)));
        
        return result;
    }
    
    public static boolean isKioskUrlExist(Context context, boolean forceRefresh) {
        boolean result = false;
        String value = QbicUtils.getKioskValue(context.getContentResolver(), forceRefresh);
        if (QbicUtils.isUrl(value) || QbicUtils.isFileUrl(value)) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * The component is read before the lock is taken, then compared with the cached one under the
     * class lock: a different component clears the cached answer, and the PackageManager query
     * runs only when no answer is cached. Installing or removing the app is therefore seen only
     * after the kiosk value names another component or becomes empty.
     */
    public static boolean isKioskAppExist(Context context, boolean forceRefresh) {
        boolean result = false;
        ComponentName componentName = QbicUtils.getKioskComponentName(context.getContentResolver(), forceRefresh);
        synchronized(QbicUtils.class) {
            // No component means no kiosk app; clearing the cached component makes the next
            // non-null component trigger a fresh query.
            if (componentName == null) {
                sKioskComponentName = null;
                sIsKioskAppExist = false;
            }else {
                if ((sKioskComponentName == null) || (!componentName.equals(sKioskComponentName))){
                    sKioskComponentName = componentName;
                    sIsKioskAppExist = null;
                }
            }
            
            if (sIsKioskAppExist == null) {
                Intent i = new Intent();
                i.setComponent(componentName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    PackageManager pckManager = context.getPackageManager();  
                    List<ResolveInfo> resolveInfo = pckManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                    if ((resolveInfo != null) && (resolveInfo.size() > 0)) {
                        sIsKioskAppExist = true;
                    }else {
                        sIsKioskAppExist = false;
                    }
                } catch(Exception e) {
                    sIsKioskAppExist = false;
                }
            }
            result = sIsKioskAppExist;
        }
        
        return result;
    }
    
    /**
     * A value without a slash gives null from unflattenFromString, and parse exceptions also give
     * null.
     */
    public static ComponentName getKioskComponentName(ContentResolver cr, boolean forceRefresh) {
        ComponentName cn = null;
        String kioskValue = getKioskValue(cr, forceRefresh);
        if (!TextUtils.isEmpty(kioskValue)) {
            try {
                cn = ComponentName.unflattenFromString(kioskValue);
            }catch  (Exception e) {}
        }
        
        return cn;
    }
    
    /**
     * Settings.System is tried first, then the system property; the trimmed result, or "" when
     * both are empty, is cached in sKioskValue under the class lock. Later calls reuse it until
     * forceRefresh is passed, and each call returns a new String copy.
     */
    public static String getKioskValue(ContentResolver cr, boolean forceRefresh) {
        synchronized(QbicUtils.class) {
            if ((sKioskValue == null) || (forceRefresh)) {
                sKioskValue = Settings.System.getString(cr, QbicUtils.KIOSK_PROVIDER_KEY);
                if (TextUtils.isEmpty(sKioskValue)) {
                    sKioskValue = getSystemProperties(KIOSK_SYSPROP_KEY);
                }
                if (!TextUtils.isEmpty(sKioskValue)) {
                    sKioskValue = sKioskValue.trim();
                }else {
                    sKioskValue = "";
                }
            }
            
            return new String(sKioskValue);
        }
    }
    
    /**
     * Non-numeric or unset values give 0, which isKioskEnabled treats as kiosk off; negative
     * values pass through unchanged.
     */
    public static int getKioskUserTimeout() {
        int timeout = 0;
        String timeoutStr = QbicUtils.getSystemProperties(KIOSK_SYSPROP_USER_TIMEOUT);
        if (!TextUtils.isEmpty(timeoutStr)) {
            try {
                timeout = Integer.parseInt(timeoutStr);
            }catch (Exception e) {
                Log.e(TAG, "getKioskUserTimeout Exception during paring "+timeoutStr + " to int",e);
            }
        }
        
        return timeout;
    }
    
    /**
     * An unset property and a failed read both look empty here, so both mean no password.
     */
    public static boolean hasKioskPassword() {
        return !TextUtils.isEmpty(getKioskPassword());
    }
    
    public static String getKioskPassword() {
        return getSystemProperties(QbicUtils.KIOSK_SYSPROP_KIOSK_PASSWORD);
    }
    
    public static long getDataPartitionAvailableBytes(){
        // restat reloads the shared StatFs so the free space is current rather than the figure
        // from class load.
        sDataFileStats.restat(Environment.getDataDirectory().getAbsolutePath());
        return sDataFileStats.getAvailableBytes();
    }
    
    public static long getDataPartitionBlockSizeLong(){
        // Read without restat, from the most recent stat of the data directory.
        return sDataFileStats.getBlockSizeLong();
    }
    
    /**
     * Rounds the file length up to a whole number of blocks to estimate space taken on the data
     * partition: with 4096-byte blocks, 5000 bytes becomes 8192, 4096 stays 4096 and 0 stays 0.
     */
    public static long getDataPartitionFileSize(File file) {
        long size = file.length();
        long blkSize = getDataPartitionBlockSizeLong();
        
        if (size % blkSize >0) {
            size = (size/blkSize+1)*blkSize;
        }
        
        return size;
    }
    
    /**
     * Lists dirPath and removes entries whose names start with filterPrefix or end with
     * filterSuffix, so the filters exclude rather than select. A missing, non-directory or empty
     * path gives an empty list.
     */
    public static List<File> getDirFiles(String dirPath, boolean isRecursive, String filterPrefix, String filterSuffix) {
        List<File> ret = new ArrayList<File>(0);
        if (TextUtils.isEmpty(dirPath)) {
            Log.d(TAG,"Empty dirPath for "+dirPath);
        }else {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                Log.d(TAG,"Path not exist for "+dirPath);
            }else if (!dir.isDirectory()) {
                Log.d(TAG,"Not a folder for "+dirPath);
            }else {
                File[] fileList = dir.listFiles();
                if ((fileList == null) || (fileList.length==0)) {
                    Log.d(TAG,"No files for "+dirPath);
                }else {
                    ret.addAll(Arrays.asList(fileList));
                    if (!TextUtils.isEmpty(filterPrefix)) {
                        // Walking indexes from the end lets entries be removed without skipping
                        // the one that slides into the freed slot.
                        for(int f=ret.size()-1; f>=0; f--) {
                            File file = ret.get(f);
                            if (file.getName().startsWith(filterPrefix)) {
                                ret.remove(f);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(filterSuffix)) {
                        for(int f=ret.size()-1; f>=0; f--) {
                            File file = ret.get(f);
                            if (file.getName().endsWith(filterSuffix)) {
                                ret.remove(f);
                            }
                        }
                    }
                    
                    // Directories that survived the filters stay in the result and their filtered
                    // contents are appended after all top-level entries; a filtered-out directory
                    // is never descended into.
                    if (isRecursive) {
                        List<File> addlist = new ArrayList<File>(0);
                        for(int f=0; f<ret.size(); f++) {
                           File file = ret.get(f);
                           if (file.isDirectory()) {
                               addlist.addAll(getDirFiles(file.getAbsolutePath(),isRecursive,filterPrefix,filterSuffix));
                           } 
                        }
                        
                        if (!addlist.isEmpty()){
                            ret.addAll(addlist);
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
    public static void mk777dirIfNeed(String path) {
        mk777dirIfNeed(new File(path));
    }
    
    /**
     * Creates one directory level only, and only when the path does not exist, then grants read,
     * write and execute to all users since ownerOnly is false. An existing directory keeps its
     * permissions, and a missing parent makes mkdir fail with no error reported.
     */
    public static void mk777dirIfNeed(File file) {
        if ((file != null)&&(!file.exists())) {
            file.mkdir();
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        }
    }
    
    /**
     * Strips an explicit :80 from http URLs and :443 from https URLs; other ports and protocols
     * pass through as the same object.
     */
    public static URL removeUrlDefaultPort(URL url) {
        URL ret = url;
        
        ret = removePortAsProtocol(ret, "http", 80);
        ret = removePortAsProtocol(ret, "https", 443);
        
        return ret;
    }
    
    private static URL removePortAsProtocol(URL url, String protocol, int port) {
        URL ret = url;
        if ((url != null) 
                && (protocol.equalsIgnoreCase(url.getProtocol()))
                && (port == url.getPort())) {
            String portStr = ":"+port;
            String[] tokens = url.toString().split(portStr);
            boolean isEndWithPortStr = url.toString().endsWith(portStr);
            URL newUrl = null;
            for(int t=0; t<tokens.length; t++) {
                String newUrlStr = "";
                for(int i=0; i<tokens.length; i++) {
                   newUrlStr += tokens[i];
                   if (t == i){
                       continue;
                   }
                   
                   if (i == tokens.length-1){
                       if (isEndWithPortStr) {
                           newUrlStr += portStr;
                       }
                   }else {
                       newUrlStr += portStr;
                   }
                }
                
                newUrl = null;
                try {
                    newUrl = new URL(newUrlStr);
                }catch (Exception e) {}
                
                if ((newUrl != null) && (port != newUrl.getPort())) {
                    ret = newUrl;
                    Log.d(TAG,"removePort url change from "+url+" to "+ret);
                    break;
                }
            }
            
            // When no candidate works, the original URL object is returned unchanged and only a
            // log line records it.
            if ((url == ret) && (ret != null)) {
                Log.d(TAG,"removePort fail to correct url "+ret);
            }
        }

        return ret;
    }
    
    /**
     * Sums block-rounded sizes through getDataPartitionFileSize; directories are counted, by their
     * File.length, only when includeDir is set. A null or empty list gives 0.
     */
    public static long getTotalUsedSize(List<File> files, boolean includeDir) {
        long totalUsed = 0;
        if ((files!=null) && (files.size()>0)) {
            for(File file: files) {
                if ((includeDir) || (file.isFile())) {
                    totalUsed += getDataPartitionFileSize(file); 
                }
            }
        }
        
        return totalUsed;
    }
    
    /**
     * Returns the text after the first colon, trimmed, from the first line starting with property
     * in lower case, or "" when nothing matches or reading fails. Unlike readContentType it stops
     * at the first match and keeps values containing colons; a matching line without a colon is
     * returned whole. property must not be null, as it is lowercased before any check.
     */
    public static String getHeaderProperty(File header, String property) {
        String ret = "";
        String key = property.toLowerCase();
        if ((header != null)&&(!TextUtils.isEmpty(key))) {
        	try (BufferedReader br = new BufferedReader(new FileReader(header))) {
                String line = null;
                while((line=br.readLine()) != null) {
                    if (line.toLowerCase().startsWith(key)) {
                        ret = line.substring(line.indexOf(":")+1).trim();
                        break;
                    }
                }
            }catch(Exception e) {
                 Log.e(TAG, "getHeaderProperty exception:" + Log.getStackTraceString(e));
            }
        }
        
        return ret;
    }

    /**
     * Deletes files and, recursively, subfolders; the root itself goes only when delself is set.
     * The result is false only when src is not a directory, or its listing fails while delself is
     * false; failed deletes of single entries are not reported.
     */
    public static boolean deleteFolder(String src, boolean delself) {
        boolean result = false;
        File srcDir = new File(src);
        if (srcDir.isDirectory()) {
            File[] files = srcDir.listFiles();
            if (files == null) {
                if (delself) {
                    srcDir.delete();
                    result = true;
                }
            } else {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile()) {
                        file.delete();
                    } else {
                        deleteFolder(file.getPath(), true);
                    }
                }

                if (delself) {
                    srcDir.delete();
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Builds "/data/jarvis/resource/ziptemp/" plus the name without touching the disk; an empty
     * name gives "".
     */
    public static String getZipCachePlayDir(String zipFileName) {
        String ret = "";
        if(!TextUtils.isEmpty(zipFileName)) {
            ret = QbicUtils.JARVIS_ZIPTEMP_DIR + File.separator + zipFileName;
        }

        return ret;
    }
    /**
     * Searches only the top level of that folder for index.html or index.htm, taking whichever
     * listFiles returns first; "" when the folder or both files are missing.
     */
    public static String getZipCachePlayPath(String zipFileName) {
        String ret = "";
        if(!TextUtils.isEmpty(zipFileName)) {
            File zipCacheDir = new File(QbicUtils.JARVIS_ZIPTEMP_DIR + File.separator + zipFileName);
            if (zipCacheDir.exists() && zipCacheDir.isDirectory()) {
                File[] list = zipCacheDir.listFiles();
                if (list != null) {
                    for (File f : list) {
                        if (f.isFile() && f.getName().equals(STR_ZIP_HTML)) {
                            ret = f.getPath();
                            break;
                        } else if (f.isFile() && f.getName().equals(STR_ZIP_HTM)) {
                            ret = f.getPath();
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    public static boolean dumpCameraService() {
        Log.v(TAG, "dumpCameraService");
        boolean result = false;
        try {
            // Runtime.exec splits the command on whitespace, so the trailing newline does not
            // become part of an argument and dumpsys receives just media.camera; the exit code is
            // not examined.
            String cmd = "dumpsys media.camera\n";
            String buffer = null;
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // Each output line of dumpsys is logged at verbose level. true means the command ran
            // and its output was read to the end; the output is read before waiting, so a long
            // dump cannot fill the pipe and stall the command.
            while ((buffer = bufferedReader.readLine()) != null) {
                Log.v(TAG, buffer);
            }
            process.waitFor();

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException for closing reader", ioe);
                }
            }
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, "dumpCameraService failed:" + Log.getStackTraceString(ex));
        }

        return result;
    }
}
