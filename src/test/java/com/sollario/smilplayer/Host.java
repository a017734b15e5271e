/*
 * Runs PlayerActivity under Robolectric as a device would host it. launch starts the device REST
 * service, adds a camera, makes every media source report 30 s, sets the clock to real time and
 * moves the activity to visible. After that, run and advance move Robolectric's clock and call
 * idle, which drains the main looper, hands surfaces to views newly attached to the window,
 * creates and starts the services the player asked for, and drains the looper again. All state is
 * static: the controller from the latest launch, one service controller per service class, a
 * start-id counter, and a weak set of views that already have a surface. Most calls use activity()
 * and need a launch first; perform accepts settings, properties, preferences and broadcasts before
 * one, and screen and png composite what the player shows.
 */
package com.sollario.smilplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Size;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sollario.common.QbicUtils;
import com.sollario.device.DeviceRestService;
import com.sollario.smilplayer.widget.BackgroundSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The host's part, shared by the start and the tests: launches PlayerActivity, keeps Robolectric's
 * clock in step with real time, hands SurfaceViews and TextureViews their surfaces, performs what
 * the device's user and other apps do, and writes a PNG of the screen.
 */
public final class Host {

    /**
     * Set by each launch, replacing the previous one; activity(), resultCode and the pause action
     * all go through it.
     */
    private static ActivityController<PlayerActivity> sController;
    /**
     * Keeps one controller per service class, so a service that is still running gets further
     * onStartCommand calls on the same instance; a new instance is built only once it has stopped
     * itself.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    /**
     * Incremented before each delivery, so the first start id is 1 and every startCommand gets a
     * distinct one.
     */
    private static int sStartId = 0;
    /**
     * The keys are weak, so views that the player drops can still be collected; membership keeps a
     * view from being handed a second surface on a later idle.
     */
    private static final Set<View> sSurfaced = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private Host() {
    }

    /**
     * Builds PlayerActivity from an ACTION_VIEW intent for url, with the extras merged in when
     * they are non-null, and moves it through the lifecycle to visible; returns the controller,
     * which is also kept for later calls.
     */
    public static ActivityController<PlayerActivity> launch(String url, Bundle extras) {
        try {
            // BindException is caught before IOException because it is a subclass of it: a port
            // already bound lets the launch go on, while any other failure to start stops it.
            DeviceRestService.start(8080);
        } catch (java.net.BindException e) {
            System.out.println("HOST port 8080 is taken: the device REST service already running there answers");
        } catch (IOException e) {
            throw new IllegalStateException("device REST stand-in can't start", e);
        }
        // camera adds nothing when a camera is already registered, so later launches keep the
        // hardware level of the first.
        camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Robolectric decodes no media: every data source plays 30 s of nothing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Sets Robolectric's wall clock to the host's real time, so the times and dates the player
        // reads match the real ones.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Only create runs at first, so the window exists and its hardware flag can be cleared
        // before the later lifecycle steps make it visible.
        sController = Robolectric.buildActivity(PlayerActivity.class, intent).create();
        // Robolectric has no GPU: the window draws in software, where a TextureView shows nothing
        // and the host composites its frame for the PNG.
        sController.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // postCreate gets no saved state; the idle that follows runs posted work and hands out
        // surfaces before the caller sees the activity.
        sController.start().postCreate(null).resume().visible();
        idle();
        return sController;
    }

