/*
 * Builds an XML inventory report and sends it in one request to the subscription URL on every run.
 * The report combines system figures (boot time, time zone, disk, CPU, memory, HDMI mode) with one
 * object entry per item in the native inventory JSON. getXMLContents assembles the document from
 * getSystemInfos and getObjectInfos. doWork writes it and treats 200, 201, 202 or 204 as success.
 * Nothing is kept between runs.
 */
package com.sollario.subscription;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an inventory report in XML to the remote server.
 */
public class InventoryReportSubscription extends Subscription {
    private static final String   TAG = InventoryReportSubscription.class.getName();
    /**
     * Parses HTTP-style dates such as "EEE, dd MMM yyyy HH:mm:ss zzz", with English names whatever
     * the default locale. The instance is shared, and SimpleDateFormat keeps internal state, so
     * parses must not overlap.
     */
    private static final SimpleDateFormat LAST_MODIFIED_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private static final String DEFAULT_FILE_NAME = "InventoryReport.xml";

    /**
     * Paths are sysfs files, and only the last line of each is read. The mode is reported only
     * when the enable file reads exactly "1".
     */
    private File HdmiDisplayEnable = new File("/sys/class/display/HDMI/enable");
    private File HdmiDisplayMode = new File("/sys/class/display/HDMI/mode");

    InventoryReportSubscription(Context context, int id, String type, String url, String method,
            int refreshInterval, int retryInterval) {
        super(context, id, type, url, method, refreshInterval, retryInterval);
        Log.d(TAG,"InventoryReportSubscription!!");
    }

    @Override
    protected void refreshTimeUp() {
        // Nothing to do, a new report is written on every run.
    }

