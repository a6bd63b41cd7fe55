/*
 * Exercises the app's content provider through the Robolectric application's ContentResolver, so
 * every call passes through the provider's uri matching and on to the SQLite database VYDatabase
 * names. The first test takes each DAO uri through insert, type, query, update and delete. The
 * second checks how the id in an item uri combines with a caller's selection and arguments. The
 * third writes a version 1 database by hand and opens it through ConfigMgr and the DAOs to check
 * the upgrade. Rows are read back through ids, which turns the matching _id values into one sorted
 * string, so an empty table compares as "".
 */
package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.albummgr.db.VAlbumDao;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.bootscreenmgr.db.AppBootScreenDao;
import com.bririrex.app.sdk.bz.confmgr.db.VConfigDao;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.devmgr.db.DeviceDao;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.factest.db.UuidDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocTrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.push.db.InteractMsgDao;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.statistic.db.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.db.StatisticStatusDao;
import com.bririrex.app.sdk.bz.update.db.UpdateDao;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.db.DevUserAuthorityModelDao;
import com.bririrex.app.sdk.bz.vod.db.LocalSaveUserOptBeanDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's database as the DAOs reach it: every DAO uri served from its own table by VYProvider,
 * the uri id and the caller's selection combined, and an older database upgraded in place.
 */