    /** The device's camera "0", 1280x720, at that camera2 hardware level, unless a camera is there already. */
    public static void camera(int aHardwareLevel) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera offers one output size, 1280x720, in the PRIVATE format used for preview
        // surfaces.
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, aHardwareLevel);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        try {
            // A camera is added only while the list is empty, so a second call with another
            // hardware level changes nothing.
            if (cameras.getCameraIdList().length == 0) {
                shadowOf(cameras).addCamera("0", camera);
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A player-local SMIL document that shows nothing but its background: its URL. */
    public static String emptyLocalSmil() throws IOException {
        // mkdirs is fine when the directory already exists; the SMIL file is overwritten on every
        // call.
        File dir = new File(QbicUtils.JARVIS_LOCAL_DIR);
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "background.smil").toPath(), ("<smil><head><layout>"
                + "<root-layout width=\"1920\" height=\"1080\" backgroundColor=\"#000000\"/>"
                + "</layout></head><body><seq/></body></smil>").getBytes());
        // The URL is the player-local URL prefix plus the file name, not a file path.
        return QbicUtils.JARVIS_LOCAL_URL + "/background.smil";
    }

    public static PlayerActivity activity() {
        // Null before any launch; run, touch, screen and resultCode dereference it without a
        // check, so they need a launch first.
        return sController == null ? null : sController.get();
    }

    /** Runs the player for that long in real time; returns early once it finishes. */
    public static void run(long millis) {
        // nanoTime is monotonic, so elapsed time is unaffected by changes to the wall clock.
        long start = System.nanoTime();
        long done = 0;
        // The loop also stops once the activity is finishing, so a run can return well before
        // millis.
        while (done < millis && !activity().isFinishing()) {
            try {
                // Steps of about 20 ms: the clock moves in small increments, as it would on a
                // device, rather than in one jump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the run stops, so the caller can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
            // Elapsed time is capped at millis, so the clock never moves past what was asked: with
            // millis 3000, a last sleep that ends at 3015 ms still brings done only to 3000.
            long now = Math.min(millis, (System.nanoTime() - start) / 1000000);
            // at real time's pace: timers the player armed in real time (WallClock) stay on time
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - done));
            done = now;
            // Idling after each step runs every task that has come due by the new time.
            idle();
        }
    }

    /** Moves Robolectric's clock on at once, then runs the player briefly. */
    public static void advance(long millis) {
        // The whole amount is added in one step, so every timer due within it fires together on
        // the next idle; the 300 ms run that follows lets the work they start finish.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        run(300);
    }

    private static void idle() {
        // The first drain runs posted work, including the layout that attaches views; handing out
        // surfaces and starting services may post more, and the second drain runs that.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity() == null) {
            // Before a launch only the looper is drained.
            return;
        }
        handSurfaces(activity().getWindow().getDecorView());
        startServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric only records startService: the host creates and starts each service. */
    private static void startServices() {
        Intent intent;
        // Takes recorded starts until none are left, including any that a service starts while it
        // is being started here.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // The class comes from the intent's explicit component.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c = sServices.get(cls);
                // A new instance is built when the class has none yet or the last one called
                // stopSelf; otherwise the running one is reused.
                if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                    c = Robolectric.buildService(cls, intent).create();
                    sServices.put(cls, c);
                }
                // The intent of this start is set on the controller, then delivered with flags 0
                // and the next start id.
                c.withIntent(intent).startCommand(0, ++sStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The result code once the player has finished, else null. */
    public static Integer resultCode() {
        PlayerActivity a = activity();
        // Null while the activity is not finishing; once it is, the shadow reports the code set
        // with setResult.
        return a.isFinishing() ? shadowOf(a).getResultCode() : null;
    }

    /** Robolectric composites no surfaces: each attached view gets one, as the device would give. */
    private static void handSurfaces(View v) {
        // Children are visited first, so every attached view in the tree is checked on each idle,
        // not just the top one.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                handSurfaces(g.getChildAt(i));
            }
        }
        // A detached view is skipped and tried again on a later idle; a view that already has a
        // surface is never given a second one.
        if (!v.isAttachedToWindow() || sSurfaced.contains(v)) {
            return;
        }
        // The size is at least 1x1, since a view that has not been laid out yet reports 0.
        int w = Math.max(1, v.getWidth());
        int h = Math.max(1, v.getHeight());
        // A TextureView without a listener is not marked, so it gets its surface on a later idle,
        // once the player has set one.
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null) {
            sSurfaced.add(v);
            // A new texture is set on the view, then the listener is told it is available, at the
            // view's size.
            SurfaceTexture texture = new SurfaceTexture(false);
            ((TextureView) v).setSurfaceTexture(texture);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
        } else if (v instanceof SurfaceView) {
            sSurfaced.add(v);
            // The Robolectric shadow's fake holder has the callbacks the player added: each gets
            // surfaceCreated, then the holder sends one surfaceChanged with format 0 at the view's
            // size.
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                c.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(0, w, h);
        }
    }

    /**
     * One host action, as the start's player.do gives it (settings, properties, preferences and
     * broadcasts also before the launch): touch X Y, key KEYCODE_NAME, text STRING,
     * broadcast ACTION [k=v ...], system KEY VALUE, global KEY VALUE, prop KEY VALUE,
     * pref KEY VALUE, dialog type TEXT, dialog press positive|negative, pause (another app comes
     * to the front: the player is paused and stays so), page auth|ssl|fullscreen|exitfullscreen.
     */
    public static void perform(String action) {
        // Splits off the verb and keeps the rest whole; for "prop a.b 1", w is ["prop", "a.b 1"]
        // and a is ["a.b", "1"].
        String[] w = action.trim().split("\\s+", 2);
        String args = w.length > 1 ? w[1] : "";
        // Without arguments, args is empty and a is one empty string, so a[0] exists but names
        // nothing.
        String[] a = args.split("\\s+");
        PlayerActivity act = activity();
        // before the launch, the device's settings are the application's
        Context context = act != null ? act : RuntimeEnvironment.getApplication();
        switch (w[0]) {
            case "page":
                page(act, a);
                break;
            case "pause":
                sController.pause();
                break;
            case "touch":
                touch(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            case "key":
                // The name must be a full key code name, such as KEYCODE_BACK.
                int code = KeyEvent.keyCodeFromString(a[0]);
                // Each key is a down followed by an up, as a single press.
                act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "text":
                // The virtual keyboard's map turns every character into its key events, shift
                // included, which are sent in order.
                for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(args.toCharArray())) {
                    act.dispatchKeyEvent(e);
                }
                break;
            case "broadcast":
                Intent intent = new Intent(a[0]);
                for (int i = 1; i < a.length; i++) {
                    String[] kv = a[i].split("=", 2);
                    // Each k=v pair becomes an extra: "true" or "false" as a boolean, anything
                    // else as a string.
                    if ("true".equals(kv[1]) || "false".equals(kv[1])) {
                        intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    } else {
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                context.sendBroadcast(intent);
                break;
            case "system":
                // The value is everything after the key, inner spaces included, and is written
                // through the context's content resolver.
                Settings.System.putString(context.getContentResolver(), a[0], rest(args));
                break;
            case "global":
                Settings.Global.putString(context.getContentResolver(), a[0], rest(args));
                break;
            case "prop":
                // rest keeps the whole value, so a property can hold spaces.
                ShadowSystemProperties.override(a[0], rest(args));
                break;
            case "pref":
                String v = rest(args);
                if ("true".equals(v) || "false".equals(v)) {
                    // commit writes at once, so the player reads the new value as soon as perform
                    // returns.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(a[0], Boolean.parseBoolean(v)).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(a[0], v).commit();
                }
                break;
            case "dialog":
                // Acts on the most recently shown dialog.
                Dialog d = ShadowDialog.getLatestDialog();
                if ("type".equals(a[0])) {
                    EditText edit = findEditText(d.getWindow().getDecorView());
                    // The text is added to what the field already holds, so two type actions join.
                    edit.setText(edit.getText() + rest(args));
                } else {
                    ((AlertDialog) d).getButton("positive".equals(a[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action is followed by an idle, so its effects have landed when perform returns.
        idle();
    }

    /**
     * What the page in the player's WebView asks for, which Robolectric's WebView never does by
     * itself: page auth HOST REALM, page ssl URL, page fullscreen, page exitfullscreen.
     */
    private static void page(PlayerActivity act, String[] a) {
        // The client is the one the player set on its top WebView, so the player's own handling is
        // what runs.
        WebView web = act.getCurrentTopWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        switch (a[0]) {
            case "auth":
                // The handler only prints the outcome; a[1] is the host and a[2] the realm.
                client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
                    @Override
                    public void proceed(String username, String password) {
                        System.out.println("HOST page signs in as " + username + "/" + password);
                    }

                    @Override
                    public void cancel() {
                        System.out.println("HOST page sign-in cancelled");
                    }
                }, a[1], a[2]);
                break;
            case "ssl":
                client.onReceivedSslError(web, new SslErrorHandler() {
                    @Override
                    public void proceed() {
                        System.out.println("HOST page goes on despite the certificate");
                    }

                    @Override
                    public void cancel() {
                        System.out.println("HOST page load cancelled for its certificate");
                    }
                }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(a[1], "", "", ""), a[1]));
                break;
            case "fullscreen":
                // A fresh FrameLayout is shown as the custom view, with a callback that does
                // nothing.
                shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(act), () -> { });
                break;
            default:
                // Any word other than auth, ssl or fullscreen hides the custom view.
                shadowOf(web).getWebChromeClient().onHideCustomView();
                break;
        }
    }

    private static String rest(String args) {
        // Drops the first word and returns the rest: "key 1 2" gives "1 2", and a single word
        // gives an empty string.
        String[] kv = args.split("\\s+", 2);
        return kv.length > 1 ? kv[1] : "";
    }

    public static void touch(float x, float y) {
        // Both events take their times from the uptime clock; the up comes 50 ms after the down,
        // at the same point. Unlike perform, touch does not idle afterwards.
        long t = SystemClock.uptimeMillis();
        activity().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static EditText findEditText(View v) {
        // Depth-first: returns the first EditText found in the tree, or null when there is none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The screen as the device composites it: the background surface's colour, then the root's
     * views in their order, each surface view with the last frame drawn on it.
     */
    public static Bitmap screen() {
        View decor = activity().getWindow().getDecorView();
        // The bitmap has the window's size, at least 1x1.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The background surface's colour is painted first, so every view is drawn over it.
        canvas.drawColor(BackgroundSurfaceView.getBgColor());
        ViewGroup root = PlayerActivity.getRootView();
        if (root != null) {
            composite(canvas, root);
        }
        // text_msg is composited last, so it sits on top, and only while it is visible.
        View textMsg = activity().findViewById(R.id.text_msg);
        if (textMsg != null && textMsg.getVisibility() == View.VISIBLE) {
            composite(canvas, textMsg);
        }
        return bmp;
    }

    private static void composite(Canvas canvas, View v) {
        // GONE and INVISIBLE views are skipped, with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        // The position is taken as an offset from the content view: a view at (100, 74) in the
        // window, with content at (0, 24), is drawn at (100, 50).
        v.getLocationInWindow(at);
        activity().findViewById(android.R.id.content).getLocationInWindow(origin);
        at[0] -= origin[0];
        at[1] -= origin[1];
        Bitmap frame = lastFrame(v);
        // A view with a posted frame is drawn as that bitmap, and its children are not visited.
        if (frame != null) {
            canvas.drawBitmap(frame, at[0], at[1], null);
        } else if (v instanceof ViewGroup && !(v instanceof android.webkit.WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                composite(canvas, g.getChildAt(i));
            }
        } else if (!(v instanceof SurfaceView) && !(v instanceof TextureView)) {
            // Translating the canvas makes a view's own drawing, which starts at its origin, land
            // at its offset; restore removes the translation before the next view.
            canvas.save();
            canvas.translate(at[0], at[1]);
            v.draw(canvas);
            canvas.restore();
        }
    }

    /** The frame a DrawCanvas view last posted: its screen-sized bitmap. */
    private static Bitmap lastFrame(View v) {
        // Walks up the class chain, stopping before View; the first class that declares mBitmap
        // decides the result, even when that field holds no Bitmap.
        for (Class<?> c = v.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mBitmap");
                f.setAccessible(true);
                Object o = f.get(v);
                return o instanceof Bitmap ? (Bitmap) o : null;
            } catch (NoSuchFieldException e) {
                // not this class
            } catch (IllegalAccessException e) {
                // A field that cannot be read counts as no frame.
                return null;
            }
        }
        return null;
    }

    public static void png(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
