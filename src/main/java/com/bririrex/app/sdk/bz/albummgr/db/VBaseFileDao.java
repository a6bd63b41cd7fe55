/*
 * Holds the persistence logic both media tables share, and leaves each subclass to name its table
 * URI, its MediaStore collection, a factory for its row type and its own extra columns. Every
 * list, single-row lookup and count is a selection string built from the column constants and run
 * through query, queryOne or count. Rows become objects in read, and objects become values in
 * toValues; each of these ends with the subclass hook. scanAlbum works apart from the tables and
 * copies files on disk into the system media collection.
 */
package com.bririrex.app.sdk.bz.albummgr.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns and queries the image (vimage) and video (vvideo) tables share.
 * <p>
 * Terms used by the query names: a file "exists" when it is downloaded and not deleted
 * (is_down_finish=1, is_deleted=0); "undown" is not yet downloaded and not deleted; "deletes" are
 * rows marked deleted, kept so the file is not fetched again. Lists come newest first
 * (create_time DESC), as VBaseFile sorts.
 */
public abstract class VBaseFileDao<T extends VBaseFile> extends DbDao<T> {
    private static final String TAG = "VBaseFileDao";
    public static final String NAME = "name";
    public static final String LOCAL_URL = "local_url";
    public static final String REMOTE_URL = "remote_url";
    public static final String FILE_ATTR = "file_attr";
    public static final String DOWN_NUM = "down_num";
    public static final String CACHE_IMG_URL = "cache_img_url";
    public static final String DATETIME = "datetime";
    public static final String IS_LOCKED = "is_locked";
    public static final String FILE_SIZE = "file_size";
    public static final String TYPE = "type";
    public static final String ALBUM_ID = "album_id";
    public static final String STORY_ID = "story_id";
    public static final String IS_NEW = "is_new";
    public static final String IS_FAVE = "is_fave";
    public static final String IS_DELETED = "is_deleted";
    public static final String IS_HAS_TRACK = "is_has_track";
    public static final String IS_DOWN_FINISH = "is_down_finish";
    public static final String DES = "des";
    public static final String LOCATION = "location";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String CREATE_TIME = "create_time";
    public static final String META_INFO = "meta_info";

    /** 两张表共有的列，接在 _id 后面 */
    protected static final String BASE_COLUMNS_SQL =
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NAME + " VARCHAR,"
                    + LOCAL_URL + " VARCHAR,"
                    + REMOTE_URL + " VARCHAR,"
                    + FILE_ATTR + " INTEGER,"
                    + DOWN_NUM + " INTEGER,"
                    + CACHE_IMG_URL + " VARCHAR,"
                    + DATETIME + " VARCHAR,"
                    + IS_LOCKED + " TINYINT,"
                    + FILE_SIZE + " BIGINT,"
                    + TYPE + " INTEGER,"
                    + ALBUM_ID + " INTEGER,"
                    + STORY_ID + " INTEGER,"
                    + IS_NEW + " TINYINT,"
                    + IS_FAVE + " TINYINT,"
                    + IS_DELETED + " TINYINT,"
                    + IS_HAS_TRACK + " TINYINT,"
                    + IS_DOWN_FINISH + " TINYINT,"
                    + DES + " VARCHAR,"
                    + LOCATION + " VARCHAR,"
                    + LONGITUDE + " VARCHAR,"
                    + LATITUDE + " VARCHAR,"
                    + CREATE_TIME + " BIGINT,"
                    + META_INFO + " VARCHAR";

    /**
     * Both flags are TINYINT 0/1 as written by toValues; a row with is_deleted=1 falls in neither
     * set, whatever its download flag.
     */
    private static final String EXIST = IS_DOWN_FINISH + "=1 AND " + IS_DELETED + "=0";
    private static final String UNDOWN = IS_DOWN_FINISH + "=0 AND " + IS_DELETED + "=0";
    /**
     * Applied by query; count passes no order because it only needs the number of rows.
     */
    private static final String ORDER = CREATE_TIME + " DESC";

    public VBaseFileDao(Context context) {
        super(context);
    }

    /** 表的uri */
    protected abstract Uri getUri();

    /** 系统相册（MediaStore）中对应的集合 */
    protected abstract Uri getMediaUri();

    /**
     * Called once per cursor row by read, so it must return a new object each time.
     */
    protected abstract T newFile();

