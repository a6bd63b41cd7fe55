/*
 * Maps AppBootScreen objects to rows of the appbootscreen table through the ContentResolver at
 * CONTENT_URI, not through a direct database handle. toValues turns a model into column values for
 * insert and update, and query rebuilds models from a cursor, so the column constants, CREATE_SQL
 * and both conversions must change together. insert writes the row and then reads its id back with
 * queryLastId, and update later finds the row by that id.
 */
package com.bririrex.app.sdk.bz.bootscreenmgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.bootscreenmgr.model.AppBootScreen;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 开机画面表 appbootscreen 的读写，经 ContentResolver 访问 CONTENT_URI
 */
public class AppBootScreenDao extends DbDao<AppBootScreen> {
    /**
     * Last segment of CONTENT_URI; the table named in CREATE_SQL uses the same name, written out.
     */
    public static final String PATH = "appbootscreen";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String IMG_URL = "img_url";
    public static final String LOCAL_PATH = "local_path";
    public static final String LINK_URL = "link_url";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String SHOW_SECONDS = "show_seconds";

    /**
     * Schema of the table: start_time and end_time are BIGINT because they hold millisecond times,
     * and _ID autoincrements, so inserts never supply it.
     */
    public static final String CREATE_SQL = "CREATE TABLE appbootscreen ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + IMG_URL + " VARCHAR,"
            + LOCAL_PATH + " VARCHAR,"
            + LINK_URL + " VARCHAR,"
            + START_TIME + " BIGINT,"
            + END_TIME + " BIGINT,"
            + SHOW_SECONDS + " INTEGER"
            + ")";

    public AppBootScreenDao(Context context) {
        super(context);
    }

    @Override
    public List<AppBootScreen> queryAll() {
        // With no selection every row comes back, ordered by query with the newest start_time
        // first.
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(AppBootScreen m) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        // toValues carries no _ID, so the new row's id is read back after the insert and written
        // into the caller's model.
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(AppBootScreen m) {
        // Finds the row by the model's id, so that id must come from insert or query; returns the
        // count of changed rows.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }


    private ContentValues toValues(AppBootScreen m) {
        ContentValues cv = new ContentValues();
        cv.put(IMG_URL, m.imgUrl);
        cv.put(LOCAL_PATH, m.localPath);
        cv.put(LINK_URL, m.linkUrl);
        cv.put(START_TIME, m.startTime);
        cv.put(END_TIME, m.endTime);
        cv.put(SHOW_SECONDS, m.showSeconds);
        return cv;
    }

    /**
     * A null cursor gives an empty list. Otherwise each row becomes a new model, in START_TIME
     * descending order, and the cursor is closed after the last row.
     */
    private List<AppBootScreen> query(String selection, String[] selectionArgs) {
        List<AppBootScreen> list = new ArrayList<AppBootScreen>();
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, START_TIME + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                AppBootScreen m = new AppBootScreen();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.imgUrl = c.getString(c.getColumnIndex(IMG_URL));
                m.localPath = c.getString(c.getColumnIndex(LOCAL_PATH));
                m.linkUrl = c.getString(c.getColumnIndex(LINK_URL));
                m.startTime = c.getLong(c.getColumnIndex(START_TIME));
                m.endTime = c.getLong(c.getColumnIndex(END_TIME));
                m.showSeconds = c.getInt(c.getColumnIndex(SHOW_SECONDS));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
