/*
 * Maps VPushMsg objects to rows of the push table and back through the app's content provider.
 * insert and update build the row with toValues, and every read goes through query. update matches
 * by msg_id rather than _id, so msg_id acts as the message key even though the schema does not
 * make it unique.
 */
package com.bririrex.app.sdk.bz.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息表 push 的读写，经 ContentResolver 访问 CONTENT_URI。消息按msgId查找
 */
public class VPushMsgDao extends DbDao<VPushMsg> {
    public static final String PATH = "push";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String MSG_ID = "msg_id";
    public static final String MSG_TYPE = "msg_type";
    public static final String MSG_THEME = "msg_theme";
    public static final String MSG_CONTENT = "msg_content";
    public static final String MSG_CREAT_TIME = "msg_creat_time";
    public static final String MSG_LINK = "msg_link";
    public static final String EXTEND = "extend";
    public static final String MSG_IS_NEW = "msg_is_new";
    public static final String IS_VIEWED = "is_viewed";
    public static final String TARGET_USER_ID = "target_user_id";
    public static final String TARGET_LOGIN_NAME = "target_login_name";

    /**
     * _id is the row key. Booleans are stored as TINYINT 0/1, and the target user as two nullable
     * columns.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MSG_ID + " BIGINT," + MSG_TYPE + " INTEGER," + MSG_THEME + " VARCHAR," + MSG_CONTENT + " VARCHAR,"
            + MSG_CREAT_TIME + " BIGINT," + MSG_LINK + " VARCHAR," + EXTEND + " VARCHAR,"
            + MSG_IS_NEW + " TINYINT," + IS_VIEWED + " TINYINT,"
            + TARGET_USER_ID + " BIGINT," + TARGET_LOGIN_NAME + " VARCHAR"
            + ")";

    public VPushMsgDao(Context context) {
        super(context);
    }

    /**
     * 全部消息，新的在前
     */
    @Override
    public List<VPushMsg> queryAll() {
        // There is no filter here; query sorts the rows by msg_creat_time, newest first.
        return query(null, null);
    }

    /**
     * 该id的消息，没有时为null
     */
    public VPushMsg queryMsgById(long msgId) {
        // If several rows share this id, the one with the newest creation time is returned.
        List<VPushMsg> list = query(MSG_ID + "=?", new String[]{String.valueOf(msgId)});
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void insert(VPushMsg msg) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(msg));
    }

    /**
     * 按消息id更新
     */
    @Override
    public int update(VPushMsg msg) {
        // Returns the number of rows changed. It is 0 when no row has this msgId, and nothing is
        // inserted in that case.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(msg), MSG_ID + "=?",
                new String[]{String.valueOf(msg.msgId)});
    }

    private ContentValues toValues(VPushMsg msg) {
        ContentValues cv = new ContentValues();
        cv.put(MSG_ID, msg.msgId);
        cv.put(MSG_TYPE, msg.msgType);
        cv.put(MSG_THEME, msg.msgTheme);
        cv.put(MSG_CONTENT, msg.msgContent);
        cv.put(MSG_CREAT_TIME, msg.msgCreatTime);
        cv.put(MSG_LINK, msg.msgLink);
        cv.put(EXTEND, msg.extend);
        cv.put(MSG_IS_NEW, msg.msgIsNew ? 1 : 0);
        cv.put(IS_VIEWED, msg.isViewed ? 1 : 0);
        // Without a target user, the two target columns are left out. An insert then leaves them
        // null, and an update keeps their old values.
        if (msg.targetUser != null) {
            cv.put(TARGET_USER_ID, msg.targetUser.id);
            cv.put(TARGET_LOGIN_NAME, msg.targetUser.loginName);
        }
        return cv;
    }

    private List<VPushMsg> query(String selection, String[] selectionArgs) {
        List<VPushMsg> list = new ArrayList<VPushMsg>();
        // A null projection fetches every column, which the getColumnIndex lookups below rely on.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs,
                MSG_CREAT_TIME + " DESC");
        // A null cursor yields an empty list, never null.
        if (c != null) {
            while (c.moveToNext()) {
                VPushMsg msg = new VPushMsg();
                msg.msgId = c.getLong(c.getColumnIndex(MSG_ID));
                msg.msgType = c.getInt(c.getColumnIndex(MSG_TYPE));
                msg.msgTheme = c.getString(c.getColumnIndex(MSG_THEME));
                msg.msgContent = c.getString(c.getColumnIndex(MSG_CONTENT));
                msg.msgCreatTime = c.getLong(c.getColumnIndex(MSG_CREAT_TIME));
                msg.msgLink = c.getString(c.getColumnIndex(MSG_LINK));
                msg.extend = c.getString(c.getColumnIndex(EXTEND));
                // Any stored value other than 1 reads back as false.
                msg.msgIsNew = c.getInt(c.getColumnIndex(MSG_IS_NEW)) == 1;
                msg.isViewed = c.getInt(c.getColumnIndex(IS_VIEWED)) == 1;
                // The target user is rebuilt only when the id column is not null, which matches
                // rows written without a target user.
                if (!c.isNull(c.getColumnIndex(TARGET_USER_ID))) {
                    msg.targetUser = new User();
                    msg.targetUser.id = c.getLong(c.getColumnIndex(TARGET_USER_ID));
                    msg.targetUser.loginName = c.getString(c.getColumnIndex(TARGET_LOGIN_NAME));
                }
                list.add(msg);
            }
            c.close();
        }
        return list;
    }
}
