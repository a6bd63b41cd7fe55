/*
 * Persists LocalSaveUserOptBean records, which are grant or revoke operations with a synced flag,
 * in the localsaveuseroptbean table through the ContentResolver. Objects are written via toValues
 * and read via query in _ID order, which is the order they were inserted. update and delete
 * identify a row only by the object's id, so both need an object that was inserted or read back
 * first.
 */
package com.bririrex.app.sdk.bz.vod.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的授权操作表 localsaveuseroptbean 的读写，经 ContentResolver 访问 CONTENT_URI。按操作先后读出
 */
public class LocalSaveUserOptBeanDao extends DbDao<LocalSaveUserOptBean> {
    public static final String PATH = "LocalSaveUserOptBean";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String SERVER_USER_ID = "server_user_id";
    public static final String DEV_UUID = "dev_uuid";
    public static final String OPT_TYPE = "opt_type";
    public static final String IS_SYNCED = "is_synced";
    public static final String OPT_TIME = "opt_time";

    /**
     * is_synced holds 1 or 0 for the boolean, and opt_time holds milliseconds.
     */
    public static final String CREATE_SQL = "CREATE TABLE localsaveuseroptbean ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SERVER_USER_ID + " VARCHAR,"
            + DEV_UUID + " VARCHAR,"
            + OPT_TYPE + " INTEGER,"
            + IS_SYNCED + " TINYINT,"
            + OPT_TIME + " BIGINT"
            + ")";

    public LocalSaveUserOptBeanDao(Context context) {
        super(context);
    }

    @Override
    public List<LocalSaveUserOptBean> queryAll() {
        // Returns synced and pending operations alike, oldest insert first.
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(LocalSaveUserOptBean m) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        // The id is taken only after the insert call, so the passed bean can then be used with
        // update or delete.
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(LocalSaveUserOptBean m) {
        // Every column is rewritten from the object, so setting isSynced and calling update
        // persists the flag. A bean at id -1 matches nothing and 0 is returned.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 删除这条操作（按id）
     */
    public int delete(LocalSaveUserOptBean m) {
        // Only the id is used and the other fields are ignored; a bean still at -1 deletes nothing
        // and 0 is returned.
        return mContext.getContentResolver().delete(CONTENT_URI, BaseColumns._ID + "=?", new String[]{String.valueOf(m.id)});
    }

    private ContentValues toValues(LocalSaveUserOptBean m) {
        ContentValues cv = new ContentValues();
        cv.put(SERVER_USER_ID, m.serverUserId);
        cv.put(DEV_UUID, m.devUuid);
        cv.put(OPT_TYPE, m.optType);
        // Written as 1 or 0 so it matches the == 1 test in query.
        cv.put(IS_SYNCED, m.isSynced ? 1 : 0);
        cv.put(OPT_TIME, m.optTime);
        return cv;
    }

    private List<LocalSaveUserOptBean> query(String selection, String[] selectionArgs) {
        List<LocalSaveUserOptBean> list = new ArrayList<LocalSaveUserOptBean>();
        // Ordering by _ID yields operations in the order they were saved.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, BaseColumns._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                LocalSaveUserOptBean m = new LocalSaveUserOptBean();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.serverUserId = c.getString(c.getColumnIndex(SERVER_USER_ID));
                m.devUuid = c.getString(c.getColumnIndex(DEV_UUID));
                m.optType = c.getInt(c.getColumnIndex(OPT_TYPE));
                // Any stored value other than 1 reads back as false.
                m.isSynced = c.getInt(c.getColumnIndex(IS_SYNCED)) == 1;
                m.optTime = c.getLong(c.getColumnIndex(OPT_TIME));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
