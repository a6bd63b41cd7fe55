package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertArrayEquals;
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.fragment.MineFragment;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
        StandInEnv.camera.setSetting("record_status", "on");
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
        tap(((ViewGroup) main.tabs.getChildAt(0)).getChildAt(1));
        assertEquals(1, pager.getCurrentItem());
        // A swipe to the mine page: the strip marks its third tab, and only that one, in the selected colour.
        pager.setCurrentItem(2);
        ViewGroup strip = (ViewGroup) main.tabs.getChildAt(0);
        int selected = main.getColor(R.color.widget_home_pager_tab_text_select_color_2);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2, ((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1)).getCurrentTextColor() == selected);
        }
    }

    @Test
    public void declinedTermsCloseTheSplashBeforeTheEngineStarts() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity splash = controller.get();
        Dialog terms = ShadowDialog.getLatestDialog();
        tap(terms.findViewById(R.id.cancel_btn));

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

    /**
     * The "+" of the cameras tab on Android 10 and later: the Wi-Fi settings, where the user joins
     * the camera's Wi-Fi; back in the app the tab finds and adds that camera. Removed from its
     * row, the camera is added again when the user comes back while the phone is still on its
     * Wi-Fi, as the tab's resume connects the camera of the phone's Wi-Fi.
     */
    @Test
    public void plusLeadsToTheWifiSettingsAndTheCameraOnThatWifiIsAddedAndRemoved() throws Exception {
        Shadows.shadowOf(app).grantPermissions(StorageMgr.allPermissions);
        MainActivity main = (MainActivity) (front = AppStart.launch(180000, false)).get();
        AppLib lib = AppLib.getInstance();
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        tap(main.getSupportActionBar().getCustomView().findViewById(R.id.common));
        Dialog go = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.tips_go_setting_wifi_dialog_conent),
                ((TextView) go.findViewById(R.id.info_text)).getText().toString());
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(go.findViewById(R.id.confirm_btn));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(main).getNextStartedActivity().getAction());

        StandInEnv.camera.setEtcAttached(false);
        StandInEnv.camera.setInfo("ssid", "PekSunny_M6Plus_3456");
        StandInEnv.joinWifi("PekSunny_M6Plus_3456", (String) StandInEnv.camera.getInfo("bssid"));
        front.pause().stop().restart().resume();
        StandInEnv.started(main, LivePlayerActivity.class, 40000);
        Device dev = lib.devMgr.getDevs().get(0);
        assertTrue(dev.isConnected);

        tap(main.findViewById(R.id.delete_btn_img));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        assertTrue(lib.devMgr.getDevs().isEmpty());
        assertTrue(lib.devMgr.devDao.queryAll().isEmpty());
        assertTrue(StandInEnv.waitFor(() -> AppStart.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.frame_no_device)), 5000));
        front.pause().stop().restart().resume();
        assertTrue(StandInEnv.waitFor(() -> !lib.devMgr.getDevs().isEmpty(), 40000));
        assertEquals(dev.bssid, lib.devMgr.getDevs().get(0).bssid);
    }

    /**
     * A Novatek camera's row: its album grid shows the camera's photos and a last "more" cell that
     * opens its album. A photo tapped while the camera records is refused with a word, as such a
     * camera's files come down only while it does not record; once live view's record button has
     * stopped it, the tapped photo comes down with the camera's bytes and its cell shows it, and
     * so it does in the album, where a clip chosen comes down as well.
     */
    @Test
    @Config(shadows = LiveScreensTest.ShownSurface.class)
    public void aNovatekCameraRowShowsItsAlbumGridWhoseMoreCellOpensTheAlbum() throws Exception {
        AppLib lib = LiveScreensTest.startLive();
        CameraAlbumScreensTest.installFileProvider();
        // A user who has given the app the storage permission (live view asks for it first).
        Shadows.shadowOf(app).grantPermissions(StorageMgr.permissions);
        StandInEnv.joinWifi("NVT_CARDV", "02:00:00:00:00:01");
        Device dev = StandInEnv.addNovatek(lib);
        MainActivity main = StandInEnv.open(MainActivity.class, new Intent(app, MainActivity.class));
        GridView grid = main.findViewById(R.id.gridview);
        tap(main.findViewById(R.id.album_info_tab));
        assertTrue(StandInEnv.waitFor(() -> grid.getChildCount() > 1 && grid.getChildCount() == grid.getAdapter().getCount(), 20000));
        int more = grid.getChildCount() - 1;
        for (int i = 0; i < more; i++) {
            assertTrue(grid.getChildAt(i).findViewById(R.id.album_lay).isShown());
        }
        assertTrue(grid.getChildAt(more).findViewById(R.id.more_lay).isShown());

        assertTrue(dev.recordInfo.isStarted);
        SimpleDownProgress progress = grid.getChildAt(0).findViewById(R.id.down_progress);
        tapRow(grid, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.not_allow_when_rec), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, progress.getProgress());
        tap(((ListView) main.findViewById(R.id.devices_list)).getChildAt(0).findViewById(R.id.play_btn_img));
        LivePlayerActivity live = StandInEnv.open(LivePlayerActivity.class, StandInEnv.started(main, LivePlayerActivity.class, 5000));
        // The record button is on the full-screen controls.
        live = (LivePlayerActivity) StandInEnv.turn(live, "+land");
        tap(live.findViewById(R.id.control_surface_view).findViewById(R.id.player_menu_rec));
        assertTrue(StandInEnv.waitFor(() -> !dev.recordInfo.isStarted, 10000));
        live.onBackPressed();
        StandInEnv.turn(main, "+port");

        VBaseFile photo = (VBaseFile) grid.getAdapter().getItem(0);
        tapRow(grid, 0);
        assertTrue(StandInEnv.waitFor(() -> photo.isDownFinish && progress.getProgress() == 100, 20000));
        assertArrayEquals(cameraBytes(photo), Files.readAllBytes(new File(photo.localUrl).toPath()));
        ImageView cover = grid.getChildAt(0).findViewById(R.id.file_cover_img);
        assertTrue(StandInEnv.waitFor(() -> cover.getDrawable() != null, 10000));

        tapRow(grid, more);
        Intent album = StandInEnv.started(main, AlbumThumbActivity2New.class, 5000);
        assertEquals(VAlbum.getIdByDevice(dev), album.getIntExtra("file_list_key", -1));
        assertEquals(dev.devUuid, album.getStringExtra("extra_uuid"));
        AlbumThumbActivity2New a = StandInEnv.open(AlbumThumbActivity2New.class, album);
        List<View> cells = CameraAlbumScreensTest.fileCells(a.getWindow().getDecorView(), 6);
        ImageView shot = CameraAlbumScreensTest.cell(cells, photo.name).findViewById(R.id.file_cover_img);
        assertTrue(StandInEnv.waitFor(() -> shot.getDrawable() != null, 10000));
        View clip = CameraAlbumScreensTest.cell(cells, "_30.MP4");
        clip.performLongClick();
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(CameraAlbumScreensTest.bottomMenu().findViewById(R.id.file_down_btn_lay));
        VBaseFile video = CameraAlbumScreensTest.file(clip);
        assertTrue(StandInEnv.waitFor(() -> video.isDownFinish, 20000));
        assertArrayEquals(cameraBytes(video), Files.readAllBytes(new File(video.localUrl).toPath()));
    }

    private static byte[] cameraBytes(VBaseFile f) throws IOException {
        return Files.readAllBytes(new File(StandInEnv.camera.getFolder(), f.name).toPath());
    }

    private static List<Class<?>> fragmentTypes(MainActivity main) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            types.add(f.getClass());
        }
        return types;
    }
}
