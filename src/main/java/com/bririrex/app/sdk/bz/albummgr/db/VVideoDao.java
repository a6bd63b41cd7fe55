/*
 * Binds the shared file DAO to the video table and the system video collection, adding bitrate,
 * start, end and duration columns through putExtra and readExtra. Besides the inherited lookups,
 * it filters downloaded videos by type, either by one type or by a list of types to exclude. It
 * can also update rows keyed by local path instead of id.
 */
package com.bririrex.app.sdk.bz.albummgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.List;

/**
 * 视频表 vvideo 的读写，经 ContentResolver 访问 CONTENT_URI
 */
public class VVideoDao extends VBaseFileDao<VVideo> {
    public static final String PATH = "vvideo";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /** 码率 */
    public static final String CODE_RATE = "code_rate";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    /** 时长，毫秒 */
    public static final String DURATION = "duration";

    /**
     * The shared columns come first, then the four video-only columns named in putExtra and
     * readExtra.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BASE_COLUMNS_SQL + ","
            + CODE_RATE + " INTEGER,"
            + START_TIME + " BIGINT,"
            + END_TIME + " BIGINT,"
            + DURATION + " BIGINT"
            + ")";

    public VVideoDao(Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return CONTENT_URI;
    }

    @Override
    protected Uri getMediaUri() {
        // Target collection for the scanAlbum copies made through this DAO.
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected VVideo newFile() {
        return new VVideo();
    }

    @Override
    protected void putExtra(ContentValues cv, VVideo file) {
        cv.put(CODE_RATE, file.codeRate);
        cv.put(START_TIME, file.startTime);
        cv.put(END_TIME, file.endTime);
        cv.put(DURATION, file.duration);
    }

    @Override
    protected void readExtra(Cursor cursor, VVideo file) {
        file.codeRate = cursor.getInt(cursor.getColumnIndex(CODE_RATE));
        file.startTime = cursor.getLong(cursor.getColumnIndex(START_TIME));
        file.endTime = cursor.getLong(cursor.getColumnIndex(END_TIME));
        file.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
    }

    public int deleteVideoByFilePath(String localUrl) {
        return deleteByFilePath(localUrl);
    }

    /**
     * 该路径的记录（含标记删除的），没有时为null
     */
    public VVideo queryByFilePath(String localUrl) {
        return queryByFilePath(localUrl, false);
    }

    /**
     * 按本地路径更新全部列，返回更新的行数
     */
    public int updateByLocalUrl(VVideo video) {
        // Matches every row with that path, including rows marked deleted, and does not need
        // video.id; toValues never writes _id, so the ids stay as they were.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(video), LOCAL_URL + "=?",
                new String[]{video.localUrl});
    }

    public List<VVideo> queryAllExistByType(int type) {
        // A size of -1 removes the limit, here and in queryAllExistExcludeType.
        return queryTopSizeExistByType(type, -1);
    }

    public List<VVideo> queryAllExistExcludeType(int[] types) {
        return queryTopSizeExistExcludeType(-1, types);
    }

    public List<VVideo> queryTopSizeExistByType(int type, int size) {
        // Spells out the downloaded-and-not-deleted condition, because the base class keeps its
        // EXIST string private.
        return query(IS_DOWN_FINISH + "=1 AND " + IS_DELETED + "=0 AND " + TYPE + "=?",
                new String[]{String.valueOf(type)}, size);
    }

    /**
     * 不是这些类型的已下载视频，最多size个
     */
    public List<VVideo> queryTopSizeExistExcludeType(int size, int[] types) {
        // One placeholder per type keeps the values out of the SQL text: types {1, 3} give "NOT IN
        // (?,?)" with the arguments {"1", "3"}.
        StringBuilder notIn = new StringBuilder();
        String[] args = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            notIn.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(types[i]);
        }
        // A size of 0 or less returns every match, newest first.
        return query(IS_DOWN_FINISH + "=1 AND " + IS_DELETED + "=0 AND " + TYPE + " NOT IN (" + notIn + ")", args, size);
    }
}
