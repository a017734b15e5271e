/*
 * Pushes device settings, each named by a dotted property string, to the player through
 * QbicSmilUtils commands, changing only what differs from what the device reports.
 * PropUtils.setProp handles one property per call. Most branches read the current value with
 * getRestfulApiResponseStr, pull one field out with getJsonStringByKey, keep it in
 * PropUnit.mDevProp, and call sendRestfulApiCmd only on a mismatch, storing the outcome in
 * PropUnit.isSetResult. Wi-Fi and static Ethernet parts arrive as separate properties, so they are
 * buffered in static arrays and sent once enough parts are present. Proxy and iBeacon parts are
 * buffered in static maps until setPropFlush sends each group as one command, so a batch of
 * setProp calls must end with setPropFlush.
 */
package com.sollario.common;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the property-name vocabulary, a JSON field reader shared by every branch, and the nested
 * PropUtils and PropUnit types that do the work.
 */
public class UserPrefUtils {

    /**
     * The same key serves twice: as the JSON field read from most device responses, and as the
     * single parameter name in most single-value set commands.
     */
    public static final String STR_REST_KEY_VALUE = "value";

    /**
     * Property names that setProp matches with equalsIgnoreCase, so callers may use any letter
     * case. Names with no working branch in setProp are accepted and silently ignored.
     */
    public static final String STR_PROP_INFO_PLAYERNAME = "info.playerName";
    public static final String STR_PROP_INFO_PLAYGROUP = "info.playGroup";
    public static final String STR_PROP_SYSTEM_LOCALE = "system.locale";
    public static final String STR_PROP_INFO_PLAYGROUPMASTER = "info.playGroupMaster";

    /**
     * Proxy properties other than enabled are only collected by setProp and go to the device
     * together in setPropFlush.
     */
    public static final String STR_PROP_NET_PROXY_ENABLED = "net.proxy.enabled";
    public static final String STR_PROP_NET_PROXY_TYPE = "net.proxy.type";
    public static final String STR_PROP_NET_PROXY_HOST = "net.proxy.host";
    public static final String STR_PROP_NET_PROXY_PORT = "net.proxy.port";
    public static final String STR_PROP_NET_PROXY_USER = "net.proxy.user";
    public static final String STR_PROP_NET_PROXY_PASSWORD = "net.proxy.password";
    public static final String STR_PROP_NET_PROXY_EXCLUSIONLIST = "net.proxy.exclusionList";
    public static final String STR_PROP_NET_PROXY_PAC = "net.proxy.pac";


    /**
     * setProp accepts the vendor class name but does nothing with it.
     */
    public static final String STR_PROP_NET_ETHERNET_DHCP_VENDORCLASS = "net.ethernet.dhcp.vendorClass";
    /**
     * Holds the same string as STR_PROP_ETHERNET_DNSSERVERS, so either constant selects the first
     * dnsServers branch in setProp.
     */
    public static final String STR_PROP_NET_ETHERNET_DNSSERVERS = "net.ethernet.dnsServers";

    /**
     * Ethernet on/off and DHCP are applied at once, while ip, netmask, gateway and dnsServers feed
     * the buffered static configuration in PropUtils.sEthConfig.
     */
    public static final String STR_PROP_NET_ETHERNET_ENABLED = "net.ethernet.enabled";
    public static final String STR_PROP_ETHERNET_DHCP_ENABLED = "net.ethernet.dhcp.enabled";
    public static final String STR_PROP_ETHERNET_IP = "net.ethernet.ip";
    public static final String STR_PROP_NET_ETHERNET_NETMASK = "net.ethernet.netmask";
    public static final String STR_PROP_ETHERNET_GATEWAY = "net.ethernet.gateway";
    public static final String STR_PROP_ETHERNET_DOMAIN = "net.ethernet.domain";
    public static final String STR_PROP_ETHERNET_DNSSERVERS = "net.ethernet.dnsServers";

    /**
     * Mobile-network properties are recognised by setProp but not applied.
     */
    public static final String STR_PROP_NET_MOBILE_APN = "net.mobile.apn";
    public static final String STR_PROP_NET_MOBILE_DIALUP = "net.mobile.dialup";
    public static final String STR_PROP_NET_MOBILE_USER = "net.mobile.user";
    public static final String STR_PROP_NET_MOBILE_PREFERREDNETWORK = "net.mobile.preferredNetwork";

    /**
     * The SSID, authentication and password are buffered together and only produce a connect
     * command once they form a complete set; encryption is ignored.
     */
    public static final String STR_PROP_NET_WIFI_SSID = "net.wifi.ssid";
    public static final String STR_PROP_NET_WIFI_AUTHENTICATION = "net.wifi.authentication";
    public static final String STR_PROP_NET_WIFI_ENCRYPTION = "net.wifi.encryption";
    public static final String STR_PROP_NET_WIFI_PASSWORD = "net.wifi.password";
    public static final String STR_PROP_WIFI_DHCP_ENABLED = "net.wifi.dhcp.enabled";
    public static final String STR_PROP_WIFI_ENABLED = "net.wifi.enabled";


    /**
     * timeZone and tzDescription both write the same timezone command, so whichever arrives last
     * wins.
     */
    public static final String STR_PROP_TIME_TIMEZONE = "time.timeZone";
    public static final String STR_PROP_TIME_TZDSCRIPTION = "time.tzDescription";
    public static final String STR_PROP_TIME_AUTOTIME_ENNABLED = "time.autoTime.enabled";
    public static final String STR_PROP_TIME_AUTOTIME_PROTOCOL = "time.autoTime.protocol";
    public static final String STR_PROP_TIME_AUTOTIME_SERVER = "time.autoTime.server";


