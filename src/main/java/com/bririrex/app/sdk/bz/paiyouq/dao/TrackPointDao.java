/*
 * Reads and writes a track's event points in the local "trackpoint" table through the
 * ContentResolver at CONTENT_URI. Each row stores the _id of its track row in track_id, so points
 * can be inserted only after LocTrackDao.insert has given the track its id. Insert fills m.id from
 * queryLastId afterwards. Reads return points in time order.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹事件点表 trackpoint 的读写，经 ContentResolver 访问 CONTENT_URI
 */
public class TrackPointDao extends DbDao<TrackPointData> {
    public static final String PATH = "trackpoint";
    /**
     * BASE_CONTENT_URI plus "trackpoint", matching the table name in CREATE_SQL.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String TRACK_ID = "track_id";
    public static final String TYPE = "type";
    public static final String TIME = "time";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String SPEED = "speed";
    public static final String FILE_PATH = "file_path";

    /**
     * Coordinates and speed are stored as DOUBLE and read back with getDouble.
     */
    public static final String CREATE_SQL = "CREATE TABLE trackpoint ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + TRACK_ID + " INTEGER,"
            + TYPE + " INTEGER,"
            + TIME + " BIGINT,"
            + LATITUDE + " DOUBLE,"
            + LONGITUDE + " DOUBLE,"
            + SPEED + " DOUBLE,"
            + FILE_PATH + " VARCHAR"
            + ")";

    public TrackPointDao(Context context) {
        super(context);
    }

    @Override
    public List<TrackPointData> queryAll() {
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(TrackPointData m) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        // queryLastId runs after the insert on the same URI, so m.id becomes the new row's _id,
        // which update then matches on.
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(TrackPointData m) {
        // Matches on _id = m.id; returns the number of rows changed, 0 when none has that id.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 轨迹的事件点，按时间先后
     */
    public List<TrackPointData> queryByTrackId(int trackId) {
        // trackId is the MotionTrack.id set by LocTrackDao.insert; a track with no points gives an
        // empty list.
        return query(TRACK_ID + "=?", new String[]{String.valueOf(trackId)});
    }

    private ContentValues toValues(TrackPointData m) {
        ContentValues cv = new ContentValues();
        // Writes the owning track's row id; without it queryByTrackId cannot find the point.
        cv.put(TRACK_ID, m.trackId);
        cv.put(TYPE, m.type);
        cv.put(TIME, m.time);
        cv.put(LATITUDE, m.latitude);
        cv.put(LONGITUDE, m.longitude);
        cv.put(SPEED, m.speed);
        cv.put(FILE_PATH, m.filePath);
        return cv;
    }

    private List<TrackPointData> query(String selection, String[] selectionArgs) {
        List<TrackPointData> list = new ArrayList<TrackPointData>();
        // A null projection returns all columns; time ASC gives oldest first, and points with
        // equal times come in no fixed order.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, TIME + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                TrackPointData m = new TrackPointData();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.trackId = c.getInt(c.getColumnIndex(TRACK_ID));
                m.type = c.getInt(c.getColumnIndex(TYPE));
                m.time = c.getLong(c.getColumnIndex(TIME));
                m.latitude = c.getDouble(c.getColumnIndex(LATITUDE));
                m.longitude = c.getDouble(c.getColumnIndex(LONGITUDE));
                m.speed = c.getDouble(c.getColumnIndex(SPEED));
                m.filePath = c.getString(c.getColumnIndex(FILE_PATH));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
