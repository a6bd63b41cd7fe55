package com.bririrex.app.sdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.util.VCacheUtil;
import com.fennera.peksunny.BuildConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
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

    static {
        try {
            store = new StandinStore(0).start();
            server = new StandinServer(0);
            server.setStoreUrl(store.getUrl());
            server.start();
            camera = StandinCamera.createInTempFolder();
            camera.start(0);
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
}