    /**
     * Formats for video outputs 0 and 1 both go through the display-0 resolution command in
     * setProp.
     */
    public static final String STR_PROP_HARDWARE_VIDEOOUT_0_FORMAT = "hardware.videoOut.0.format";
    public static final String STR_PROP_HARDWARE_VIDEOOUT_0_MARGIN = "hardware.videoOut.0.margin";
    public static final String STR_PROP_HARDWARE_VIDEOOUT_0_ORIENTATION = "hardware.videoOut.0.rotation";
    public static final String STR_PROP_HARDWARE_VIDEOOUT_1_FORMAT = "hardware.videoOut.1.format";


    /**
     * Of this group, app.start, brightness and bootFromServer are accepted and ignored; the three
     * sound levels and the server URL are applied.
     */
    public static final String STR_PROP_APP_START = "app.start";
    public static final String STR_PROP_HARDWARE_VIDEOOUT_0_BRIGHTNESS = "hardware.videoOut.0.brightness";
    public static final String STR_PROP_HARDWARE_AUDIOOUT_0_MASTERSOUNDLEVEL = "hardware.audioOut.0.masterSoundLevel";
    public static final String STR_PROP_HARDWARE_AUDIOOUT_0_NOTIFICATIONSOUNDLEVEL = "hardware.audioOut.0.notificationSoundLevel";
    public static final String STR_PROP_HARDWARE_AUDIOOUT_0_ALARMSOUNDLEVEL = "hardware.audioOut.0.alarmSoundLevel";
    public static final String STR_PROP_CONTENT_BOOTFROMSERVER = "content.bootFromServer";
    public static final String STR_PROP_CONTENT_SERVERURL = "content.serverUrl";


    /**
     * Reboot days are ignored. The reboot, on and off times each switch the device's reboot mode
     * before writing the time.
     */
    public static final String STR_PROP_SCHEDULE_REBOOT_DAYS = "schedule.reboot.days";
    public static final String STR_PROP_SCHEDULE_REBOOT_TIME = "schedule.reboot.time";
    public static final String STR_PROP_SCHEDULE_SCHEDULEON_TIME = "schedule.scheduledOn.time";
    public static final String STR_PROP_SCHEDULE_SCHEDULEOFF_TIME = "schedule.scheduledOff.time";
    public static final String STR_PROP_SCHEDULE_REBOOT_TIMEOPTIMIZED = "schedule.reboot.timeOptimized";


    /**
     * Each task property writes its XML location to the device when it differs from the current
     * one.
     */
    public static final String STR_PROP_TASK_OTA_XML = "task.ota.xml";
    public static final String STR_PROP_TASK_APPUPGRADE_XML = "task.appUpgrade.xml";


    /**
     * The TCP port and TCP-enabled properties share one branch in setProp, which picks the device
     * command by name.
     */
    public static final String STR_PROP_DEBUG_ADB_ENABLED = "debug.adb.enabled";
    public static final String STR_PROP_DEBUG_ADB_TCP_PORT = "debug.adb.tcp.port";
    public static final String STR_PROP_DEBUG_ADB_TCP_ENABLED = "debug.adb.tcp.enabled";

    public static final String STR_PROP_HARDWARE_SERIAL_0_DRIVE = "hardware.serial.0.drive";
    /**
     * The enabled flag set to false acts at once; all other beacon properties are buffered and
     * sent by setPropFlush.
     */
    public static final String STR_PROP_BEACON_IBEACON_ENABLED = "net.beacon.ibeacon.enabled";
    public static final String STR_PROP_BEACON_IBEACON_UUID = "net.beacon.ibeacon.uuid";
    public static final String STR_PROP_BEACON_IBEACON_MAJOR = "net.beacon.ibeacon.major";
    public static final String STR_PROP_BEACON_IBEACON_MINOR = "net.beacon.ibeacon.minor";
    public static final String STR_PROP_BEACON_IBEACON_ADVERTISEMODE = "net.beacon.ibeacon.advertiseMode";
    public static final String STR_PROP_BEACON_IBEACON_POWER = "net.beacon.ibeacon.power";


    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = UserPrefUtils.class.getSimpleName();
    private static final String sHdmiModeFileName = "/sys/class/display/HDMI/mode";
    private static final String sHdmiModeFileName2 = "/sys/class/display/HDMI1/mode";
    /**
     * Compile-time switch; while true, every DEBUG-guarded Log call in the class runs.
     */
    private static final boolean DEBUG = true;
    /**
     * A sound-level value equal to this string is turned into level "0" before it is compared and
     * sent.
     */
    public static final String STR_MUTE = "mute";


    /**
     * Parses str as a JSON object and returns the field named key. Any exception ends in "", so a
     * missing, empty or malformed response looks just like an empty device value. Callers compare
     * that "" with the desired value, which usually differs and triggers a set command; a desired
     * value of "" would instead match and send nothing.
     */
    private static String getJsonStringByKey(String str, String key) {
        String ret = "";

        try {
            JSONObject jsonObject = new JSONObject(str);

            // The field lookup itself is delegated to QbicSmilUtils.getJsonString on the parsed
            // object.
            ret = QbicSmilUtils.getJsonString(jsonObject, key);

        } catch (Exception e) {
            // unparsable response: fall back to an empty string
            ret = "";
        }

        return ret;
    }


    /**
     * Applies properties to the device. Every field is static, so buffered Wi-Fi, Ethernet, proxy
     * and beacon parts stay across calls and across PropUnit objects until the code that consumes
     * them clears them.
     */
    public static class PropUtils {

