/*
 * Maps album rows to VAlbum objects and back through the ContentResolver, so every read and write
 * goes through the provider at CONTENT_URI. All reads share one private query that returns rows
 * oldest id first. The insert writes the row and then fills album.id from DbDao's queryLastId.
 */
package com.bririrex.app.sdk.bz.albummgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 影集表 valbum 的读写，经 ContentResolver 访问 CONTENT_URI
 */
public class VAlbumDao extends DbDao<VAlbum> {
    /**
     * Table name, also used as the last path segment of CONTENT_URI; CREATE_SQL and the URI must
     * use the same value.
     */
    public static final String PATH = "valbum";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /** 影集名 */
    public static final String NAME = "name";
    /** 设备bssid */
    public static final String DEV_NAME = "dev_name";

    /**
     * Only the id, name and device columns exist; toValues and query must use the same names, or
     * query would look up a column that is not there.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + NAME + " VARCHAR,"
            + DEV_NAME + " VARCHAR"
            + ")";

    public VAlbumDao(Context context) {
        super(context);
    }

    @Override
    public List<VAlbum> queryAll() {
        // A null selection matches every row.
        return query(null, null);
    }

    /**
     * 设备（bssid）的影集，按id升序
     */
    public List<VAlbum> queryByDevName(String devName) {
        return query(DEV_NAME + "=?", new String[]{devName});
    }

    /**
     * 该id的影集，没有时为null
     */
    public VAlbum queryFirstById(int id) {
        List<VAlbum> list = query(BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
        // Ids are the primary key, so at most one row can match.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 插入后album.id为新行的id
     */
    @Override
    public void insert(VAlbum album) {
        // toValues never carries _id, so the key the table's AUTOINCREMENT assigned is read back
        // after the insert.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(album));
        album.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(VAlbum album) {
        // Matches on album.id, so the album must already have been inserted or read; the result is
        // the number of rows changed.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(album), BaseColumns._ID + "=?",
                new String[]{String.valueOf(album.id)});
    }

    /**
     * _id is left out, so inserts get a new key and updates never change it.
     */
    private ContentValues toValues(VAlbum album) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, album.name);
        cv.put(DEV_NAME, album.devName);
        return cv;
    }

    private List<VAlbum> query(String selection, String[] selectionArgs) {
        List<VAlbum> list = new ArrayList<VAlbum>();
        // Sorted by _id ascending, so albums come back in creation order.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs,
                BaseColumns._ID + " ASC");
        // A null cursor yields an empty list instead of an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VAlbum album = new VAlbum();
                album.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                album.name = cursor.getString(cursor.getColumnIndex(NAME));
                album.devName = cursor.getString(cursor.getColumnIndex(DEV_NAME));
                list.add(album);
            }
            cursor.close();
        }
        return list;
    }
}
