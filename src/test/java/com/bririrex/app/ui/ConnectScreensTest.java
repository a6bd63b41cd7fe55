package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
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
import android.view.View;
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
import com.bririrex.app.ui.activity.ConnectWifiHelpOppoAndVivoActivity;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.DoubleCamerasLinkHelpActivity;
import com.bririrex.app.ui.activity.GuideActivityV2;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.PreviewGuideActivity;
import com.bririrex.app.ui.activity.RouterCfgActivity;
import com.bririrex.app.ui.third.roadeyes.activity.AddDeviceIntroActivityRE;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;
import com.fennera.peksunny.R;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Connecting a camera through the real screens: the guides and help screens, the device search that
 * joins the stand-in camera's Wi-Fi (the test plays the phone's Wi-Fi: it joins only with the
 * camera's password) and logs on to it, and the camera list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectScreensTest.PhoneWifi.class)
public class ConnectScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLib lib;
    private String ssid, bssid;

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
        StandInEnv.catchCrashes();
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
        StandInEnv.tearDown();
    }

    /**
     * On an OPPO phone the first join goes through the help screen; the camera here is an IP camera
     * without a router set, so after connecting the search asks for the router's Wi-Fi.
     */
    @Test
    public void searchFindsTheCameraJoinsItsWifiAndConnects() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        StandInEnv.camera.setInfo("type", 2);
        DeviceSearchActivity search = openSearch();
        String password = (String) StandInEnv.camera.getInfo("wifi_password");
        confirmPassword(search, password);
        Intent helpIntent = StandInEnv.started(search, ConnectWifiHelpOppoAndVivoActivity.class, 10000);
        assertEquals(null, PhoneWifi.joinRequest);
        ConnectWifiHelpOppoAndVivoActivity help = StandInEnv.open(ConnectWifiHelpOppoAndVivoActivity.class, helpIntent);
        TextView go = help.findViewById(R.id.tv_connect_help_oppo_vivo_confirm);
        assertFalse(go.isEnabled());
        // Enabled after its three-second countdown.
        assertTrue(StandInEnv.waitFor(go::isEnabled, 20000));
        assertEquals(help.getString(R.string.going_to_the_system_wifi_page_soon_confirm), go.getText().toString());
        tap(go);
        assertTrue(help.isFinishing());
        answerJoin();

        assertTrue(StandInEnv.waitFor(() -> !lib.devMgr.getDevs().isEmpty() && lib.devMgr.getDevs().get(0).isConnected, 40000));
        Device dev = lib.devMgr.getDevs().get(0);
        assertEquals(bssid, dev.bssid);
        assertEquals(StandInEnv.camera.getInfo("model"), dev.model);
        // Live view, then the router screen on top (the last started comes first).
        Intent routerCfg = StandInEnv.started(search, RouterCfgActivity.class, 20000);
        Intent live = StandInEnv.started(search, LivePlayerActivity.class, 20000);
        assertEquals(dev.devUuid, live.getStringExtra("extra_uuid"));
        assertEquals(bssid, live.getStringExtra("extra_bssid"));
        assertTrue(search.isFinishing());

        RouterCfgActivity router = StandInEnv.open(RouterCfgActivity.class, routerCfg);
        EditText routerSsid = router.findViewById(R.id.form_input1);
        tap(router.findViewById(R.id.form_confirm));
        assertNotNull(routerSsid.getError());
        routerSsid.setText("HomeNet");
        ((EditText) router.findViewById(R.id.form_input2)).setText("homepass1");
        tap(router.findViewById(R.id.form_confirm));
        assertTrue(StandInEnv.waitFor(router::isFinishing, 10000));
        assertEquals("HomeNet", StandInEnv.camera.getInfo("router_ssid"));
        assertEquals("homepass1", StandInEnv.camera.getInfo("router_password"));
        assertTrue(dev.isRouterAuthVaild);
    }

    @Test
    public void wrongWifiPasswordIsRefusedAndTheScreenSaysSo() throws Exception {
        DeviceSearchActivity search = openSearch();
        // Shorter than 8: refused on the screen before anything is tried.
        EditText pwd = search.findViewById(R.id.pwd_input);
        pwd.setText("1234");
        tap(search.findViewById(R.id.confirm_button));
        assertNotNull(pwd.getError());
        assertEquals(null, PhoneWifi.joinRequest);

        connectWith(search, "wrongpass99");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(search.getString(R.string.wifi_pwd_error),
                ((TextView) shown.findViewById(R.id.info_text)).getText().toString());
        assertTrue(lib.devMgr.getDevs().isEmpty());
        assertFalse(search.isFinishing());
    }

    @Test
    public void guideSendsTheUserToTheWifiSettings() throws Exception {
        // The guide's highlight pulses forever: frames come only when the clock moves.
        ShadowChoreographer.setPaused(true);
        CameraGuideActivity guide = StandInEnv.open(CameraGuideActivity.class, CameraGuideActivity.getIntent(app));
        step(100); // a frame lays the screen out
        tap(guide.findViewById(R.id.start_button));
        assertTrue(StandInEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.tips_go_setting_wifi_dialog_conent),
                ((TextView) dlg.findViewById(R.id.info_text)).getText().toString());
        // The phone has its Wi-Fi settings screen.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        step(100); // a frame lays the dialog out
        tap(dlg.findViewById(R.id.confirm_btn));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
    }

    /**
     * The guides and help screens as the app opens them, stepped through: the first-start guide's
     * connect steps (again when the user comes back to them) and its Wi-Fi band page, the
     * dual-recording help, RoadEyes' add-camera guide, and the live preview guide, which nothing
     * opens any more, by its own Intent (its demo too runs again after a pause).
     */
    @Test
    public void guideAndHelpScreensStepThroughConnecting() throws Exception {
        // Pulsing markers: frames (the pages' layout too) come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        GuideActivityV2 guide = StandInEnv.open(GuideActivityV2.class, new Intent(app, GuideActivityV2.class));
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        step(100);
        TextView tip = guide.findViewById(R.id.connect_device_tip);
        View account = guide.findViewById(R.id.connect_device_account_tip);
        for (int visit = 0; visit < 2; visit++) {
            assertEquals(guide.getString(R.string.guide_tip_connect_device_click), tip.getText().toString());
            assertEquals(View.GONE, account.getVisibility());
            step(2100);
            assertEquals(guide.getString(R.string.guide_tip_connect_device_wifi), tip.getText().toString());
            assertEquals(View.VISIBLE, account.getVisibility());
            tap(guide.findViewById(R.id.guide_next));
            step(100);
            assertEquals(1, pager.getCurrentItem());
            assertTrue(guide.findViewById(R.id.guide_img_finger).isShown());
            // The user swipes back to the connect steps.
            pager.setCurrentItem(0);
            step(100);
        }

        DoubleCamerasLinkHelpActivity dual = StandInEnv.open(DoubleCamerasLinkHelpActivity.class,
                new Intent(app, DoubleCamerasLinkHelpActivity.class));
        step(100); // a frame lays the screen out
        assertEquals(MessageFormat.format(dual.getString(R.string.double_camera_tip_help_text), 5),
                ((TextView) dual.findViewById(R.id.tip_help_text)).getText().toString());
        tap(dual.findViewById(R.id.btn_link_confirm));
        assertTrue(dual.isFinishing());

        AddDeviceIntroActivityRE intro = StandInEnv.open(AddDeviceIntroActivityRE.class,
                new Intent(app, AddDeviceIntroActivityRE.class));
        step(100); // a frame lays the screen out
        assertEquals(intro.getString(R.string.camera_guide_2_big),
                ((TextView) intro.findViewById(R.id.tv_tip_big)).getText().toString());
        tap(intro.findViewById(R.id.tv_close));
        assertTrue(intro.isFinishing());

        PreviewGuideActivity preview = StandInEnv.open(PreviewGuideActivity.class, new Intent(app, PreviewGuideActivity.class)
                .putExtra("extra_uuid", "uuid1").putExtra("extra_bssid", bssid));
        step(100);
        tap(preview.findViewById(R.id.next));
        assertTrue(preview.findViewById(R.id.cover_layout).isShown());
        TimeCropSeekBar bar = preview.findViewById(R.id.crop_seekbar_lay);
        int full = bar.getProgress();
        step(1000);
        assertTrue(bar.getProgress() < full);
        // Away and back: the demo returns to its start and runs again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(preview);
        assertEquals(full, bar.getProgress());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(preview);
        step(1000);
        assertTrue(bar.getProgress() < full);
        tap(preview.findViewById(R.id.next));
        Intent live = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("uuid1", live.getStringExtra("extra_uuid"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void cameraListShowsTheCameraAndWhenItGoesOffline() throws Exception {
        Device dev = StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> dev.isConnected, 20000));
        CameraListActivity list = StandInEnv.open(CameraListActivity.class, null);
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
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the search as the main screen does and waits until its scan lists the camera. */
    private DeviceSearchActivity openSearch() throws Exception {
        DeviceSearchActivity search = StandInEnv.open(DeviceSearchActivity.class, new Intent(app, DeviceSearchActivity.class));
        ListView devs = search.findViewById(R.id.devs_list);
        // The search's own scan ends with its wait dialog closed.
        assertTrue(StandInEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing(), 40000));
        assertEquals(1, devs.getAdapter().getCount());
        assertEquals(VerConstant.getShowWifiName(ssid, null),
                ((TextView) search.findViewById(R.id.curr_dev_text)).getText().toString());
        return search;
    }

    /** Types the password and confirms, then answers the join. */
    private void connectWith(DeviceSearchActivity search, String password) throws Exception {
        confirmPassword(search, password);
        answerJoin();
    }

    private static void confirmPassword(DeviceSearchActivity search, String password) {
        ((EditText) search.findViewById(R.id.pwd_input)).setText(password);
        tap(search.findViewById(R.id.confirm_button));
    }

    /**
     * The phone's Wi-Fi joins the camera's network only with the camera's password, and otherwise
     * reports the failed authentication as Android does.
     */
    private void answerJoin() throws Exception {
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
            // The search's connect task gives up and tells the screen.
            assertTrue(StandInEnv.waitFor(StandInEnv::asyncTasksEnded, 40000));
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the clock in frame-sized slices: with paused frames, the layout comes only so. */
    private static void step(long ms) {
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }
}
