package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.scrollTo;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.ui.CameraAlbumScreensTest.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.sharedata.VParams;
import standin.server.StandinServer;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerbean.AlbumPathHolder;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The local album on files downloaded from the stand-in camera: the player (LocalPlayerActivity
 * with LocalMediaCtrller) and its sport watermark, crop and report screens; the photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CropScreensTest.ValidSurface.class)
public class LocalAlbumScreensTest {
    private AppLib lib;
    private Device dev;
    private List<VBaseFile> files;

    @Before
    public void setUp() throws Exception {
        // Same start-up as the camera album tests, whose timeout T is also used here.
        lib = CameraAlbumScreensTest.boot();
        dev = StandInEnv.connectCamera(lib);
        // Registration must come after the download, since it needs each file's local path.
        files = CameraAlbumScreensTest.downloaded(lib, dev, "_30.MP4", "_30.MP4", ".JPG", ".JPG");
        knownToTheMediaPlayer();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    /** Android's MediaPlayer under Robolectric plays the clips it is told of: 30 s each. */
    private void knownToTheMediaPlayer() {
        for (VBaseFile f : files) {
            // MediaInfo takes the duration, 30000 ms, and a preparation delay of 0; the photos are
            // registered as well because the loop covers all files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.localUrl), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    /** The player as the album opens it: the downloaded clips' paths in AlbumPathHolder, the position. */
    private LocalPlayerActivity play(int pos) {
        // Always both clips, so "next" from position 0 leads to clip 1.
        AlbumPathHolder.getInstance().setAlbumPathArray(new String[]{files.get(0).localUrl, files.get(1).localUrl});
        Intent intent = new Intent(VApplication.getContext(), LocalPlayerActivity.class);
        intent.putExtra("position", pos);
        return StandInEnv.open(LocalPlayerActivity.class, intent);
    }

    private static AbsMediaPlayerLib.PLAYER_STATUS status(LocalPlayerActivity a) {
        // Null before the screen has made its player, in which case no status is returned.
        AbsMediaPlayerLib player = org.robolectric.util.ReflectionHelpers.getField(a, "mediaPlayerLib");
        return player == null ? null : player.getStatus();
    }

    @Test
    public void aDownloadedClipPlaysAndItsControlsPauseSeekStepAndGoFullScreen() throws Exception {
        LocalPlayerActivity a = play(0);
        assertTrue(StandInEnv.waitFor(() -> status(a) == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING, T));

        tap(a.findViewById(R.id.pause));
        assertTrue(StandInEnv.waitFor(() -> status(a) == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE, T));

        // The user drags the seek bar to the middle.
        SeekBar seek = a.findViewById(R.id.timeseek_bar);
        // The drag is replayed by calling the bar's own listener in the order of a real touch:
        // start, change, stop.
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(seek.getMax() / 2);
        drag.onProgressChanged(seek, seek.getMax() / 2, true);
        drag.onStopTrackingTouch(seek);
        ShadowLooper.idleMainLooper();
        AbsMediaPlayerLib player = org.robolectric.util.ReflectionHelpers.getField(a, "mediaPlayerLib");
        // Half of the bar on a 30000 ms clip: 15000 ms, give or take 1000.
        assertEquals(15000, player.getCurTime(), 1000);

        // Full screen fills the width; the next clip plays after "next".
        boolean full = (Boolean) VParams.getParam("app_is_flow_control_first_tagboolean", false);
        // Scrolled into view first so the tap reaches it.
        scrollTo(a.findViewById(R.id.full_srceen_adater_img));
        tap(a.findViewById(R.id.full_srceen_adater_img));
        assertEquals(!full, VParams.getParam("app_is_flow_control_first_tagboolean", false));
        tap(a.findViewById(R.id.ffwd));
        // The controller's path must end with clip 1's name and the player must be playing again.
        assertTrue(StandInEnv.waitFor(() -> a.getMediaCtrl().videoPath.endsWith(files.get(1).name)
                && status(a) == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING, T));
    }

    @Test
    public void theSportWatermarkShowsWhereTheClipHasTrackData() throws Exception {
        // The clip's sport file, as a crop download leaves it: the camera's GPS track lines.
        File track = null;
        // Takes the last GPS_ file in the listing of the camera's folder.
        for (File f : StandInEnv.camera.getFolder().listFiles()) {
            if (f.getName().startsWith("GPS_")) {
                track = f;
            }
        }
        // Directory, the NAME_NORMAL prefix, clip 1's name without its extension, then the suffix;
        // only clip 1 gets a sport file.
        File sport = new File(StorageMgr.getExtTrackSportDir() + SportUtils.NAME_NORMAL
                + SportUtils.getVideoNameNoExByPath(files.get(1).localUrl) + SportUtils.NAME_SUFFIX);
        sport.getParentFile().mkdirs();
        // The first 30 lines of the track are written.
        Files.write(sport.toPath(), Files.readAllLines(track.toPath()).subList(0, 30));

        LocalPlayerActivity plain = play(0);
        // Its sport data looked for (finding none) and the answer given to the screen.
        assertTrue(StandInEnv.waitFor(() -> StandInEnv.threads("sport_anly") == 0, T));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, plain.findViewById(R.id.sr_add_btn).getVisibility());

        LocalPlayerActivity withTrack = play(1);
        assertTrue(StandInEnv.waitFor(() -> withTrack.findViewById(R.id.sr_add_btn).getVisibility() == View.VISIBLE, T));
        assertEquals(View.VISIBLE, withTrack.findViewById(R.id.sport_view_lay).getVisibility());
    }

    @Test
    public void fromThePlayerTheCropAndReportScreensOpenWithTheFile() throws Exception {
        StandinServer.Account me = StandInEnv.server.addAccount("local" + System.nanoTime(), "pw", "Local");
        // The crop and report menus are tried with a logged-in user.
        assertEquals(0, lib.userMgr.logon(me.loginName, "pw"));
        LocalPlayerActivity a = play(0);
        scrollTo(a.findViewById(R.id.more_menu));
        tap(a.findViewById(R.id.more_menu));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        // The filter item in the bottom menu opens the crop screen.
        tap(CameraAlbumScreensTest.bottomMenu().findViewById(R.id.more_menu_filter_layout));
        Intent crop = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ShareVideoCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the played clip as the first entry of all_res_list.
        assertEquals(files.get(0).localUrl, crop.getStringArrayExtra("all_res_list")[0]);

        // A report of a clip over 20 s goes through the crop screen, flagged for the report. The
        // menu hid the controls: the user taps the picture (above its play button) to bring them back.
        android.graphics.Rect pic = AppStart.onScreen(a.findViewById(R.id.surface_view_lay));
        long t = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, pic.centerX(), pic.top + 10, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, pic.centerX(), pic.top + 10, 0));
        scrollTo(a.findViewById(R.id.more_menu));
        tap(a.findViewById(R.id.more_menu));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(CameraAlbumScreensTest.bottomMenu().findViewById(R.id.more_menu_report_layout));
        Intent report = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ShareVideoCropActivity.class.getName(), report.getComponent().getClassName());
        // The flag marks the crop as part of a report.
        assertTrue(report.getBooleanExtra("is_from_SharingExposureSelectActivity", false));
        assertEquals(files.get(0).localUrl, report.getStringArrayExtra("all_res_list")[0]);
    }

    @Test
    public void aClipThatIsGoneSaysSoAndThePlayerCloses() throws Exception {
        // Deleted before the player opens, so the player finds the file missing.
        assertTrue(new File(files.get(0).localUrl).delete());
        LocalPlayerActivity a = play(0);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.album_con_deleted_file), ShadowToast.getTextOfLatestToast());
        // The player closes itself after the toast.
        assertTrue(a.isFinishing());
    }

    @Test
    public void photosPageInTheViewerAndAreSharedOrDeleted() throws Exception {
        Intent intent = new Intent(VApplication.getContext(), ImagePagerActivity.class);
        AlbumPathHolder.getInstance().setAlbumPathArray(new String[]{files.get(2).localUrl, files.get(3).localUrl});
        // Page index 1 is the second photo, hence "2/2".
        intent.putExtra("img_pos", 1);
        ImagePagerActivity a = StandInEnv.open(ImagePagerActivity.class, intent);
        assertEquals("2/2", a.getSupportActionBar().getTitle().toString());
        // Each page shows its photo.
        ViewGroup vp = a.findViewById(R.id.pager);
        assertTrue(vp.getChildCount() > 0);
        for (int i = 0; i < vp.getChildCount(); i++) {
            // Each child of the pager is expected to be an ImageView holding a decoded bitmap.
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) vp.getChildAt(i)).getDrawable();
            assertTrue(d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null);
        }

        tap(a.findViewById(R.id.img_ctrl_share));
        // The started intent carries the send intent in EXTRA_INTENT.
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the photo on the current page, index 3.
        assertEquals(Uri.fromFile(new File(files.get(3).localUrl)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleted once confirmed: gone from the phone and the album, the viewer left with one page.
        tap(a.findViewById(R.id.img_ctrl_delete));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        ShadowLooper.idleMainLooper();
        assertFalse(new File(files.get(3).localUrl).exists());
        // The album's record is kept with its deleted flag set.
        assertTrue(lib.localResMgr.imageDao.queryByFilePath(files.get(3).localUrl, false).isDeleted);
        assertEquals("1/1", a.getSupportActionBar().getTitle().toString());
        // The viewer reports RESULT_OK to its caller after the delete.
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
    }
}
