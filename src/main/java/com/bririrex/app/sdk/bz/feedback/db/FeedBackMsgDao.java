/*
 * Stores feedback messages in a table reached through the ContentResolver at CONTENT_URI: toValues
 * writes one row per FeedbackMsg and query rebuilds the objects. A message is identified by its
 * theme id together with its server message id. Every query sorts by COMMIT_DATE ascending, so a
 * theme's messages come out in the order they were sent. The sender and the user replied to are
 * written with FeedBackDao.putUser under the prefixes "user" and "reply" and read back with
 * readUser.
 */
package com.bririrex.app.sdk.bz.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈消息表 feedbackmsg 的读写，经 ContentResolver 访问 CONTENT_URI。消息按主题id与服务器消息id查找
 */
public class FeedBackMsgDao extends DbDao<FeedbackMsg> {
    public static final String PATH = "feedbackmsg";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String MSG_ID = "msg_id";
    public static final String FEEDBACK_ID = "feedback_id";
    public static final String MSG = "msg";
    public static final String COMMIT_DATE = "commit_date";
    public static final String IS_NEW = "is_new";

    /**
     * The user_* and reply_* columns are spelled out here and must stay equal to the names putUser
     * and readUser build from those prefixes.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MSG_ID + " BIGINT," + FEEDBACK_ID + " BIGINT," + MSG + " VARCHAR," + COMMIT_DATE + " BIGINT,"
            + "user_id BIGINT, user_login_name VARCHAR, user_nick_name VARCHAR, user_cover_path VARCHAR,"
            + "reply_id BIGINT, reply_login_name VARCHAR, reply_nick_name VARCHAR, reply_cover_path VARCHAR,"
            + IS_NEW + " TINYINT"
            + ")";

    public FeedBackMsgDao(Context context) {
        super(context);
    }

    @Override
    public List<FeedbackMsg> queryAll() {
        return query(null, null);
    }

    /**
     * 主题下的某条消息，没有时为null
     */
    public FeedbackMsg queryInteractionsById(long feedbackId, long id) {
        // Both ids are bound, so a message id that repeats under another theme is not matched
        // here.
        List<FeedbackMsg> list = query(FEEDBACK_ID + "=? AND " + MSG_ID + "=?",
                new String[]{String.valueOf(feedbackId), String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 该id的消息，没有时为null
     */
    public FeedbackMsg queryInteraction(long id) {
        // Matches the message id alone; if ids repeat across themes, the earliest by COMMIT_DATE
        // is returned.
        List<FeedbackMsg> list = query(MSG_ID + "=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 主题下的全部消息，按时间先后
     */
    public List<FeedbackMsg> queryInteractionsByTheme(long feedbackId) {
        return query(FEEDBACK_ID + "=?", new String[]{String.valueOf(feedbackId)});
    }

    @Override
    public void insert(FeedbackMsg msg) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(msg));
    }

    /**
     * 按主题id与消息id更新
     */
    @Override
    public int update(FeedbackMsg msg) {
        // Returns the number of rows changed; 0 means no stored row had both ids.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(msg), FEEDBACK_ID + "=? AND " + MSG_ID + "=?",
                new String[]{String.valueOf(msg.feedbackId), String.valueOf(msg.id)});
    }

    private ContentValues toValues(FeedbackMsg msg) {
        ContentValues cv = new ContentValues();
        cv.put(MSG_ID, msg.id);
        cv.put(FEEDBACK_ID, msg.feedbackId);
        cv.put(MSG, msg.msg);
        cv.put(COMMIT_DATE, msg.commitDate);
        FeedBackDao.putUser(cv, "user", msg.user);
        FeedBackDao.putUser(cv, "reply", msg.replyToUser);
        // The flag is stored as 1 or 0, and query reads it back as true only for 1.
        cv.put(IS_NEW, msg.isNew ? 1 : 0);
        return cv;
    }

    private List<FeedbackMsg> query(String selection, String[] selectionArgs) {
        List<FeedbackMsg> list = new ArrayList<FeedbackMsg>();
        // All columns are fetched, so the user and reply columns are there for readUser.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, COMMIT_DATE + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                FeedbackMsg msg = new FeedbackMsg();
                msg.id = c.getLong(c.getColumnIndex(MSG_ID));
                msg.feedbackId = c.getLong(c.getColumnIndex(FEEDBACK_ID));
                msg.msg = c.getString(c.getColumnIndex(MSG));
                msg.commitDate = c.getLong(c.getColumnIndex(COMMIT_DATE));
                msg.user = FeedBackDao.readUser(c, "user");
                // A message with no reply target reads back with replyToUser null, since its
                // reply_id column was left empty.
                msg.replyToUser = FeedBackDao.readUser(c, "reply");
                msg.isNew = c.getInt(c.getColumnIndex(IS_NEW)) == 1;
                list.add(msg);
            }
            c.close();
        }
        return list;
    }
}