    /** 子类自己的列 */
    protected abstract void putExtra(ContentValues cv, T file);

    /**
     * Runs after the shared columns are read and must read the same columns putExtra writes.
     */
    protected abstract void readExtra(Cursor cursor, T file);

    @Override
    public List<T> queryAll() {
        // No selection and max -1 return every row, including undownloaded and deleted ones.
        return query(null, null, -1);
    }

    /**
     * 插入后file.id为新行的id
     */
    @Override
    public void insert(T file) {
        // _id is not in toValues, so the new key is read back with queryLastId on the same table
        // URI.
        mContext.getContentResolver().insert(getUri(), toValues(file));
        file.id = queryLastId(getUri());
    }

    @Override
    public int update(T file) {
        // Overwrites every column with the object's current fields, so fields left unset are
        // written as null or 0; file.id must already be set.
        return mContext.getContentResolver().update(getUri(), toValues(file), BaseColumns._ID + "=?",
                new String[]{String.valueOf(file.id)});
    }

    public int deleteAllData() {
        // A null selection removes every row of this table; the count of removed rows is returned.
        return mContext.getContentResolver().delete(getUri(), null, null);
    }

    protected int deleteByFilePath(String localUrl) {
        // Removes rows outright instead of setting is_deleted, so no "deletes" record of that path
        // remains.
        return mContext.getContentResolver().delete(getUri(), LOCAL_URL + "=?", new String[]{localUrl});
    }

    /**
     * 删除影集中未下载完成的记录
     */
    public int deleteNoneDownload(int albumId) {
        // Matches on the download flag alone, so undownloaded rows already marked deleted are
        // removed too.
        return mContext.getContentResolver().delete(getUri(), ALBUM_ID + "=? AND " + IS_DOWN_FINISH + "=0",
                new String[]{String.valueOf(albumId)});
    }

    /**
     * isExceptDeleted为false时也返回标记删除的记录
     */
    public T queryByFilePath(String localUrl, boolean isExceptDeleted) {
        // When several rows share the path, queryOne returns the one with the latest create_time.
        String selection = LOCAL_URL + "=?" + (isExceptDeleted ? " AND " + IS_DELETED + "=0" : "");
        return queryOne(selection, new String[]{localUrl});
    }

    public List<T> queryAllExist() {
        return query(EXIST, null, -1);
    }

    public List<T> queryAllExistFave(boolean isFave) {
        // Fave is stored as 1 or 0, so the boolean becomes the matching string argument.
        return query(EXIST + " AND " + IS_FAVE + "=?", new String[]{isFave ? "1" : "0"}, -1);
    }

    public int queryCountByAlbumId(int albumId) {
        // Counts only downloaded, undeleted files; queryNeedDownCountByAlbumId counts the pending
        // ones.
        return count(EXIST + " AND " + ALBUM_ID + "=?", new String[]{String.valueOf(albumId)});
    }

    public int queryCountExist() {
        return count(EXIST, null);
    }

    public int queryCountExistByType(int type) {
        return count(EXIST + " AND " + TYPE + "=?", new String[]{String.valueOf(type)});
    }

    public List<T> queryDeletesByAlbumId(int albumId) {
        // Deleted rows of the album whatever their download state, with no limit since max is -1.
        return query(ALBUM_ID + "=? AND " + IS_DELETED + "=1", new String[]{String.valueOf(albumId)}, -1);
    }

    public List<T> queryUndownByAlbumId(int albumId) {
        return query(ALBUM_ID + "=? AND " + UNDOWN, new String[]{String.valueOf(albumId)}, -1);
    }

    /**
     * 影集中还需要下载的文件数
     */
    public int queryNeedDownCountByAlbumId(int albumId) {
        // Same selection as queryUndownByAlbumId, counted without building objects.
        return count(ALBUM_ID + "=? AND " + UNDOWN, new String[]{String.valueOf(albumId)});
    }

    /**
     * 影集中最新的一个已下载文件，没有时为null
     */
    public T queryOneByAlbumId(int albumId) {
        return queryOne(EXIST + " AND " + ALBUM_ID + "=?", new String[]{String.valueOf(albumId)});
    }

    public T queryOneExist() {
        // Newest downloaded, undeleted file of the whole table, or null when there is none.
        return queryOne(EXIST, null);
    }

