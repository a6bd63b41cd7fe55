/*
 * Stores feedback themes in a table reached through the ContentResolver at CONTENT_URI: toValues
 * maps a Feedback to one row and query maps rows back. Rows are matched by the server id in FB_ID,
 * and every query sorts by DATE descending, so newer themes come first. The author is flattened
 * into four prefixed columns by putUser and rebuilt by readUser, which FeedBackMsgDao also uses
 * for its user and reply columns. The two terminals are kept as JSON text, and msgList is not
 * written to this table.
 */
package com.bririrex.app.sdk.bz.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 意见反馈主题表 feedback 的读写，经 ContentResolver 访问 CONTENT_URI。主题按服务器id（FB_ID）查找；
 * 作者存为id、登录名、昵称、头像四列，终端信息存为JSON
 */
public class FeedBackDao extends DbDao<Feedback> {
    private static final String TAG = "FeedBackDao";
    public static final String PATH = "feedback";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String FB_ID = "fb_id";
    public static final String USER_ID = "user_id";
    public static final String USER_LOGIN_NAME = "user_login_name";
    public static final String USER_NICK_NAME = "user_nick_name";
    public static final String USER_COVER_PATH = "user_cover_path";
    public static final String DES = "des";
    public static final String DATE = "date";
    public static final String TERMINAL_CLIENT = "terminal_client";
    public static final String TERMINAL_DEV = "terminal_dev";

    /**
     * The user_* column names must match what putUser and readUser build from the prefix "user",
     * or the author is neither written nor found.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FB_ID + " BIGINT,"
            + USER_ID + " BIGINT," + USER_LOGIN_NAME + " VARCHAR," + USER_NICK_NAME + " VARCHAR," + USER_COVER_PATH + " VARCHAR,"
            + DES + " VARCHAR," + DATE + " BIGINT,"
            + TERMINAL_CLIENT + " VARCHAR," + TERMINAL_DEV + " VARCHAR"
            + ")";

    public FeedBackDao(Context context) {
        super(context);
    }

    @Override
    public List<Feedback> queryAll() {
        return query(null, null);
    }

    /**
     * 该id的主题，没有时为null
     */
    public Feedback queryFeedbackById(long id) {
        List<Feedback> list = query(FB_ID + "=?", new String[]{String.valueOf(id)});
        // If several rows share the server id, the one with the newest DATE is returned, because
        // query sorts descending.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 用户（登录名）提交的主题，新的在前
     */
    public List<Feedback> queryFeedbackByUser(String loginName) {
        return query(USER_LOGIN_NAME + "=?", new String[]{loginName});
    }

    @Override
    public void insert(Feedback feedback) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(feedback));
    }

    /**
     * 按服务器id更新
     */
    @Override
    public int update(Feedback feedback) {
        // Matches on FB_ID rather than _id, so every local row with that server id is rewritten.
        // The result is the number of rows changed, which is 0 when the theme was never inserted.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(feedback), FB_ID + "=?",
                new String[]{String.valueOf(feedback.id)});
    }

    private ContentValues toValues(Feedback f) {
        ContentValues cv = new ContentValues();
        cv.put(FB_ID, f.id);
        putUser(cv, "user", f.user);
        cv.put(DES, f.feedbackDes);
        // A missing date is stored as 0, so it reads back as new Date(0) rather than null.
        cv.put(DATE, f.feedbackDate == null ? 0 : f.feedbackDate.getTime());
        cv.put(TERMINAL_CLIENT, terminalToJson(f.terminalClient));
        cv.put(TERMINAL_DEV, terminalToJson(f.terminalDev));
        return cv;
    }

    private List<Feedback> query(String selection, String[] selectionArgs) {
        List<Feedback> list = new ArrayList<Feedback>();
        // A null projection returns every column, which the getColumnIndex lookups below rely on.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, DATE + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                Feedback f = new Feedback();
                f.id = c.getLong(c.getColumnIndex(FB_ID));
                f.user = readUser(c, "user");
                f.feedbackDes = c.getString(c.getColumnIndex(DES));
                f.feedbackDate = new Date(c.getLong(c.getColumnIndex(DATE)));
                f.terminalClient = terminalFromJson(c.getString(c.getColumnIndex(TERMINAL_CLIENT)));
                f.terminalDev = terminalFromJson(c.getString(c.getColumnIndex(TERMINAL_DEV)));
                list.add(f);
            }
            c.close();
        }
        return list;
    }

    /**
     * Writes the four user columns named prefix_id, prefix_login_name, prefix_nick_name and
     * prefix_cover_path; a null user leaves them null.
     */
    static void putUser(ContentValues cv, String prefix, User user) {
        // Returning early leaves the four keys out of the values, so an inserted row keeps those
        // columns null and readUser later gives null.
        if (user == null) {
            return;
        }
        cv.put(prefix + "_id", user.id);
        cv.put(prefix + "_login_name", user.loginName);
        cv.put(prefix + "_nick_name", user.nickName);
        cv.put(prefix + "_cover_path", user.coverPath);
    }

    /**
     * The user written by putUser, or null when none was stored.
     */
    static User readUser(Cursor c, String prefix) {
        int idIndex = c.getColumnIndex(prefix + "_id");
        // The id column alone decides whether a user was stored; the name and cover columns are
        // read only when it is set.
        if (c.isNull(idIndex)) {
            return null;
        }
        User user = new User();
        user.id = c.getLong(idIndex);
        user.loginName = c.getString(c.getColumnIndex(prefix + "_login_name"));
        user.nickName = c.getString(c.getColumnIndex(prefix + "_nick_name"));
        user.coverPath = c.getString(c.getColumnIndex(prefix + "_cover_path"));
        return user;
    }

    /**
     * A serialization error is logged and stored as null, so the theme is still saved, without
     * that terminal.
     */
    private static String terminalToJson(TerminalDevice terminal) {
        if (terminal == null) {
            return null;
        }
        try {
            return terminal.toJson().toString();
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    private static TerminalDevice terminalFromJson(String json) {
        // Null or empty text, as written for a missing terminal, gives null without parsing;
        // unparsable text is logged and also gives null.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return TerminalDevice.fromJson(new JSONObject(json));
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }
}
