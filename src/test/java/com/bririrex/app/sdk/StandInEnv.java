package com.bririrex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.util.VCacheUtil;
import com.fennera.peksunny.BuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.StandinCamera;
import standin.server.StandinServer;
import standin.store.StandinStore;

/**
 * Test support: the stand-in camera, web server and object store on loopback (one set per test
 * JVM; surefire forks a JVM per test class), the settings that point the engine at them, and the
 * engine started the way VApplication and SplashActivity start it.
 */
public final class StandInEnv {
    public static final StandinCamera camera;
    public static final StandinServer server;
    public static final StandinStore store;
    /** A crash on another thread since catchCrashes (the app's CrashHandler would end the JVM). */
    public static volatile Throwable crash;
    /** The screens open started, for tearDown to close. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static {
        try {
            store = new StandinStore(0).start();
            server = new StandinServer(0);
            server.setStoreUrl(store.getUrl());
            server.start();
            camera = StandinCamera.createInTempFolder();
            camera.start(0);
            // The video cloud tells the camera of the live shares the app starts and stops there.
            server.setLiveControl((uuid, on) -> {
                if (uuid.equals(camera.getInfo("uuid"))) {
                    camera.setSharing(on);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The settings read at start: the code keeps its fixed addresses.
        System.setProperty(NetworkContast.CAMERA_ADDR_PROPERTY, camera.getAddress());
        System.setProperty("standin.server.url", server.getUrl());
        System.setProperty("standin.store.url", store.getUrl());
        NetworkContast.setCameraAddr(camera.getAddress());
    }

    private StandInEnv() {
    }

    /**
     * Starts the engine as VApplication.onCreate and SplashActivity do: GlobalConfig, the app
     * context, preUiInit, the app version and UI handler, firstInit, the stored language, then
     * initDelay. The phone's storage is mounted (the album lives there, not in the host's /data)
     * with 4 GB free, above the app's storage reserve.
     */
    public static AppLib startEngine() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(),
                2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        Application app = RuntimeEnvironment.getApplication();
        GlobalConfig.init(app);
        AppLib lib = AppLib.getInstance();
        lib.appContext = app;
        lib.preUiInit();
        lib.globalHandler = new Handler(Looper.getMainLooper());
        lib.appVer = BuildConfig.VERSION_NAME;
        lib.firstInit();
        lib.configMgr.setCurLocal(lib.configMgr.getCurLocale());
        lib.initDelay();
        ShadowLooper.idleMainLooper();
        return lib;
    }

    /**
     * The phone joins the stand-in camera's Wi-Fi and the engine adds and connects the camera as
     * the device search does; returns the connected device.
     */
    public static Device connectCamera(AppLib lib) {
        String ssid = (String) camera.getInfo("ssid");
        String bssid = (String) camera.getInfo("bssid");
        joinWifi(ssid, bssid);
        WifiHandler.VWifi wifi = new WifiHandler.VWifi();
        wifi.SSID = ssid;
        wifi.BSSID = bssid;
        wifi.wifiPwd = (String) camera.getInfo("wifi_password");
        Device dev = lib.phoneMgr.netMgr.searchDevice(false, wifi).get(0);
        dev.macAddr = dev.bssid = bssid;
        dev.ssid = ssid;
        dev.wifiPwd = wifi.wifiPwd;
        dev.isFistConnect = true;
        lib.devMgr.connectToDevWhenAdd(dev);
        return dev;
    }

    /** The phone's Wi-Fi as Android reports it: connected to the given network. */
    public static void joinWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo.getSSID() puts the quotes around the name itself, as Android does.
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile); false after the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }

    /** A user's tap: on a view that is shown, on the screen and with a size, and only then. */
    public static void tap(View v) {
        assertShown(name(v), v);
        // A disabled view takes the touch without a click.
        assertTrue(name(v) + " disabled", v.isEnabled());
        v.performClick();
    }

    /**
     * The screen's frames for the time, drawn as the phone draws them: what slides (a pager's page,
     * a scroll) moves on only as it is drawn, and Robolectric draws nothing itself.
     */
    public static void frames(Activity a, long millis) {
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    /** A user's swipe that brings the view onto the screen: its scrolling parents scroll to it. */
    public static void scrollTo(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A user's tap on the list's row at the position (headers counted), a row that is shown, on the
     * screen and with a size.
     */
    public static void tapRow(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " of " + name(list) + " not laid out", row);
        assertShown("row " + position + " of " + name(list), row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void assertShown(String what, View v) {
        View hidden = v;
        while (hidden != null && hidden.getVisibility() == View.VISIBLE) {
            hidden = hidden.getParent() instanceof View ? (View) hidden.getParent() : null;
        }
        assertTrue(what + (hidden == null ? " not in a window" : " hidden by " + name(hidden)), v.isShown());
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        assertTrue(what + " off the screen or without a size: " + v.getWidth() + "x" + v.getHeight() + " at " + at[0]
                + "," + at[1], v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect()));
    }

    public static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    /** True once no AsyncTask of the app runs: one that ended has posted its result to the main looper. */
    public static boolean asyncTasksEnded() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** How many threads now run whose name starts so (VRunnable.start names a thread after its task). */
    public static int threads(String name) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(name)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The engine and the app's UI parts as VApplication and SplashActivity start them: the video
     * operations, the caches and the UI message handler; the app then counts as started.
     */
    public static AppLib startScreens() {
        AppLib lib = startEngine();
        VideoOperateMgr.init();
        VCacheUtil.init();
        VApplication.getApplication().initMsgHandler();
        VApplication.getApplication().isInited = true;
        return lib;
    }

    /** Stops the engine (AppLib.destroy), so the next test starts it afresh. */
    public static void stopEngine() {
        if (AppLib.getInstance().isInit()) {
            AppLib.getInstance().destroy();
        }
    }

    /** Replaces the app's crash handler, which ends the process: a crash on any thread is kept for tearDown. */
    public static void catchCrashes() {
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    /** Starts the screen by the intent (null: a plain one) as Android does, runs what it posts, keeps it for tearDown. */
    public static <A extends Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * Turns the phone (qualifiers "+land", "+port") as Android does for a screen open started: the
     * new configuration reaches it, or it is recreated where its manifest entry does not take the
     * change; returns the screen in front then.
     */
    public static Activity turn(Activity a, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (ActivityController<?> c : opened) {
            if (c.get() == a) {
                c.configurationChange();
                ShadowLooper.idleMainLooper();
                return c.get();
            }
        }
        throw new IllegalArgumentException(a + " not opened");
    }

    /** The first activity of the class that the screen started within the time. */
    public static Intent started(Activity from, Class<?> cls, long ms) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        assertNotNull(cls.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** An intent for the screen naming the device as the app's screens take it (extra_uuid, extra_bssid). */
    public static Intent devIntent(Class<?> cls, Device dev) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("extra_uuid", dev.devUuid)
                .putExtra("extra_bssid", dev.bssid);
    }

    /**
     * After a test: closes the screens open started, logs the connected cameras out (the camera
     * takes only a few users at once), stops the engine, and fails on a crash catchCrashes kept.
     */
    public static void tearDown() {
        while (!opened.isEmpty()) {
            opened.remove(0).pause().stop().destroy();
        }
        if (AppLib.getInstance().isInit()) {
            for (Device d : new ArrayList<>(AppLib.getInstance().devMgr.getDevs())) {
                if (d.isConnected) {
                    AppLib.getInstance().devMgr.logOutDev(d);
                }
            }
        }
        stopEngine();
        assertNull("no crash on another thread", crash);
    }

    /** Counts down once the device service has told its listeners (those registered before first) of a connection. */
    public static CountDownLatch connectedLatch(AppLib lib) {
        CountDownLatch connected = new CountDownLatch(1);
        lib.devMgr.registerDeviceStateListener(new IDeviceStateListener() {
            @Override
            public void connected(Device d) {
                connected.countDown();
            }

            @Override
            public void disconnected(Device d) {
            }
        });
        return connected;
    }

    /** Adds and connects the camera at its address as the device search screen does, then waits for the listeners. */
    public static Device addCamera(AppLib lib) throws InterruptedException {
        CountDownLatch connected = connectedLatch(lib);
        Device d = new Device(NetworkContast.VYOU_DFT_IPADDR);
        assertEquals(0, lib.devMgr.connectToDevWhenAdd(d));
        assertTrue(connected.await(30, TimeUnit.SECONDS));
        return d;
    }

    /** The stand-in camera as a Novatek one (the "/?" protocol), added as the app adds a camera. */
    public static Device addNovatek(AppLib lib) {
        camera.setInfo("mfr", "novatek");
        Device d = new Device(NetworkContast.VYOU_DFT_IPADDR);
        d.ssid = "NVT_CARDV";
        d.bssid = d.macAddr = "02:00:00:00:00:01";
        try {
            assertEquals(0, lib.devMgr.connectToDevWhenAdd(d));
        } finally {
            camera.setInfo("mfr", "vyou");
        }
        return d;
    }

    /** A player's request to a local server (range null: the whole file): code, Content-Range and body. */
    public static Object[] httpGet(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        conn.setReadTimeout(20000);
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        int code = conn.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (code < 400) {
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
        }
        Object[] result = {code, conn.getHeaderField("Content-Range"), body.toByteArray()};
        conn.disconnect();
        return result;
    }

    /** Firmware for the stand-in server to offer: size bytes in a pattern of the seed. */
    public static byte[] firmware(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * seed + (i >> 8));
        }
        return b;
    }
}
