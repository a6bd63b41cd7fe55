package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririrex.app.sdk.bz.albummgr.db.VAlbumDao;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.bootscreenmgr.db.AppBootScreenDao;
import com.bririrex.app.sdk.bz.confmgr.db.VConfigDao;
import com.bririrex.app.sdk.bz.devmgr.db.DeviceDao;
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
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.db.DevUserAuthorityModelDao;
import com.bririrex.app.sdk.bz.vod.db.LocalSaveUserOptBeanDao;
import com.bririrex.app.sdk.provider.model.VColumn;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's SQLite database, served by VYProvider.
 * <p>
 * Schema rule: a new database runs every DAO's CREATE_SQL and then adds the columns of its
 * getNewAddColumns list. On an upgrade from any older version every table that is missing is
 * created, and every getNewAddColumns column that a table lacks is added with its default, so
 * existing rows keep their data. Columns already present (or listed twice) are skipped.
 */
public class VYDatabase extends SQLiteOpenHelper {
    private static final String TAG = "VYDatabase";
    public static final String DATABASE_NAME = "vycam.db";
    /**
     * Version 1 held the CREATE_SQL tables only; version 2 adds the getNewAddColumns columns.
     */
    public static final int DATABASE_VERSION = 2;

    /** table name, CREATE_SQL, added columns (null for none); the names are those VYProvider uses */
    private static final Object[][] TABLES = {
            {"vdev", DeviceDao.CREATE_SQL, null},
            {"valbum", VAlbumDao.CREATE_SQL, null},
            {"vvideo", VVideoDao.CREATE_SQL, null},
            {"vimage", VImageDao.CREATE_SQL, null},
            {"vupdate", UpdateDao.CREATE_SQL, UpdateDao.getNewAddColumns()},
            {"vconfig", VConfigDao.CREATE_SQL, VConfigDao.getNewAddColumns()},
            {"user", UserDao.CREATE_SQL, null},
            {"story", LocResFragDao.CREATE_SQL, null},
            {"track", LocTrackDao.CREATE_SQL, null},
            {"trackpoint", TrackPointDao.CREATE_SQL, null},
            {"uuid", UuidDao.CREATE_SQL, null},
            {"interact", InteractMsgDao.CREATE_SQL, null},
            {"push", VPushMsgDao.CREATE_SQL, null},
            {"feedback", FeedBackDao.CREATE_SQL, null},
            {"feedbackmsg", FeedBackMsgDao.CREATE_SQL, null},
            {"boughtrateplan", BoughtRatePlanDao.CREATE_SQL, null},
            {"appbootscreen", AppBootScreenDao.CREATE_SQL, null},
            {"localsaveuseroptbean", LocalSaveUserOptBeanDao.CREATE_SQL, null},
            {"devuserauthoritymodel", DevUserAuthorityModelDao.CREATE_SQL, null},
            {"statisticcount", StatisticCountDao.CREATE_SQL, null},
            {"statisticstatus", StatisticStatusDao.CREATE_SQL, null},
    };

    public VYDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        VLog.i(TAG, "create database version " + DATABASE_VERSION);
        updateSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VLog.i(TAG, "upgrade database " + oldVersion + " -> " + newVersion);
        updateSchema(db);
    }

    @SuppressWarnings("unchecked")
    private void updateSchema(SQLiteDatabase db) {
        for (Object[] table : TABLES) {
            String name = (String) table[0];
            if (!isTableExist(db, name)) {
                db.execSQL((String) table[1]);
            }
            if (table[2] != null) {
                addColumns(db, name, (List<VColumn>) table[2]);
            }
        }
    }

    private boolean isTableExist(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
                new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Column names compare without case, as SQLite does.
     */
    private void addColumns(SQLiteDatabase db, String table, List<VColumn> columns) {
        Set<String> exist = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                exist.add(cursor.getString(nameIndex).toLowerCase());
            }
        } finally {
            cursor.close();
        }
        for (VColumn column : columns) {
            if (!exist.add(column.name.toLowerCase())) {
                continue;
            }
            // DDL takes no bound parameters, so the code's own default is written as a literal.
            String sql = "ALTER TABLE " + table + " ADD COLUMN " + column.name + " " + column.type;
            if (column.defaultValue instanceof Number) {
                sql += " DEFAULT " + column.defaultValue;
            } else if (column.defaultValue != null) {
                sql += " DEFAULT " + DatabaseUtils.sqlEscapeString(column.defaultValue.toString());
            }
            VLog.v(TAG, sql);
            db.execSQL(sql);
        }
    }
}
