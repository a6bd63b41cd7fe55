package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Base of the app's DAOs. A DAO reads and writes its table through the ContentResolver at its
 * CONTENT_URI (served by VYProvider), never through the database directly.
 */
public abstract class DbDao<T> {
    protected Context mContext;

    public DbDao(Context context) {
        this.mContext = context;
    }

    public abstract List<T> queryAll();

    public abstract void insert(T t);

    public abstract int update(T t);

    /**
     * The largest _id in the table at uri, which after an insert is the id AUTOINCREMENT gave the
     * new row; -1 when the table is empty or the query yields no cursor.
     */
    protected int queryLastId(Uri uri) {
        int id = -1;
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{BaseColumns._ID}, null, null,
                BaseColumns._ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }
}