    public T queryOneExistByType(int type) {
        return queryOne(EXIST + " AND " + TYPE + "=?", new String[]{String.valueOf(type)});
    }

    public List<T> queryTopSizeByAlbumId(int albumId, int size) {
        // size limits the list, and 0 or less returns every match; for example, size 4 on an album
        // with 10 files gives its 4 newest.
        return query(EXIST + " AND " + ALBUM_ID + "=?", new String[]{String.valueOf(albumId)}, size);
    }

    public List<T> queryTopSizeExist(int size) {
        return query(EXIST, null, size);
    }

    public List<T> queryTopSizeExistFave(boolean isFave, int size) {
        return query(EXIST + " AND " + IS_FAVE + "=?", new String[]{isFave ? "1" : "0"}, size);
    }

    /**
     * 影集中未删除的文件（已下载与未下载），最多size个
     */
    public List<T> queryUndownAndDelByAlbumId(int albumId, int size) {
        // Only is_deleted is checked, so downloaded and pending rows both count toward size.
        return query(ALBUM_ID + "=? AND " + IS_DELETED + "=0", new String[]{String.valueOf(albumId)}, size);
    }

    public List<T> queryUndownAndDelByAlbumId(int albumId) {
        // -1 means no limit.
        return queryUndownAndDelByAlbumId(albumId, -1);
    }

    /**
     * 把文件复制到系统相册（DCIM/beltetix）。全部成功才为true
     */
    public boolean scanAlbum(String[] paths) {
        // Null or empty input counts as failure, not as nothing to do.
        if (paths == null || paths.length == 0) {
            return false;
        }
        boolean isOk = true;
        // &= does not short-circuit, so later files are still copied after one fails; three paths
        // with the middle one missing copy two files and return false.
        for (String path : paths) {
            isOk &= copyToMediaStore(new File(path));
        }
        return isOk;
    }

    /**
     * 通知系统媒体库扫描这些文件
     */
    public void scanFileByPath(String[] paths) {
        // Scanning runs asynchronously with no callback, so this returns before the media database
        // is updated; null MIME types leave the scanner to infer them.
        MediaScannerConnection.scanFile(mContext, paths, null, null);
    }

