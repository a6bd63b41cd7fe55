/*
 * Exercises the album screens end to end against StandInEnv's camera. setUp copies an extra event
 * photo, dated two days back, into the camera's folder, then boots the engine and screens,
 * installs the FileProvider and connects the camera. Helpers open the camera album with the extras
 * the cameras tab passes, wait for grid cells tagged with AlbumListDisplay.Holder, and download
 * chosen files through the download manager until their database rows report isDownFinish. The
 * tests drive taps, long clicks and the select-mode popup, then check files, rows, toasts, dialogs
 * and started intents. tearDown resets the transfer rate and removes the extra photo before
 * StandInEnv.tearDown.
 */
package com.bririrex.app.ui;

import static com.bririrex.app.sdk.StandInEnv.open;
import static com.bririrex.app.sdk.StandInEnv.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.ui.activity.AlbumMapModeActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.MineCollectActivity;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.AlbumMapModeView;
import com.bririrex.app.ui.handlerview.AlbumUrgentModeView2New;
import com.google.android.gms.maps.model.Marker;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;
import com.fennera.peksunny.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The album screens against the stand-in camera: the camera's album (AlbumThumbActivity2New as the
 * cameras tab opens it), downloads into the phone's album, the album tab (AlbumFragment2New in
 * MainActivity), the map mode and the collection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraAlbumScreensTest {
    /**
     * Wait limit in milliseconds (20 s) for the polls that take T.
     */
    static final long T = 20000;
    private AppLib lib;
    private Device dev;
    /** An event photo of two days ago, besides the camera's own events of today. */
    private File oldPhoto;

    @Before
    public void setUp() throws Exception {
        // The time is now minus 2 * 86400000 ms (two days), formatted as 14 digits yyyyMMddHHmmss,
        // so the name reads G_, then those digits, then .JPG; the G_ prefix is what
        // cameraEventFiles selects on.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        oldPhoto = new File(StandInEnv.camera.getFolder(), "G_" + stamp + ".JPG");
        // Copied from the camera's first full JPG before boot and connectCamera, so it is already
        // in the folder when the camera connects.
        Files.copy(firstCameraFile(".JPG").toPath(), oldPhoto.toPath());
        lib = boot();
        dev = StandInEnv.connectCamera(lib);
    }

    @After
    public void tearDown() {
        // Puts back the transfer rate that the download test lowers, so a later test does not
        // start at the lowered rate.
        StandInEnv.camera.setTransferRate(0);
        oldPhoto.delete();
        StandInEnv.tearDown();
    }

    /** The engine and the app's UI parts as VApplication and SplashActivity start them. */
    static AppLib boot() {
        // setUp runs this before connecting the camera: screens first, then the provider, then
        // crash catching from that point on.
        AppLib lib = StandInEnv.startScreens();
        installFileProvider();
        StandInEnv.catchCrashes();
        return lib;
    }

    /** The FileProvider the manifest needs (authority of FileCompatUtils.getUriForFile, paths R.xml.file_paths). */
    static void installFileProvider() {
        Application app = VApplication.getApplication();
        // Described by hand: the authority, the FileProvider class, the grant flag, and the
        // meta-data key under which FileProvider reads its paths resource.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.peksunny.apps.camera.takephoto.fileprovider";
        info.name = FileProvider.class.getName();
        info.packageName = app.getPackageName();
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        info.applicationInfo = app.getApplicationInfo();
        // Registered with the package manager so the authority resolves, then created with the
        // same info, so content URIs under it (as in the share test) open through this provider.
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    private AlbumThumbActivity2New openCameraAlbum() {
        // The album id is derived from the device; the same id both looks up the title and goes
        // into file_list_key.
        int albumId = VAlbum.getIdByDevice(dev);
        Intent intent = StandInEnv.devIntent(AlbumThumbActivity2New.class, dev);
        intent.putExtra("title_key", lib.localResMgr.getAlbumNameById(albumId));
        intent.putExtra("file_list_key", albumId);
        intent.putExtra("is_from_camerasfragment", true);
        return open(AlbumThumbActivity2New.class, intent);
    }

    /** The grid's cells that show a file, waiting until there are n. */
    static List<View> fileCells(View root, int n) throws InterruptedException {
        // A GridView has children only for the rows it has laid out, so all n cells must fit on
        // screen for the wait to succeed.
        GridView grid = root.findViewById(R.id.gridview);
        List<View> cells = new ArrayList<>();
        StandInEnv.waitFor(() -> {
            // Rebuilt on each poll, so cells from an earlier layout pass do not pile up.
            cells.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Only children tagged with AlbumListDisplay.Holder count; children without that
                // tag are left out.
                if (grid.getChildAt(i).getTag() instanceof AlbumListDisplay.Holder) {
                    cells.add(grid.getChildAt(i));
                }
            }
            return cells.size() >= n;
        }, T);
        // The wait's result is not checked: after T the list may hold fewer than n cells, and the
        // caller's own assertions then fail on it.
        return cells;
    }

    static VBaseFile file(View cell) {
        // The file a cell shows, read from its Holder tag; the tests read its name, localUrl and
        // isDownFinish.
        return ((AlbumListDisplay.Holder) cell.getTag()).file;
    }

    static View cell(List<View> cells, String suffix) {
        for (View c : cells) {
            // Names containing _S_ are passed over, here as in firstCameraFile and downloaded.
            if (file(c).name.endsWith(suffix) && !file(c).name.contains("_S_")) {
                return c;
            }
        }
        // An AssertionError makes a missing file fail the test with the suffix in the message.
        throw new AssertionError("no cell of *" + suffix);
    }

    /** The bottom menu of the select mode (a popup). */
    static View bottomMenu() {
        // Taken from the application's shadow, which records the latest PopupWindow; tests idle
        // the main looper before tapping into it, so it has been laid out.
        return Shadows.shadowOf(VApplication.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<String> cameraEventFiles() {
        List<String> names = new ArrayList<>();
        // The folder is listed at call time, so the photo setUp copied in is included, in whatever
        // order listFiles returns.
        for (File f : StandInEnv.camera.getFolder().listFiles()) {
            if (f.getName().startsWith("G_")) {
                names.add(f.getName());
            }
        }
        return names;
    }

    static File firstCameraFile(String suffix) {
        for (String n : cameraEventFiles()) {
            if (n.endsWith(suffix) && !n.contains("_S_")) {
                return new File(StandInEnv.camera.getFolder(), n);
            }
        }
        throw new AssertionError(suffix);
    }

    /** Downloads the camera's files ending so, as the camera album does, until they are on the phone. */
    static List<VBaseFile> downloaded(AppLib lib, Device dev, String... suffixes) throws InterruptedException {
        int albumId = VAlbum.getIdByDevice(dev);
        List<VBaseFile> all = new ArrayList<>();
        // First waits until the album's image and video rows number at least the camera's G_
        // files, so each file has a row to pick from.
        assertTrue(StandInEnv.waitFor(() -> {
            all.clear();
            all.addAll(lib.localResMgr.imageDao.queryUndownAndDelByAlbumId(albumId));
            all.addAll(lib.localResMgr.videoDao.queryUndownAndDelByAlbumId(albumId));
            return all.size() >= cameraEventFiles().size();
        }, T));
        List<VBaseFile> pick = new ArrayList<>();
        // One pick per suffix, in order: with ".JPG", ".JPG" the second pass skips the photo
        // already picked and takes a different one.
        for (String s : suffixes) {
            for (VBaseFile f : all) {
                if (f.name.endsWith(s) && !f.name.contains("_S_") && !pick.contains(f)) {
                    pick.add(f);
                    break;
                }
            }
        }
        lib.localResMgr.downMgr.download(new ArrayList<>(pick));
        assertTrue(StandInEnv.waitFor(() -> {
            for (VBaseFile f : pick) {
                // Each pick's row is read back from the video or image table by localUrl; a
                // missing row, or one without isDownFinish, keeps the wait going.
                VBaseFile row = f.isVideoFile() ? lib.localResMgr.videoDao.queryByFilePath(f.localUrl)
                        : lib.localResMgr.imageDao.queryByFilePath(f.localUrl, true);
                if (row == null || !row.isDownFinish) {
                    return false;
                }
            }
            return true;
        }, T));
        // Returns the picks themselves, not the rows read back.
        return pick;
    }

    @Test
    public void cameraAlbumListsTheCameraFilesUnderDayHeadersWithThumbnails() throws Exception {
        AlbumThumbActivity2New a = openCameraAlbum();
        List<String> names = cameraEventFiles();
        // Waits for every camera file to be laid out as a cell, so all of them must fit on the
        // 360x640 dp screen configured above.
        List<View> cells = fileCells(a.getWindow().getDecorView(), names.size());
        Set<String> shown = new HashSet<>();
        for (View c : cells) {
            shown.add(file(c).name);
        }
        assertEquals(new HashSet<>(names), shown);

        // Newest day first: today's events, then the photo of two days ago under its date.
        GridView grid = a.findViewById(R.id.gridview);
        List<String> headers = new ArrayList<>();
        List<Rect> days = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView day = grid.getChildAt(i).findViewById(R.id.date_tv);
            if (day != null) {
                headers.add(day.getText().toString());
                days.add(AppStart.onScreen(day));
            }
        }
        // The camera's events are of the last hour, which began yesterday just after midnight.
        Set<String> dates = new TreeSet<>(Collections.reverseOrder());
        for (String n : names) {
            // substring(2, 10) cuts the yyyyMMdd out of G_yyyyMMdd…; the reverse-ordered TreeSet
            // keeps one entry per day and sorts these 8-digit strings newest first, matching one
            // header per day.
            dates.add(n.substring("G_".length(), "G_yyyyMMdd".length()));
        }
        assertEquals(dates.size(), headers.size());
        // The first header must read the today string only when the newest day is today; otherwise
        // only the header count is checked.
        if (dates.iterator().next().equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))) {
            assertEquals(a.getString(R.string.date_today), headers.get(0));
        }
        // The photo of two days ago is the oldest file, so it must be the grid's last cell.
        assertEquals(oldPhoto.getName(), file(cells.get(cells.size() - 1)).name);

        // Clips show their length and the thumbnail the camera gave.
        View clip = cell(cells, "_30.MP4");
        assertEquals("00:30", ((TextView) clip.findViewById(R.id.video_durationg_txt)).getText().toString());
        // The thumbnail may arrive after layout, so the ImageView is polled for a drawable for up
        // to T.
        assertTrue(StandInEnv.waitFor(() -> ((ImageView) clip.findViewById(R.id.file_cover_img)).getDrawable() != null, T));

        // Each text stands apart: the day above its cells, the time below the thumbnail, the cells
        // within the screen; in the bar, back, title and the select button, then in select mode
        // back, count and select-all.
        assertFalse(Rect.intersects(AppStart.onScreen(clip.findViewById(R.id.data_time)),
                AppStart.onScreen(clip.findViewById(R.id.file_cover_img))));
        for (View c : cells) {
            // Each cell's right edge must stay within the grid's width, and no cell may overlap a
            // day header.
            assertTrue(AppStart.onScreen(c).right <= grid.getWidth());
            for (Rect d : days) {
                assertFalse(Rect.intersects(d, AppStart.onScreen(c)));
            }
        }
        assertApart(a);
        // The select button switches the bar to select mode; after a layout pass, the three shown
        // parts must again stand apart.
        tap(a.findViewById(R.id.custom_select_cancel));
        ShadowLooper.idleMainLooper();
        assertApart(a);
    }

    /** The action bar's parts that are shown don't overlap. */
    static void assertApart(AlbumThumbActivity2New a) {
        List<Rect> shown = new ArrayList<>();
        // Each shown rect is tested against all earlier ones, so every shown pair is checked once.
        for (int id : new int[]{R.id.album_back_lay, R.id.custom_select_cancel, R.id.custom_select_num, R.id.custom_select_all}) {
            if (a.findViewById(id).isShown()) {
                Rect r = AppStart.onScreen(a.findViewById(id));
                for (Rect o : shown) {
                    assertFalse(Rect.intersects(o, r));
                }
                shown.add(r);
            }
        }
        // Exactly three of the four parts must be shown in either mode; both calls rely on this.
        assertEquals(3, shown.size());
    }

    @Test
    public void selectedFilesDownloadWithProgressIntoTheAlbumTab() throws Exception {
        AlbumThumbActivity2New a = openCameraAlbum();
        List<View> cells = fileCells(a.getWindow().getDecorView(), cameraEventFiles().size());
        View photo = cell(cells, oldPhoto.getName());
        View clip = cell(cells, "_30.MP4");
        // Slowed to 48 * 1024 so that the clip's progress can be caught between 0 and 100.
        StandInEnv.camera.setTransferRate(48 * 1024);

        // The long click enters select mode with the photo selected; the tap then adds the clip.
        photo.performLongClick();
        tap(clip);
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(bottomMenu().findViewById(R.id.file_down_btn_lay));

        SimpleDownProgress progress = clip.findViewById(R.id.down_progress);
        // Progress strictly between 0 and 100 shows that the bar moves during the transfer, not
        // only at its end.
        assertTrue(StandInEnv.waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100, T));
        assertTrue(StandInEnv.waitFor(() -> file(clip).isDownFinish && file(photo).isDownFinish, T));
        assertEquals(100, progress.getProgress());
        // The phone's copy must equal the camera's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(StandInEnv.camera.getFolder(), file(clip).name).toPath()),
                Files.readAllBytes(new File(file(clip).localUrl).toPath()));

        // The album tab shows the photo among the phone's photos, the clip among its event clips.
        MainActivity main = open(MainActivity.class, new Intent(VApplication.getContext(), MainActivity.class));
        AlbumFragment2New tab = albumTab(main);
        List<View> photos = fileCells(tab.getView(), 1);
        // The album tab's first photo cell must be the downloaded photo, matched by localUrl.
        assertEquals(file(photo).localUrl, file(photos.get(0)).localUrl);

        // Deleted in the viewer while the camera stays connected, the photo stays deleted.
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        tap(photos.get(0));
        // The viewer opens from the intent that main started for ImagePagerActivity, obtained
        // through StandInEnv.started within T.
        ImagePagerActivity viewer = open(ImagePagerActivity.class, StandInEnv.started(main, ImagePagerActivity.class, T));
        tap(viewer.findViewById(R.id.img_ctrl_delete));
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        File deleted = new File(file(photo).localUrl);
        // Robolectric's BitmapFactory.decodeFile leaves an empty file where it reads a missing one
        // (the album tab's grid still draws the photo until it reloads); no bytes come back.
        assertFalse(StandInEnv.waitFor(() -> deleted.length() > 0, 3000));
    }

    static AlbumFragment2New albumTab(MainActivity main) {
        // Looked up by type among the main screen's fragments; the test fails if there is no album
        // tab.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment2New) {
                return (AlbumFragment2New) f;
            }
        }
        throw new AssertionError("no album tab");
    }

    @Test
    public void downloadWithNothingSelectedTakesTheWholeListButDeleteSaysNothingIsSelected() throws Exception {
        AlbumThumbActivity2New a = openCameraAlbum();
        List<View> cells = fileCells(a.getWindow().getDecorView(), cameraEventFiles().size());
        tap(a.findViewById(R.id.custom_select_cancel));
        View menu = bottomMenu();
        // With nothing selected, the popup's download label must read download-all.
        assertEquals(a.getString(R.string.album_fragment_select_file_down_all),
                ((TextView) menu.findViewById(R.id.file_down_btn_tex)).getText().toString());

        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(menu.findViewById(R.id.file_delete_btn_lay_txt));
        ShadowLooper.idleMainLooper();
        // Delete with nothing selected must only toast album_msg_select_zero.
        assertEquals(a.getString(R.string.album_msg_select_zero), ShadowToast.getTextOfLatestToast());

        // Download with nothing selected takes every file of the list, so every cell's file must
        // finish.
        tap(menu.findViewById(R.id.file_down_btn_lay));
        assertTrue(StandInEnv.waitFor(() -> {
            for (View c : cells) {
                if (!file(c).isDownFinish) {
                    return false;
                }
            }
            return true;
        }, T));
        // At the camera's full speed each file arrives whole, with the camera's bytes.
        for (View c : cells) {
            // The file name is the assertion message, so a mismatch names its file.
            assertArrayEquals(file(c).name, Files.readAllBytes(new File(StandInEnv.camera.getFolder(), file(c).name).toPath()),
                    Files.readAllBytes(new File(file(c).localUrl).toPath()));
        }
    }

    @Test
    public void deletingAFileTakesItOutOfTheCameraAlbum() throws Exception {
        AlbumThumbActivity2New a = openCameraAlbum();
        int n = cameraEventFiles().size();
        View photo = cell(fileCells(a.getWindow().getDecorView(), n), oldPhoto.getName());
        // The local path is kept, both to find the row and to check the reopened album.
        String path = file(photo).localUrl;
        photo.performLongClick();
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(bottomMenu().findViewById(R.id.file_delete_btn_lay_txt));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        ShadowLooper.idleMainLooper();

        assertEquals(a.getString(R.string.album_msg_all_file_deleted), ShadowToast.getTextOfLatestToast());
        // The row is still found by its path, now flagged isDeleted.
        assertTrue(lib.localResMgr.imageDao.queryByFilePath(path, false).isDeleted);
        // Opened again, the album lists the camera's other files only.
        AlbumThumbActivity2New again = openCameraAlbum();
        // A second album screen must list n - 1 files, none with the deleted path.
        List<View> left = fileCells(again.getWindow().getDecorView(), n - 1);
        assertEquals(n - 1, left.size());
        for (View c : left) {
            assertFalse(file(c).localUrl.equals(path));
        }
    }

    @Test
    public void aDownloadedClipIsSharedFromTheAlbumTabThroughTheShareSheet() throws Exception {
        // The first _30.MP4 clip is downloaded before MainActivity opens, so the album tab lists
        // it.
        VBaseFile clip = downloaded(lib, dev, "_30.MP4").get(0);
        MainActivity main = open(MainActivity.class, new Intent(VApplication.getContext(), MainActivity.class));
        View c = cell(fileCells(eventClipsPage(main), 1), clip.name);
        c.performLongClick();
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(bottomMenu().findViewById(R.id.file_share_btn_lay));

        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(new File(clip.localUrl).toPath()),
                main.getContentResolver().openInputStream(uri).readAllBytes());
    }

    /** The album tab's page of event clips: the album tab tapped, then its third tab. */
    static View eventClipsPage(MainActivity main) {
        // Child 1 of the main tab strip is the album tab; StandInEnv.frames(main, 500) runs after
        // each tap, before the pager and the tab strip are looked up.
        tap(((ViewGroup) main.tabs.getChildAt(0)).getChildAt(1));
        StandInEnv.frames(main, 500);
        ViewGroup pager = albumTab(main).getView().findViewById(R.id.pager);
        View tab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.album_custom_tab)).getChildAt(0)).getChildAt(2);
        // The third tab is scrolled to before the tap.
        StandInEnv.scrollTo(tab);
        tap(tab);
        StandInEnv.frames(main, 500);
        View page = null;
        // The page is the pager child that is an AlbumUrgentModeView2New; null is returned if none
        // is found, and the last match wins if there are several.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof AlbumUrgentModeView2New) {
                page = pager.getChildAt(i);
            }
        }
        return page;
    }

    @Test
    public void mapModeMarksTheLocatedPhotoOnlyAndOpensIt() throws Exception {
        // Two different photos are downloaded and only the first gets coordinates, so the map must
        // show one marker, not two.
        List<VBaseFile> photos = downloaded(lib, dev, ".JPG", ".JPG");
        VImage row = lib.localResMgr.imageDao.queryByFilePath(photos.get(0).localUrl, true);
        row.latitude = "22.5431";
        row.longitude = "114.0579";
        lib.localResMgr.imageDao.update(row);

        AlbumMapModeActivity map = open(AlbumMapModeActivity.class, new Intent(VApplication.getContext(), AlbumMapModeActivity.class));
        AlbumMapModeView view = (AlbumMapModeView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        // getMap's result is read as the list of markers; the test waits for it to fill, then
        // requires exactly one.
        List<?> overlays = (List<?>) view.getMapAdapter().getMap();
        assertTrue(StandInEnv.waitFor(() -> overlays.size() > 0, T));
        assertEquals(1, overlays.size());
        // The marker's latitude must equal the stored point converted by VLatLng.getGoogle, to
        // within 1e-9.
        assertEquals(new VLatLng(row.latitude, row.longitude, VBaseFile.gpsType).getGoogle().latitude,
                ((Marker) overlays.get(0)).getPosition().latitude, 1e-9);

        // Child 1 of the map view is the thumbnail; tapping it must open ImagePagerActivity with
        // the located photo's path alone in imgs_extr.
        ImageView thumb = (ImageView) view.getChildAt(1);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        tap(thumb);
        Intent viewer = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertArrayEquals(new String[]{row.localUrl}, viewer.getStringArrayExtra("imgs_extr"));
    }

    @Test
    @Config(shadows = CropScreensTest.ValidSurface.class)
    public void aClipCollectedInThePlayerIsInMinesCollectionAndDeletedThereLeavesItOnThePhone() throws Exception {
        VBaseFile clip = downloaded(lib, dev, "_30.MP4").get(0);
        // Registers a 30000 ms duration with no preparation delay for the clip's path, so
        // Robolectric's media player can prepare it in the player; ValidSurface from
        // CropScreensTest is shadowed in for this test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.localUrl), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity main = open(MainActivity.class, new Intent(VApplication.getContext(), MainActivity.class));
        // The album tab, the clip played and collected there.
        tap(cell(fileCells(eventClipsPage(main), 1), clip.name));
        LocalPlayerActivity player = open(LocalPlayerActivity.class, StandInEnv.started(main, LocalPlayerActivity.class, T));
        StandInEnv.scrollTo(player.findViewById(R.id.fav_video_menu));
        tap(player.findViewById(R.id.fav_video_menu));
        player.finish(); // back to the album

        // The mine tab, the last of the strip, lists it in its collection.
        ViewGroup strip = (ViewGroup) main.tabs.getChildAt(0);
        // The last child of the strip is the mine tab.
        tap(strip.getChildAt(strip.getChildCount() - 1));
        StandInEnv.frames(main, 500);
        tap(main.findViewById(R.id.collect_table_row));
        MineCollectActivity a = open(MineCollectActivity.class, StandInEnv.started(main, MineCollectActivity.class, T));
        GridView grid = a.findViewById(R.id.file_layout_girdView);
        assertTrue(StandInEnv.waitFor(() -> grid.getAdapter().getItem(0) != null, T));
        assertEquals(clip.localUrl, ((VBaseFile) grid.getAdapter().getItem(0)).localUrl);
        // getItem(1) must be null: the collection holds the clip only.
        assertEquals(null, grid.getAdapter().getItem(1));

        // Opened from there and deleted once confirmed, it leaves the collection, not the phone.
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(grid.getChildAt(0));
        // The collection opens the player for a result, so the result is handed back by hand
        // below.
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(a).getNextStartedActivityForResult();
        LocalPlayerActivity fave = open(LocalPlayerActivity.class, opened.intent);
        StandInEnv.scrollTo(fave.findViewById(R.id.more_menu));
        tap(fave.findViewById(R.id.more_menu));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(bottomMenu().findViewById(R.id.more_menu_delete_layout));
        ShadowLooper.idleMainLooper(); // laid out, as the user sees it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        assertTrue(fave.isFinishing());
        // The player has finished; RESULT_CANCELED is delivered to the collection, after which its
        // grid must empty.
        Shadows.shadowOf(a).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertTrue(StandInEnv.waitFor(() -> grid.getAdapter().getItem(0) == null, T));
        // The file must still exist on the phone, and its video row must not be flagged isDeleted.
        assertTrue(new File(clip.localUrl).exists());
        assertFalse(lib.localResMgr.videoDao.queryByFilePath(clip.localUrl).isDeleted);
    }
}
