package com.sollario.common;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Text messages that arrive by MQTT in the mqtt_msg_* settings. Each setting holds one JSON
 * payload:
 * {"id":17,"priority":2000,"text":"Hello","account":"acme","group":"lobby",
 *  "start":1765870000000,"end":1765873600000,"delete":false}
 * id is required; priority, text and account are required unless delete is true; group empty
 * or absent means every group; start and end are epoch milliseconds, 0 or absent for no bound.
 */
public class MqttTextMsgUtils {
    private static final String TAG = MqttTextMsgUtils.class.getSimpleName();
    private static final int TEXT_MSG_VIEW_ID = 1001;
    private static final int PRIORITY_EMERGENCY = 1000;

    private static WebView sTextMsgWebView = null;

    public static class TextMsg {
        private final long mId;
        private final int mPriority;
        private final String mText;
        private final String mAccount;
        private final String mGroup;
        private final long mStart;
        private final long mEnd;
        private final boolean mIsDelete;

        private TextMsg(JSONObject json) throws JSONException {
            mId = json.getLong("id");
            mIsDelete = json.optBoolean("delete", false);
            mPriority = (mIsDelete ? json.optInt("priority", 0) : json.getInt("priority"));
            mText = (mIsDelete ? json.optString("text", "") : json.getString("text"));
            mAccount = (mIsDelete ? json.optString("account", "") : json.getString("account")).trim();
            mGroup = json.optString("group", "").trim();
            mStart = json.optLong("start", 0);
            mEnd = json.optLong("end", 0);
        }

        /**
         * The message in a payload, or null for one that is not JSON or lacks a required field.
         */
        public static TextMsg build(String payload) {
            try {
                return new TextMsg(new JSONObject(payload));
            } catch (JSONException e) {
                Log.e(TAG, "unreadable text message payload: " + payload);
                return null;
            }
        }

        public boolean isDeleteMsg() {
            return mIsDelete;
        }

        /**
         * Meant for this player: the same account (any case) and either no group or its group.
         */
        public boolean isValid(String account, String group) {
            if (mIsDelete || account == null || !mAccount.equalsIgnoreCase(account.trim())) {
                return false;
            }
            return mGroup.isEmpty() || (group != null && mGroup.equals(group.trim()));
        }

        /**
         * Inside its display window now: from start (inclusive) to end (exclusive).
         */
        public boolean isAlive() {
            long now = System.currentTimeMillis();
            return (mStart <= 0 || mStart <= now) && (mEnd <= 0 || now < mEnd);
        }

        public int getPriority() {
            return mPriority;
        }

        public String getTextMsg() {
            return mText;
        }

        public long getId() {
            return mId;
        }
    }

    /**
     * The alive message with the highest priority (the lowest number); of equal ones the first
     * in the list. Null when none is alive.
     */
    public static TextMsg getCurrentDisplayMsg(List<TextMsg> list) {
        TextMsg current = null;
        for (TextMsg msg : list) {
            if (msg != null && msg.isAlive()
                    && (current == null || msg.getPriority() < current.getPriority())) {
                current = msg;
            }
        }
        return current;
    }

    /**
     * The earliest start or end still to come, in epoch ms; 0 when nothing changes any more.
     */
    public static long getNextTextMsgUpdateTime(List<TextMsg> list) {
        long now = System.currentTimeMillis();
        long next = 0;
        for (TextMsg msg : list) {
            if (msg == null) {
                continue;
            }
            for (long time : new long[]{msg.mStart, msg.mEnd}) {
                if (time > now && (next == 0 || time < next)) {
                    next = time;
                }
            }
        }
        return next;
    }

    /**
     * The one transparent WebView that shows text messages, made again for a new context.
     */
    public static WebView getMqttTextMsgWebView(Context context) {
        if (sTextMsgWebView == null || sTextMsgWebView.getContext() != context) {
            WebView view = new WebView(context);
            view.setId(TEXT_MSG_VIEW_ID);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setFocusable(false);
            sTextMsgWebView = view;
        }
        return sTextMsgWebView;
    }

    /**
     * A page that shows the text: over the whole screen for an emergency, else in a band at the
     * bottom over a transparent page.
     */
    public static String getTextMsgUrl(TextMsg msg) {
        String box = (msg.getPriority() == PRIORITY_EMERGENCY
                ? "top:0;background:#b00;display:flex;align-items:center;justify-content:center;font-size:64px"
                : "background:rgba(0,0,0,0.75);font-size:40px");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
                + "<body style=\"margin:0;background:transparent\">"
                + "<div style=\"position:fixed;left:0;right:0;bottom:0;padding:16px;color:#fff;"
                + "font-family:sans-serif;text-align:center;" + box + "\">"
                + TextUtils.htmlEncode(msg.getTextMsg()) + "</div></body></html>";
        return "data:text/html;charset=utf-8," + Uri.encode(html);
    }
}
