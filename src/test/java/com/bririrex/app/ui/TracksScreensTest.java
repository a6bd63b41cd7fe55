package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.tap;
import static com.bririrex.app.sdk.StandInEnv.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.ui.activity.MapOfflineActivity;
import com.bririrex.app.ui.activity.MyJourneyActivity;
import com.bririrex.app.ui.activity.ShareEditActivity;
import com.bririrex.app.ui.activity.TrackDetailSnapshotActivity;
import com.bririrex.app.ui.activity.TraceDetailActivity;
import com.bririrex.app.ui.activity.TracksActivity;
import com.bririrex.app.ui.widget.VMapView;
import com.fennera.peksunny.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;

/**
 * The track screens against the stand-in camera: the tracks the engine builds from the camera's
 * GPS track files, listed and drawn on the map, the track picture saved and shared, the offline
 * maps.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksScreensTest {
    /**
     * Engine handle set in setUp and shared by trackFromCamera and the tests that read its
     * managers (devMgr, userMgr, localResMgr).
     */
    private AppLib lib;

    @Before
    public void setUp() {
        // Assigned before each test, so every test and helper reads the engine of its own setUp.
        lib = StandInEnv.startScreens();
        StandInEnv.catchCrashes();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    /**
     * Thin alias of StandInEnv.open; tests pass null as the intent for screens that need no
     * extras.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return StandInEnv.open(cls, intent);
    }

    @Test
    public void journeyListsTheCameraTrackAndShowsThePickedOneOnTheMap() throws Exception {
        Resfrag story = trackFromCamera();
        MotionTrack track = story.track;
        MyJourneyActivity list = start(MyJourneyActivity.class, null);
        ListView lv = list.findViewById(R.id.track_list_view);
        // One row, since trackFromCamera stores exactly the one story asserted here.
        assertEquals(1, lv.getAdapter().getCount());
        // The row is built straight from the adapter with a null convertView, so no layout pass is
        // needed; the stats text is passed as the assertion message to show what the row held on
        // failure.
        String stats = ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text2)).getText().toString();
        assertTrue(stats, stats.startsWith(MapUtils.formatMileage(track.totalMileage)));

        tapRow(lv, 0);
        // The tap only records the intent it would start; the detail screen is opened from it by
        // hand just below.
        Intent picked = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(TraceDetailActivity.class.getName(), picked.getComponent().getClassName());
        TraceDetailActivity detail = start(TraceDetailActivity.class, picked);
        assertEquals(MapUtils.formatMileage(track.totalMileage), text(detail, R.id.total_odograph_text));
        // The L suffix makes totalTime * 1000 a long product, so a large totalTime cannot overflow
        // int before formatDurationTime gets it.
        assertEquals(TimeUtils.formatDurationTime(track.totalTime * 1000L), text(detail, R.id.total_run_text));
        // The route as a line from the track file's first point to its last, each end marked.
        List<?> onMap = (List<?>) ((VMapView) detail.findViewById(R.id.map_view)).getAdapter().getMap();
        // The overlays appear after the map is drawn, so the test polls for up to 10000 ms until
        // there are three: the route line and its two end markers.
        assertTrue(StandInEnv.waitFor(() -> onMap.size() == 3, 10000));
        // Expected points come from the track's own GPS data file, put through the same two
        // MapUtils steps used for the map.
        List<LatLng> points = MapUtils.getGGLatlng(MapUtils.getLatlngs(new File(track.gpsDataPath)));
        assertEquals(180, ((Polyline) onMap.get(0)).getPoints().size());
        assertEquals(points.get(0), ((Marker) onMap.get(1)).getPosition());
        // With 180 points on the line, index 179 is the last one, where the end marker must sit.
        assertEquals(points.get(179), ((Marker) onMap.get(2)).getPosition());
    }

    @Test
    public void trackListDrawsEachTrackAndAPickedOneGoesToTheShareEditor() throws Exception {
        Resfrag story = trackFromCamera();
        // The Google-map build draws the row maps (the other build's map is left out).
        GlobalConfig.IS_GOOGLE_MAP = true;
        try {
            TracksActivity list = start(TracksActivity.class, null);
            ListView lv = list.findViewById(R.id.track_list_view);
            assertEquals(1, lv.getAdapter().getCount());
            // With a single item, the first laid-out child is that track's row.
            View row = lv.getChildAt(0);
            assertEquals(MapUtils.formatMileage(story.track.totalMileage), text(row, R.id.total_odograph_text));
            assertEquals(TimeUtils.formatDurationTime(story.track.totalTime * 1000L), text(row, R.id.total_run_text));
            List<?> onMap = (List<?>) ((VMapView) row.findViewById(R.id.map_view)).getAdapter().getMap();
            assertTrue(StandInEnv.waitFor(() -> onMap.size() == 3, 10000));
            assertTrue(onMap.get(0) instanceof Polyline && onMap.get(1) instanceof Marker && onMap.get(2) instanceof Marker);

            // Sharing needs a signed-in user.
            StandInEnv.server.addAccount("tracker", "pw", "Tracker");
            // logon returns 0 for a successful sign-in, and the share tap below depends on it.
            assertEquals(0, lib.userMgr.logon("tracker", "pw"));
            tap(row);
            Intent share = Shadows.shadowOf(list).getNextStartedActivity();
            assertEquals(ShareEditActivity.class.getName(), share.getComponent().getClassName());
            // The story travels to the editor as a Parcelable; only its id is compared, not the
            // whole object.
            assertEquals(story.id, ((Resfrag) share.getParcelableExtra("extra_resfrag")).id);
            assertTrue(list.isFinishing());
        } finally {
            // Restored even when an assertion fails, so later tests see the flag false.
            GlobalConfig.IS_GOOGLE_MAP = false;
        }
    }

    @Test
    public void noTracksSaysSo() {
        MyJourneyActivity list = start(MyJourneyActivity.class, null);
        assertEquals(0, ((ListView) list.findViewById(R.id.track_list_view)).getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        // View.findViewById returns the view itself when its own id matches, so the empty view is
        // read directly as the TextView.
        assertEquals(list.getString(R.string.track_list_empty), text(list.findViewById(R.id.empty), R.id.empty));
    }

    @Test
    public void snapshotIsSavedIntoTheAlbumOnceAndShared() throws Exception {
        File cache = new File(StorageMgr.CACHE_PATH_TRACK, "snapshot.png");
        cache.getParentFile().mkdirs();
        // A 40x30 bitmap, saved as PNG, stands as the snapshot the screen is given through
        // BITMAP_CACHE_PATH.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cache)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String local = StorageMgr.TRUNK_PATH_ROOT + StorageMgr.TRUNK_SON_IMAGE_NAME + "track_snapshot.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDetailSnapshotActivity.class)
                .putExtra(TrackDetailSnapshotActivity.BITMAP_CACHE_PATH, cache.getPath())
                .putExtra(TrackDetailSnapshotActivity.BITMAP_SAVE_LOCAL_URL, local);
        TrackDetailSnapshotActivity a = start(TrackDetailSnapshotActivity.class, intent);

        tap(a.findViewById(R.id.tv_save));
        // The toast is posted on the main looper, so it is drained before the text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(MessageFormat.format(a.getString(R.string.comm_param_save), local), ShadowToast.getTextOfLatestToast());
        // The saved picture must be a byte-for-byte copy of the cached PNG.
        assertArrayEquals(Files.readAllBytes(cache.toPath()), Files.readAllBytes(new File(local).toPath()));
        List<VImage> inAlbum = lib.localResMgr.imageDao.queryAll();
        assertEquals(1, inAlbum.size());
        assertEquals(local, inAlbum.get(0).localUrl);
        // A second save finds the picture there and says so.
        tap(a.findViewById(R.id.tv_save));
        ShadowLooper.idleMainLooper();
        // Still one record after the second save, so saving the same path twice adds no duplicate
        // image.
        assertEquals(1, lib.localResMgr.imageDao.queryAll().size());
        assertEquals(MessageFormat.format(a.getString(R.string.comm_param_exist), "track_snapshot.png"),
                ShadowToast.getTextOfLatestToast());

        tap(a.findViewById(R.id.tv_share));
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + local), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void offlineMapsListsTheMapsAndTheDownloadedOnes() {
        MapOfflineActivity a = start(MapOfflineActivity.class, null);
        TabLayout tabs = a.findViewById(R.id.offline_tab_title);
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.offline_all_layout).getVisibility());
        tabs.getTabAt(1).select();
        // Picking the second tab hides the all-maps layout and shows the downloaded one.
        assertEquals(View.GONE, a.findViewById(R.id.offline_all_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.offline_downloaded_layout).getVisibility());
        // No map is downloaded: the tab says so.
        assertEquals(0, ((ListView) a.findViewById(R.id.downloaded_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * Two overloads: one looks up the id in the whole activity, the other only under the given
     * view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The camera tells of a new GPS track file; the engine downloads it and keeps it as a story. */
    private Resfrag trackFromCamera() throws Exception {
        StandInEnv.connectCamera(lib);
        assertTrue(StandInEnv.waitFor(() -> lib.devMgr.getCurConnectDev() != null, 20000));
        File cameraTrack = null;
        // When several files match GpsTrack.NAME_PATTERN, the last one in listFiles order is kept.
        for (File f : StandInEnv.camera.getFolder().listFiles()) {
            if (GpsTrack.NAME_PATTERN.matcher(f.getName()).matches()) {
                cameraTrack = f;
            }
        }
        // The event's JSON carries the file's name and byte length, which the engine uses to fetch
        // it.
        StandInEnv.camera.pushEvent("MSG_AddGpxFile", new JSONObject().put("name", cameraTrack.getName())
                .put("size", cameraTrack.length()).toString());
        // A new DAO on the engine's context reads the stories the engine has stored.
        LocResFragDao stories = new LocResFragDao(lib.appContext);
        assertTrue(StandInEnv.waitFor(() -> !stories.queryAll().isEmpty(), 20000));
        // The first stored story is returned; the tests expect only this one to exist.
        return stories.queryAll().get(0);
    }
}
