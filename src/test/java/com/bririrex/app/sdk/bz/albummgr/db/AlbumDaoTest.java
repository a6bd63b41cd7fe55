/*
 * Exercises VAlbumDao, VVideoDao and VImageDao against a database opened on the Robolectric
 * application. setUp initialises GlobalConfig and AppLib's appContext with that application before
 * it builds the DAOs. Each test inserts rows through helpers that fill VBaseFile fields from a
 * path, then checks what queries, updates and deletes return. Results are compared as ordered
 * lists of localUrl, so the order a query returns is part of what is checked.
 */
package com.bririrex.app.sdk.bz.albummgr.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's album as the download and album screens keep it: a device's album row, its videos
 * and images by state (downloaded, still to download, marked deleted), newest first, and the
 * changes the download job makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDaoTest {
    private Application app;
    private VVideoDao videoDao;
    private VImageDao imageDao;

    @Before
    public void setUp() {
        StandInEnv.camera.getAddress();
        app = RuntimeEnvironment.getApplication();
        GlobalConfig.init(app);
        AppLib.getInstance().appContext = app;
        videoDao = new VVideoDao(app);
        imageDao = new VImageDao(app);
    }

    @Test
    public void deviceAlbumIsMadeOnceAndRenamedByBssid() {
        Device dev = new Device();
        dev.bssid = "00:11:22:33:44:55";
        dev.ssid = "CAM-A";
        // The first call creates the album row. The second call must return the same id rather
        // than a new row, and queryByDevName below confirms that only one row exists for the
        // bssid.
        int albumId = VAlbum.getIdByDevice(dev);
        assertTrue(albumId > 0);
        assertEquals(albumId, VAlbum.getIdByDevice(dev));
        assertTrue(VAlbum.isContain(dev.bssid));

        VAlbumDao albumDao = new VAlbumDao(app);
        // The lookup goes by bssid, so renaming the album's name further down does not affect how
        // the album is found.
        List<VAlbum> albums = albumDao.queryByDevName(dev.bssid);
        assertEquals(1, albums.size());
        assertEquals(albumId, albums.get(0).id);
        // As DeviceService renames the album when the camera's ssid changes.
        VAlbum album = albums.get(0);
        album.name = "CAM-B";
        assertEquals(1, albumDao.update(album));
        assertEquals("CAM-B", albumDao.queryFirstById(albumId).name);
        // This checks that queryFirstById returns null, not an exception, for an id that has no
        // row.
        assertNull(albumDao.queryFirstById(albumId + 1));
    }

    @Test
    public void filesByStateNewestFirst() {
        // Album 3 gets four videos, one per state; "other" sits in album 4. The createTime values
        // set the newest-first order: other 500, urgent 400, done 300, undown 200, deleted 100.
        int album = 3;
        VVideo urgent = video("/a/GRMDR0001.MP4", album, 400, true, false, VBaseFile.TYPE_GSENSOR);
        VVideo done = video("/a/NORM0002.MP4", album, 300, true, false, VBaseFile.TYPE_NB);
        VVideo undown = video("/a/NORM0003.MP4", album, 200, false, false, VBaseFile.TYPE_NB);
        VVideo deleted = video("/a/NORM0004.MP4", album, 100, false, true, VBaseFile.TYPE_NB);
        VVideo other = video("/b/NORM0005.MP4", 4, 500, true, false, VBaseFile.TYPE_NB);
        for (VVideo v : new VVideo[]{urgent, done, undown, deleted, other}) {
            videoDao.insert(v);
        }
        // This shows that insert writes the generated id back into the object and that ids grow
        // with insertion order.
        assertTrue(other.id > urgent.id);

        // Only urgent and done are downloaded and not deleted, which gives 2. The need-down count
        // is 1 (undown only), because the deleted row is not counted even though it was never
        // downloaded.
        assertEquals(2, videoDao.queryCountByAlbumId(album));
        assertEquals(1, videoDao.queryNeedDownCountByAlbumId(album));
        // With a limit of 1, only the newest downloaded row (createTime 400) is returned. A limit
        // of 10 returns both downloaded rows.
        assertEquals(urls(urgent), urls(videoDao.queryTopSizeByAlbumId(album, 1)));
        assertEquals(urls(urgent, done), urls(videoDao.queryTopSizeByAlbumId(album, 10)));
        assertEquals(urls(undown), urls(videoDao.queryUndownByAlbumId(album)));
        assertEquals(urls(deleted), urls(videoDao.queryDeletesByAlbumId(album)));
        // Despite its name, this query returns every row of the album that is not marked deleted,
        // downloaded or not, newest first.
        assertEquals(urls(urgent, done, undown), urls(videoDao.queryUndownAndDelByAlbumId(album)));
        assertEquals(urls(urgent), urls(videoDao.queryAllExistByType(VBaseFile.TYPE_GSENSOR)));
        // This query spans all albums: excluding TYPE_GSENSOR leaves done and other, with other
        // (500) first. Adding a type that no row has to the array changes nothing, and the limit
        // of 1 then keeps only other.
        assertEquals(urls(other, done), urls(videoDao.queryAllExistExcludeType(new int[]{VBaseFile.TYPE_GSENSOR})));
        assertEquals(urls(other), urls(videoDao.queryTopSizeExistExcludeType(1, new int[]{VBaseFile.TYPE_GSENSOR, 9})));
        // The rows that exist are those downloaded and not deleted: urgent, done and other.
        // queryOneExist returns the newest of them.
        assertEquals(3, videoDao.queryCountExist());
        assertEquals(other.localUrl, videoDao.queryOneExist().localUrl);
        // A deleted file is still found by path, so it is not fetched again.
        assertNotNull(videoDao.queryByFilePath(deleted.localUrl));
        // Passing true filters out deleted rows, so the same path that the one-argument form finds
        // now gives null.
        assertNull(videoDao.queryByFilePath(deleted.localUrl, true));

        // The download finishes: the row found by its path is rewritten.
        undown.isDownFinish = true;
        undown.fileSize = 1234;
        // The row is matched by localUrl. Equal ids on the re-read row show the existing row was
        // rewritten rather than a second one added, so the album now has 3 downloaded rows and
        // none left to download.
        assertEquals(1, videoDao.updateByLocalUrl(undown));
        VVideo row = videoDao.queryByFilePath(undown.localUrl);
        assertEquals(1234, row.fileSize);
        assertEquals(undown.id, row.id);
        assertEquals(0, videoDao.queryNeedDownCountByAlbumId(album));
        assertEquals(3, videoDao.queryCountByAlbumId(album));

        // A row dropped by path, then the album's rows not downloaded (the camera has no list).
        assertEquals(1, videoDao.deleteVideoByFilePath(deleted.localUrl));
        VVideo undown2 = video("/a/NORM0006.MP4", album, 50, false, false, VBaseFile.TYPE_NB);
        videoDao.insert(undown2);
        // After deleted was removed by path, only undown2 is still not downloaded, so exactly 1
        // row goes. Four rows remain overall (urgent, done, undown, other), and deleteAllData
        // reports that count.
        assertEquals(1, videoDao.deleteNoneDownload(album));
        assertEquals(urls(urgent, done, undown), urls(videoDao.queryUndownAndDelByAlbumId(album)));
        assertEquals(4, videoDao.deleteAllData());
        assertEquals(0, videoDao.queryAll().size());
    }

    @Test
    public void imagesByAttachedVideoStoryAndFave() {
        VImage shot = image("/a/IMG0001.JPG", 3, 200, false);
        shot.attachVideoUrl = "/a/NORM0002.MP4";
        shot.isFave = true;
        shot.storyId = 12;
        VImage gone = image("/a/IMG0002.JPG", 3, 100, true);
        gone.attachVideoUrl = "/a/NORM0003.MP4";
        imageDao.insert(shot);
        imageDao.insert(gone);

        // With false the deleted image is included; with true it is left out.
        assertEquals(urls(shot, gone), urls(imageDao.queryAllByAlbumId(3, false)));
        assertEquals(urls(shot), urls(imageDao.queryAllByAlbumId(3, true)));
        // The true flag skips deleted rows. That is why gone's video path gives null with true but
        // a row with false.
        VImage attached = imageDao.queryByAttachVideoPath("/a/NORM0002.MP4", true);
        assertEquals(shot.localUrl, attached.localUrl);
        assertEquals("/a/NORM0002.MP4", attached.attachVideoUrl);
        assertNull(imageDao.queryByAttachVideoPath("/a/NORM0003.MP4", true));
        assertNotNull(imageDao.queryByAttachVideoPath("/a/NORM0003.MP4", false));
        assertEquals(urls(shot), urls(imageDao.queryAllByStoryId(12)));
        assertEquals(urls(shot), urls(imageDao.queryAllExistFave(true)));
        // gone is the only image with isFave false, and it is deleted, so nothing that exists
        // matches false.
        assertEquals(0, imageDao.queryAllExistFave(false).size());

        // A story takes a photo: the row is rewritten by id.
        attached.storyId = 30;
        // The update matches by id; attached came from the database and carries shot's id.
        assertEquals(1, imageDao.update(attached));
        assertEquals(urls(shot), urls(imageDao.queryAllByStoryId(30)));
        assertEquals(1, imageDao.deleteImageByFilePath(gone.localUrl));
        assertEquals(urls(shot), urls(imageDao.queryAllByAlbumId(3, false)));
    }

    /**
     * Every video gets a fixed duration of 60000 and the given type; the shared fields come from
     * fill.
     */
    private static VVideo video(String url, int albumId, long createTime, boolean isDown, boolean isDeleted, int type) {
        VVideo v = new VVideo();
        fill(v, url, albumId, createTime, isDown, isDeleted);
        v.type = type;
        v.duration = 60000;
        return v;
    }

    private static VImage image(String url, int albumId, long createTime, boolean isDeleted) {
        VImage i = new VImage();
        // Images are always marked downloaded, so only isDeleted varies between them.
        fill(i, url, albumId, createTime, true, isDeleted);
        return i;
    }

    private static void fill(VBaseFile f, String url, int albumId, long createTime, boolean isDown, boolean isDeleted) {
        f.localUrl = url;
        // The name is the part after the last slash: "/a/IMG0001.JPG" gives "IMG0001.JPG". A path
        // with no slash gives the whole string, because lastIndexOf returns -1.
        f.name = url.substring(url.lastIndexOf('/') + 1);
        f.albumsId = albumId;
        f.createTime = createTime;
        f.isDownFinish = isDown;
        f.isDeleted = isDeleted;
    }

    private static List<String> urls(VBaseFile... files) {
        List<String> list = new ArrayList<String>();
        for (VBaseFile f : files) {
            list.add(f.localUrl);
        }
        return list;
    }

    /**
     * The list is turned into an array so the varargs form can be reused, keeping the query's
     * order.
     */
    private static List<String> urls(List<? extends VBaseFile> files) {
        return urls(files.toArray(new VBaseFile[0]));
    }
}
