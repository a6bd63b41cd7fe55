/*
 * Reads and writes MotionTrack rows in the local "track" table through the ContentResolver at
 * CONTENT_URI. The model's id is the table's _id, so insert fills m.id afterwards from
 * queryLastId, and update and queryById match on it. LocResFragDao stores this id in a story's
 * track_id and calls queryById to attach the track when it reads stories. Reads return the newest
 * create_time first.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地轨迹表 track 的读写，经 ContentResolver 访问 CONTENT_URI。MotionTrack.id为行id
 */
public class LocTrackDao extends DbDao<MotionTrack> {
    public static final String PATH = "track";
    /**
     * BASE_CONTENT_URI plus "track", matching the table name in CREATE_SQL.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String GPS_DATA_PATH = "gps_data_path";
    public static final String THUMB_URL = "thumb_url";
    public static final String AVERAGE_COLOR = "average_color";
    public static final String TOTAL_TIME = "total_time";
    public static final String TOTAL_MILEAGE = "total_mileage";
    public static final String AVG_SPEED = "avg_speed";
    public static final String CREATE_TIME = "create_time";
    public static final String START_LOCATION = "start_location";
    public static final String END_LOCATION = "end_location";

    /**
     * total_mileage and avg_speed are declared BIGINT, and query reads them back with getLong.
     */
    public static final String CREATE_SQL = "CREATE TABLE track ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + GPS_DATA_PATH + " VARCHAR,"
            + THUMB_URL + " VARCHAR,"
            + AVERAGE_COLOR + " VARCHAR,"
            + TOTAL_TIME + " BIGINT,"
            + TOTAL_MILEAGE + " BIGINT,"
            + AVG_SPEED + " BIGINT,"
            + CREATE_TIME + " BIGINT,"
            + START_LOCATION + " VARCHAR,"
            + END_LOCATION + " VARCHAR"
            + ")";

    public LocTrackDao(Context context) {
        super(context);
    }

    @Override
    public List<MotionTrack> queryAll() {
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(MotionTrack m) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        // queryLastId runs after the insert on the same URI, so m.id becomes the new row's _id;
        // stories then store that value in their track_id column.
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(MotionTrack m) {
        // Matches on _id = m.id; returns the number of rows changed, 0 when m.id was never set by
        // insert or the row is gone.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 该id的轨迹，没有时为null
     */
    public MotionTrack queryById(int id) {
        // Called by LocResFragDao once for each story row with a positive track_id; _id is the
        // primary key, so at most one row matches and none gives null.
        List<MotionTrack> list = query(BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every column but _id is written, so an update replaces all stored fields with the model's
     * current values.
     */
    private ContentValues toValues(MotionTrack m) {
        ContentValues cv = new ContentValues();
        cv.put(GPS_DATA_PATH, m.gpsDataPath);
        cv.put(THUMB_URL, m.thumbUrl);
        cv.put(AVERAGE_COLOR, m.averageColor);
        cv.put(TOTAL_TIME, m.totalTime);
        cv.put(TOTAL_MILEAGE, m.totalMileage);
        cv.put(AVG_SPEED, m.avgSpeed);
        cv.put(CREATE_TIME, m.createTime);
        cv.put(START_LOCATION, m.startLocation);
        cv.put(END_LOCATION, m.endLocation);
        return cv;
    }

    private List<MotionTrack> query(String selection, String[] selectionArgs) {
        List<MotionTrack> list = new ArrayList<MotionTrack>();
        // A null projection returns all columns; create_time DESC puts the newest track first.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, CREATE_TIME + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                MotionTrack m = new MotionTrack();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.gpsDataPath = c.getString(c.getColumnIndex(GPS_DATA_PATH));
                m.thumbUrl = c.getString(c.getColumnIndex(THUMB_URL));
                m.averageColor = c.getString(c.getColumnIndex(AVERAGE_COLOR));
                m.totalTime = c.getLong(c.getColumnIndex(TOTAL_TIME));
                m.totalMileage = c.getLong(c.getColumnIndex(TOTAL_MILEAGE));
                // avg_speed is read with getLong, so any fractional part does not come back from
                // the table.
                m.avgSpeed = c.getLong(c.getColumnIndex(AVG_SPEED));
                m.createTime = c.getLong(c.getColumnIndex(CREATE_TIME));
                m.startLocation = c.getString(c.getColumnIndex(START_LOCATION));
                m.endLocation = c.getString(c.getColumnIndex(END_LOCATION));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