        /**
         * Proxy parameters keyed by device parameter name, filled by setProp and emptied only by
         * setNetProxy after it sends them.
         */
        private static Map<String, String> sNetProxy = new HashMap<String, String>();
        /**
         * Cached device Ethernet settings: 0 static IP, 1 gateway, 2 prefix length, 3 DNS1, 4
         * DNS2, 5 ip_assignment. Slot 5 being empty means the cache has not been fetched yet.
         */
        private static String[] sDevEthConfig = new String[]{"", "", "", "", "", ""};
        /**
         * Slots 0 to 4 line up with sDevEthConfig slots 0 to 4, which lets setEthConfig compare
         * them by index.
         */
        private static String[] sEthConfig = new String[]{"", "", "", "", ""}; // 0. Static IP 1. Gateway 2. Prefix length 3. DNS1 4. DNS2
        /**
         * Stays filled across calls until setWifiConfig sends a connect command, then it is reset
         * to empty strings.
         */
        private static String[] sWifiConfig = new String[]{"", "", ""}; // 0. SSID 1. security(OPEN/WEPAUTO/WPAPSK/WPA2PSK) 2. Password
        /**
         * Cached device beacon fields read from the iBeacon response, using the same key names as
         * sBeaconConfig so the two can be compared entry by entry.
         */
        private static Map<String, String> sDevBeaconConfig = new HashMap<String, String>();
        /**
         * Desired beacon fields collected by setProp, keyed by the device parameter names state,
         * uuid, major, minor, advertise_mode and power.
         */
        private static Map<String, String> sBeaconConfig = new HashMap<String, String>();
        /**
         * Records that an empty Wi-Fi password was given on purpose, so setWifiConfig may connect
         * without a password even though sWifiConfig[2] is empty.
         */
        private static boolean isWifiPasswordEmpty = false;

        /**
         * Reads the device's current resolution and turns it into the same CEA_ naming that
         * setProp receives, so the two can be compared directly. For example "1920x1080p-50"
         * becomes "CEA_1080p50". Any other reply, including an empty one, gives "" and an error
         * log, so the caller sees a mismatch and sends the set command.
         */
        private static String getDisplay0_Mode(String prop) {
            //mode: 1920x1080p-60;1920x1080p-50;1280x720p-60;1280x720p-50

            String ret = "";


            // The display-0 resolution command's path is used for reading as well as writing.
            String hdmimode = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                    QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_DIS_0_RESOLUTION.mPath), STR_REST_KEY_VALUE);

            if (DEBUG) Log.d(TAG, "getHdmiMode:" + hdmimode);

