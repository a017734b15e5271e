/*
 * The constructor finds the root size, each region's box in pixels and a node number for every
 * media element under body; an item naming no known region uses the root box. start() runs
 * playDocument on a new thread, which emits the head events and then walks the body recursively
 * through play(); each par child gets its own thread, and a meta refresh starts one more. Threads
 * block in waitFor(), polling the signal set under mLock every 20 ms, so signal() and release()
 * wake them; after release(), emit() drops every event. change() holds mShown for each EP_START to
 * EP_END batch.
 */
package com.sollario.nativeutils;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the stand-in for the native SMIL engine (see ShadowQbicSmilUtils): one SMIL document,
 * parsed with the JDK's DOM and played on its own thread (seq, par, repeatCount, dur, begin as an
 * offset, wallclock(...) or accesskey(...)). Every change of what is shown is reported inside
 * EP_START ... EP_END, the redraws ordered by the regions' z-index. Times are Robolectric's clock,
 * which System.currentTimeMillis() gives inside this package.
 */
final class SmilEngine {
    private static final String TAG = "SmilEngine";
    private static final List<String> MEDIA = Arrays.asList("img", "video", "audio", "text", "ref", "prefetch");
    private static final List<String> FITS = Arrays.asList("default", "hidden", "fill", "meet", "meetBest", "scroll", "slice");
    private static final List<String> POINTS = Arrays.asList("topLeft", "topMid", "topRight",
            "midLeft", "center", "midRight", "bottomLeft", "bottomMid", "bottomRight");

    /** A place on the root layout. */
    private static final class Region {
        Element el;
        int left, top, width, height, z;
    }

    /** A media element, numbered from 1 in document order. */
    private static final class Item {
        final int node;
        final Element el;
        final Region region;
        volatile String src = "";
        volatile String type = "";
        volatile String path = "";

        Item(int aNode, Element aEl, Region aRegion) {
            node = aNode;
            el = aEl;
            region = aRegion;
        }

        Rect rect() {
            return new Rect(region.left, region.top, region.left + region.width, region.top + region.height);
        }
    }

    private final String mUrl;
    private final String mDocPath;
    private final Document mDoc;
    private final Region mRoot = new Region();
    private final Map<String, Region> mRegions = new HashMap<>();
    private final Map<Element, Item> mItems = new HashMap<>();
    private final List<Item> mNodes = new ArrayList<>();
    private final List<Item> mShown = new ArrayList<>();
    private final Set<String> mSignals = new HashSet<>();
    private final Object mLock = new Object();
    private volatile boolean mRunning = true;

