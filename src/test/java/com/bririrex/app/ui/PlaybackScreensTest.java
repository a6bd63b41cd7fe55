package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.ui.activity.GuideActivityV2;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.car.DevFilePlayerForActivity;
import com.bririrex.app.ui.handlerbean.PlaybackGuideHandler;
import com.bririrex.app.ui.player.LiveMediaCtrller;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playback of the stand-in camera's recordings by time, from live view, and of one recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveScreensTest.ShownSurface.class)
public class PlaybackScreensTest {
    private AppLib lib;
    /**
     * Set by connect or connectCamera; its devUuid forms the playback guide's flag key.
     */
    private Device dev;

    @Before
    public void setUp() {
        // The phone's media player (Robolectric's stand-in) opens the camera's files as a minute of video.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        lib = LiveScreensTest.startLive();
    }

    @After
    public void tearDown() {
        // Undoes what the discontinuous-recording test sets, on every test.
        StandInEnv.camera.setSetting("continuous_recording", "on");
        GlobalConfig.appMode = GlobalConfig.APP_MODE.Volvo_PekSunny;
        StandInEnv.tearDown();
    }

    private void connect() throws InterruptedException {
        dev = StandInEnv.connectCamera(lib);
        // Later steps read recordings by index, so the list must be filled first (up to 10 s).
        assertTrue(StandInEnv.waitFor(() -> !lib.liveMgr.getDevVideoFiles(dev).isEmpty(), 10000));
    }

    /** Live view as the cameras tab opens it, its picture on screen; the playback guide seen already unless asked. */
    private LivePlayerActivity watch(boolean guideSeen) throws InterruptedException {
        // The key is the guide flag joined with the camera's uuid plus "_tagboolean"; true means
        // the guide will not cover live view.
        VParams.putParam(String.format("%s_tagboolean", PlaybackGuideHandler.guideFlag + dev.devUuid), guideSeen);
        return LiveScreensTest.watch(dev);
    }

    private static TimeSeekbar timeBar(LivePlayerActivity a) {
        return a.findViewById(R.id.control_surface_view).findViewById(R.id.timeseek_bar);
    }

