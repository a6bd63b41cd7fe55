/*
 * Stores and loads device authorization records (device uuid, server user id, nickname) in the
 * devuserauthoritymodel table through the ContentResolver at CONTENT_URI. toValues and query
 * convert between the model and columns. Insert, update, lookup by uuid and delete by uuid all go
 * through these two helpers, and reads return rows in _ID order.
 */
package com.bririrex.app.sdk.bz.vod.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备授权关系表 devuserauthoritymodel 的读写，经 ContentResolver 访问 CONTENT_URI。按设备uuid存取
 */
public class DevUserAuthorityModelDao extends DbDao<DevUserAuthorityModel> {
    public static final String PATH = "DevUserAuthorityModel";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String DEV_UUID = "dev_uuid";
    public static final String SERVER_USER_ID = "server_user_id";
    public static final String NICK_NAME = "nick_name";

    /**
     * The three data columns are plain text with no unique constraint, so one device uuid can
     * appear in several rows.
     */
    public static final String CREATE_SQL = "CREATE TABLE devuserauthoritymodel ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DEV_UUID + " VARCHAR,"
            + SERVER_USER_ID + " VARCHAR,"
            + NICK_NAME + " VARCHAR"
            + ")";

    public DevUserAuthorityModelDao(Context context) {
        super(context);
    }

    @Override
    public List<DevUserAuthorityModel> queryAll() {
        // Returns every stored authorization, in insertion order.
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(DevUserAuthorityModel m) {
        // The new row's id is read only after insert returns and is written into the model passed
        // in.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(DevUserAuthorityModel m) {
        // Selects by _ID, so a model still at id -1 updates nothing and 0 is returned.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 设备的授权关系，没有时为null
     */
    public DevUserAuthorityModel queryByDevUuid(String devUuid) {
        // When one uuid has several rows, the lowest _ID wins because query sorts ascending; for
        // example, rows 3 and 7 for the same device return row 3.
        List<DevUserAuthorityModel> list = query(DEV_UUID + "=?", new String[]{devUuid});
        return list.isEmpty() ? null : list.get(0);
    }

    public int deleteByDevUuid(String devUuid) {
        // Removes every row for the device and returns the count, which is 0 if none matched.
        return mContext.getContentResolver().delete(CONTENT_URI, DEV_UUID + "=?", new String[]{devUuid});
    }

    private ContentValues toValues(DevUserAuthorityModel m) {
        ContentValues cv = new ContentValues();
        cv.put(DEV_UUID, m.devUuid);
        cv.put(SERVER_USER_ID, m.serverUserId);
        cv.put(NICK_NAME, m.nickName);
        return cv;
    }

    private List<DevUserAuthorityModel> query(String selection, String[] selectionArgs) {
        List<DevUserAuthorityModel> list = new ArrayList<DevUserAuthorityModel>();
        // Ascending _ID with AUTOINCREMENT returns rows in the order they were inserted.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, BaseColumns._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                DevUserAuthorityModel m = new DevUserAuthorityModel();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.devUuid = c.getString(c.getColumnIndex(DEV_UUID));
                m.serverUserId = c.getString(c.getColumnIndex(SERVER_USER_ID));
                m.nickName = c.getString(c.getColumnIndex(NICK_NAME));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
