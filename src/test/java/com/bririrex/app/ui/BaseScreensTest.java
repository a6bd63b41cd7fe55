/*
 * Tests the screens' shared behaviour in an app that AppStart.launch has brought up as Android
 * would, allowing up to 180 s for the start. Each test keeps the controller it gets back in front,
 * so tearDown can pause, stop and destroy it before StandInEnv.tearDown; setUp calls
 * StandInEnv.catchCrashes before any of that. Engine messages arrive through StandInEnv's camera
 * or a Wi-Fi broadcast, and the tests wait for the dialog or toast these produce. The last test
 * builds MainActivity without the start, to see it hand over to the splash.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screens' base from a running app (started as Android starts it): engine messages that
 * UiMsgHandler turns into dialogs and toasts, a DialogUitls dialog whose buttons call back, and the
 * base activity's way back to the splash when the app is not started.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen in front after the start; closed after each test as Android closes the app. */
    private ActivityController<? extends Activity> front;

    @Before
    public void setUp() {
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        // Null when a test never called AppStart.launch, as in the last test, so nothing is closed
        // then.
        if (front != null) {
            front.pause().stop().destroy();
        }
        StandInEnv.tearDown();
    }

    @Test
    public void theCameraLeavingItsHotspotShowsItsDialog() throws Exception {
        // AppStart.launch throws an AssertionError if the app has not started within 180000 ms; it
        // returns the controller of the screen in front.
        front = AppStart.launch(180000, false);
        StandInEnv.connectCamera(AppLib.getInstance());
        // The payload names the network the camera moved to; the dialog must show that name
        // through R.string.wifi_sta_change.
        StandInEnv.camera.pushEvent("MSG_WiFi_To_Sta", "{\"ssid\":\"HomeNet\"}");

        // Polls for up to 10000 ms for a showing dialog that holds tv_dlg_iov, which tells this
        // dialog apart from any other latest dialog.
        assertTrue(StandInEnv.waitFor(() -> shown(R.id.tv_dlg_iov) != null, 10000));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wifi_sta_change, "HomeNet"),
                ((TextView) dlg.findViewById(R.id.tv_dlg_iov)).getText().toString());
        tap(dlg.findViewById(R.id.btn_dialog_wifi_sta_change));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void joiningAWifiToastsItsName() throws Exception {
        front = AppStart.launch(180000, false);
        StandInEnv.joinWifi("HomeNet", "02:11:22:33:44:55");
        // A connected Wi-Fi NetworkInfo rides on the broadcast as EXTRA_NETWORK_INFO; joinWifi
        // before it supplies the name the toast must show.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));

        String expected = app.getString(R.string.wifi_connetected, "HomeNet");
        // The wait's result is not asserted; if the text never matched, the assertEquals after it
        // reports the latest toast text.
        StandInEnv.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWifiSettingsDialogCallsBackOnReturnAndCancelCloses() throws Exception {
        // The phone's settings app answers the Wi-Fi settings screen.
        ResolveInfo settings = new ResolveInfo();
        // Registering a ResolveInfo for ACTION_WIFI_SETTINGS lets a package-manager lookup of that
        // intent find an activity, under the settings package.
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        ActivityController<? extends Activity> controller = front = AppStart.launch(180000, false);
        MainActivity main = (MainActivity) controller.get();
        AtomicInteger back = new AtomicInteger();

        DialogUitls.showSettingWiFiDialog(main, value -> back.incrementAndGet());
        ShadowLooper.idleMainLooper(); // the dialog is laid out
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        // Confirm starts the settings screen, and the callback has not run yet, since it runs on
        // the return.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(0, back.get());
        // The user comes back from the settings: the callback runs, once.
        controller.pause().stop().restart().resume();
        // A second pause and resume after the return must not run the callback again, so the count
        // stays at 1.
        controller.pause().resume();
        assertEquals(1, back.get());

        DialogUitls.showSettingWiFiDialog(main, value -> back.incrementAndGet());
        ShadowLooper.idleMainLooper(); // the dialog is laid out
        // Cancel on a fresh dialog finishes the main screen without calling the callback, so the
        // count remains 1.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn));
        assertTrue(main.isFinishing());
        assertEquals(1, back.get());
    }

    @Test
    public void aScreenOpenedBeforeTheAppStartedGoesToTheSplash() {
        // Built alone, without AppStart.launch, so VApplication's isInited is still false when
        // create runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VApplication.getApplication().isInited);
    }

    /**
     * Returns the latest dialog only while it shows and holds viewId, and null otherwise, so
     * waitFor can poll on it.
     */
    private static Dialog shown(int viewId) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg != null && dlg.isShowing() && dlg.findViewById(viewId) != null ? dlg : null;
    }
}