    /** The user drags the time bar's thumb to the progress and lets go. */
    private static void drag(TimeSeekbar bar, int progress) {
        // The listener is read from SeekBar's private field and called in the order of a real
        // drag: start, progress with fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void timeBarHoldsTheRecordingsAndDraggingPlaysFromThatMoment() throws Exception {
        // Firmware before 3.0.2.0 makes no thumbnails: letting go of the bar plays at once. (With
        // thumbnails the cover flow's scrolling never settles under Robolectric's paused clock.)
        Object version = StandInEnv.camera.getInfo("version");
        // The version must be set before connecting, and the finally restores it even if connect
        // fails.
        StandInEnv.camera.setInfo("version", "v3.0.1.0");
        try {
            connect();
        } finally {
            StandInEnv.camera.setInfo("version", version);
        }
        LivePlayerActivity a = watch(true);
        TimeSeekbar bar = timeBar(a);
        List<DevFileInfo> files = lib.liveMgr.getDevVideoFiles(dev);
        // Index 1 needs at least two recordings on the camera.
        DevFileInfo second = files.get(1);
        // The bar covers the camera's recordings end to end, one step a second.
        assertTrue(StandInEnv.waitFor(() -> bar.isEnabled() && bar.getMax() > 0, 10000));
        long total = 0;
        for (DevFileInfo f : files) {
            // Recording lengths are summed in seconds, matching one bar step a second.
            total += f.endTime - f.startTime;
        }
        // The tolerance is one step per recording; e.g. three 60 s files give 180, with max + 1
        // allowed between 177 and 183.
        assertEquals(total, bar.getMax() + 1, files.size());
        // Twenty seconds into the second recording.
        int p = bar.getProgressByDate(second.startTime + 20);
        ((LiveMediaCtrller) a.getMediaCtrl()).show();
        assertTrue(bar.isShown()); // in portrait too
        drag(bar, p);
        LiveMediaCtrller ctrl = (LiveMediaCtrller) a.getMediaCtrl();
        // Leaving live mode switches the camera's playmode to "playback" as well.
        assertTrue(StandInEnv.waitFor(() -> ctrl.curLiveMode == LiveMediaCtrller.PLAYBACK_MODE, 20000));
        assertEquals("playback", StandInEnv.camera.getInfo("playmode"));
        assertTrue(StandInEnv.waitFor(() -> LiveScreensTest.player(a).isPlaying(), 20000));
        // The bar's position maps back to the chosen moment within one second.
        assertEquals(second.startTime + 20, bar.getCurDateByProgress(bar.getProgress()), 1);
        // The recording that holds that moment is the one played.
        String played = ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "playbackSwitcher"), "curPlaybackFileUrl");
        // A recording name with ".MP4" removed must appear in the played URL.
        assertTrue(played, played.contains(second.name.replace(".MP4", "")));
    }

    @Test
    public void touchingTheTimeBarWhenTheCameraHoldsNoRecordingSaysSo() throws Exception {
        List<String> removed = new ArrayList<>();
        // Every recording is deleted and its name kept, so the same number can be recorded again
        // afterwards.
        for (String n = StandInEnv.camera.deleteOldestRecording(); n != null; n = StandInEnv.camera.deleteOldestRecording()) {
            removed.add(n);
        }
        try {
            dev = StandInEnv.connectCamera(lib);
            LivePlayerActivity a = watch(true);
            TimeSeekbar bar = timeBar(a);
            // With no recordings the bar is disabled.
            assertTrue(!bar.isEnabled());
            long now = SystemClock.uptimeMillis();
            // A raw touch at (10, 5) reaches the disabled bar; idling the main looper lets the
            // toast post.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
            ShadowLooper.idleMainLooper();
            assertEquals(a.getString(R.string.camera_no_playback_files_tip), ShadowToast.getTextOfLatestToast());
        } finally {
            for (int i = 0; i < removed.size(); i++) {
                // One 60 s recording per deleted file restores the count, though not the names.
                StandInEnv.camera.finishRecording(60);
            }
        }
    }

    @Test
    public void playbackGuideShowsOnTheFirstStartOnly() throws Exception {
        // With this flag false, MainActivity's setup starts GuideActivityV2.
        VParams.putParam("show_guide_v2_tagboolean", false);
        Shadows.shadowOf(VApplication.getApplication()).grantPermissions(StorageMgr.permissions);
        // Set up with storage permissions already granted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent guide = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GuideActivityV2.class.getName(), guide.getComponent().getClassName());
        GuideActivityV2 g = StandInEnv.open(GuideActivityV2.class, guide);
        tap(g.findViewById(R.id.guide_next));
        // Two taps on next reach page index 2, the playback page.
        tap(g.findViewById(R.id.guide_next));
        // Advances 1000 ms of frames so the page animations finish.
        StandInEnv.frames(g, 1000); // the pages slide in
        // The playback page: dragging the time bar over a day of sample recordings.
        assertEquals(2, ((ViewPager) g.findViewById(R.id.guide_pager)).getCurrentItem());
        TimeCropSeekBar bar = g.findViewById(R.id.crop_seekbar_lay);
        assertTrue(bar.isShown());
        assertTrue(bar.isEnabled()); // it holds the sample recordings
        // "Got it" must finish the guide activity.
        tap(g.findViewById(R.id.tv_guide_known));
        assertTrue(g.isFinishing());
        // Started again, the app goes on without the guide.
        main.pause().stop().destroy();
        assertNull(Shadows.shadowOf(StandInEnv.open(MainActivity.class, null)).getNextStartedActivity());
    }

    @Test
    public void cameraNotRecordingContinuouslyIsToldInLiveView() throws Exception {
        StandInEnv.camera.setSetting("continuous_recording", "off");
        connect();
        // The tip flag is set while connecting, with continuous recording off.
        assertTrue(dev.showDiscontinuousRecordingTip);
        // The playback guide (of the builds other than this Volvo one) comes first, over the
        // screen; the tip waits until it is gone.
        GlobalConfig.appMode = GlobalConfig.APP_MODE.BelteTix;
        // false leaves the guide unseen, so its overlay covers live view.
        LivePlayerActivity a = watch(false);
        View decor = a.getWindow().getDecorView();
        assertTrue(decor.findViewById(R.id.tv_guide_next).isShown());
        // No dialog may show while the guide covers the screen.
        assertNull(ShadowDialog.getLatestDialog());
        tap(decor.findViewById(R.id.tv_guide_next));
        View known = decor.findViewById(R.id.tv_guide_known);
        // "Got it" shows once the finger has slid across once (2 s).
        for (int i = 0; i < 10 && !known.isShown(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        tap(known);
        ShadowLooper.idleMainLooper();
        // The overlay is removed from the window.
        assertNull(decor.findViewById(R.id.tv_guide_known));
        // Dismissing the guide stores true under the camera's flag key.
        assertEquals(Boolean.TRUE, VParams.getParam(String.format("%s_tagboolean", PlaybackGuideHandler.guideFlag + dev.devUuid), false));
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        assertNotNull(dlg);
        assertTrue(dlg.isShowing());
        // Only then does the dialog show, carrying the forced-switch tip.
        assertTrue(AppStart.texts(dlg.getWindow().getDecorView())
                .contains(VApplication.getContext().getString(R.string.tip_discontinuous_recording_force_switch)));
    }

    @Test
    public void oneRecordingPlaysInTheFilePlayer() throws Exception {
        connect();
        DevFileInfo info = lib.liveMgr.getDevVideoFiles(dev).get(0);
        VVideo video = new VVideo(info.name, dev);
        // The video's remote URL is the camera's playback URL for that file.
        video.remoteUrl = dev.getPlayBackFileUrl(info.name);
        // The player reads its files from this static list, and the intent selects position 0.
        DevFilePlayerForActivity.setDevFileList(Collections.<VBaseFile>singletonList(video));
        Intent intent = new Intent(VApplication.getContext(), DevFilePlayerForActivity.class);
        intent.putExtra(DevFilePlayerForActivity.PAGER_POSITION, 0);
        DevFilePlayerForActivity a = StandInEnv.open(DevFilePlayerForActivity.class, intent);
        // A one-slot array lets the polling lambda keep the player it found.
        AbsMediaPlayerLib[] player = {null};
        // Polls up to 20 s until the private player field is set and playing.
        assertTrue(StandInEnv.waitFor(() -> (player[0] = ReflectionHelpers.getField(a, "mediaPlayerLib")) != null
                && player[0].isPlaying(), 20000));
        // The player's title shows the recording's file name.
        assertEquals(info.name, ((TextView) a.findViewById(R.id.control_surface_view).findViewById(R.id.player_video_title)).getText().toString());
    }
}
