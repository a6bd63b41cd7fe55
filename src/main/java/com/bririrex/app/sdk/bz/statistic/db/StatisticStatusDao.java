/*
 * Reads and writes status events in the statisticstatus table through the ContentResolver at
 * CONTENT_URI. Each row holds a statistic name, the device's uuid, a string value and a time.
 * toValues and query map rows to and from StatisticStatusInfo using the column names declared here
 * and in CREATE_SQL. deleteByName removes rows by name and device so that StatisticService can
 * keep a single current value per pair.
 */
package com.bririrex.app.sdk.bz.statistic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 状态类统计事件表 statisticstatus 的读写，经 ContentResolver 访问 CONTENT_URI。事件在上报前存在这里
 */
public class StatisticStatusDao extends DbDao<StatisticStatusInfo> {
    public static final String PATH = "statisticstatus";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String STATISTIC_NAME = "statistic_name";
    public static final String DEV_UUID = "dev_uuid";
    public static final String VALUE = "value";
    public static final String TIME = "time";

    /**
     * dev_uuid may be NULL, which is how app-level rows are stored.
     */
    public static final String CREATE_SQL = "CREATE TABLE statisticstatus ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + STATISTIC_NAME + " VARCHAR,"
            + DEV_UUID + " VARCHAR,"
            + VALUE + " VARCHAR,"
            + TIME + " BIGINT"
            + ")";

    public StatisticStatusDao(Context context) {
        super(context);
    }

    @Override
    public List<StatisticStatusInfo> queryAll() {
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(StatisticStatusInfo m) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        // _id is assigned by the table; m.id is then set from queryLastId in a separate call.
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(StatisticStatusInfo m) {
        // Matches by id. A model at the default id of -1 matches no row and returns 0.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 删除这条事件（按id）
     */
    public int delete(StatisticStatusInfo m) {
        return mContext.getContentResolver().delete(CONTENT_URI, BaseColumns._ID + "=?", new String[]{String.valueOf(m.id)});
    }

    /**
     * 删除某设备（devUuid为空时为应用本身）该统计项的事件
     */
    public int deleteByName(String statisticName, String devUuid) {
        // In SQL, "=?" never matches NULL, so a null devUuid needs IS NULL. For example,
        // deleteByName("devTimeWatermark", null) removes only the rows with that name and a null
        // dev_uuid, leaving device rows alone. An empty string takes the second branch and matches
        // only rows holding an empty string.
        if (devUuid == null) {
            return mContext.getContentResolver().delete(CONTENT_URI, STATISTIC_NAME + "=? AND " + DEV_UUID + " IS NULL",
                    new String[]{statisticName});
        }
        return mContext.getContentResolver().delete(CONTENT_URI, STATISTIC_NAME + "=? AND " + DEV_UUID + "=?",
                new String[]{statisticName, devUuid});
    }

    private ContentValues toValues(StatisticStatusInfo m) {
        ContentValues cv = new ContentValues();
        cv.put(STATISTIC_NAME, m.statisticName);
        cv.put(DEV_UUID, m.devUuid);
        cv.put(VALUE, m.value);
        cv.put(TIME, m.time);
        return cv;
    }

    private List<StatisticStatusInfo> query(String selection, String[] selectionArgs) {
        List<StatisticStatusInfo> list = new ArrayList<StatisticStatusInfo>();
        // Rows come back in ascending _id order; a null cursor yields an empty list.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, BaseColumns._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                StatisticStatusInfo m = new StatisticStatusInfo();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.statisticName = c.getString(c.getColumnIndex(STATISTIC_NAME));
                // devUuid is read back as null for app-level rows.
                m.devUuid = c.getString(c.getColumnIndex(DEV_UUID));
                m.value = c.getString(c.getColumnIndex(VALUE));
                m.time = c.getLong(c.getColumnIndex(TIME));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