    /** Parses the cached document; throws when it isn't a SMIL document. */
    SmilEngine(String aUrl, String aDocPath) throws Exception {
        mUrl = aUrl;
        mDocPath = aDocPath;
        mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(aDocPath));
        if (!"smil".equals(mDoc.getDocumentElement().getTagName()) || elements("body").isEmpty()) {
            throw new IllegalArgumentException("not a SMIL document");
        }
        List<Element> rootLayout = elements("root-layout");
        mRoot.el = rootLayout.isEmpty() ? null : rootLayout.get(0);
        mRoot.width = size(attr(mRoot.el, null, "width"), 0, ShadowQbicSmilUtils.sDisplayWidth);
        mRoot.height = size(attr(mRoot.el, null, "height"), 0, ShadowQbicSmilUtils.sDisplayHeight);
        for (Element e : elements("region")) {
            Region r = new Region();
            r.el = e;
            r.left = size(e.getAttribute("left"), mRoot.width, 0);
            r.top = size(e.getAttribute("top"), mRoot.height, 0);
            r.width = size(e.getAttribute("width"), mRoot.width, mRoot.width - r.left);
            r.height = size(e.getAttribute("height"), mRoot.height, mRoot.height - r.top);
            r.z = size(e.getAttribute("z-index"), 0, 0);
            mRegions.put(e.getAttribute("regionName"), r);
            mRegions.put(e.getAttribute("id"), r);
        }
        mRegions.remove("");
        NodeList all = elements("body").get(0).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (MEDIA.contains(e.getTagName())) {
                Region r = mRegions.get(e.getAttribute("region"));
                Item item = new Item(mNodes.size() + 1, e, r == null ? mRoot : r);
                mNodes.add(item);
                mItems.put(e, item);
            }
        }
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playDocument();
                } catch (Exception e) {
                    Log.e(TAG, "engine stopped", e);
                }
            }
        }, "SmilEngine").start();
    }

    void release() {
        mRunning = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    void signal(String aSignal) {
        synchronized (mLock) {
            mSignals.add(aSignal);
            mLock.notifyAll();
        }
    }

    String cachePath(int aNode) {
        return aNode > 0 && aNode <= mNodes.size() ? mNodes.get(aNode - 1).path : "";
    }

    String fetch(int aNode) {
        return aNode > 0 && aNode <= mNodes.size() ? fetch(mNodes.get(aNode - 1)) : "";
    }

    /** Reports the document's head, then plays its body. */
    private void playDocument() throws JSONException {
        emit(event(QbicSmilUtils.MSG_SMIL_DOC_PATH).put("file", mDocPath));
        for (Element s : elements("subscription")) {
            JSONObject o = event(QbicSmilUtils.MSG_SMIL_SUBSCRIBE);
            for (Element c : children(s)) {
                String name = c.getTagName().substring(c.getTagName().indexOf(':') + 1);
                String value = c.getTextContent().trim();
                o.put(name, name.endsWith("Interval") && value.matches("\\d+") ? Integer.valueOf(value) : value);
            }
            emit(o);
        }
        emit(event(QbicSmilUtils.MSG_SMIL_SUBSCRIBE_DONE));
        emit(eventLog("informational", "SMIL_LOADED", mUrl));
        if (!find("sync").isEmpty()) {
            emit(event(QbicSmilUtils.MSG_SMIL_SYNC_ATTRIBUTE).put("sync", find("sync")));
        }
        if (!find("smartapi:syncGroup").isEmpty()) {
            emit(event(QbicSmilUtils.MSG_SMIL_SYNC_GROUP).put("smartapi:syncGroup", find("smartapi:syncGroup")));
        }
        // Before the root size, which applies them.
        if (!find("auto-fit").isEmpty() || !find("origin").isEmpty()) {
            JSONObject o = event(QbicSmilUtils.MSG_SMIL_SYNC_INFO);
            if (!find("auto-fit").isEmpty()) {
                o.put("auto-fit", find("auto-fit"));
            }
            String[] origin = find("origin").split(",");
            if (origin.length == 2) {
                o.put("origin", new JSONArray().put(size(origin[0], 0, 0)).put(size(origin[1], 0, 0)));
            }
            emit(o);
        }
        JSONObject root = event(QbicSmilUtils.MSG_SMIL_ROOT_SIZE)
                .put("rect", new JSONArray().put(0).put(0).put(mRoot.width).put(mRoot.height));
        String color = attr(mRoot.el, null, "backgroundColor") + attr(mRoot.el, null, "background-color");
        try {
            int rgb = Color.parseColor(color);
            root.put("bgcolor", (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb >> 16 & 0xff));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            Log.d(TAG, "no background colour: " + color);
        }
        String name = attr(mRoot.el, null, "regionName") + attr(mRoot.el, null, "id");
        if (!name.isEmpty()) {
            root.put("region_name", attr(mRoot.el, null, "regionName").isEmpty() ? name : attr(mRoot.el, null, "regionName"));
        }
        emit(root);
        for (Element m : elements("meta")) {
            final long period = clock(m.getAttribute("content").split(";")[0]);
            if ("refresh".equalsIgnoreCase(m.getAttribute("http-equiv")) && period > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refresh(period);
                    }
                }, "SmilRefresh").start();
            }
        }
        play(elements("body").get(0), Long.MAX_VALUE, new ArrayList<Item>());
        Log.i(TAG, "body ended");
    }

    /**
     * Fetches the document again every period: a changed one ends the play (SMIL_CHANGED); a
     * shown item whose media changed is redrawn, which rebuilds it.
     */
    private void refresh(long aPeriod) {
        while (waitFor(null, now() + aPeriod, Long.MAX_VALUE)) {
            String path = ShadowQbicSmilUtils.download(mUrl, "GET");
            if (!path.isEmpty() && !path.equals(mDocPath)) {
                Log.i(TAG, "document changed: " + mUrl);
                emit(event(QbicSmilUtils.MSG_SMIL_CHANGED));
                return;
            }
            List<Item> shown;
            synchronized (mShown) {
                shown = new ArrayList<>(mShown);
            }
            for (Item item : shown) {
                String old = item.path;
                if (!old.isEmpty() && !fetch(item).equals(old)) {
                    change(new ArrayList<Item>(), null, item);
                }
            }
        }
    }

    /**
     * Plays an element from now until it ends or the deadline passes. aShown are the items still
     * on the screen before it, taken off when it shows its first item; returns those left on the
     * screen after it.
     */
    private List<Item> play(Element e, long aDeadline, List<Item> aShown) {
        String tag = e.getTagName();
        boolean media = MEDIA.contains(tag);
        if (!media && !"seq".equals(tag) && !"par".equals(tag) && !"body".equals(tag)) {
            Log.w(TAG, "skipped <" + tag + ">");
            return aShown;
        }
        if (!begin(e, aDeadline)) {
            return aShown;
        }
        String count = e.getAttribute("repeatCount");
        // repeatCount goes through size(), which truncates: "2.5" plays twice and "0.5" not at
        // all, while SMIL plays the partial iteration of a fractional repeatCount. A value that
        // does not parse counts as 1.
        int repeat = "indefinite".equals(count) ? Integer.MAX_VALUE : size(count, 0, 1);
        long dur = clock(e.getAttribute("dur"));
        List<Item> shown = aShown;
        for (int i = 0; i < repeat && mRunning && now() < aDeadline; i++) {
            long start = now();
            long end = dur < 0 ? aDeadline : Math.min(aDeadline, start + dur);
            if (media) {
                shown = playMedia(mItems.get(e), dur < 0, end, shown);
            } else if ("par".equals(tag)) {
                shown = playPar(e, end, shown);
            } else {
                for (Element c : children(e)) {
                    shown = play(c, end, shown);
                }
            }
            // An element with a dur lasts that long; a repeat that took no time doesn't spin.
            if (dur >= 0 || now() == start) {
                waitFor(null, dur >= 0 ? end : start + 1000, aDeadline);
            }
        }
        return shown;
    }

    /** Waits for an element's begin; false when it doesn't come before the deadline. */
    private boolean begin(Element e, long aDeadline) {
        String begin = e.getAttribute("begin").trim();
        String lower = begin.toLowerCase(Locale.US);
        if (begin.isEmpty()) {
            return true;
        }
        if (lower.startsWith("wallclock(") && begin.endsWith(")")) {
            String wallclock = begin.substring(10, begin.length() - 1).trim();
            clear("wallclock:" + wallclock);
            return QbicSmilUtils.getWallclockMillisOffset(wallclock) <= 0
                    || waitFor("wallclock:" + wallclock, Long.MAX_VALUE, aDeadline);
        }
        if (lower.startsWith("accesskey(") && begin.endsWith(")")) {
            String key = "key:" + begin.substring(10, begin.length() - 1);
            clear(key);
            return waitFor(key, Long.MAX_VALUE, aDeadline);
        }
        // A begin list such as "0s;5s", or an event value such as "x.end", is no clock here (-1).
        // The element then waits until its deadline or until release and is skipped, while SMIL
        // would start it at the earliest resolved time.
        long offset = clock(begin);
        return waitFor(null, offset < 0 ? Long.MAX_VALUE : now() + offset, aDeadline);
    }

    /**
     * Plays a par's children side by side. One that ends before the others takes off its items
     * that don't freeze; the last one leaves its items to the par's successor.
     */
    private List<Item> playPar(Element par, final long aDeadline, List<Item> aShown) {
        List<Element> kids = children(par);
        final List<Item> left = new ArrayList<>();
        final int[] running = {kids.size()};
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < kids.size(); i++) {
            final Element kid = kids.get(i);
            final List<Item> before = i == 0 ? aShown : new ArrayList<Item>();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Item> after = play(kid, aDeadline, before);
                    List<Item> stop = new ArrayList<>();
                    synchronized (left) {
                        boolean last = --running[0] == 0;
                        for (Item item : after) {
                            (last || freezes(item) ? left : stop).add(item);
                        }
                    }
                    if (!stop.isEmpty()) {
                        change(stop, null, null);
                    }
                }
            }, "SmilPar");
            threads.add(t);
            t.start();
        }
        try {
            for (Thread t : threads) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return kids.isEmpty() ? aShown : left;
    }

    /** SMIL's fill: "auto" freezes only an element with no dur, end or repeat. */
    private static boolean freezes(Item aItem) {
        String fill = aItem.el.getAttribute("fill");
        if ("freeze".equals(fill) || "hold".equals(fill) || "remove".equals(fill)) {
            return !"remove".equals(fill);
        }
        return !aItem.el.hasAttribute("dur") && !aItem.el.hasAttribute("end")
                && !aItem.el.hasAttribute("repeatCount") && !aItem.el.hasAttribute("repeatDur");
    }

    /** Shows one media item; without a dur, it plays until nativeMediaStop comes for it. */
    private List<Item> playMedia(Item aItem, boolean aUntilStop, long aDeadline, List<Item> aShown) {
        fetch(aItem);
        if ("prefetch".equals(aItem.el.getTagName())) {
            return aShown;
        }
        clear("stop:" + aItem.node);
        change(aShown, aItem, null);
        if (aUntilStop) {
            waitFor("stop:" + aItem.node, Long.MAX_VALUE, aDeadline);
        }
        List<Item> shown = new ArrayList<>();
        shown.add(aItem);
        return shown;
    }

    /** Puts an item's media in the cache; src and protocols the engine doesn't fetch stay as written. */
    private String fetch(Item aItem) {
        String src = aItem.el.getAttribute("src");
        aItem.src = src;
        aItem.type = aItem.el.getAttribute("type");
        try {
            URL url = new URL(new URL(mUrl), src);
            if (url.getProtocol().matches("https?|file")) {
                aItem.src = url.toString();
                aItem.path = ShadowQbicSmilUtils.download(aItem.src, "GET");
                String type = ShadowQbicSmilUtils.contentType(ShadowQbicSmilUtils.headerFile(aItem.src));
                aItem.type = type.isEmpty() ? aItem.type : type;
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "not fetched: " + src);
        }
        return aItem.path;
    }

    /**
     * One change of the screen: stops, a start, then a redraw of each shown item over the changed
     * area, lowest z-index first, each redrawn item widening that area.
     */
    private void change(List<Item> aStops, Item aStart, Item aChanged) {
        synchronized (mShown) {
            try {
                List<Rect> dirty = new ArrayList<>();
                emit(event(QbicSmilUtils.MSG_SMIL_EP_START));
                for (Item item : aStops) {
                    if (mShown.remove(item)) {
                        emit(event(QbicSmilUtils.MSG_SMIL_PLAYABLE_STOP).put("node_id", item.node).put("tag", item.el.getTagName()));
                        dirty.add(item.rect());
                    }
                }
                if (aStart != null) {
                    mShown.remove(aStart);
                    emit(startEvent(aStart));
                    mShown.add(aStart);
                    dirty.add(aStart.rect());
                }
                if (aChanged != null) {
                    dirty.add(aChanged.rect());
                }
                List<Item> order = new ArrayList<>(mShown);
                Collections.sort(order, (a, b) -> a.region.z - b.region.z);
                for (Item item : order) {
                    Rect r = item.rect();
                    boolean hit = false;
                    for (Rect d : dirty) {
                        hit |= Rect.intersects(r, d);
                    }
                    if (hit && !"audio".equals(item.el.getTagName())) {
                        emit(event(QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW).put("node_id", item.node)
                                .put("start_point", new JSONArray().put(r.left).put(r.top))
                                .put("dirty", new JSONArray().put(0).put(0).put(r.width()).put(r.height())));
                        dirty.add(r);
                    }
                }
                emit(event(QbicSmilUtils.MSG_SMIL_EP_END));
            } catch (JSONException e) {
                Log.e(TAG, "change", e);
            }
        }
    }

    private JSONObject startEvent(Item aItem) throws JSONException {
        Element e = aItem.el;
        Region r = aItem.region;
        JSONObject o = event(QbicSmilUtils.MSG_SMIL_PLAYABLE_START).put("node_id", aItem.node)
                .put("tag", e.getTagName()).put("src", aItem.src).put("type", aItem.type)
                .put("start_point", new JSONArray().put(r.left).put(r.top))
                .put("rect", new JSONArray().put(0).put(0).put(r.width).put(r.height))
                .put("fit", Math.max(0, FITS.indexOf(attr(e, r.el, "fit"))));
        String level = attr(e, r.el, "soundLevel").replace("%", "");
        o.put("sound_level", level.isEmpty() ? 100 : size(level, 0, 100));
        if (!attr(e, r.el, "regPoint").isEmpty()) {
            o.put("surface_fixpoint", fixpoint(attr(e, r.el, "regPoint")));
        }
        if (!attr(e, r.el, "regAlign").isEmpty()) {
            o.put("image_fixpoint", fixpoint(attr(e, r.el, "regAlign")));
        }
        JSONArray names = new JSONArray();
        JSONArray values = new JSONArray();
        for (Element p : children(e)) {
            if ("param".equals(p.getTagName())) {
                names.put(p.getAttribute("name"));
                values.put(p.getAttribute("value"));
            }
        }
        if (names.length() > 0) {
            o.put("params_name", names).put("params_value", values);
        }
        return o;
    }

    /** A regPoint or regAlign keyword as "x%,y%" fractions of the size; anything else as written. */
    private static String fixpoint(String aValue) {
        int i = POINTS.indexOf(aValue);
        // topLeft (index 0) gives "0.0%,0.0%", center (index 4) gives "0.5%,0.5%" and bottomRight
        // (index 8) gives "1.0%,1.0%". These are fractions followed by %, while SMIL's keywords
        // stand for 0%, 50% and 100%.
        return i < 0 ? aValue : (i % 3) * 0.5 + "%," + (i / 3) * 0.5 + "%";
    }

    private void emit(JSONObject aEvent) {
        if (mRunning) {
            callback(aEvent);
        }
    }

    static void callback(JSONObject aEvent) {
        QbicSmilUtils.jniCallback(aEvent.toString());
    }

    static JSONObject event(int aType) {
        try {
            return new JSONObject().put("event_type", aType).put("event_time", now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject eventLog(String aType, String aName, String aUri) {
        try {
            return event(QbicSmilUtils.MSG_SMIL_EVENT_LOG).put("eventType", aType)
                    .put("eventSource", "ContentManager").put("eventName", aName).put("meta.resourceURI", aUri);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private void clear(String aSignal) {
        synchronized (mLock) {
            mSignals.remove(aSignal);
        }
    }

    /**
     * Waits until the signal comes or the time is reached (true), or the deadline passes or the
     * engine is released (false).
     */
    private boolean waitFor(String aSignal, long aUntil, long aDeadline) {
        synchronized (mLock) {
            try {
                while (mRunning) {
                    if (aSignal != null && mSignals.remove(aSignal)) {
                        return true;
                    }
                    long t = now();
                    if (t >= aDeadline) {
                        return false;
                    }
                    if (t >= aUntil) {
                        return true;
                    }
                    mLock.wait(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** A SMIL clock value in ms ("5s", "500ms", "2min", "1h", "00:01:30", "4.5"); -1 for none. */
    static long clock(String aValue) {
        String v = aValue.trim();
        try {
            if (v.contains(":")) {
                double s = 0;
                for (String part : v.split(":")) {
                    s = s * 60 + Double.parseDouble(part);
                }
                return (long) (s * 1000);
            }
            String[] units = {"ms", "min", "h", "s"};
            double[] scale = {1, 60000, 3600000, 1000};
            for (int i = 0; i < units.length; i++) {
                if (v.endsWith(units[i])) {
                    return (long) (Double.parseDouble(v.substring(0, v.length() - units[i].length())) * scale[i]);
                }
            }
            return (long) (Double.parseDouble(v) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A length in pixels ("100", "100px") or a percentage of aOf ("50%"); aDefault when absent. */
    private static int size(String aValue, int aOf, int aDefault) {
        String v = aValue.trim().replace("px", "");
        try {
            return v.endsWith("%") ? (int) (Double.parseDouble(v.substring(0, v.length() - 1)) * aOf / 100)
                    : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return aDefault;
        }
    }

    /** The element's attribute, else its region's, else "". */
    private static String attr(Element e, Element aRegion, String aName) {
        if (e != null && e.hasAttribute(aName)) {
            return e.getAttribute(aName);
        }
        return aRegion != null ? aRegion.getAttribute(aName) : "";
    }

    /** The first value of an attribute anywhere in the document, "" when none. */
    private String find(String aName) {
        for (Element e : elements("*")) {
            if (e.hasAttribute(aName)) {
                return e.getAttribute(aName);
            }
        }
        return "";
    }

    private List<Element> elements(String aTag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = mDoc.getElementsByTagName(aTag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
