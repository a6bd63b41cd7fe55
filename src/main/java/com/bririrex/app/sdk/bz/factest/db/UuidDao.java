/*
 * Keeps a set of device uuids in a table reached through the ContentResolver at CONTENT_URI, one
 * row per uuid. insert calls isExist first, so a uuid is written only once, and queryAll returns
 * the stored uuids sorted by row id. isExist is the one lookup that insert and update share.
 */
package com.bririrex.app.sdk.bz.factest.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 产测记录的设备uuid表 uuid 的读写，经 ContentResolver 访问 CONTENT_URI。一行一个uuid
 */
public class UuidDao extends DbDao<String> {
    public static final String PATH = "devuuid";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String UUID = "uuid";

    /**
     * The autoincrement _id gives the insert order that queryAll sorts by. The uuid column has no
     * unique constraint, so only the isExist check in insert keeps duplicates out.
     */
    public static final String CREATE_SQL = "CREATE TABLE uuid ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + UUID + " VARCHAR"
            + ")";

    public UuidDao(Context context) {
        super(context);
    }

    /**
     * 全部uuid，按记录先后
     */
    @Override
    public List<String> queryAll() {
        List<String> list = new ArrayList<String>();
        // Only the uuid column is projected, which is why the loop reads it at index 0.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, new String[]{UUID}, null, null, BaseColumns._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
            c.close();
        }
        return list;
    }

    /**
     * 记录一个uuid；已有的不重复记录
     */
    @Override
    public void insert(String uuid) {
        if (isExist(uuid)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(UUID, uuid);
        mContext.getContentResolver().insert(CONTENT_URI, cv);
    }

    /**
     * A uuid row has nothing else to change, so this only reports whether it is recorded (1) or
     * not (0).
     */
    @Override
    public int update(String uuid) {
        return isExist(uuid) ? 1 : 0;
    }

    public boolean isExist(String uuid) {
        boolean exist = false;
        // Only the row count matters, so just _id is projected; any row with an equal uuid counts,
        // and a null cursor counts as not found.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, new String[]{BaseColumns._ID}, UUID + "=?",
                new String[]{uuid}, null);
        if (c != null) {
            exist = c.getCount() > 0;
            c.close();
        }
        return exist;
    }
}
