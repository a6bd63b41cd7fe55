package com.bririrex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.fragment.MineFragment;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android runs it: VApplication, the launcher SplashActivity (privacy terms,
 * the engine's start) and MainActivity with the tabs its pager adapters choose.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen in front after the start; closed after each test as Android closes the app. */
    private ActivityController<? extends Activity> front;

    @Before
    public void setUp() {
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        if (front != null) {
            front.pause().stop().destroy();
        }
        StandInEnv.camera.setEtcAttached(false);
        StandInEnv.tearDown();
    }

    @Test
    public void theAppStartsFromSplashToMainWithItsTabs() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity main = (MainActivity) (front = AppStart.launch(180000, false)).get();

        assertTrue(VApplication.getApplication().isInited);
        assertTrue(AppLib.getInstance().isInit());
        assertNotNull(VApplication.getApplication().uiMsgHandler);
        assertTrue((Boolean) VParams.getParam("app_privacy_policy_is_agree_tagboolean", Boolean.FALSE));
        // Cameras, album, mine: the three-tab adapter, each page's fragment in place.
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) main.tabs.getChildAt(0)).getChildCount());
        assertTrue(AppStart.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.main_fragment_cameras)));
        assertEquals(List.of(CamerasFragment.class, AlbumFragment2New.class, MineFragment.class), fragmentTypes(main));
        // A tap on the album tab turns the pager to the album.
        ((ViewGroup) main.tabs.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // A swipe to the mine page: the strip marks its third tab, and only that one, selected.
        pager.setCurrentItem(2);
        ViewGroup strip = (ViewGroup) main.tabs.getChildAt(0);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2, strip.getChildAt(i).isSelected());
        }
    }

    @Test
    public void declinedTermsCloseTheSplashBeforeTheEngineStarts() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity splash = controller.get();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.cancel_btn).performClick();

        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertFalse(AppLib.getInstance().isInit());
        assertFalse((Boolean) VParams.getParam("app_privacy_policy_is_agree_tagboolean", Boolean.FALSE));
    }

    @Test
    public void aCameraWithItsEtcUnitGivesMainTheEtcTabs() throws Exception {
        StandInEnv.camera.setEtcAttached(true);
        MainActivity main = (MainActivity) (front = AppStart.launch(180000, false)).get();
        StandInEnv.connectCamera(AppLib.getInstance());

        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(StandInEnv.waitFor(() -> pager.getAdapter().getCount() == 4, 20000));
        assertEquals(4, ((ViewGroup) main.tabs.getChildAt(0)).getChildCount());
        assertEquals(main.getString(R.string.activity_title_etc), pager.getAdapter().getPageTitle(2));
    }

    private static List<Class<?>> fragmentTypes(MainActivity main) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            types.add(f.getClass());
        }
        return types;
    }
}
