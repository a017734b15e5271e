/*
 * Runs the multicast discovery loop that decides whether this player acts as the time-sync host or
 * follows another host. run binds one multicast socket and binds a new one after any failure. Each
 * pass sends a search while the shared sync state is offline, then handleRecvCmd listens for about
 * three seconds: it answers searches when this player is host and weighs notify replies while
 * offline. A non-host that stays offline past the offline timeout makes itself host, and
 * handleServerNotifyCmd makes a host step down when another host wins on sync IP or address
 * priority. The sync state and offline start time are static, so every instance shares them.
 */
package com.sollario.smilplayer.timesync;

import android.os.SystemClock;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.nativeutils.QbicSmilUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.QbicPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmilDiscoveryThread extends Thread {

    private static final String TAG =
            SmilDiscoveryThread.class.getSimpleName();

    /**
     * Values of sTimeSyncState; setSyncState logs any value other than OFFLINE as online.
     */
    public final static int INT_TIMESYNC_STATE_OFFLINE = 0;
    public final static int INT_TIMESYNC_STATE_ONLINE = 1;

    /**
     * Socket read timeout, set just above INT_RECEIVE_TIMEOUT so that a receive with no traffic
     * times out after the 3000 ms deadline has passed and ends handleRecvCmd after one wait.
     */
    private final static int INT_DISCOVERY_TIMEOUT_MS = 3050;
    /**
     * How long a non-host may stay offline, counted from sOfflineTime, before run makes it host.
     * With no traffic each pass takes about 3050 ms, so about the 17th pass (near 51850 ms) is the
     * first to exceed it.
     */
    private final static long INT_OFFLINE_TIMEOUT = 50000; // set to be 50 seconds

    private final static long INT_RECEIVE_TIMEOUT = 3000; // set to be 3 seconds

    /**
     * Shared by all instances and guarded by the class lock in getSyncState and setSyncState.
     */
    private static int sTimeSyncState = INT_TIMESYNC_STATE_OFFLINE;// default offline
    /**
     * elapsedRealtime at which the current offline wait began; set again when the player stops
     * being host, and 0 once it becomes host or terminates.
     */
    private static long sOfflineTime = 0;

    /**
     * Created in run when null; closeSocket sets it back to null, so the next pass of run binds a
     * new one.
     */
    private MulticastSocket mMulticastSocket = null;
    private boolean isForceStop = false;

    /**
     * Priority of this device's IPv4 or IPv6 address as QbicUtils reports it. It stays -1 until an
     * address of that family is seen, and a negative value makes handleServerNotifyCmd call
     * refreshIP first. With several addresses of one family, the last one listed sets it.
     */
    private long mIpv4priority = -1;
    private long mIpv6priority = -1;

    /**
     * This device's addresses, read at construction and again by refreshIP; used to recognise a
     * sender or sync IP that belongs to this device.
     */
    private List<String> mIpList = null;

    private long mReceiveStartTime = 0;

    public SmilDiscoveryThread() {
        mIpList = QbicUtils.getIPAddress();
    }

    public static int getSyncState() {
        synchronized (SmilDiscoveryThread.class) {
            return sTimeSyncState;
        }
    }

    /**
     * Going from online to offline restarts playback through PlayerActivity.failToPlay under the
     * class lock; setting the state it already has only logs.
     */
    public static void setSyncState(int aState) {
        synchronized (SmilDiscoveryThread.class) {
            if (sTimeSyncState != aState) {
                if (aState == INT_TIMESYNC_STATE_OFFLINE) { // switch from online to offline state
                    Log.v(TAG, "switch from online to offine, restart player");
                    PlayerActivity.failToPlay(QbicUtils.PLAYFAIL_TIMESYNC_SWITCH);
                }
            }
            sTimeSyncState = aState;

            Log.v(TAG, "setSyncState: " + ((aState == INT_TIMESYNC_STATE_OFFLINE) ? "offline" : "online"));
        }
    }

    /**
     * Compares with String.equals against mIpList, so only the exact text form of an address
     * matches.
     */
    private boolean isMyIpAddress(String remoteIp) {
        boolean result = false;
        for(String ip: mIpList) {
            if(ip.equals(remoteIp)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Re-reads the address list and recomputes both priorities, and makes this device host when
     * one of its addresses equals the configured sync IP; run performs the same steps before its
     * loop.
     */
    private void refreshIP() {

        mIpList = QbicUtils.getIPAddress();

        for(String ip: mIpList) {
            if (QbicUtils.isIpv4Addr(ip)) {
                mIpv4priority = QbicUtils.getIpv4Priority(ip);
            } else {
                mIpv6priority = QbicUtils.getIpv6Priority(ip);
            }

            if(QbicSmilUtils.sSyncIp.length() > 0 &&
                    ip.equals(QbicSmilUtils.sSyncIp)) {// run in master state
                Log.v(TAG, "Run in master");
                QbicSmilUtils.setHost(true);
            }
        }
    }

    public void run() {

        Log.v(TAG, "SmilDiscoveryThread run start");

        // Host flag from the previous pass, used to detect the flag turning off between passes.
        boolean isPrevHost = false;

        for(String ip: mIpList) {
            if (QbicUtils.isIpv4Addr(ip)) {
                mIpv4priority = QbicUtils.getIpv4Priority(ip);
            } else {
                mIpv6priority = QbicUtils.getIpv6Priority(ip);
            }

            if(QbicSmilUtils.sSyncIp.length() > 0 &&
                    ip.equals(QbicSmilUtils.sSyncIp)) {// run in master state
                Log.v(TAG, "Run in master");
                QbicSmilUtils.setHost(true);
            }
        }

        // A client starts its offline wait now; a device that is already host leaves sOfflineTime
        // unchanged.
        if(!QbicSmilUtils.isHost()) {
            sOfflineTime = SystemClock.elapsedRealtime();
        }

        while(!isForceStop) {
            // restart the offline timer when this player stops being host
            if(isPrevHost && !QbicSmilUtils.isHost()) {
                sOfflineTime = SystemClock.elapsedRealtime();
            }
            isPrevHost = QbicSmilUtils.isHost();

            try {
                if (mMulticastSocket == null) {
                    // The socket is created unbound because setReuseAddress only has its defined
                    // effect before bind.
                    mMulticastSocket = new MulticastSocket(null);
                    mMulticastSocket.setReuseAddress(true);
                    mMulticastSocket.bind(new InetSocketAddress(QbicSmilUtils.MULTICAST_SEARCH_PORT));
                    mMulticastSocket.joinGroup(InetAddress.getByName(QbicSmilUtils.MULTICAST_ADDRESS));
                    mMulticastSocket.setSoTimeout(INT_DISCOVERY_TIMEOUT_MS);
                }

                // send timesync search command
                if (getSyncState() == INT_TIMESYNC_STATE_OFFLINE) {
                    // A host answers this search with a notify, which handleRecvCmd then picks up.
                    sendSearchCmd();
                }

                handleRecvCmd();

             // switch from offline to online
                if (!QbicSmilUtils.isHost() && 
                        (getSyncState() == INT_TIMESYNC_STATE_OFFLINE) &&
                        (SystemClock.elapsedRealtime() -
                                sOfflineTime > INT_OFFLINE_TIMEOUT)) {

                    Log.v(TAG, "switch to playback sync host mode");

                    // Promotion clears sOfflineTime; the isPrevHost check starts it again if the
                    // player later stops being host.
                    QbicSmilUtils.setHost(true);

                    sOfflineTime = 0;
                }

            } catch (IOException e) {
                // Every failure closes the socket so that the next pass binds a new one. The loop
                // only ends when terminate sets isForceStop, and the socket that terminate closes
                // also lands here.
                Log.v(TAG, "SmilDiscoveryThread - IOException", e);
                closeSocket();
            } catch (InterruptedException e) {
                Log.v(TAG, "SmilDiscoveryThread - InterruptedException", e);
                closeSocket();
            } catch (Exception e) {
                Log.e(TAG, "SmilDiscoveryThread - Exception", e);
                closeSocket();
            }
        }
    }

    /**
     * Uses the class lock because terminate can run on a different thread from run's error
     * handlers; closing also makes a blocked receive throw.
     */
    private void closeSocket() {

        synchronized (SmilDiscoveryThread.class) {
            
            if (mMulticastSocket != null) {
                mMulticastSocket.close();
                mMulticastSocket = null;
            }
        }
    }

    /**
     * Answers a search by sending a notify with the player name and sync group straight to the
     * searcher's address, on the search port rather than the sender's source port.
     */
    private void sendNotifyCmd(InetAddress iAddr) throws IOException {

        JSONObject aObj = new JSONObject();

        try {
            aObj.put("player_name",
                    "qbic_player_1_0");
            aObj.put("group_id",
                    QbicSmilUtils.sSyncGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] searchCmd = QbicSmilUtils.getCommand(
                true, QbicSmilUtils.TIME_SYNC_S_NOTIFY,
                aObj.toString());

        DatagramPacket packet = new DatagramPacket(
                searchCmd, searchCmd.length);

        packet.setAddress(iAddr);
        packet.setPort(QbicSmilUtils.MULTICAST_SEARCH_PORT);

        mMulticastSocket.send(packet);
    }
    
    /**
     * Multicasts a search with empty content to the group on the search port.
     */
    private void sendSearchCmd() throws IOException, InterruptedException {

        byte[] searchCmd = QbicSmilUtils.getCommand(
                false, QbicSmilUtils.TIME_SYNC_C_SEARCH,
                "");

        DatagramPacket packet = new DatagramPacket(
                searchCmd, searchCmd.length);

        packet.setAddress(InetAddress.getByName(QbicSmilUtils.MULTICAST_ADDRESS));
        packet.setPort(QbicSmilUtils.MULTICAST_SEARCH_PORT);

        mMulticastSocket.send(packet);
    }

    /**
     * Handles a host's notify while this player is offline. The player name must match, and both
     * group ids must be non-empty and equal; otherwise it returns ERR_CMD. A host resolves the
     * conflict below. A client asks SmilClientThread.getInstance for the sender's address and
     * returns OK only when the result is non-null.
     */
    private int handleServerNotifyCmd(QbicPacket aPacket, 
            InetAddress addr ) throws IOException {
        int result = QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;

        String content = aPacket.m_content;

        try {
            JSONObject aJsonObj = new JSONObject(content);
            String player_name = "";
            String group_id = "";
            if(aJsonObj.has("player_name") &&
               aJsonObj.has("group_id")) {
                player_name = aJsonObj.getString("player_name");
                group_id = aJsonObj.getString("group_id");
            } else {
                Log.e(TAG, "handleNotifyCmd parsing JSON_KEY_SYNC_NOTIFY_PLAYER error");
                return QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
            }
            
            if(!player_name.equals("qbic_player_1_0")) {
                Log.v(TAG, "Different play name expected:qbic_player_1_0 get:" + player_name);
                return QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
            } else if(aJsonObj.has("group_id")) {
                
                if(group_id.isEmpty() || QbicSmilUtils.sSyncGroup.isEmpty()) {
                    Log.v(TAG, "different group!");
                    return QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
                }
                
                if(!group_id.equals(QbicSmilUtils.sSyncGroup)) {
                    Log.v(TAG, "different group!");
                    return QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
                }

            } else {
                Log.e(TAG, "handleNotifyCmd parsing JSON_KEY_SYNC_GROUP_ID error");
                return QbicSmilUtils.INT_SYNC_RESULT_ERR_CONTENT;
            }
            
            JSONObject aObj = new JSONObject();
            try {
                aObj.put("player_name",
                        "qbic_player_1_0");
                aObj.put("group_id",
                        QbicSmilUtils.sSyncGroup);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String addrStr = addr.getHostAddress();
            
            if(QbicSmilUtils.isHost()) {// current state is host

                // A notify from this device itself, or a sync IP that is one of its own addresses,
                // keeps it host.
                if(isMyIpAddress(addrStr) ||
                        isMyIpAddress(QbicSmilUtils.sSyncIp)) {
                    return QbicSmilUtils.INT_SYNC_RESULT_OK;
                }

                // A notify from the configured sync IP makes this host step down and restart its
                // offline wait.
                if (addrStr.equals(QbicSmilUtils.sSyncIp)) {

                    Log.v(TAG, "Server conflict, return to client for reason:host is online");
                    sOfflineTime = SystemClock.elapsedRealtime();
                    QbicSmilUtils.setHost(false);
                } else if (QbicUtils.isIpv4Addr(addrStr)) {// compare ipv4 priority

                    if(mIpv4priority < 0) {
                        refreshIP();
                    }
                    // target has higher ip priority
                    if(mIpv4priority > QbicUtils.getIpv4Priority(addrStr)) {
                        // The lower priority value wins: with its own value 5 against a sender's
                        // 3, this host steps down, while equal values leave it host.
                        Log.v(TAG, "Server conflict, return to client for reason:IPv4 weight loss");
                        sOfflineTime = SystemClock.elapsedRealtime();
                        QbicSmilUtils.setHost(false);
                    }
                    
                } else { // compare ipv6 priority
                    
                    // IPv6 senders are compared the same way, against the IPv6 priority.
                    if(mIpv6priority < 0) {
                        refreshIP();
                    }
                    // target has higher ip priority
                    if(mIpv6priority > QbicUtils.getIpv6Priority(addrStr)) {
                        Log.v(TAG, "Server conflict, return to client for reason:IPv4 weight loss");
                        sOfflineTime = SystemClock.elapsedRealtime();
                        QbicSmilUtils.setHost(false);
                    }
                }
                
                result = QbicSmilUtils.INT_SYNC_RESULT_OK;
            } else {
                
                SmilClientThread sync_thread = SmilClientThread.getInstance(addr);
                result = (sync_thread != null) ? QbicSmilUtils.INT_SYNC_RESULT_OK : QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
            }
        } catch (JSONException e) {
            Log.e(TAG,  "JSONException:", e);
            result = QbicSmilUtils.INT_SYNC_RESULT_ERR_CMD;
        }

        return result;
    }

    /**
     * Handles each packet as it arrives until the receive deadline passes or isForceStop is set. A
     * search is answered only by a host, and a notify is weighed only while the sync state is
     * offline. Packets for which QbicPacket.getInstance returns null are skipped.
     */
    private String handleRecvCmd() throws IOException {
        String data = "";

        byte[] buffer = new byte[QbicSmilUtils.BUFFER_LENGTH];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        // The deadline is checked after every receive, timeout or other error, so the loop ends at
        // the first check past 3000 ms. An IOException other than a timeout ends it at once.
        mReceiveStartTime = SystemClock.elapsedRealtime();

        while(!isForceStop) {

            try {
                mMulticastSocket.receive(packet);
                QbicPacket qpacket = QbicPacket.getInstance(packet);
                if(null != qpacket) {

                    switch (qpacket.m_cmd_id) {
                        case QbicSmilUtils.TIME_SYNC_C_SEARCH:

                            if(QbicSmilUtils.isHost()) { // only host respond search command
                                sendNotifyCmd(packet.getAddress());
                            }
                            break;
                        case QbicSmilUtils.TIME_SYNC_S_NOTIFY:

                            if(getSyncState() == INT_TIMESYNC_STATE_OFFLINE) {
                                handleServerNotifyCmd(qpacket, packet.getAddress());
                            }
                            break;
                        default:
                            Log.v(TAG, "handleRecvCmd:Unknow cmd");
                            break;
                    }
                }

            } catch(SocketTimeoutException ste){
                // nothing received in time; fall through to the deadline check
            } catch (IOException ioe) {
                // A broken socket fails at once; run closes it and binds a new one.
                Log.v(TAG, "handleRecvCmd IOException:", ioe);
                throw ioe;
            } catch (Exception e) {
                // Other exceptions, such as one raised while handling a single packet, are logged,
                // and listening continues.
                Log.e(TAG, "handleRecvCmd exception:", e);
            }

            if(SystemClock.elapsedRealtime() - mReceiveStartTime > INT_RECEIVE_TIMEOUT) {
                break;
            }
        }

        return data;
    }

    /**
     * Stops the loop, clears the offline timer, switches the shared state to offline (which
     * restarts playback if it was online) and closes the socket so that a blocked receive returns
     * at once.
     */
    public void terminate() {
        Log.v(TAG, "terminate");
        isForceStop = true;

        sOfflineTime = 0;

        setSyncState(INT_TIMESYNC_STATE_OFFLINE);

        closeSocket();
    }
}
