/*
 * Reads and writes count events in the statisticcount table, always going through the
 * ContentResolver at CONTENT_URI. toValues and query map rows to and from StatisticCountInfo using
 * the column names defined here, and CREATE_SQL gives the table the same columns. Every query
 * orders by ascending _id, so the first row for a name is the oldest.
 */
package com.bririrex.app.sdk.bz.statistic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 计数类统计事件表 statisticcount 的读写，经 ContentResolver 访问 CONTENT_URI。事件在上报前存在这里
 */
public class StatisticCountDao extends DbDao<StatisticCountInfo> {
    public static final String PATH = "statisticcount";
    /**
     * Every resolver call in this class targets this URI.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String STATISTIC_NAME = "statistic_name";
    public static final String COUNT = "count";
    public static final String TIME = "time";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row.
     */
    public static final String CREATE_SQL = "CREATE TABLE statisticcount ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + STATISTIC_NAME + " VARCHAR,"
            + COUNT + " INTEGER,"
            + TIME + " BIGINT"
            + ")";

    public StatisticCountDao(Context context) {
        super(context);
    }

    @Override
    public List<StatisticCountInfo> queryAll() {
        // A null selection with null arguments selects every row.
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(StatisticCountInfo m) {
        // toValues has no _id, so the database assigns one. m.id is then filled by a separate
        // queryLastId call after the insert.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(StatisticCountInfo m) {
        // Matches by id. A model still at its default id of -1 matches no row and returns 0.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 删除这条事件（按id）
     */
    public int delete(StatisticCountInfo m) {
        return mContext.getContentResolver().delete(CONTENT_URI, BaseColumns._ID + "=?", new String[]{String.valueOf(m.id)});
    }

    /**
     * 该统计项的事件，没有时为null
     */
    public StatisticCountInfo queryByName(String statisticName) {
        List<StatisticCountInfo> list = query(STATISTIC_NAME + "=?", new String[]{statisticName});
        // If a name has several rows, only the one with the lowest _id is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    private ContentValues toValues(StatisticCountInfo m) {
        ContentValues cv = new ContentValues();
        cv.put(STATISTIC_NAME, m.statisticName);
        cv.put(COUNT, m.count);
        cv.put(TIME, m.time);
        return cv;
    }

    private List<StatisticCountInfo> query(String selection, String[] selectionArgs) {
        List<StatisticCountInfo> list = new ArrayList<StatisticCountInfo>();
        // A null projection returns all columns, which the loop below looks up by name.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, BaseColumns._ID + " ASC");
        // A null cursor is treated the same as no rows.
        if (c != null) {
            while (c.moveToNext()) {
                StatisticCountInfo m = new StatisticCountInfo();
                // Column names must match CREATE_SQL, or getColumnIndex returns -1 and the get
                // call fails.
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.statisticName = c.getString(c.getColumnIndex(STATISTIC_NAME));
                m.count = c.getInt(c.getColumnIndex(COUNT));
                m.time = c.getLong(c.getColumnIndex(TIME));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
