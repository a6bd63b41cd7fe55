/*
 * Reads and writes story rows in the local "story" table through the ContentResolver at
 * CONTENT_URI instead of opening the database directly. A story does not embed its track: the row
 * keeps only the track row id in track_id, and every read loads that track again through its own
 * LocTrackDao. Insert and the reads share one rule: the model's id is the table's _id. So insert
 * fills m.id afterwards from queryLastId, and update and queryById match on it. Reads return the
 * newest commit date first.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地故事表 story 的读写，经 ContentResolver 访问 CONTENT_URI。Resfrag.id为行id；轨迹存在 track 表，本表记其id
 */
public class LocResFragDao extends DbDao<Resfrag> {
    public static final String PATH = "story";
    /**
     * BASE_CONTENT_URI plus "story", the same name the table gets in CREATE_SQL, so the provider
     * can route this URI to that table.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String TITLE = "title";
    public static final String DES = "des";
    public static final String COVER_PATH = "cover_path";
    public static final String AVERAGE_COLOR = "average_color";
    public static final String LOCATION = "location";
    public static final String CONTENT_TYPE = "content_type";
    public static final String STORY_SHOW_TYPE = "story_show_type";
    public static final String PARENT_STORY_ID = "parent_story_id";
    public static final String COMMIT_DATE = "commit_date";
    public static final String IS_DELETED = "is_deleted";
    public static final String TRACK_ID = "track_id";

    /**
     * track_id holds the _id of a row in the track table, or -1 when the story has no track;
     * is_deleted holds 1 or 0 as written by toValues.
     */
    public static final String CREATE_SQL = "CREATE TABLE story ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + TITLE + " VARCHAR,"
            + DES + " VARCHAR,"
            + COVER_PATH + " VARCHAR,"
            + AVERAGE_COLOR + " VARCHAR,"
            + LOCATION + " VARCHAR,"
            + CONTENT_TYPE + " INTEGER,"
            + STORY_SHOW_TYPE + " INTEGER,"
            + PARENT_STORY_ID + " BIGINT,"
            + COMMIT_DATE + " BIGINT,"
            + IS_DELETED + " TINYINT,"
            + TRACK_ID + " INTEGER"
            + ")";

    /**
     * Created with the same context; used only while reading rows, to turn each stored track_id
     * back into a MotionTrack.
     */
    private LocTrackDao trackDao;

    public LocResFragDao(Context context) {
        super(context);
        trackDao = new LocTrackDao(context);
    }

    @Override
    public List<Resfrag> queryAll() {
        return query(null, null);
    }

    /**
     * 插入后id为新行的id。轨迹须已由LocTrackDao插入（m.track.id有效）
     */
    @Override
    public void insert(Resfrag m) {
        // The insert must run before queryLastId, which reads the newest id under the same URI;
        // without that line m.id keeps its old value and a later update matches no row.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(Resfrag m) {
        // Matches on _id = m.id, so the model must already hold the id that insert set; returns
        // the number of rows changed, 0 when no row has that id.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    /**
     * 该id的故事，没有时为null
     */
    public Resfrag queryById(long id) {
        // _id is the primary key, so the list holds one row or none.
        List<Resfrag> list = query(BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    private ContentValues toValues(Resfrag m) {
        ContentValues cv = new ContentValues();
        cv.put(TITLE, m.title);
        cv.put(DES, m.des);
        cv.put(COVER_PATH, m.coverPath);
        cv.put(AVERAGE_COLOR, m.averageColor);
        cv.put(LOCATION, m.location);
        cv.put(CONTENT_TYPE, m.contentType);
        cv.put(STORY_SHOW_TYPE, m.storyShowType);
        cv.put(PARENT_STORY_ID, m.parentStoryId);
        cv.put(COMMIT_DATE, m.commitDate);
        cv.put(IS_DELETED, m.isDeleted ? 1 : 0);
        // A story without a track stores -1, which the read path treats as "no track" because it
        // only looks up ids above 0.
        cv.put(TRACK_ID, m.track == null ? -1 : m.track.id);
        return cv;
    }

    private List<Resfrag> query(String selection, String[] selectionArgs) {
        List<Resfrag> list = new ArrayList<Resfrag>();
        // A null projection returns every column; rows come newest commit_date first, so queryAll
        // lists the latest stories at the top.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, COMMIT_DATE + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                Resfrag m = new Resfrag();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.title = c.getString(c.getColumnIndex(TITLE));
                m.des = c.getString(c.getColumnIndex(DES));
                m.coverPath = c.getString(c.getColumnIndex(COVER_PATH));
                m.averageColor = c.getString(c.getColumnIndex(AVERAGE_COLOR));
                m.location = c.getString(c.getColumnIndex(LOCATION));
                m.contentType = c.getInt(c.getColumnIndex(CONTENT_TYPE));
                m.storyShowType = c.getInt(c.getColumnIndex(STORY_SHOW_TYPE));
                m.parentStoryId = c.getLong(c.getColumnIndex(PARENT_STORY_ID));
                m.commitDate = c.getLong(c.getColumnIndex(COMMIT_DATE));
                // Only a stored 1 reads back as deleted; any other value, including a null column
                // read as 0, gives false.
                m.isDeleted = c.getInt(c.getColumnIndex(IS_DELETED)) == 1;
                int trackId = c.getInt(c.getColumnIndex(TRACK_ID));
                // Ids of 0 or below, such as the -1 written for no track, leave m.track null; a
                // positive id costs one extra query per row, and an id with no track row also
                // leaves m.track null.
                if (trackId > 0) {
                    m.track = trackDao.queryById(trackId);
                }
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
