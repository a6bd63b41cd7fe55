package com.bririrex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.CameraListActivity;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Collections;

/**
 * Connecting a camera through the real screens: the guide, the device search that joins the
 * stand-in camera's Wi-Fi (the test plays the phone's Wi-Fi: it joins only with the camera's
 * password) and logs on to it, and the camera list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectScreensTest.PhoneWifi.class)
public class ConnectScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLib lib;
    private String ssid, bssid;
    /** A crash on a background thread (the app's own handler would end the JVM). */
    private final Throwable[] crash = new Throwable[1];

    /** The phone's Wi-Fi: keeps the app's last request to join a given network. */
    @Implements(ConnectivityManager.class)
    public static class PhoneWifi extends ShadowConnectivityManager {
        static volatile NetworkRequest joinRequest;
        static volatile ConnectivityManager.NetworkCallback joinCallback;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.requestNetwork(request, callback);
            if (request.getNetworkSpecifier() instanceof WifiNetworkSpecifier) {
                joinCallback = callback;
                joinRequest = request;
            }
        }
    }

    @Before
    public void setUp() {
        PhoneWifi.joinRequest = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash[0] = e;
        });
        lib = StandInEnv.startEngine();
        VApplication.getApplication().isInited = true;
        // A hotspot name of this app's cameras (the app lists only its own heads).
        StandInEnv.camera.setInfo("ssid", "PekSunny_M6Plus_3456");
        ssid = (String) StandInEnv.camera.getInfo("ssid");
        bssid = (String) StandInEnv.camera.getInfo("bssid");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera's hotspot is in range.
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = ssid;
        hotspot.BSSID = bssid;
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(hotspot));
    }

    @After
    public void tearDown() {
        for (Device d : lib.devMgr.getDevs()) {
            if (d.isConnected) {
                lib.devMgr.logOutDev(d);
            }
        }
        StandInEnv.stopEngine();
        assertEquals(null, crash[0]);
    }

    @Test
    public void searchFindsTheCameraJoinsItsWifiAndConnects() throws Exception {
        DeviceSearchActivity search = openSearch();
        Device dev = connectWith(search, (String) StandInEnv.camera.getInfo("wifi_password"));

        assertTrue(StandInEnv.waitFor(() -> !lib.devMgr.getDevs().isEmpty() && lib.devMgr.getDevs().get(0).isConnected, 40000));
        dev = lib.devMgr.getDevs().get(0);
        assertEquals(bssid, dev.bssid);
        assertEquals(StandInEnv.camera.getInfo("model"), dev.model);
        Intent live = started(search, LivePlayerActivity.class, 5000);
        assertEquals(dev.devUuid, live.getStringExtra("extra_uuid"));
        assertEquals(bssid, live.getStringExtra("extra_bssid"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void wrongWifiPasswordIsRefusedAndTheScreenSaysSo() throws Exception {
        DeviceSearchActivity search = openSearch();
        // Shorter than 8: refused on the screen before anything is tried.
        EditText pwd = search.findViewById(R.id.pwd_input);
        pwd.setText("1234");
        search.findViewById(R.id.confirm_button).performClick();
        assertNotNull(pwd.getError());
        assertEquals(null, PhoneWifi.joinRequest);

        connectWith(search, "wrongpass99");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(search.getString(R.string.wifi_pwd_error),
                ((TextView) shown.findViewById(R.id.info_text)).getText().toString());
        Thread.sleep(2000);
        StandInEnv.waitFor(() -> false, 500);
        assertTrue(lib.devMgr.getDevs().isEmpty());
        assertFalse(search.isFinishing());
    }

    @Test
    public void guideSendsTheUserToTheWifiSettings() throws Exception {
        // The guide's highlight pulses forever: frames come only when the clock moves.
        ShadowChoreographer.setPaused(true);
        CameraGuideActivity guide = Robolectric.buildActivity(CameraGuideActivity.class,
                CameraGuideActivity.getIntent(app)).setup().get();
        guide.findViewById(R.id.start_button).performClick();
        StandInEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.tips_go_setting_wifi_dialog_conent),
                ((TextView) dlg.findViewById(R.id.info_text)).getText().toString());
        // The phone has its Wi-Fi settings screen.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        dlg.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void cameraListShowsTheCameraAndWhenItGoesOffline() throws Exception {
        Device dev = StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> dev.isConnected, 20000));
        ActivityController<CameraListActivity> c = Robolectric.buildActivity(CameraListActivity.class).setup();
        CameraListActivity list = c.get();
        String name = dev.deviceName == null || dev.deviceName.isEmpty() ? ssid : dev.deviceName;
        assertEquals(name, ((TextView) list.findViewById(R.id.camera_name)).getText().toString());
        assertEquals(StandInEnv.camera.getInfo("version"), ((TextView) list.findViewById(R.id.camera_version)).getText().toString());
        ImageView online = list.findViewById(R.id.camera_online_status_img);
        assertEquals(R.drawable.mine_camera_list_onlin_img, Shadows.shadowOf(online.getDrawable()).getCreatedFromResId());
        assertEquals(0, ((ListView) list.findViewById(R.id.camera_list)).getAdapter().getCount());

        // The link to the camera drops.
        lib.devMgr.deviceDisconnected(dev);
        assertTrue(StandInEnv.waitFor(() -> Shadows.shadowOf(online.getDrawable()).getCreatedFromResId()
                == R.drawable.mine_camera_list_offlin_img, 10000));
        c.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the search as the main screen does and waits until its scan lists the camera. */
    private DeviceSearchActivity openSearch() throws Exception {
        DeviceSearchActivity search = Robolectric.buildActivity(DeviceSearchActivity.class,
                new Intent(app, DeviceSearchActivity.class)).setup().get();
        ListView devs = search.findViewById(R.id.devs_list);
        // The search's own scan ends with its wait dialog closed.
        assertTrue(StandInEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing(), 40000));
        assertEquals(1, devs.getAdapter().getCount());
        assertEquals(VerConstant.getShowWifiName(ssid, null),
                ((TextView) search.findViewById(R.id.curr_dev_text)).getText().toString());
        return search;
    }

    /**
     * Types the password and confirms; the phone's Wi-Fi joins the camera's network only with the
     * camera's password, and otherwise reports the failed authentication as Android does.
     */
    private Device connectWith(DeviceSearchActivity search, String password) throws Exception {
        ((EditText) search.findViewById(R.id.pwd_input)).setText(password);
        search.findViewById(R.id.confirm_button).performClick();
        assertTrue(StandInEnv.waitFor(() -> PhoneWifi.joinRequest != null, 10000));
        WifiNetworkSpecifier spec = (WifiNetworkSpecifier) PhoneWifi.joinRequest.getNetworkSpecifier();
        assertTrue(spec.ssidPatternMatcher.match(ssid));
        String key = spec.wifiConfiguration.preSharedKey;
        if (("\"" + StandInEnv.camera.getInfo("wifi_password") + "\"").equals(key)) {
            StandInEnv.joinWifi(ssid, bssid);
            PhoneWifi.joinCallback.onAvailable(ShadowNetwork.newInstance(7));
        } else {
            Intent refused = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            refused.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
            refused.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            app.sendBroadcast(refused);
            StandInEnv.waitFor(() -> false, 1000);
        }
        return null;
    }

    /** The first activity of the class that the screen started within the time. */
    private static Intent started(Activity from, Class<?> cls, long ms) throws Exception {
        Intent[] found = new Intent[1];
        StandInEnv.waitFor(() -> {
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
}
