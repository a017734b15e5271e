/*
 * Downloads a scheduled-task XML document from the subscription URL, reads its first
 * timedTaskList, and runs each task whose id has not been recorded as handled. A firmware entry
 * triggers an OTA reset intent, a shutdownPlayer entry of type reboot sends a reboot command, and
 * an updateSettings entry downloads a second XML document whose userPref props are applied through
 * UserPrefUtils. doWork drives the flow and calls handleUpdateSetting for each new updateSettings
 * task. Both try up to three URLs: the given one, then that URL resolved against the final URL
 * read from the header file for QbicSmilUtils.my_string, then resolved against my_string itself.
 * Default SharedPreferences keep the handled ids and the last fully processed cache path between
 * runs.
 */
package com.sollario.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.sollario.common.QbicUtils;
import com.sollario.common.UserPrefUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.ota.OtaCheckThread;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskScheduleSubscription extends Subscription {

    private static final String TAG = TaskScheduleSubscription.class.getSimpleName();


    /**
     * Keys in the default SharedPreferences. The ids key holds task ids already run, and the cache
     * path key holds the last download whose whole task list was processed.
     */
    private static final String PREF_KEY_IDS = "task_schedule_ids" ;
    private static final String PREF_KEY_CACHE_PATH = "task_schedule_cache_path" ;
    /**
     * The subscription URL after QbicUtils.removeUrlDefaultPort, or the raw string when it could
     * not be parsed. It is fetched directly on the first attempt and used as the relative part on
     * the later ones.
     */
    private final String mUrlStr;

    private static final String XML_NODE_NAME_SHUTDOWN = "shutdownPlayer";
    private static final String XML_NODE_NAME_TIMED_TASK_LIST = "timedTaskList";
    private static final String XML_NODE_NAME_TYPE = "type";
    private static final String XML_TYPE_CONTENT_REBOOT = "reboot";
    private static final String XML_NODE_ATTR_NAME = "id";
    /**
     * Gives "shutdownPlayer-reboot", the same action string doWork builds from the node name, a
     * dash and the type text of a reboot task.
     */
    private static final String TASK_ACTION_REBOOT = XML_NODE_NAME_SHUTDOWN + "-" + XML_TYPE_CONTENT_REBOOT ;

    private static final String XML_NODE_NAME_USER_PREF = "userPref";
    private static final String XML_ATTRIBUTE_NAME = "name";
    private static final String XML_ATTRIBUTE_VALUE = "value";
    private static final String XML_NODE_NAME_UPDATE_SETTING = "updateSettings";
    private static final String XML_NODE_SOURCEURI           = "sourceURI";
    private static final String XML_NODE_CONTENTTYPE         = "contentType";
    private static final String XML_NODE_CONTENTLENGTH       = "contentLength";
    private static final String XML_NODE_CONTENTCHECKSUM     = "contentChecksum";
    private static final String XML_NODE_CHECKSUMMETHOD      = "checksumMethod";

    /**
     * Holds the child-element texts of one updateSettings task, keyed by its id attribute. Element
     * names are matched without regard to case, and a field whose element is absent stays null.
     */
    class UpdateSettingsData {
        public String mId ;
        public String mSourceUrl;
        public String mContentType;
        public String mContentLength;
        public String mContentCheckSum;
        public String mChecksumMethod;
        public UpdateSettingsData(String idStr) {
            mId = idStr ;
        }
    }
    /**
     * Returns the value of the first attribute whose name matches attrName without regard to case,
     * or "" when nothing matches. Non-element nodes such as whitespace text have null attributes,
     * so the loop guard returns "" for them.
     */
    String getNodeAttribute(Node node, String attrName) {
        String attrValue = "" ;
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr entry = (Attr) attrs.item(i);
            String tmpName  = entry.getName();
            String tmpValue = entry.getValue();
            if (attrName.equalsIgnoreCase(tmpName)) {
                attrValue = tmpValue ;
                break ;
            }
        }
        return attrValue;
    }

    // parser that never resolves external entities or DTDs
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own and a refusal is ignored, so a builder is still produced
        // on parsers that support only some of these features.
        for (String feature : disabledFeatures) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
        return factory.newDocumentBuilder();
    }

    @Override
    protected void refreshTimeUp(){
    }

    /**
     * Returns true when the source URL is empty or a settings document was parsed on some attempt,
     * and false otherwise. Each prop child of the first userPref element is applied with setProp,
     * the batch is flushed, and content.serverUrl is written after the flush.
     */
    boolean handleUpdateSetting(UpdateSettingsData data) {
        Document doc = null;
        if(TextUtils.isEmpty(data.mSourceUrl)){
            // nothing to fetch: the task counts as handled, so the rest of the schedule runs
            Log.e(TAG,"mSourceUrl is empty");
            return true;
        }
        for(int cnt = 0; cnt <= 2 && doc == null; cnt++) {
            String urlString = data.mSourceUrl;
            try {
                String referenceUrl = "";
                if(cnt > 0) {
                    if(1 == cnt){    // get refer through header if need
                        // The reference URL for attempt one comes from the final URL recorded in
                        // the header file for my_string. With no header file, the attempt is
                        // skipped.
                        String headerFile = QbicSmilUtils.nativeGetHeaderPath(QbicSmilUtils.my_string);
                        if (TextUtils.isEmpty(headerFile)) {
                            Log.d(TAG, "handleUpdateSetting(" + cnt + "), no header for " + mUrlStr);
                            continue;
                        }
                        referenceUrl = QbicUtils.readCurlFinalUrl(headerFile);
                    } else {
                        referenceUrl = QbicSmilUtils.my_string;
                    }
                    if (TextUtils.isEmpty(referenceUrl)) {
                        Log.d(TAG, "handleUpdateSetting("+ cnt +"), no referenceUrl for " + mUrlStr);
                        continue;
                    }

                    URL absUrl = QbicUtils.removeUrlDefaultPort(new URL(new URL(referenceUrl), data.mSourceUrl));
                    urlString = absUrl.toString();
                }
                // Building the URL throws MalformedURLException for an unparsable string. The
                // catch below logs it and the loop moves on to the next attempt.
                Log.v(TAG, "handleUpdateSetting(" + cnt + ") check url:" + new URL(urlString));

                // An empty cache path means nothing was downloaded, so doc stays null and the next
                // attempt runs.
                String cachePath = QbicSmilUtils.nativeDownloadIfNeed(urlString, mMethod);
                Log.d(TAG, "handleUpdateSetting(" + cnt + "), connect to " + urlString +
                        " as [" + mMethod + "] referenceUrl is " + referenceUrl +
                        " cache path is " + cachePath);
                if (!TextUtils.isEmpty(cachePath)) {
                    File cacheFile = new File(cachePath);
                    if (!cacheFile.exists()) {
                        Log.d(TAG, "handleUpdateSetting(" + cnt + "), cache file open fail for " + data.mSourceUrl);
                        continue;
                    }
                    DocumentBuilder docBuilder = newDocumentBuilder();
                    // doc is set as soon as parsing succeeds, so the retry loop ends even if a
                    // later step throws. For example, if there is no userPref element, item(0) is
                    // null and the NullPointerException is caught, yet the method still returns
                    // true.
                    doc = docBuilder.parse(cacheFile);
                    Node node = doc.getElementsByTagName(XML_NODE_NAME_USER_PREF).item(0);
                    NodeList nodeList = node.getChildNodes();

                    String latestServerUrl = "";
                    // Child nodes include whitespace text nodes. These yield empty attributes and
                    // fail the "prop" name check, so only prop elements are applied.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        String nameStr = getNodeAttribute(nodeList.item(i), XML_ATTRIBUTE_NAME);
                        String valueStr = getNodeAttribute(nodeList.item(i), XML_ATTRIBUTE_VALUE);
                        Log.v(TAG, "name:" + nodeList.item(i).getNodeName() + " attr:" + nameStr + " value:" + valueStr);

                        if (nodeList.item(i).getNodeName().equalsIgnoreCase("prop")) {
                            UserPrefUtils.PropUnit unit = new UserPrefUtils.PropUnit(nameStr);
                            try {
                                // content.serverUrl is held back and written only after the other
                                // props are flushed. If it appears more than once, the last value
                                // wins.
                                if ("content.serverUrl".equalsIgnoreCase(unit.mProp)) {
                                    latestServerUrl = valueStr;
                                } else {
                                    UserPrefUtils.PropUtils.setProp(unit, valueStr);
                                }
                            } catch (Exception E) {
                                Log.e(TAG, "handleUpdateSetting setProp failed:" + E);
                            }
                        }
                    }

                    UserPrefUtils.PropUtils.setPropFlush();

                    // When there is no content.serverUrl prop, the stored server URL is left
                    // unchanged.
                    if (!TextUtils.isEmpty(latestServerUrl)) {
                        UserPrefUtils.PropUtils.setProp(new UserPrefUtils.PropUnit("content.serverUrl"), latestServerUrl);
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "handleUpdateSetting(" + cnt + ") end, Exception for " + data.mSourceUrl ,e);
            }
        }
        // false when no attempt got the settings document, so the task is tried again
        return doc != null ;
    }

    /**
     * Returns true on every path except a failed updateSettings task, which returns false. A
     * subscription whose start id is not the current global one returns true at once without
     * fetching.
     */
    @Override
    protected boolean doWork(boolean refresh) {
        Log.d(TAG, "doWork refresh:"+refresh+" global_id:"+QbicSmilUtils.my_start_id + " my_id:" + mStartID);
        boolean isCurrentStartId = QbicSmilUtils.my_start_id == mStartID ;
        if (!isCurrentStartId) {
            //precondition not ready
            return true ;
        }

        Document doc = null;
        // The same three-attempt URL resolution as handleUpdateSetting, based on mUrlStr. The loop
        // stops at the first parsed document.
        for(int cnt = 0; cnt < 3 && doc == null; cnt++) {
            String urlString = mUrlStr;
            try {
                String referenceUrl = "";
                if(cnt > 0) {
                    if(1 == cnt) {    // get refer through header if need
                        String headerFile = QbicSmilUtils.nativeGetHeaderPath(QbicSmilUtils.my_string);
                        if (TextUtils.isEmpty(headerFile)) {
                            Log.d(TAG, "doWork("+ cnt +"), no header for " + mUrlStr);
                            continue;
                        }
                        referenceUrl = QbicUtils.readCurlFinalUrl(headerFile);
                    } else {
                        referenceUrl = QbicSmilUtils.my_string;
                    }
                    if (TextUtils.isEmpty(referenceUrl)) {
                        Log.d(TAG, "doWork("+ cnt +"), no referenceUrl for " + mUrlStr);
                        continue;
                    }

                    URL absUrl = QbicUtils.removeUrlDefaultPort(new URL(new URL(referenceUrl), mUrlStr));
                    urlString = absUrl.toString();
                }
                Log.v(TAG, "doWork(" + cnt + ") check url:" + new URL(urlString));

                String cachePath = QbicSmilUtils.nativeDownloadIfNeed(urlString,mMethod);
                Log.d(TAG, "doWork(" + cnt + "), connect to " + urlString +
                        " as [" + mMethod + "] referenceUrl is " + referenceUrl +
                        " cache path is " + cachePath);

                if (!TextUtils.isEmpty(cachePath)) {
                    File cacheFile = new File(cachePath);
                    if (!cacheFile.exists()) {
                        Log.d(TAG, "doWork(" + cnt + "), cache file open fail for " + mUrlStr);
                        continue;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    final String lastCacheFile = prefs.getString(PREF_KEY_CACHE_PATH, "");
                    // A download whose path matches the stored path was fully processed before, so
                    // it is skipped without parsing. The path is stored only when the whole task
                    // list finishes, that is, for an empty list or after the last task.
                    if (TextUtils.equals(cachePath,lastCacheFile)) {
                        Log.d(TAG,"doWork("+cnt+"), cachePath " + cachePath +" has handled, bypass!!!");
                        return true ;
                    }

                    ArrayList<Pair<String, String>> tasks = new ArrayList<Pair<String, String>>();
                    ArrayList<UpdateSettingsData> updateSettingsDatas = new ArrayList<UpdateSettingsData>();
                    DocumentBuilder docBuilder = newDocumentBuilder();
                    doc = docBuilder.parse(cacheFile);
                    // Only the first timedTaskList is read. If none exists, the
                    // NullPointerException is caught and the non-null doc stops further attempts.
                    Node taskListNode = doc.getElementsByTagName(XML_NODE_NAME_TIMED_TASK_LIST).item(0);
                    NodeList nodeList = taskListNode.getChildNodes();
                    boolean hasOTABeSent = false;
                    // Tasks are collected in document order and run afterwards. Firmware entries
                    // are handled right away, need no id, and never become tasks.
                    for (int task_count = 0; task_count < nodeList.getLength(); task_count++) {
                        Node tNode = nodeList.item(task_count);
                        String tNodeName = tNode.getNodeName();
                        // a firmware task triggers the OTA check only once per schedule
                        if("firmware".equalsIgnoreCase(tNodeName)){
                            if(!hasOTABeSent){
                                OtaCheckThread.sendOtaResetIntent(mContext,urlString,mMethod);
                                hasOTABeSent = true;
                            }
                            continue;
                        }


                        // The id attribute is matched without regard to case. Nodes without one,
                        // including whitespace text nodes, are skipped and never recorded.
                        String id = "";
                        NamedNodeMap nAttrs = tNode.getAttributes();
                        for (int i = 0; nAttrs != null && i < nAttrs.getLength(); i++) {
                            Attr entry = (Attr) nAttrs.item(i);
                            String tmpName  = entry.getName();
                            String tmpValue = entry.getValue();
                            if (XML_NODE_ATTR_NAME.equalsIgnoreCase(tmpName)) {
                                id = tmpValue;
                                break ;
                            }
                        }
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                       
                        // Only a type child whose text is "reboot" makes a task. Shutdown entries
                        // of any other type are dropped, and their ids are not stored.
                        if(XML_NODE_NAME_SHUTDOWN.equalsIgnoreCase(tNodeName)) {
                            NodeList typeNodes = tNode.getChildNodes();
                            for (int i = 0; i < typeNodes.getLength(); i++) {
                                Node tmpNode = typeNodes.item(i);
                                String name = tmpNode.getNodeName();
                                String content = tmpNode.getTextContent();
                                if (XML_NODE_NAME_TYPE.equalsIgnoreCase(name) &&
                                        XML_TYPE_CONTENT_REBOOT.equalsIgnoreCase(content)) {
                                    tasks.add(new Pair<String, String>(
                                            id, tNodeName + "-" + content));
                                    // only need handle static reboot here
                                    break;
                                }
                            }
                        } else if (XML_NODE_NAME_UPDATE_SETTING.equalsIgnoreCase(tNodeName)) {
                            // Every updateSettings entry with an id becomes a task whose action is
                            // the bare node name. Its download data is kept in a parallel list
                            // that is matched later by id.
                            Log.v(TAG , "XML_NODE_NAME_UPDATE_SETTING name =" + tNodeName + " id =" + id);
                            UpdateSettingsData data = new UpdateSettingsData(id);
                            NodeList updateListnode = tNode.getChildNodes();
                            for(int j = 0 ; j < updateListnode.getLength(); j++){
                                Node updateNode = updateListnode.item(j);
                                String name = updateNode.getNodeName();
                                String content = updateNode.getTextContent();
                                Log.v(TAG , "configItem Name:" + name + " Content:" + content);
                                if (XML_NODE_SOURCEURI.equalsIgnoreCase(name)){
                                    data.mSourceUrl = content ;
                                } else if (XML_NODE_CONTENTTYPE.equalsIgnoreCase(name)){
                                    data.mContentType = content ;
                                } else if (XML_NODE_CONTENTLENGTH.equalsIgnoreCase(name)){
                                    data.mContentLength = content ;
                                } else if (XML_NODE_CONTENTCHECKSUM.equalsIgnoreCase(name)){
                                    data.mContentCheckSum = content ;
                                } else if (XML_NODE_CHECKSUMMETHOD.equalsIgnoreCase(name)){
                                    data.mChecksumMethod = content ;
                                }
                            }
                            updateSettingsDatas.add(data);
                            tasks.add(new Pair<String, String> (
                                    id, tNodeName));
                        }
                    }

                    // get old Ids
                    Set<String> oldIds = prefs.getStringSet(PREF_KEY_IDS, null);
                    // handledIds gathers the ids of the current schedule only. The editor is
                    // shared by every commit below.
                    Set<String> handledIds = new HashSet<String> ();
                    SharedPreferences.Editor editor = prefs.edit();

                    // An empty schedule stores an empty id set along with the cache path, so ids
                    // from earlier schedules are forgotten.
                    if (0 == tasks.size()) {
                        editor.putStringSet(PREF_KEY_IDS, handledIds);
                        editor.putString(PREF_KEY_CACHE_PATH, cachePath);
                        editor.commit();
                    } else {
                        // For each task, its id is first added to handledIds. If the id is new,
                        // every updateSettings entry with that id is run in turn. A failed entry
                        // returns false before this task's id is committed, so the next run
                        // retries it, while ids committed for earlier tasks stay stored.
                        for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
                            Pair<String,String> id = tasks.get(taskIndex);
                            handledIds.add(id.first);

                            boolean needHandle = oldIds == null || !oldIds.contains(id.first);
                            if (needHandle) {
                                for (int i = 0; i < updateSettingsDatas.size(); i++) {
                                    if (updateSettingsDatas.get(i).mId.equals(id.first)) {
                                        if (!handleUpdateSetting(updateSettingsDatas.get(i))) {
                                            Log.e(TAG, "handle updateSettings failed return");
                                            return false;
                                        } else {
                                            // Waits 2000 ms after each successful settings update
                                            // before going on.
                                            Thread.sleep(2000);
                                        }
                                    }
                                }
                            }


                            // persist handled ids; the cache path is stored only after the last task
                            if (taskIndex == tasks.size() - 1) {
                                editor.putStringSet(PREF_KEY_IDS, handledIds);
                                editor.putString(PREF_KEY_CACHE_PATH, cachePath);
                            } else {
                                // Intermediate commits store the union of old and current ids, so
                                // an interruption loses nothing already recorded. The final commit
                                // keeps only the current ids. For example, with old {A,B} and
                                // tasks [B,C], the store holds {A,B} after B and {B,C} plus the
                                // cache path after C.
                                Set<String> tmpHandledIds = new HashSet<String>();
                                if (oldIds != null && oldIds.size() > 0) {
                                    tmpHandledIds.addAll(oldIds);
                                }
                                if (handledIds != null && handledIds.size() > 0) {
                                    tmpHandledIds.addAll(handledIds);
                                }
                                editor.putStringSet(PREF_KEY_IDS, tmpHandledIds);
                            }
                            // The commit happens before any reboot command is sent, so a rebooting
                            // task is already recorded and is skipped on the next run.
                            editor.commit();

                            if ((oldIds != null) && oldIds.contains(id.first)) {
                                Log.d(TAG, "id [" + id.first + "," + id.second + "] has handled, bypass!!!");
                            } else if (TASK_ACTION_REBOOT.equalsIgnoreCase(id.second)) {
                                // A new reboot task ends the loop. For example, with tasks [R,U],
                                // R is stored before the reboot and the cache path is not, so the
                                // next run bypasses R and runs U.
                                QbicSmilUtils.sendRestfulApiCmd(QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_REBOOT, null, null);
                                break;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "doWork(" + cnt + ") end, Exception for " + mUrlStr ,e);
            }
        }
        // Reached after the last attempt or the first parsed document. The outcome is only logged,
        // and the method returns true whether the fetch failed or succeeded.
        Log.e(TAG, "doWork end, connect to " + mUrlStr + " as [" + mMethod + "] "
                + (doc==null?"fail":"succ"));
        return true;
    }

    /**
     * Runs the same work as a regular pass, with refresh set to false.
     */
    @Override
    protected boolean doRemainsWork(){ return this.doWork(false) ;}

    /**
     * Strips the default port from urlStr. When urlStr cannot be parsed, mUrlStr keeps the raw
     * string and mUrl falls back to the loopback URL, so mUrl is non-null whenever that fallback
     * parses.
     */
    TaskScheduleSubscription(Context context, int startId, String type, String urlStr,
                             String method, int intervals, int retry ) {
        super(context, startId, type, urlStr, method, intervals, retry);
        URL absurl = null;
        try {
            absurl = QbicUtils.removeUrlDefaultPort(new URL(urlStr));
        } catch (Exception E) {
            Log.e(TAG, "TaskScheduleSubscription absolute path Exception", E);
        }

        if (null == absurl) {
            // incase of null-pointer
            mUrlStr = urlStr;
        } else {
            mUrlStr = absurl.toString();
        }

        try {
            if (null == absurl) {
                absurl = new URL("http://127.0.0.1");
            }
            mUrl = absurl;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