    /**
     * A null connection from createConnection means nothing is sent and the run fails. Every other
     * path disconnects before returning.
     */
    @Override
    protected boolean doWork(final boolean refresh) {
        Log.d(TAG, "doWork!!");
        String url = mUrl.toString();
        HttpURLConnection urlConn = createConnection(url);
        if(urlConn != null) {
            try {
                OutputStreamWriter os = new OutputStreamWriter(urlConn.getOutputStream());
                // The whole report is built in memory first. The writer is closed before the
                // status is read so the full body has gone out.
                os.write(getXMLContents());
                os.close();

                int status = urlConn.getResponseCode();
                if(status == HttpURLConnection.HTTP_CREATED
                        || status == HttpURLConnection.HTTP_NO_CONTENT
                        || status == HttpURLConnection.HTTP_OK
                        || status == HttpURLConnection.HTTP_ACCEPTED) {
                    urlConn.disconnect();
                    return true;
                }else {
                    Log.e(TAG, "put file failed, status: " + status);
                    urlConn.disconnect();
                    return false;
                }
            } catch (IOException ie) {
                Log.d(TAG, "IOExcetion: " + ie);
                urlConn.disconnect();
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean doRemainsWork() {
        // Old records are not kept, each run sends a new report.
        return true;
    }

    /**
     * Nesting is report > date, version, player (id from the ro.device.uuid property) >
     * systemInfo, then contentDirectory/objectInfo holding the object entries.
     */
    String getXMLContents() {
        StringBuilder xmlInfo = new StringBuilder();

        xmlInfo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        String xmlns = QbicUtils.getSystemProperties(STR_REPORT_XMLNS_PROP);
        // An empty namespace property falls back to STR_REPORT_DEFAULT_XMLNS.
        if (xmlns.isEmpty()) {
            xmlns = STR_REPORT_DEFAULT_XMLNS;
        }

        xmlInfo.append("<report xmlns=\"" + xmlns + "\">\n");

        xmlInfo.append(String.format("<date>%s</date>\n", QbicUtils.getReportingUtcTimeStr()));
        xmlInfo.append("<version>1.0</version>\n");

        String uuid = QbicUtils.getSystemProperties("ro.device.uuid");
        xmlInfo.append(String.format("<player id=\"%s\">\n", uuid));


        xmlInfo.append(getSystemInfos());

        xmlInfo.append("<contentDirectory>\n");
        xmlInfo.append("<objectInfo>\n");
        xmlInfo.append(getObjectInfos());
        xmlInfo.append("</objectInfo>\n");
        xmlInfo.append("</contentDirectory>\n");
        xmlInfo.append("</player>\n");
        xmlInfo.append("</report>\n");

        return xmlInfo.toString();

    }

    /**
     * Units differ by field: capacity and free space are bytes, memory is KiB, and CPU is a whole
     * percent with a "%" sign.
     */
    String getSystemInfos() {
        StringBuilder xmlInfo = new StringBuilder();
        TimeZone timezone = TimeZone.getDefault();
        String timezoneName = timezone.getID();

        xmlInfo.append("<systemInfo>\n");

        xmlInfo.append(String.format("<systemStartTime>%s</systemStartTime>\n", getSystemStartTime()));
        xmlInfo.append(String.format("<systemTimeZone>%s</systemTimeZone>\n", timezoneName));
        xmlInfo.append(String.format("<totalCapacity>%d</totalCapacity>\n", getTotalCapacity()));
        xmlInfo.append(String.format("<totalFreeSpace>%d</totalFreeSpace>\n", getFreeSpace()));
        xmlInfo.append(String.format("<cpuUsage>%d%%</cpuUsage>\n", readCPUUsage()));
        xmlInfo.append(String.format("<memoryTotal>%d</memoryTotal>\n", getTotalMemory()));
        xmlInfo.append(String.format("<memoryUsed>%d</memoryUsed>\n", getUsedMemory()));
        xmlInfo.append(String.format("<hdmiOutput>%s</hdmiOutput>\n", getHdmiOutput()));

        xmlInfo.append("</systemInfo>\n");

        return xmlInfo.toString();
    }

    /**
     * Samples the aggregate "cpu" line of /proc/stat twice, 360 ms apart, and returns busy time
     * over total time for that interval as an integer percent. It returns 0 on IOException.
     */
    private int readCPUUsage() {
        int result = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            // The line starts "cpu" plus two spaces, so splitting on one space gives an empty
            // tokens[1]. The fields then run tokens[2] user, 3 nice, 4 system, 5 idle, 6 iowait, 7
            // irq, 8 softirq.
            String[] tokens = reader.readLine().split(" ");
            long idle1 = Long.parseLong(tokens[5]);
            long cpu1 =  Long.parseLong(tokens[2]) + Long.parseLong(tokens[3])
                    + Long.parseLong(tokens[4]) + Long.parseLong(tokens[6])
                    + Long.parseLong(tokens[7]) + Long.parseLong(tokens[8]);

            try {
                Thread.sleep(360);
            } catch (Exception e){}

            reader.seek(0);
            String load = reader.readLine();
            reader.close();

            tokens = load.split(" ");
            long idle2 = Long.parseLong(tokens[5]);
            long cpu2 = Long.parseLong(tokens[2]) + Long.parseLong(tokens[3])
                    + Long.parseLong(tokens[4]) + Long.parseLong(tokens[6])
                    + Long.parseLong(tokens[7]) + Long.parseLong(tokens[8]);

            // Example: busy grows by 90 and idle by 270, giving 90 / 360 = 0.25 and a result of
            // 25. If neither counter moves, 0/0 gives NaN, which the int cast turns into 0.
            float cpu = (float)(cpu2 - cpu1) / (float)((cpu2 + idle2) - (cpu1 + idle1));
            result = (int)(cpu * 100.0);
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the file's last line, or "" when the file is empty or cannot be read.
     */
    private String readString(File file) {
        String line = "";
        try{
            FileReader fin = new FileReader(file);
            BufferedReader bin = new BufferedReader(fin);

            String tmp = "";
            while((tmp = bin.readLine()) != null) {
                line = tmp;
            }
            bin.close();
            fin.close();
        } catch (IOException e) {
            Log.e(TAG, "IO Exception");
            line = "";
        }
        return line;
    }
    private String getHdmiOutput() {
        String display_str = "";
        String HdmiDisplaystatus = readString(HdmiDisplayEnable);

        if(HdmiDisplaystatus.equals("1")) {
            display_str = readString(HdmiDisplayMode);
        }
        return display_str;
    }
    private long getTotalMemory() {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem_info);
        // totalMem is in bytes, and dividing by 1024 reports KiB. Used memory below is total minus
        // available, in the same unit.
        long total_mem = mem_info.totalMem / 1024;
        return total_mem;
    }
    private long getUsedMemory() {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem_info);
        long used_mem = (mem_info.totalMem - mem_info.availMem) / 1024;
        return used_mem;
    }

    /**
     * Gives "" both for a missing key and for a value getString rejects, so every XML field always
     * gets a string.
     */
    private String getStringFromJSONObject(JSONObject jsonObj, String key) {
        String ret = "";
        try{
            if(jsonObj.has(key)) {
                ret = jsonObj.getString(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            ret = "";
        }
        return ret;
    }
    /**
     * Expects native JSON shaped like {"inventory":[{...}, ...]}. A JSON error stops the loop, but
     * objects already appended stay in the output.
     */
    private String getObjectInfos() {
        StringBuilder xmlInfo = new StringBuilder();
        String log = QbicSmilUtils.nativeGetInventoryLog();
        Log.d(TAG,log);
        try{
            JSONObject jsonRoot = new JSONObject(log);
            JSONArray jsonInventory = jsonRoot.getJSONArray("inventory");

            for(int i=0; i<jsonInventory.length(); i++) {
                JSONObject jsonObject= jsonInventory.getJSONObject(i);
                String url      = getStringFromJSONObject(jsonObject,"resourceURI");
                // The ID is a name-based UUID of the URL bytes, so the same resource URI yields
                // the same object id in every report.
                UUID obj_inventory_id = UUID.nameUUIDFromBytes(url.getBytes());
                String state    = getStringFromJSONObject(jsonObject,"state");
                String mimeType = getStringFromJSONObject(jsonObject,"contentType");
                String contentLength = getStringFromJSONObject(jsonObject,"contentLength");
                String lastmodified = getStringFromJSONObject(jsonObject,"lastModified");
                if(!TextUtils.isEmpty(lastmodified)) {
                    try {
                        // An HTTP-style date is converted to the reporting UTC format. If parsing
                        // fails, the raw string is reported unchanged.
                        Date d = LAST_MODIFIED_FORMAT.parse(lastmodified);
                        long time = d.getTime();
                        lastmodified = QbicUtils.getReportingUtcTimeStr(time);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception during parsing last modified time "+lastmodified, e);
                    }
                }
                String transferLength = getStringFromJSONObject(jsonObject,"transferLength");
                String expires = getStringFromJSONObject(jsonObject,"expires");
                // Every object is reported with persistent="false".
                String persistent = "false";

                xmlInfo.append(String.format("<object id=\"%s\" persistent=\"%s\">\n", obj_inventory_id.toString(), persistent));

                // escape the URI so characters such as '&' keep the XML well-formed
                xmlInfo.append(String.format("<resourceURI>%s</resourceURI>\n", TextUtils.htmlEncode(url)));
                xmlInfo.append(String.format("<state>%s</state>\n", state));
                xmlInfo.append(String.format("<contentType>%s</contentType>\n", mimeType));
                xmlInfo.append(String.format("<contentLength>%s</contentLength>\n", contentLength));
                xmlInfo.append(String.format("<lastModified>%s</lastModified>\n", lastmodified));
                xmlInfo.append(String.format("<expires>%s</expires>\n", expires));
                xmlInfo.append(String.format("<transferLength>%s</transferLength>\n", transferLength));
                xmlInfo.append("</object>\n");

            }
        }catch (JSONException e) {
            Log.e(TAG, "getObjectInfos: "+e.toString());
        }

        return xmlInfo.toString();
    }

    /**
     * Wall-clock now minus time since boot gives the boot moment: now 1,000,000 ms minus 400,000
     * ms elapsed gives 600,000 ms.
     */
    private String getSystemStartTime() {
        return QbicUtils.getReportingTimeStr(System.currentTimeMillis()
                - SystemClock.elapsedRealtime());
    }

    /**
     * Total bytes of the data partition: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
     */
    private long getTotalCapacity(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    private long getFreeSpace() {
        File path   = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize      = stat.getBlockSizeLong();
        // Uses the blocks available to applications, not every free block.
        long avaliableBlock = stat.getAvailableBlocksLong();
        return avaliableBlock * blockSize;
    }
}
