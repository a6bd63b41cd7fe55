/*
 * Binds the shared file DAO to the image table and the system images collection. It adds two path
 * columns that link an image to a video or to another image; putExtra writes them, and readExtra
 * reads them after the shared columns. Its lookups reuse the base class's query and queryOne, so
 * results come newest first.
 */
package com.bririrex.app.sdk.bz.albummgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.List;

/**
 * 图片表 vimage 的读写，经 ContentResolver 访问 CONTENT_URI
 */
public class VImageDao extends VBaseFileDao<VImage> {
    public static final String PATH = "vimage";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /** 关联视频的本地路径 */
    public static final String ATTACH_VIDEO_URL = "attach_video_url";
    public static final String ATTACH_IMG_URL = "attach_img_url";

    /**
     * The shared columns come first, then the two image-only columns; putExtra and readExtra must
     * use the same names.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BASE_COLUMNS_SQL + ","
            + ATTACH_VIDEO_URL + " VARCHAR,"
            + ATTACH_IMG_URL + " VARCHAR"
            + ")";

    public VImageDao(Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return CONTENT_URI;
    }

    @Override
    protected Uri getMediaUri() {
        // Target collection for the scanAlbum copies made through this DAO.
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected VImage newFile() {
        return new VImage();
    }

    @Override
    protected void putExtra(ContentValues cv, VImage file) {
        cv.put(ATTACH_VIDEO_URL, file.attachVideoUrl);
        cv.put(ATTACH_IMG_URL, file.attachImgUrl);
    }

    @Override
    protected void readExtra(Cursor cursor, VImage file) {
        file.attachVideoUrl = cursor.getString(cursor.getColumnIndex(ATTACH_VIDEO_URL));
        file.attachImgUrl = cursor.getString(cursor.getColumnIndex(ATTACH_IMG_URL));
    }

    public int deleteImageByFilePath(String localUrl) {
        // Exposes the protected base delete for image rows.
        return deleteByFilePath(localUrl);
    }

    /**
     * 影集中的全部图片；isExceptDeleted为true时不含标记删除的
     */
    public List<VImage> queryAllByAlbumId(int albumId, boolean isExceptDeleted) {
        String selection = ALBUM_ID + "=?" + (isExceptDeleted ? " AND " + IS_DELETED + "=0" : "");
        // With false, both undownloaded and deleted rows are included, since only is_deleted is
        // filtered and only when asked.
        return query(selection, new String[]{String.valueOf(albumId)}, -1);
    }

    /**
     * 轨迹（故事）的图片
     */
    public List<VImage> queryAllByStoryId(long storyId) {
        // The long id is passed as text, and no download or deleted filter is applied.
        return query(STORY_ID + "=?", new String[]{String.valueOf(storyId)}, -1);
    }

    /**
     * 关联到该视频的图片；isExceptDeleted为true时不含标记删除的。没有时为null
     */
    public VImage queryByAttachVideoPath(String videoPath, boolean isExceptDeleted) {
        String selection = ATTACH_VIDEO_URL + "=?" + (isExceptDeleted ? " AND " + IS_DELETED + "=0" : "");
        // When several images link to the same video, the newest one is returned.
        return queryOne(selection, new String[]{videoPath});
    }
}
