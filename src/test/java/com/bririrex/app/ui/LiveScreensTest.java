package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.VMediaController;
import com.bririrex.app.ui.third.nvt.NvtLiveMediaCtrller;
import com.bririrex.app.ui.player.VyLiveMediaCtrller;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandinServer;

/** The cameras tab and live view (LivePlayerActivity as the tab opens it) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveScreensTest.ShownSurface.class)
public class LiveScreensTest {
    private AppLib lib;
    private Device dev;

    @Before
    public void setUp() {
        // Every test starts with the camera already connected.
        lib = startLive();
        dev = StandInEnv.connectCamera(lib);
    }

    /** Crashes kept, live view's ports pointed at the stand-in camera, and the engine and screens started. */
    static AppLib startLive() {
        StandInEnv.catchCrashes();
        NetworkContast.avDataPort = StandInEnv.camera.getLivePort();
        System.setProperty("camera.rtsp.port", String.valueOf(StandInEnv.camera.getRtspPort()));
        return StandInEnv.startScreens();
    }

    @After
    public void tearDown() {
        StandInEnv.camera.detachRearCamera();
        StandInEnv.camera.setInfo("cam_status", 0);
        StandInEnv.tearDown();
    }

    /** A SurfaceView whose surface is valid and keeps the last picture drawn on it (Robolectric's has none). */
    @Implements(SurfaceView.class)
    public static class ShownSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed SurfaceView, kept for its whole life.
         */
        final Screen screen = new Screen();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Always returns the same Screen, so the frames and pictures the player draws can be
            // read back from the view.
            return screen;
        }
    }

    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        final Surface surface = new Surface(new SurfaceTexture(0));
        /**
         * The drawing target behind each canvas, 640 by 360 pixels.
         */
        final Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        /** The last picture drawn. */
        volatile Bitmap shown;
        volatile int frames;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // A fresh canvas on the same bitmap for each lock; only this four-argument drawBitmap
            // overload records what was drawn.
            return new Canvas(screen) {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    shown = bitmap;
                    super.drawBitmap(bitmap, src, dst, paint);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Counts posted frames and does not post anything.
            frames++;
        }
    }

    /** Live view as the cameras tab opens it for the device. */
    static LivePlayerActivity open(Device d) {
        // The intent is built for the device's current connected device, as the tab does.
        return StandInEnv.open(LivePlayerActivity.class, StandInEnv.devIntent(LivePlayerActivity.class, d.getCurConnectDev()));
    }

    static AbsMediaPlayerLib player(LivePlayerActivity a) {
        // Private field read by reflection; it is null until the screen creates its player.
        return ReflectionHelpers.getField(a, "mediaPlayerLib");
    }

    /** Frames the live view has drawn on its picture surface. */
    static int frames(LivePlayerActivity a) {
        return screen(a).frames;
    }

    static Screen screen(LivePlayerActivity a) {
        // The cast only works because ShownSurface is installed through @Config.
        return (Screen) ((FrameSurfaceView) a.findViewById(R.id.surface_view_lay)).getContentView().getHolder();
    }

    /** Opens live view and waits for the camera's picture on screen. */
    static LivePlayerActivity watch(Device d) throws InterruptedException {
        LivePlayerActivity a = open(d);
        // Up to 20 s for a playing player and at least three posted frames, so a single stray draw
        // does not count as a live picture.
        assertTrue("no live picture", StandInEnv.waitFor(() -> player(a) != null && player(a).isPlaying() && frames(a) >= 3, 20000));
        return a;
    }

    private static void click(View root, int containerId, int id) {
        // Looks the id up inside the given control set, since portrait and full-screen controls
        // are separate containers.
        tap(root.findViewById(containerId).findViewById(id));
    }

    @Test
    public void camerasTabShowsTheCameraAndItsPlayButtonOpensLiveView() throws Exception {
        // A user who has seen the app's guide and given it the storage permission.
        VParams.putParam("show_guide_v2_tagboolean", true);
        // Granting the storage permission up front keeps the main screen from asking for it.
        Shadows.shadowOf(VApplication.getApplication()).grantPermissions(StorageMgr.permissions);
        MainActivity main = StandInEnv.open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.devices_list);
        // Waits until the first row has been laid out and one of its texts is the camera's SSID.
        assertTrue(StandInEnv.waitFor(() -> list.getChildCount() > 0
                && AppStart.texts(list.getChildAt(0)).contains(dev.ssid), 10000));
        View play = list.getChildAt(0).findViewById(R.id.play_btn_img);
        tap(play);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), next.getComponent().getClassName());
        // The play button starts live view with the device's uuid and bssid as extras.
        assertEquals(dev.devUuid, next.getStringExtra("extra_uuid"));
        assertEquals(dev.bssid, next.getStringExtra("extra_bssid"));
    }

    @Test
    public void liveViewShowsTheCameraStream() throws Exception {
        LivePlayerActivity a = watch(dev);
        // Opening live view puts the camera into its live play mode.
        assertEquals("live", StandInEnv.camera.getInfo("playmode"));
        assertTrue(((VMediaController) a.getMediaCtrl()) instanceof VyLiveMediaCtrller);
        assertEquals(View.GONE, a.findViewById(R.id.video_loading).getVisibility());
        // The picture drawn is the camera's live picture.
        Bitmap shown = screen(a).shown;
        // The drawn picture is 320 by 180 while the surface is 640 by 360, so the bitmap recorded
        // is the decoded frame, not the surface itself.
        assertEquals(320, shown.getWidth());
        assertEquals(180, shown.getHeight());
    }

    @Test
    public void snapshotIsTakenByTheCameraAndLandsInTheAlbum() throws Exception {
        LivePlayerActivity a = watch(dev);
        // The phone folder that snapshots for this device land in.
        File folder = new File(StorageMgr.getTrunkPath(dev, 0));
        int before = count(folder);
        click(a.getWindow().getDecorView(), R.id.vertical_show_view, R.id.menu_snapshot);
        // Counts only names starting with A_, so other files in the folder do not satisfy the
        // wait.
        assertTrue(StandInEnv.waitFor(() -> count(folder) > before, 20000));
        File photo = newest(folder);
        // A_ followed by 14 digits; because the width is fixed, newest's name comparison orders
        // these names as numbers.
        assertTrue(photo.getName(), photo.getName().matches("A_[0-9]{14}\\.jpg"));
        // The same name exists in the camera's folder, so the photo was taken by the camera and
        // downloaded.
        assertTrue(new File(StandInEnv.camera.getFolder(), photo.getName()).isFile());
        // Polled until the file decodes, since it can still be being written when it first
        // appears.
        assertTrue(StandInEnv.waitFor(() -> BitmapFactory.decodeFile(photo.getPath()) != null, 20000));
    }

    @Test
    public void recordButtonSwitchesTheCamerasRecording() throws Exception {
        LivePlayerActivity a = watch(dev);
        boolean was = dev.recordInfo.isStarted;
        // The record button is on the full-screen controls.
        StandInEnv.turn(a, "+land");
        click(a.getWindow().getDecorView(), R.id.control_surface_view, R.id.player_menu_rec);
        assertTrue(StandInEnv.waitFor(() -> dev.recordInfo.isStarted != was, 10000));
        // The camera's record_status ends up the opposite of the state before the tap.
        assertEquals(was ? "off" : "on", StandInEnv.camera.getSetting("record_status"));
    }

    @Test
    public void switchButtonShowsTheRearLens() throws Exception {
        StandInEnv.camera.attachRearCamera();
        // The rear lens shows up as the slave device once it has connected.
        assertTrue(StandInEnv.waitFor(() -> dev.getSlaveDev() != null && dev.getSlaveDev().isConnected, 10000));
        // The rear lens's stream: the app's port 6202 is the stand-in's rear port here.
        dev.getSlaveDev().avDataPort = StandInEnv.camera.getRearLivePort();
        LivePlayerActivity a = watch(dev);
        click(a.getWindow().getDecorView(), R.id.vertical_show_view, R.id.media_switch_btn);
        assertTrue(StandInEnv.waitFor(() -> dev.getCurOprDev().isPostCamDev(), 10000));
        // Frame count at the switch; the rear stream must post more than three frames beyond it.
        int shown = frames(a);
        int rearPort = StandInEnv.camera.getRearLivePort();
        // The player's port being the rear port proves the player now reads the rear stream.
        assertTrue("rear stream", StandInEnv.waitFor(() -> player(a) != null && player(a).isPlaying()
                && (int) ReflectionHelpers.getField(player(a), "avDataPort") == rearPort && frames(a) > shown + 3, 20000));
    }

    @Test
    public void fullScreenButtonTurnsToLandscape() throws Exception {
        LivePlayerActivity a = watch(dev);
        click(a.getWindow().getDecorView(), R.id.vertical_show_view, R.id.menu_land_new);
        // Full screen is requested as landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void turningThePhoneGoesFullScreenAndBackWithThePlayerGoingOn() throws Exception {
        LivePlayerActivity a = watch(dev);
        // Kept to check that the same player goes on playing after each turn.
        AbsMediaPlayerLib playing = player(a);
        View portraitControls = a.findViewById(R.id.vertical_show_view);
        // Landscape first, then back to portrait.
        for (String turn : new String[] {"+land", "+port"}) {
            // The screen takes the turn itself (its manifest entry): no new screen, no new player.
            assertSame(a, StandInEnv.turn(a, turn));
            // Portrait controls are shown only after the turn to portrait.
            assertEquals(turn.equals("+port"), portraitControls.isShown());
            assertControlsApart(a);
            int shown = frames(a);
            // The player must be the same object and post more than three new frames after each
            // turn.
            assertTrue(StandInEnv.waitFor(() -> player(a) == playing && playing.isPlaying() && frames(a) > shown + 3, 20000));
        }
    }

    @Test
    public void shareTimerShowsOnceAShareStartsAndLosingTheCameraLeavesTheAppRunning() throws Exception {
        VParams.putParam("show_guide_v2_tagboolean", true);
        Shadows.shadowOf(VApplication.getApplication()).grantPermissions(StorageMgr.permissions);
        ListView list = StandInEnv.open(MainActivity.class, null).findViewById(R.id.devices_list);
        LivePlayerActivity a = watch(dev);
        View timer = a.findViewById(R.id.surface_view_lay).findViewById(R.id.frame_vod_time_text);
        assertTrue(StandInEnv.waitFor(() -> list.getChildCount() > 0, 10000));
        View rowTimer = list.getChildAt(0).findViewById(R.id.camera_remote_control_msg_ly);
        // A freshly connected camera shares nothing: no share timer on its row or in live view.
        StandInEnv.waitFor(() -> false, 1500);
        assertFalse(timer.isShown());
        assertFalse(rowTimer.isShown());
        // A share started as the app starts one: at the video cloud, which tells the camera.
        StandinServer.Account acc = StandInEnv.server.addAccount("share" + System.nanoTime(), "pw", "Share");
        // logon returns 0 on success.
        assertEquals(0, lib.userMgr.logon(acc.loginName, "pw"));
        StandInEnv.server.addVodDev(dev.devUuid, "cid1", 1);
        assertEquals(0, lib.vodService.controlTopvdnLive(dev.vodRelativeDev, false));
        // The row is looked up again here because the list may have rebuilt it since rowTimer was
        // taken.
        assertTrue(StandInEnv.waitFor(() -> timer.isShown() && list.getChildAt(0).findViewById(R.id.camera_remote_control_msg_ly).isShown(), 10000));
        // The camera is lost while it shares: live view closes and the share timers tick on
        // harmlessly (tearDown fails on a crash).
        StandInEnv.camera.pushEvent("MSG_PowerDown", "{}");
        assertTrue(StandInEnv.waitFor(a::isFinishing, 10000));
        // Another ignored wait, giving the timers 2.5 s to tick after live view has closed.
        StandInEnv.waitFor(() -> false, 2500);
    }

    @Test
    public void novatekCameraGetsItsOwnControllerAndPlays() throws Exception {
        lib.devMgr.logOutDev(dev);
        StandInEnv.joinWifi("NVT_CARDV", "02:00:00:00:00:01");
        LivePlayerActivity a = watch(StandInEnv.addNovatek(lib));
        assertTrue(a.getMediaCtrl() instanceof NvtLiveMediaCtrller);
    }

    @Test
    public void cameraLostDuringLiveViewIsShownAndLiveViewCloses() throws Exception {
        LivePlayerActivity a = watch(dev);
        StandInEnv.camera.pushEvent("MSG_PowerDown", "{}");
        assertTrue(StandInEnv.waitFor(a::isFinishing, 10000));
        // The toast names the device and says it is disconnected.
        String said = dev.getName() + " is disconnected";
        assertTrue(StandInEnv.waitFor(() -> said.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Whether or not the player object still exists, it must no longer be playing.
        assertFalse(player(a) != null && player(a).isPlaying());
    }

    /** Each button and text of live view's controls that is shown lies on the screen, none over another. */
    private static void assertControlsApart(LivePlayerActivity a) {
        List<View> shown = new ArrayList<View>();
        // Only the full-screen control container is checked, for both orientations.
        leaves(a.findViewById(R.id.control_surface_view), shown);
        View decor = a.getWindow().getDecorView();
        // The decor view's size stands for the screen.
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        for (View v : shown) {
            assertTrue(StandInEnv.name(v) + " off the screen", screen.contains(rect(v)));
            for (View w : shown) {
                // Rect.intersects needs a shared area, so controls whose edges touch still pass; a
                // view is not compared with itself.
                assertTrue(StandInEnv.name(v) + " over " + StandInEnv.name(w), v == w || !Rect.intersects(rect(v), rect(w)));
            }
        }
    }

    /** The shown buttons and texts under the view. */
    private static void leaves(View v, List<View> into) {
        // Groups are only descended into, never added themselves.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                leaves(((ViewGroup) v).getChildAt(i), into);
            }
        } else if (v.isShown() && v.getWidth() > 0 && (v instanceof ImageView || v instanceof TextView)) {
            into.add(v);
        }
    }

    private static Rect rect(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Screen coordinates, so views in different parents can be compared.
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static int count(File folder) {
        // list returns null when the folder does not exist, which counts as 0 photos.
        String[] names = folder.list((d, n) -> n.startsWith("A_"));
        return names == null ? 0 : names.length;
    }

    private static File newest(File folder) {
        File best = null;
        // Keeps the snapshot with the greatest name, which is the latest by the name pattern.
        for (File f : folder.listFiles((d, n) -> n.startsWith("A_"))) {
            if (best == null || f.getName().compareTo(best.getName()) > 0) {
                best = f;
            }
        }
        return best;
    }
}