            // trim removes surrounding whitespace from the reply so that padding does not push a
            // known mode into the default case.
            switch (hdmimode.trim()) {
                case "auto":
                    ret = "auto";
                    break;
                case "1920x1080p-60":
                    ret = "CEA_1080p60";
                    break;
                case "1920x1080p-50":
                    ret = "CEA_1080p50";
                    break;
                case "1280x720p-60":
                    ret = "CEA_720p60";
                    break;
                case "1280x720p-50":
                    ret = "CEA_720p50";
                    break;
                default:
                    ret = "";
                    Log.e(TAG, "Unknow hdmi mode:" + hdmimode);
                    break;
            }
            return ret;
        }

        /**
         * Blanks every slot in place, so the static arrays keep their fixed lengths and indexes.
         */
        private static void clearStrArray(String[] strs) {
            for (int i = 0; i < strs.length; i++)
                strs[i] = "";
        }

        /**
         * Sends one Wi-Fi connect command once SSID and authentication are both known and a
         * password is present, or none is needed. Example: "Lobby" arrives, then "WPA2PSK", and
         * nothing is sent; then password "abc123" arrives and a connect with security "psk" and
         * that password goes out. Until that point the parts wait in sWifiConfig, so they may
         * arrive in any order.
         */
        private static void setWifiConfig(PropUnit prop_unit) {
            boolean isNeedSet = false;
            String ssid = "";
            String security = "";
            String password = "";

            // Without an SSID nothing is sent and the buffered parts remain.
            if (!sWifiConfig[0].isEmpty()) {
                ssid = sWifiConfig[0];
                // An authentication value other than the four names checked below leaves security
                // as "".
                if (!sWifiConfig[1].isEmpty()) {
                    // Open networks need no password, so OPEN alone allows the connect.
                    if (sWifiConfig[1].equals("OPEN")) {
                        security = "none";
                        isNeedSet = true;
                    } else if (sWifiConfig[1].equals("WEPAUTO")) {
                        security = "wep";
                    } else if (sWifiConfig[1].equals("WPAPSK") || sWifiConfig[1].equals("WPA2PSK")) {
                        security = "psk";
                    }

                    // A non-empty password completes the set for any security type.
                    if (!sWifiConfig[2].isEmpty()) {
                        password = sWifiConfig[2];
                        isNeedSet = true;
                    } else {
                        // An empty password only counts once the password property has actually
                        // been received as empty; without that, the code keeps waiting for a
                        // password.
                        if (isWifiPasswordEmpty) {
                            isNeedSet = true;
                        }
                    }
                }

                if (isNeedSet) {
                    // The password parameter is left out of the command when none is known, as
                    // happens for OPEN or a deliberately empty password.
                    if (password.isEmpty()) {
                        prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_CONNETC_WIFI,
                                new String[]{"method", "ssid", "security"}, new String[]{"connect", ssid, security}
                        );
                    } else {
                        prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_CONNETC_WIFI,
                                new String[]{"method", "ssid", "security", "password"}, new String[]{"connect", ssid, security, password}
                        );

                    }

                    // Resetting the buffer and the flag after a send means the next Wi-Fi change
                    // must supply all of its parts again.
                    clearStrArray(sWifiConfig);
                    isWifiPasswordEmpty = false;
                }
            }

        }

        /**
         * Loads the device's Ethernet settings into sDevEthConfig by fetching one JSON field per
         * slot.
         */
        private static void setDevEthConfig(String jsonStr) {
            if (TextUtils.isEmpty(jsonStr)) {
                // Marking slot 5 with a non-empty value stops setEthConfig from fetching again.
                // Slots 0 to 4 stay as they were, so with an empty cache a complete desired
                // configuration never matches and is always sent.
                sDevEthConfig[5] = "Unknown";
            } else {
                sDevEthConfig[0] = getJsonStringByKey(jsonStr, "static_ip");
                sDevEthConfig[1] = getJsonStringByKey(jsonStr, "gateway");
                sDevEthConfig[2] = getJsonStringByKey(jsonStr, "network_prefix_length");
                sDevEthConfig[3] = getJsonStringByKey(jsonStr, "dns");
                sDevEthConfig[4] = getJsonStringByKey(jsonStr, "dns2");
                sDevEthConfig[5] = getJsonStringByKey(jsonStr, "ip_assignment");
            }
        }

        /**
         * Sends a static Ethernet configuration once IP, gateway, prefix length and DNS1 are
         * known, and only if they differ from the device. It is called after each of those
         * properties, so the last of them to arrive triggers the check.
         */
        private static void setEthConfig(PropUnit prop_unit) {
            // The device settings are fetched only when the cache is empty, which happens at first
            // use or after a send has cleared it, not on every call.
            if (sDevEthConfig[5].isEmpty()) {
                String resp = QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET.mPath);
                setDevEthConfig(resp);

                if (DEBUG) {
                    Log.v(TAG, "curEthIp:" + sDevEthConfig[0]);
                    Log.v(TAG, "curEthGateway:" + sDevEthConfig[1]);
                    Log.v(TAG, "curMask:" + sDevEthConfig[2]);
                    Log.v(TAG, "curDNS1:" + sDevEthConfig[3]);
                    Log.v(TAG, "curDNS2:" + sDevEthConfig[4]);
                    Log.v(TAG, "curIpAssignType:" + sDevEthConfig[5]);
                }
            }

            // wait until IP, gateway, prefix length and DNS1 are all known
            for (int ii = 0; ii < 4; ii++) {
                // An early return keeps both buffers as they are, so the next Ethernet property
                // call continues from the same state.
                if (TextUtils.isEmpty(sEthConfig[ii])) {
                    return;
                }
            }

            boolean devMatchProp = true;

            // Compares slots 0 to 4 only; the device's ip_assignment in slot 5 takes no part. An
            // empty DNS2 on both sides counts as a match.
            for (int ii = 0; ii < sEthConfig.length; ii++) {
                if (!sEthConfig[ii].equals(sDevEthConfig[ii])) {
                    devMatchProp = false;
                    break;
                }
            }

            if (!devMatchProp) {
                if (DEBUG) Log.v(TAG, "setEthernet");

                // DNS2 is left out of the command when it was not supplied.
                if(sEthConfig[4].isEmpty()) {
                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET,
                            new String[]{"ip_assignment","static_ip", "gateway", "network_prefix_length", "dns"},
                            new String[]{"static", sEthConfig[0] , sEthConfig[1] ,sEthConfig[2] ,sEthConfig[3] }
                    );
                }
                else {
                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET,
                            new String[]{"ip_assignment","static_ip", "gateway", "network_prefix_length", "dns", "dns2"},
                            new String[]{"static", sEthConfig[0] , sEthConfig[1] ,sEthConfig[2] ,sEthConfig[3] , sEthConfig[4]}
                    );
                }

                // Clearing both arrays forces the next Ethernet change to be collected in full
                // again and the device settings to be fetched fresh. When everything matched,
                // neither array is cleared and the values persist.
                clearStrArray(sEthConfig);
                clearStrArray(sDevEthConfig);
            }

        }


        /**
         * Sends all collected proxy parameters as one command and then empties the map. It does
         * nothing when no proxy property arrived since the last flush.
         */
        private static void setNetProxy() {
            if (!sNetProxy.isEmpty()) {
                if (DEBUG) Log.v(TAG, "setProxy");
                // The mode is chosen from the collected data: a non-empty static host means
                // "static", otherwise "pac". The mode is added as one more parameter in the same
                // command.
                if (!TextUtils.isEmpty(sNetProxy.get("proxy_static_host"))) {
                    sNetProxy.put("proxy_settings", "static");
                } else {
                    sNetProxy.put("proxy_settings", "pac");
                }
                // Names and values are copied in one pass over the map, so index i in both arrays
                // always refers to the same entry, whatever order the HashMap iterates in.
                int size = sNetProxy.size();
                String[] key = new String[size];
                String[] values = new String[size];
                int ii = 0;

                for (Map.Entry<String, String> entry : sNetProxy.entrySet()) {
                    key[ii] = entry.getKey();
                    values[ii] = entry.getValue();
                    ii++;
                }

                // The command result is not stored anywhere, because no PropUnit is available at
                // flush time.
                QbicSmilUtils.sendRestfulApiCmd(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_NET_PROXY,
                        key,
                        values
                );

                // Emptying the map makes a second setPropFlush without new proxy properties do
                // nothing.
                sNetProxy.clear();
            }
        }

        /**
         * Fills sDevBeaconConfig from the device's iBeacon response. An empty response leaves the
         * map empty, so setBeacon fetches again on its next run.
         */
        private static void setDevBeacon(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                sDevBeaconConfig.put("state", getJsonStringByKey(jsonStr, "state"));
                sDevBeaconConfig.put("major", getJsonStringByKey(jsonStr, "major"));
                sDevBeaconConfig.put("minor", getJsonStringByKey(jsonStr, "minor"));
                sDevBeaconConfig.put("uuid", getJsonStringByKey(jsonStr, "uuid"));
                sDevBeaconConfig.put("power", getJsonStringByKey(jsonStr, "power"));
                sDevBeaconConfig.put("advertise_mode", getJsonStringByKey(jsonStr, "advertise_mode"));
            }
        }

        /**
         * Sends the collected beacon fields only when at least one of them differs from what the
         * device reports. Only keys that were collected are compared, so a field never set through
         * setProp cannot cause a send.
         */
        private static void setBeacon() {
            if (!sBeaconConfig.isEmpty()) {

                // The device state is read only when no cached copy exists.
                if(sDevBeaconConfig.isEmpty()) {
                    String resp = QbicSmilUtils.getRestfulApiResponseStr(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_IBEACON.mPath);
                    setDevBeacon(resp);
                }

                int size = sBeaconConfig.size();
                int ii = 0;

                boolean devMatchProp = true;

                // Compares with propValue.equals(devProp), so a missing device value (null) counts
                // as a difference rather than throwing.
                for (Map.Entry<String, String> entry : sBeaconConfig.entrySet()) {
                    String devProp = sDevBeaconConfig.get(entry.getKey());
                    String propValue = entry.getValue();
                    // A key the device did not report counts as a mismatch.
                    if (!propValue.equals(devProp)) {
                        devMatchProp = false;
                        break;
                    }
                }

                if (!devMatchProp) {
                    if (DEBUG) Log.v(TAG, "setBeacon");
                    // Arrays sized from the collected map, with names and values filled in one
                    // pass so that they pair by index.
                    String[] valueName = new String[size];
                    String[] value = new String[size];

                    for (Map.Entry<String, String> entry : sBeaconConfig.entrySet()) {
                        valueName[ii] = entry.getKey();
                        value[ii] = entry.getValue();

                        ii++;
                    }

                    QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_IBEACON,
                            valueName,
                            value
                    );

                    // Both maps are cleared after sending, so the next flush fetches fresh device
                    // values and needs a fresh set of beacon properties.
                    sDevBeaconConfig.clear();
                    sBeaconConfig.clear();
                } else {
                    // On a full match neither map is cleared, so the same collected fields and
                    // cached device values are compared again on the next flush.
                    if (DEBUG) Log.v(TAG, "setBeacon -- the same configuration with device");
                }
            }
        }

        /**
         * Sends the groups that setProp only buffers: proxy first, then iBeacon. Call it after a
         * batch of setProp calls, because without it those properties never reach the device.
         */
        public static void setPropFlush() {

            setNetProxy();
            setBeacon();
        }

        /**
         * Applies one property to the device, picking the branch by prop_unit.mProp. Most branches
         * fetch the current value into mDevProp and send the new one only on a mismatch, so
         * isSetResult stays false when no change was needed. A false result therefore does not by
         * itself mean a failed command.
         */
        public static void setProp(PropUnit prop_unit, String prop_value) {
            String prop = prop_unit.mProp;
            if (DEBUG) Log.v(TAG, "Set prop " + prop + " to value " + prop_value);

            // Player name and play group read the "value" field and compare it exactly, letter
            // case included, with prop_value.
            if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYERNAME)) {
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PLAYER_NAME.mPath), STR_REST_KEY_VALUE);

                if (DEBUG) Log.v(TAG, "curPlayerName:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PLAYER_NAME,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value}
                    );

                }

            } else if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYGROUP)) {

                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PLAY_GROUP.mPath), STR_REST_KEY_VALUE);

                if (DEBUG) Log.v(TAG, "curPlayGroup:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PLAY_GROUP,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value}
                    );

                }

            } else if (prop.equalsIgnoreCase(STR_PROP_SYSTEM_LOCALE)) {
                // compare with the current locale, value is "language_country"
                Locale cl = Locale.getDefault();
                // Expects language_country, e.g. "en_US" splits into "en" and "US". Any third part
                // such as a variant is ignored.
                String[] str = prop_value.split("_");

                if (DEBUG) Log.v(TAG, "curLocale:" + cl.toString());

                // A value with fewer than two parts, such as "en", is skipped. The locale is
                // changed only when the language or the country differs from the current default.
                if (str.length >= 2 && (!cl.getLanguage().equals(str[0]) || !cl.getCountry().equals(str[1]))) {
                    // This branch never sets isSetResult, so it stays false even after a change.
                    QbicUtils.setSystemLocale(new Locale(str[0], str[1]));
                }


            } else if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYGROUPMASTER)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_ENABLED)) {
                // Disabling takes effect at once with proxy_settings "none". "true" sends nothing
                // here; the proxy is configured only by the other proxy properties at flush time.
                if (prop_value.equals("false")) {
                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_NET_PROXY,
                            new String[]{"proxy_settings"},
                            new String[]{"none"}
                    );
                }
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_TYPE)) {
                // proxy settings are collected and sent together in setPropFlush()
                sNetProxy.put("proxy_type", prop_value);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_HOST)) {
                // Stored under the key that setNetProxy checks to choose static mode.
                sNetProxy.put("proxy_static_host", prop_value);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_PORT)) {
                sNetProxy.put("proxy_static_port", prop_value);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_USER)) {
                sNetProxy.put("proxy_user", prop_value);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_PASSWORD)) {
                sNetProxy.put("proxy_password", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_EXCLUSIONLIST)) {
                sNetProxy.put("proxy_static_exclusion_list", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_PAC)) {
                // Stored alongside any static keys; setNetProxy picks pac mode only when no static
                // host was collected.
                sNetProxy.put("proxy_pac_url", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_WIFI_ENABLED)) {
                // The device reply "enabled" (any case) becomes "true", and anything else,
                // including an empty reply, becomes "false", so it can be compared with the
                // boolean-style prop_value.
                String devWifiState = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_WIFI_STATE.mPath), STR_REST_KEY_VALUE);

                if (devWifiState.equalsIgnoreCase("enabled")) {
                    prop_unit.mDevProp = "true";
                } else {
                    prop_unit.mDevProp = "false";
                }

                if (DEBUG) Log.v(TAG, "curWifiState:" + prop_unit.mDevProp);

                String wifiState;
                // Values other than true or false (any case) are dropped without a log entry or a
                // command.
                if ("true".equalsIgnoreCase(prop_value)) {
                    wifiState = "enabled";
                } else if ("false".equalsIgnoreCase(prop_value)) {
                    wifiState = "disabled";
                } else {
                    return;
                }

                // The comparison is case-sensitive, so e.g. "TRUE" does not equal the normalised
                // "true" and the enable command is sent again.
                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_WIFI_STATE,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{wifiState}
                    );
                }
            } else if (prop.equalsIgnoreCase(STR_PROP_WIFI_DHCP_ENABLED)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_SSID)) {
                // Each Wi-Fi part is buffered and then checked, so the connect goes out on
                // whichever call completes the set.
                sWifiConfig[0] = prop_value;

                setWifiConfig(prop_unit);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_AUTHENTICATION)) {
                sWifiConfig[1] = prop_value;

                setWifiConfig(prop_unit);
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_PASSWORD)) {
                sWifiConfig[2] = prop_value;

                // Only the password branch sets the flag that lets an empty password complete the
                // set.
                if (prop_value.isEmpty()) {
                    if (DEBUG) Log.v(TAG, "wifi password is empty");
                    isWifiPasswordEmpty = true;
                }

                setWifiConfig(prop_unit);
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_ENCRYPTION)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_ENABLED)) {
                // Same normalisation as Wi-Fi state: "enabled" in any case becomes "true", any
                // other reply "false".
                String devEthState = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET_STATE.mPath), STR_REST_KEY_VALUE);

                if (devEthState.equalsIgnoreCase("enabled")) {
                    prop_unit.mDevProp = "true";
                } else {
                    prop_unit.mDevProp = "false";
                }
                if (DEBUG) Log.v(TAG, "curEthState:" + prop_unit.mDevProp);

                String ethState;
                if ("true".equalsIgnoreCase(prop_value)) {
                    ethState = "enabled";
                } else if ("false".equalsIgnoreCase(prop_value)) {
                    ethState = "disabled";
                } else {
                    // Unlike the Wi-Fi branch, an unrecognised value here is logged before
                    // returning.
                    Log.e(TAG, "Unknow value for EthState:" + prop_value);
                    return;
                }

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET_STATE,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{ethState}
                    );
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DHCP_ENABLED)) {
                // DHCP is read from the ip_assignment field of the Ethernet settings, where "dhcp"
                // in any case means enabled.
                String ipAssign = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET.mPath), "ip_assignment");
                String isDhcpEnable = "false";
                if (ipAssign.equalsIgnoreCase("dhcp")) {
                    isDhcpEnable = "true";
                }
                prop_unit.mDevProp = isDhcpEnable;

                if (DEBUG) Log.v(TAG, "curDHCP:" + prop_unit.mDevProp);

                // Only switching DHCP on is done here. "false" sends nothing, because a static
                // address is applied later by setEthConfig once IP, gateway, netmask and DNS are
                // all known.
                if (prop_value.equals("true") && isDhcpEnable.equals("false")) {
                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ETHERNET,
                            new String[]{"ip_assignment"},
                            new String[]{"dhcp"});
                }
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_DHCP_VENDORCLASS)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_IP)) {
                // Each static-Ethernet part fills its slot and then retries the combined send.
                sEthConfig[0] = prop_value;
                setEthConfig(prop_unit);
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_NETMASK)) {
                // convert the dotted netmask to a prefix length
                String[] masksplits = prop_value.split("\\.");
                int prefixLength = 0;
                for (int ii = 0; ii < masksplits.length; ii++) {
                    // A non-numeric octet makes Integer.parseInt throw NumberFormatException,
                    // which leaves setProp before anything is buffered.
                    int m = Integer.parseInt(masksplits[ii]);
                    if ((m & 0x01) > 0) {
                        prefixLength++;
                    }
                    for (int j = 1; j < 8; j++) {
                        if ((m & (1 << j)) > 0) {
                            prefixLength++;
                        }
                    }
                }

                // Stored as a decimal string so that it can be compared with the device's
                // network_prefix_length reply.
                sEthConfig[2] = prefixLength + "";
                setEthConfig(prop_unit);
            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_GATEWAY)) {
                sEthConfig[1] = prop_value;
                setEthConfig(prop_unit);
            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DOMAIN)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DNSSERVERS)) {
                // DNS servers separated by ',' or '|'
                String[] dnsList = prop_value.split(",|\\|");
                sEthConfig[3] = dnsList[0];
                // With a single server, slot 4 keeps whatever it already held.
                if (dnsList.length > 1)
                    sEthConfig[4] = dnsList[1];
                setEthConfig(prop_unit);

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_APN)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_DIALUP)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_USER)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_PREFERREDNETWORK)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_ENNABLED)) {
                // The auto-time flag is compared and sent as the raw string, with no true/false
                // normalisation.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUTOTIME_ENABLED.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curAutoTimeEnabled:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUTOTIME_ENABLED,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_TZDSCRIPTION) || prop.equalsIgnoreCase(STR_PROP_TIME_TIMEZONE)) {

                // Either timezone property reads and writes the same device timezone value.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PROPERTY_TIMEZONE.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curTimeZone:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PROPERTY_TIMEZONE,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_DNSSERVERS)) {
                // handled by the earlier dnsServers branch

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_PROTOCOL)) {
                // not set on device

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_SERVER)) {

                // The NTP server string is compared exactly and sent unchanged.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_NTP_SERVER.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curNTP:" + prop_unit.mDevProp);
                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_NTP_SERVER,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_FORMAT) || prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_1_FORMAT)) {
                String hdmiMode = "";

                // Maps the CEA_ name to the device's resolution string. The switch is
                // case-sensitive, and an unknown name returns before the device is even queried.
                switch (prop_value) {

                    case "auto":
                        hdmiMode = "auto";
                        break;
                    case "CEA_1080p60":
                        hdmiMode = "1920x1080p-60";
                        break;
                    case "CEA_1080p50":
                        hdmiMode = "1920x1080p-50";
                        break;
                    case "CEA_720p60":
                        hdmiMode = "1280x720p-60";
                        break;
                    case "CEA_720p50":
                        hdmiMode = "1280x720p-50";
                        break;
                    default:
                        Log.e(TAG, "Unsupport hdmi mode:" + prop_value);
                        return;
                }

                // Both sides of the comparison use CEA_ names, because getDisplay0_Mode converts
                // the device reply.
                prop_unit.mDevProp = getDisplay0_Mode(prop);

                if (DEBUG) Log.v(TAG, "curDisplay0 mode:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_DIS_0_RESOLUTION,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{hdmiMode});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_MARGIN)) {
                //not support
            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_ORIENTATION)) {

                // A device value other than "1", "2" or "3", such as "0", is kept unchanged and
                // compared as it is.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCREEN_ORIENTATION.mPath), STR_REST_KEY_VALUE);
                // device reports rotation as 1/2/3, convert to degrees
                if ("1".equals(prop_unit.mDevProp)) {
                    prop_unit.mDevProp = "90";
                } else if ("2".equals(prop_unit.mDevProp)) {
                    prop_unit.mDevProp = "180";
                } else if ("3".equals(prop_unit.mDevProp)) {
                    prop_unit.mDevProp = "270";
                }
                if (DEBUG) Log.v(TAG, "curOrientation:" + prop_unit.mDevProp);
                //Compare with device
                if (!prop_value.equals(prop_unit.mDevProp)) {

                    // prop_value is sent unchanged.
                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCREEN_ORIENTATION,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_APP_START)) {
                //not support

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_BRIGHTNESS)) {
                //not support

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_MASTERSOUNDLEVEL)) {

                // Master sound level is read from the music-audio command.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_MUSIC.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curMasterSound:" + prop_unit.mDevProp);
                //translation prop_value
                String res[] = prop_value.split("%");
                String value;


                // "mute" is checked against the whole prop_value, so it must match exactly, and it
                // maps to level "0".
                if (STR_MUTE.equals(prop_value)) {
                    value = "0";
                } else {
                    value = res[0];
                }

                // compare with device
                if (!value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_MUSIC,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_NOTIFICATIONSOUNDLEVEL)) {
                // Same percent-stripping and mute handling as the master level, but for the
                // notification command.
                String res[] = prop_value.split("%");

                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_NOTIFICATION.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curNotificationSound:" + prop_unit.mDevProp);
                String value;

                if (STR_MUTE.equals(prop_value)) {
                    value = "0";
                } else {
                    value = res[0];
                }
                //compare with device
                if (!value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_NOTIFICATION,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_ALARMSOUNDLEVEL)) {
                //Translation prop_value
                String val[] = prop_value.split("%");

                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_ALARM.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curAlarmSound:" + prop_unit.mDevProp);

                String value;

                if (STR_MUTE.equals(prop_value)) {
                    value = "0";
                } else {
                    value = val[0];
                }

                if (!value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_AUDIO_ALARM,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_CONTENT_BOOTFROMSERVER)) {
                // not set

            } else if (prop.equalsIgnoreCase(STR_PROP_CONTENT_SERVERURL)) {

                // The content server URL is compared exactly and written unchanged.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SMIL_CONTENT_URL.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curContentUrl:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SMIL_CONTENT_URL,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_DAYS)) {
                // not set

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_TIME)) {

                // The reboot mode is read and switched only when the time actually differs, so
                // matching times cost a single read.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_TIME.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curScheduleRebootTime:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {
                    // switch the device to daily reboot mode first if needed

                    String curVal = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE.mPath), STR_REST_KEY_VALUE);

                    if (!curVal.equals("DailyReboot")) {

                        // The mode switch's result is not kept; isSetResult reflects only the time
                        // command that follows.
                        QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE,
                                new String[]{STR_REST_KEY_VALUE},
                                new String[]{"DailyReboot"});
                    }

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_TIME,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_SCHEDULEON_TIME)) {

                // Schedule on and off times share one mode value, "ScheduleOnOff", which replaces
                // "DailyReboot". Setting either time therefore takes the device out of
                // daily-reboot mode.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCHEDULE_ON_TIME.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curScheduleOnTime:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    // switch the device to schedule on/off mode first if needed
                    String curVal = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE.mPath), STR_REST_KEY_VALUE);

                    if (!curVal.equals("ScheduleOnOff")) {

                        QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE,
                                new String[]{STR_REST_KEY_VALUE},
                                new String[]{"ScheduleOnOff"});
                    }

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCHEDULE_ON_TIME,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_SCHEDULEOFF_TIME)) {

                // Same mode switch as the on-time branch, followed by the off-time command.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCHEDULE_OFF_TIME.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curScheduleOffTime:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    // switch the device to schedule on/off mode first if needed
                    String curVal = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE.mPath), STR_REST_KEY_VALUE);

                    if (!curVal.equals("ScheduleOnOff")) {

                        QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_MODE,
                                new String[]{STR_REST_KEY_VALUE},
                                new String[]{"ScheduleOnOff"});
                    }

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_SCHEDULE_OFF_TIME,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_TIMEOPTIMIZED)) {

                // The optimized-reboot setting is compared and sent as the raw string.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_OPT.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curRebootTimeOtp:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT_OPT,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_TASK_OTA_XML)) {

                // The OTA XML location is written only when it differs from the device's value.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_OTA_XML_URL.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curOtaXML:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_OTA_XML_URL,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_TASK_APPUPGRADE_XML)) {

                // The app-upgrade XML location follows the same read-compare-write pattern.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_APP_OTA_XML.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curAppOtaURL:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_APP_OTA_XML,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_ENABLED)) {

                // The ADB enable flag is compared and sent as the raw string.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ADB.mPath), STR_REST_KEY_VALUE);
                if (DEBUG) Log.v(TAG, "curAdbEnable:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ADB,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_TCP_PORT) || prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_TCP_ENABLED)) {

                // The port goes to its own device prop, the enabled flag to adb_over_tcp.
                QbicSmilUtils.SMARTAPI_COMMAND cmd = prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_TCP_PORT)
                        ? QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_PROPERTY_TCPPORT
                        : QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_ADB_OVER_TCP;
                // One read-compare-write sequence serves both properties through the selected
                // command.
                prop_unit.mDevProp = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                        cmd.mPath), STR_REST_KEY_VALUE);
                // The log label is the same for the port and the enabled flag.
                if (DEBUG) Log.v(TAG, "curAdbTcpEnabled:" + prop_unit.mDevProp);

                if (!prop_value.equals(prop_unit.mDevProp)) {

                    prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                            cmd,
                            new String[]{STR_REST_KEY_VALUE},
                            new String[]{prop_value});
                }

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_SERIAL_0_DRIVE)) {
                // not set on device
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_ENABLED)) {

                // Disabling acts at once and sends only when the device state reads "enabled". Any
                // other value, including "true", is treated as enable and deferred to
                // setPropFlush.
                if (prop_value.equals("false")) {

                    String ret = getJsonStringByKey(QbicSmilUtils.getRestfulApiResponseStr(
                            QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_IBEACON.mPath), "state");

                    // Only the exact reply "enabled" counts as on here, unlike the Wi-Fi and
                    // Ethernet branches, which ignore case.
                    if (ret.equals("enabled")) {
                        prop_unit.mDevProp = "true";
                    } else {
                        prop_unit.mDevProp = "false";
                    }
                    if (DEBUG) Log.v(TAG, "curBeaconState:" + prop_unit.mDevProp);

                    if (!prop_value.equals(prop_unit.mDevProp)) {

                        prop_unit.isSetResult = QbicSmilUtils.sendRestfulApiCmd(
                                QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_IBEACON,
                                new String[]{"state"},
                                new String[]{"disabled"});
                    }
                } else {
                    // beacon settings are collected and sent together in setPropFlush()
                    sBeaconConfig.put("state", "enabled");
                }
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_UUID)) {
                // The remaining beacon fields are only buffered; a later value for the same field
                // overwrites the earlier one before flush.
                sBeaconConfig.put("uuid", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_MAJOR)) {
                sBeaconConfig.put("major", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_MINOR)) {
                sBeaconConfig.put("minor", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_ADVERTISEMODE)) {
                sBeaconConfig.put("advertise_mode", prop_value);
            } else if (prop.equalsIgnoreCase(STR_PROP_BEACON_IBEACON_POWER)) {
                sBeaconConfig.put("power", prop_value);
            }

        }

        public String getProp(String prop) {
            if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYERNAME)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYGROUP)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SYSTEM_LOCALE)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_INFO_PLAYGROUPMASTER)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_TYPE)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_HOST)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_PORT)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_PROXY_USER)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_WIFI_ENABLED)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_WIFI_DHCP_ENABLED)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_SSID)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_AUTHENTICATION)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_WIFI_ENCRYPTION)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_ENABLED)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DHCP_ENABLED)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_DHCP_VENDORCLASS)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_IP)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_NETMASK)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_GATEWAY)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DOMAIN)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_ETHERNET_DNSSERVERS)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_APN)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_DIALUP)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_USER)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_MOBILE_PREFERREDNETWORK)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_ENNABLED)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_TZDSCRIPTION)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_NET_ETHERNET_DNSSERVERS)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_PROTOCOL)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_TIME_AUTOTIME_SERVER)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_FORMAT)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_MARGIN)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_ORIENTATION)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_APP_START)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_VIDEOOUT_0_BRIGHTNESS)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_MASTERSOUNDLEVEL)) {


            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_NOTIFICATIONSOUNDLEVEL)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_AUDIOOUT_0_ALARMSOUNDLEVEL)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_CONTENT_BOOTFROMSERVER)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_CONTENT_SERVERURL)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_DAYS)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_TIME)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_SCHEDULEON_TIME)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_SCHEDULEOFF_TIME)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_SCHEDULE_REBOOT_TIMEOPTIMIZED)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_TASK_OTA_XML)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_ENABLED)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_DEBUG_ADB_TCP_PORT)) {

            } else if (prop.equalsIgnoreCase(STR_PROP_HARDWARE_SERIAL_0_DRIVE)) {

            }

            return null;
        }
    }

    /**
     * Carries one property through setProp: the caller fills the name, and setProp records what it
     * read from the device and whether a set command was sent and returned true.
     */
    public static class PropUnit {
        /**
         * Property name matched against the STR_PROP_ constants, letter case ignored.
         */
        public String mProp;
        /**
         * The device value as last read and normalised by setProp, e.g. "true" or "90". It stays
         * null for branches that do not read the device.
         */
        public String mDevProp;

        /**
         * Left false when no command was needed or the branch buffers its value. Otherwise it
         * holds the return value of the last sendRestfulApiCmd made for this property.
         */
        public boolean isSetResult;
        public boolean isNeedRestart;

        /**
         * Starts with no device value and a false result, so a branch that never reaches the
         * device leaves both unchanged.
         */
        public PropUnit(String prop) {
            mDevProp = null;
            isSetResult = false;
            isNeedRestart = false;
            mProp = prop;
        }
    }
}
