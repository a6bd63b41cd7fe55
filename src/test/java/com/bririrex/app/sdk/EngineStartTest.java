package com.bririrex.app.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine as the app runs it: started as VApplication and SplashActivity start it and pointed
 * at the stand-in camera by the setting, it adds the camera found on the phone's Wi-Fi, reads its
 * info, lists its recordings and downloads one into the local album.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private AppLib lib;
    private Device dev;

    @After
    public void tearDown() {
        if (dev != null) {
            lib.devMgr.logOutDev(dev);
        }
        StandInEnv.stopEngine();
    }

    @Test
    public void engineConnectsListsAndDownloadsIntoTheAlbum() throws Exception {
        String ssid = (String) StandInEnv.camera.getInfo("ssid");
        String bssid = (String) StandInEnv.camera.getInfo("bssid");
        lib = StandInEnv.startEngine();
        assertTrue(lib.isInit());

        // The phone is on the camera's Wi-Fi; the camera is added as the device search adds it.
        joinWifi(ssid, bssid);
        WifiHandler.VWifi wifi = new WifiHandler.VWifi();
        wifi.SSID = ssid;
        wifi.BSSID = bssid;
        wifi.wifiPwd = (String) StandInEnv.camera.getInfo("wifi_password");
        dev = lib.phoneMgr.netMgr.searchDevice(false, wifi).get(0);
        dev.macAddr = dev.bssid = bssid;
        dev.ssid = ssid;
        dev.wifiPwd = wifi.wifiPwd;
        dev.isFistConnect = true;
        lib.devMgr.connectToDevWhenAdd(dev);
        assertTrue(dev.isConnected);

        // Its info.
        assertEquals(StandInEnv.camera.getInfo("model"), dev.model);
        assertEquals(StandInEnv.camera.getInfo("version"), dev.version);

        // Its recordings, listed into the album, and one downloaded there.
        int albumId = VAlbum.getIdByDevice(dev);
        List<VVideo> recordings = new ArrayList<VVideo>();
        long end = System.currentTimeMillis() + 20000;
        while (recordings.isEmpty() && System.currentTimeMillis() < end) {
            recordings.addAll(lib.localResMgr.videoDao.queryUndownAndDelByAlbumId(albumId));
            Thread.sleep(50);
        }
        assertTrue(recordings.size() > 0);
        VVideo clip = recordings.get(0);
        List<VBaseFile> one = new ArrayList<VBaseFile>();
        one.add(clip);
        lib.localResMgr.downMgr.download(one);
        end = System.currentTimeMillis() + 20000;
        VVideo row = null;
        while (System.currentTimeMillis() < end) {
            row = lib.localResMgr.videoDao.queryByFilePath(clip.localUrl);
            if (row != null && row.isDownFinish) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue(row.isDownFinish);
        assertArrayEquals(Files.readAllBytes(new File(StandInEnv.camera.getFolder(), clip.name).toPath()),
                Files.readAllBytes(new File(clip.localUrl).toPath()));
    }

    /** The phone's Wi-Fi as Android reports it: connected to the camera's network. */
    private static void joinWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("\"" + ssid + "\"");
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
