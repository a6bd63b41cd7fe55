package com.bririrex.app.sdk.bz.livemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.constant.NetworkContast;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Test support for live view and playback: the stand-in camera connected as the app connects it,
 * waiting for work done on background threads, and checking pictures that reach the phone.
 */
public final class LiveTestSupport {
    /** Seconds to wait for background work, generous for a slow machine. */
    public static final int WAIT_S = 20;

    private LiveTestSupport() {
    }

    /**
     * Points the app at the camera's live ports (settings read when devices are made and streams
     * opened), starts the engine and connects the camera at its fixed address.
     */
    public static Device startAndConnect() {
        int livePort = StandInEnv.camera.getLivePort();
        NetworkContast.avDataPort = livePort;
        System.setProperty("camera.rtsp.port", String.valueOf(StandInEnv.camera.getRtspPort()));
        AppLib lib = StandInEnv.startEngine();
        Device dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        dev.ssid = (String) StandInEnv.camera.getInfo("ssid");
        dev.bssid = (String) StandInEnv.camera.getInfo("bssid");
        dev.macAddr = dev.bssid;
        assertEquals(0, lib.devMgr.connectToDev(dev, 1, false));
        return dev;
    }

    /**
     * Logs out (the camera takes only a few logins at once), closes the event connection and stops
     * the engine.
     */
    public static void disconnectAndStop(Device dev) {
        if (dev != null) {
            AppLib.getInstance().devMgr.logOutDev(dev);
            dev.disConnected();
        }
        StandInEnv.stopEngine();
    }

    public static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_S * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static void assertPicture(File file, int width, int height) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(file + " is no picture", bmp);
        assertEquals(width, bmp.getWidth());
        assertEquals(height, bmp.getHeight());
    }
}