    private boolean copyToMediaStore(File file) {
        // A missing source fails before any MediaStore entry is created.
        if (!file.exists()) {
            return false;
        }
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Places the entry in a subfolder of DCIM; the collection comes from the subclass, either
        // images or video.
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/beltetix");
        Uri uri;
        try {
            // The provider may throw here; the error is logged and reported as false.
            uri = resolver.insert(getMediaUri(), cv);
        } catch (Exception e) {
            VLog.e(TAG, "insert media " + file, e);
            return false;
        }
        if (uri == null) {
            return false;
        }
        // Both streams close automatically, the output first; openOutputStream may return null,
        // which is handled inside the block.
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                // The entry inserted above is removed so that no empty item is left in the
                // collection.
                resolver.delete(uri, null, null);
                return false;
            }
            // 64 KiB buffer; read returns -1 at the end of the file, which ends the loop.
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            VLog.e(TAG, "copy to media " + file, e);
            // A half-written copy is removed as well, so a failure leaves no partial entry.
            resolver.delete(uri, null, null);
            return false;
        }
    }

    /**
     * Chosen by extension only and case-insensitively: "A.JPEG" gives image/jpeg, and any unlisted
     * extension, such as .mp4 or .avi, falls through to video/mp4.
     */
    private static String getMimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".flv")) {
            return "video/x-flv";
        } else if (lower.endsWith(".mov")) {
            return "video/quicktime";
        }
        return "video/mp4";
    }

    /**
     * Booleans become 1/0 to match the TINYINT columns; putExtra runs last, so the subclass
     * columns go into the same values.
     */
    protected ContentValues toValues(T f) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, f.name);
        cv.put(LOCAL_URL, f.localUrl);
        cv.put(REMOTE_URL, f.remoteUrl);
        cv.put(FILE_ATTR, f.fileAttr);
        cv.put(DOWN_NUM, f.downNum);
        cv.put(CACHE_IMG_URL, f.cacheImgUrl);
        cv.put(DATETIME, f.datetime);
        cv.put(IS_LOCKED, f.isLocked ? 1 : 0);
        cv.put(FILE_SIZE, f.fileSize);
        cv.put(TYPE, f.type);
        cv.put(ALBUM_ID, f.albumsId);
        cv.put(STORY_ID, f.storyId);
        cv.put(IS_NEW, f.isNew ? 1 : 0);
        cv.put(IS_FAVE, f.isFave ? 1 : 0);
        cv.put(IS_DELETED, f.isDeleted ? 1 : 0);
        cv.put(IS_HAS_TRACK, f.isHasTrack ? 1 : 0);
        cv.put(IS_DOWN_FINISH, f.isDownFinish ? 1 : 0);
        cv.put(DES, f.des);
        cv.put(LOCATION, f.location);
        cv.put(LONGITUDE, f.longitude);
        cv.put(LATITUDE, f.latitude);
        cv.put(CREATE_TIME, f.createTime);
        cv.put(META_INFO, f.metaInfo);
        putExtra(cv, f);
        return cv;
    }

    /**
     * The cursor must sit on a row and hold every column, which holds because query asks for a
     * null projection; a flag reads back as true only for the value 1.
     */
    private T read(Cursor c) {
        T f = newFile();
        f.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
        f.name = c.getString(c.getColumnIndex(NAME));
        f.localUrl = c.getString(c.getColumnIndex(LOCAL_URL));
        f.remoteUrl = c.getString(c.getColumnIndex(REMOTE_URL));
        f.fileAttr = c.getInt(c.getColumnIndex(FILE_ATTR));
        f.downNum = c.getInt(c.getColumnIndex(DOWN_NUM));
        f.cacheImgUrl = c.getString(c.getColumnIndex(CACHE_IMG_URL));
        f.datetime = c.getString(c.getColumnIndex(DATETIME));
        f.isLocked = c.getInt(c.getColumnIndex(IS_LOCKED)) == 1;
        f.fileSize = c.getLong(c.getColumnIndex(FILE_SIZE));
        f.type = c.getInt(c.getColumnIndex(TYPE));
        f.albumsId = c.getInt(c.getColumnIndex(ALBUM_ID));
        f.storyId = c.getInt(c.getColumnIndex(STORY_ID));
        f.isNew = c.getInt(c.getColumnIndex(IS_NEW)) == 1;
        f.isFave = c.getInt(c.getColumnIndex(IS_FAVE)) == 1;
        f.isDeleted = c.getInt(c.getColumnIndex(IS_DELETED)) == 1;
        f.isHasTrack = c.getInt(c.getColumnIndex(IS_HAS_TRACK)) == 1;
        f.isDownFinish = c.getInt(c.getColumnIndex(IS_DOWN_FINISH)) == 1;
        f.des = c.getString(c.getColumnIndex(DES));
        f.location = c.getString(c.getColumnIndex(LOCATION));
        f.longitude = c.getString(c.getColumnIndex(LONGITUDE));
        f.latitude = c.getString(c.getColumnIndex(LATITUDE));
        f.createTime = c.getLong(c.getColumnIndex(CREATE_TIME));
        f.metaInfo = c.getString(c.getColumnIndex(META_INFO));
        readExtra(c, f);
        return f;
    }

    /**
     * Rows matching the selection, newest first; at most max rows when max is positive.
     */
    protected List<T> query(String selection, String[] selectionArgs, int max) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = mContext.getContentResolver().query(getUri(), null, selection, selectionArgs, ORDER);
        if (cursor != null) {
            // The limit is checked before moveToNext, so the cursor never advances past the last
            // row kept; max 3 over 10 rows reads rows 1 to 3 and stops.
            while ((max <= 0 || list.size() < max) && cursor.moveToNext()) {
                list.add(read(cursor));
            }
            // Closed here because the cursor never leaves this method.
            cursor.close();
        }
        return list;
    }

    protected T queryOne(String selection, String[] selectionArgs) {
        // A limit of 1 reads only the first, newest row.
        List<T> list = query(selection, selectionArgs, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    protected int count(String selection, String[] selectionArgs) {
        int count = 0;
        // Only _id is projected because the result is just the row count; a null selection counts
        // the whole table, and a null cursor gives 0.
        Cursor cursor = mContext.getContentResolver().query(getUri(), new String[]{BaseColumns._ID}, selection,
                selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
}