@RunWith(RobolectricTestRunner.class)
public class VYProviderTest {
    /**
     * Each uri is expected to reach a separate table. Its index i gives it distinct ids (100+i,
     * later 200+i), so a row seen through the wrong table would show up with the wrong id.
     */
    private static final Uri[] DAO_URIS = {
            DeviceDao.CONTENT_URI, VAlbumDao.CONTENT_URI, VVideoDao.CONTENT_URI, VImageDao.CONTENT_URI,
            UpdateDao.CONTENT_URI, VConfigDao.CONTENT_URI, UserDao.CONTENT_URI, LocResFragDao.CONTENT_URI,
            LocTrackDao.CONTENT_URI, TrackPointDao.CONTENT_URI, UuidDao.CONTENT_URI, InteractMsgDao.CONTENT_URI,
            VPushMsgDao.CONTENT_URI, FeedBackDao.CONTENT_URI, FeedBackMsgDao.CONTENT_URI,
            BoughtRatePlanDao.CONTENT_URI, AppBootScreenDao.CONTENT_URI, LocalSaveUserOptBeanDao.CONTENT_URI,
            DevUserAuthorityModelDao.CONTENT_URI, StatisticCountDao.CONTENT_URI, StatisticStatusDao.CONTENT_URI,
    };

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Each test gets a fresh Robolectric application, so the database starts empty unless a
        // test writes one itself.
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @Test
    public void everyDaoUriHasItsOwnTable() {
        // One row is inserted per table before any reads, so the second loop can check that each
        // query sees only its own table's single row.
        for (int i = 0; i < DAO_URIS.length; i++) {
            ContentValues cv = new ContentValues();
            // With _id given explicitly, insert returns the uri with that id appended; for i = 0
            // that is DAO_URIS[0] + "/100".
            cv.put(BaseColumns._ID, 100 + i);
            Uri item = resolver.insert(DAO_URIS[i], cv);
            assertEquals(DAO_URIS[i] + "/" + (100 + i), String.valueOf(item));
        }
        for (int i = 0; i < DAO_URIS.length; i++) {
            Uri uri = DAO_URIS[i];
            // The bare uri reports a directory MIME type, and the same uri with an id appended
            // reports an item type.
            assertTrue(uri.toString(), resolver.getType(uri).startsWith(ContentResolver.CURSOR_DIR_BASE_TYPE));
            Uri item = Uri.withAppendedPath(uri, String.valueOf(100 + i));
            assertTrue(uri.toString(), resolver.getType(item).startsWith(ContentResolver.CURSOR_ITEM_BASE_TYPE));
            // One row per table, the one inserted through this uri, also found by its item uri.
            assertEquals(uri.toString(), "" + (100 + i), ids(uri, null, null));
            assertEquals(uri.toString(), "" + (100 + i), ids(item, null, null));

            ContentValues cv = new ContentValues();
            cv.put(BaseColumns._ID, 200 + i);
            // The update rewrites the primary key itself, from 100+i to 200+i, and the selection
            // matches exactly one row.
            assertEquals(uri.toString(), 1, resolver.update(uri, cv, BaseColumns._ID + "=?", new String[]{"" + (100 + i)}));
            assertEquals(uri.toString(), "" + (200 + i), ids(uri, null, null));
            // Deleting the renamed row leaves the table empty, so ids returns "".
            assertEquals(uri.toString(), 1, resolver.delete(uri, BaseColumns._ID + "=?", new String[]{"" + (200 + i)}));
            assertEquals(uri.toString(), "", ids(uri, null, null));
        }
        try {
            // A path under BASE_CONTENT_URI that matches no table throws
            // UnsupportedOperationException.
            resolver.query(Uri.withAppendedPath(VYDdpContract.BASE_CONTENT_URI, "nosuch"), null, null, null, null);
            fail("unknown path served");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void itemUriAndSelectionBothApply() {
        // DeviceDao writes through the same provider, and insert fills in the new row's id.
        DeviceDao dao = new DeviceDao(app);
        Device a = new Device();
        a.bssid = "aa:aa";
        a.ssid = "CAM-A";
        dao.insert(a);
        Device b = new Device();
        b.bssid = "bb:bb";
        b.ssid = "CAM-B";
        dao.insert(b);
        // Ids are handed out in ascending order, which is what the sorted comparison at the end
        // relies on.
        assertTrue(b.id > a.id);

        Uri itemA = Uri.withAppendedPath(DeviceDao.CONTENT_URI, String.valueOf(a.id));
        // The id from the uri is bound before the caller's arguments.
        assertEquals("" + a.id, ids(itemA, DeviceDao.BSSID + "=?", new String[]{"aa:aa"}));
        // The item id matches a, but the bssid argument names b. Both conditions apply together,
        // so nothing matches.
        assertEquals("", ids(itemA, DeviceDao.BSSID + "=?", new String[]{"bb:bb"}));
        // The caller's OR stays inside its own parentheses.
        assertEquals("" + a.id, ids(itemA, DeviceDao.BSSID + "=? OR " + DeviceDao.BSSID + "=?",
                new String[]{"aa:aa", "bb:bb"}));
        // Without an id in the uri, LIKE 'CAM-%' matches both rows, listed in ascending id order,
        // e.g. "1,2".
        assertEquals(a.id + "," + b.id, ids(DeviceDao.CONTENT_URI, DeviceDao.SSID + " LIKE ?", new String[]{"CAM-%"}));
    }

    /**
     * A version 1 database (CREATE_SQL only, no getNewAddColumns columns) with a settings row and
     * an update row, opened through the provider: the added columns are there with their defaults
     * and the old rows are read by the DAOs.
     */
    @Test
    public void olderDatabaseGetsAddedColumnsAndKeepsRows() {
        // The databases directory may not exist yet in a fresh application, and opening a file
        // there needs its parent.
        File path = app.getDatabasePath(VYDatabase.DATABASE_NAME);
        path.getParentFile().mkdirs();
        // The database is opened directly, not through VYDatabase, so only the two tables created
        // below exist in it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL(VConfigDao.CREATE_SQL);
        old.execSQL(UpdateDao.CREATE_SQL);
        // Only version 1 columns are filled in, and the boolean is_auto_down is stored as 1.
        old.execSQL("INSERT INTO vconfig (language_tag, country_tag, is_auto_down, appStorageSize, crashNum)"
                + " VALUES ('fr', 'FR', 1, 800, 3)");
        old.execSQL("INSERT INTO vupdate (up_model, up_version, file_size, is_download, dev_type)"
                + " VALUES ('CAM1', 'v2', 4096, 1, 1)");
        // Recording version 1 makes VYDatabase's next open see an older file and upgrade it.
        // Closing first releases the file for that open.
        old.setVersion(1);
        old.close();

        // preInit reads the configuration through the provider, which opens the old file and
        // upgrades it.
        ConfigMgr configMgr = new ConfigMgr(app);
        configMgr.preInit();
        VConfig config = configMgr.config;
        assertEquals("fr", config.language);
        assertEquals("FR", config.country);
        // is_auto_down = 1 reads back as true.
        assertTrue(config.isAutoDownFileOnWifi);
        assertEquals(800, config.appStorageSize);
        assertEquals(3, config.crashNum);
        // Added columns: their defaults (1), or NULL read as false where none is given.
        assertTrue(config.autoWifiCtrl);
        assertTrue(config.isSaveFileToAlbum);
        assertFalse(config.isAutoDownFileOnBgRun);
        // The upgrade kept the single old settings row; it did not add a second one.
        assertEquals(1, new VConfigDao(app).queryAll().size());

        UpdateDao updateDao = new UpdateDao(app);
        // queryByModel finds the row by its up_model value, here 'CAM1'.
        UpdateInfo info = updateDao.queryByModel("CAM1");
        assertNotNull(info);
        assertEquals("v2", info.version);
        assertEquals(4096, info.fileSize);
        assertTrue(info.isDownload);
        // The added string columns read "" for partVersion and md5PartCode but null for
        // downPartLoadUrl.
        assertEquals("", info.partVersion);
        assertEquals("", info.md5PartCode);
        assertEquals(null, info.downPartLoadUrl);
        // A newer version from the server is written over the row, added columns and every
        // language's description included.
        info.version = "v3";
        info.partVersion = "p3";
        info.suggest = 1;
        info.desEn = "fixes";
        info.desTh = "th fixes";
        info.desJp = "jp fixes";
        // updateByModel returns the number of rows changed: 1 for the single CAM1 row.
        assertEquals(1, updateDao.updateByModel(info));
        UpdateInfo stored = updateDao.queryByModel("CAM1");
        assertEquals("v3", stored.version);
        assertEquals("p3", stored.partVersion);
        assertEquals(1, stored.suggest);
        assertEquals("fixes", stored.desEn);
        assertEquals("th fixes", stored.desTh);
        assertEquals("jp fixes", stored.desJp);

        // Tables that version lacked are created.
        Device dev = new Device();
        // The device table was not in the version 1 file, so this insert and the count after it
        // succeed only if the upgrade created it.
        dev.bssid = "cc:cc";
        new DeviceDao(app).insert(dev);
        assertEquals(1, new DeviceDao(app).queryAll().size());

        // After the upgrade the file carries the current DATABASE_VERSION. This handle is closed
        // so it does not stay open past the test.
        SQLiteDatabase db = new VYDatabase(app).getReadableDatabase();
        assertEquals(VYDatabase.DATABASE_VERSION, db.getVersion());
        db.close();
    }

    /** The _id values of the rows found, ascending, comma-separated. */
    private String ids(Uri uri, String selection, String[] args) {
        StringBuilder sb = new StringBuilder();
        // Only _id is projected, sorted ascending so that several rows always come out in one
        // order.
        Cursor c = resolver.query(uri, new String[]{BaseColumns._ID}, selection, args, BaseColumns._ID + " ASC");
        while (c.moveToNext()) {
            // A comma goes before every value except the first, e.g. ids 3 and 5 give "3,5".
            sb.append(sb.length() == 0 ? "" : ",").append(c.getLong(0));
        }
        c.close();
        return sb.toString();
    }
}
