/*
 * Maps User objects to rows of the user table and back through the ContentResolver at CONTENT_URI;
 * CREATE_SQL gives the table's schema. toValues turns the User fields into column values, insert
 * adds a row, and update rewrites the rows that match the user's login name. Each query method
 * goes through the private query, which reads rows oldest _ID first and rebuilds the Users.
 * Booleans are stored as 1 or 0, and the optional point and grade parts are written only when
 * present and rebuilt only when their columns are not null.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户表 user 的读写，经 ContentResolver 访问 CONTENT_URI。一行一个登录过的账号，按登录名区分；
 * User.id 是服务器的用户id，存在 USER_ID 列
 */
public class UserDao extends DbDao<User> {
    public static final String PATH = "user";
    /**
     * The same PATH segment also names the table in CREATE_SQL.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String USER_ID = "user_id";
    public static final String LOGIN_NAME = "login_name";
    public static final String NICK_NAME = "nick_name";
    public static final String COVER_PATH = "cover_path";
    public static final String LOCAL_COVER_PATH = "local_cover_path";
    public static final String DES = "des";
    public static final String SERVER_USER_ID = "server_user_id";
    public static final String CLOUD_NAME = "cloud_name";
    public static final String CLOUD_PASSWORD = "cloud_password";
    public static final String TEMPORARY_CONTACT = "temporary_contact";
    public static final String DESIGNATION_TYPE = "designation_type";
    public static final String IS_LOGON = "is_logon";
    public static final String IS_MANUAL_LOGOUT = "is_manual_logout";
    public static final String POINTS = "points";
    public static final String TOTAL_POINTS = "total_points";
    public static final String CUR_WEEK_POINTS = "cur_week_points";
    public static final String CUR_WEEK_SORT = "cur_week_sort";
    public static final String LOGIN_DAYS = "login_days";
    public static final String COUPON_NUM = "coupon_num";
    public static final String GRADE_LEVEL = "grade_level";
    public static final String GRADE_GOLD = "grade_gold";

    /**
     * Columns follow the User fields one for one, except that Points is spread over TOTAL_POINTS,
     * CUR_WEEK_POINTS and CUR_WEEK_SORT, and Grade over GRADE_LEVEL and GRADE_GOLD. A new column
     * needs matching changes in toValues and query.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + USER_ID + " BIGINT," + LOGIN_NAME + " VARCHAR," + NICK_NAME + " VARCHAR,"
            + COVER_PATH + " VARCHAR," + LOCAL_COVER_PATH + " VARCHAR," + DES + " VARCHAR,"
            + SERVER_USER_ID + " VARCHAR," + CLOUD_NAME + " VARCHAR," + CLOUD_PASSWORD + " VARCHAR,"
            + TEMPORARY_CONTACT + " VARCHAR," + DESIGNATION_TYPE + " INTEGER,"
            + IS_LOGON + " TINYINT," + IS_MANUAL_LOGOUT + " TINYINT," + POINTS + " INTEGER,"
            + TOTAL_POINTS + " INTEGER," + CUR_WEEK_POINTS + " INTEGER," + CUR_WEEK_SORT + " INTEGER,"
            + LOGIN_DAYS + " INTEGER," + COUPON_NUM + " INTEGER," + GRADE_LEVEL + " INTEGER," + GRADE_GOLD + " INTEGER"
            + ")";

    public UserDao(Context context) {
        super(context);
    }

    @Override
    public List<User> queryAll() {
        return query(null, null);
    }

    /**
     * 该登录名的用户，没有时为null
     */
    public User queryByLoginName(String loginName) {
        // Rows come back in ascending _ID order, so when several rows share the login name, the
        // oldest one is returned.
        List<User> users = query(LOGIN_NAME + "=?", new String[]{loginName});
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * 处于登录状态的用户，没有时为null
     */
    public User queryLogonUser() {
        // toValues stores is_logon as 1 or 0, so matching "1" finds the logged-on rows; if there
        // are several, the oldest row wins.
        List<User> users = query(IS_LOGON + "=?", new String[]{"1"});
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public void insert(User user) {
        // No check is made for an existing row with the same login name; the caller chooses
        // between insert and update, as AccountService.logon does with queryByLoginName.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(user));
    }

    /**
     * 按登录名更新
     */
    @Override
    public int update(User user) {
        // Every row with this login name is rewritten, and the count of changed rows is returned;
        // a point or grade left out by toValues is not part of the values, so this call does not
        // set those columns.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(user), LOGIN_NAME + "=?",
                new String[]{user.loginName});
    }

    /**
     * Each User field goes to its column; the three point columns are added only when point is
     * set, and the two grade columns only when grade is set.
     */
    private ContentValues toValues(User u) {
        ContentValues cv = new ContentValues();
        cv.put(USER_ID, u.id);
        cv.put(LOGIN_NAME, u.loginName);
        cv.put(NICK_NAME, u.nickName);
        cv.put(COVER_PATH, u.coverPath);
        cv.put(LOCAL_COVER_PATH, u.localCoverPath);
        cv.put(DES, u.des);
        cv.put(SERVER_USER_ID, u.serverUserId);
        cv.put(CLOUD_NAME, u.cloudName);
        cv.put(CLOUD_PASSWORD, u.cloudPassword);
        cv.put(TEMPORARY_CONTACT, u.temporaryContact);
        cv.put(DESIGNATION_TYPE, u.designationType);
        // query reads this back with == 1, and queryLogonUser matches it as "1".
        cv.put(IS_LOGON, u.isLogon ? 1 : 0);
        cv.put(IS_MANUAL_LOGOUT, u.isManualLogout ? 1 : 0);
        cv.put(POINTS, u.points);
        if (u.point != null) {
            cv.put(TOTAL_POINTS, u.point.totalPoints);
            cv.put(CUR_WEEK_POINTS, u.point.curWeekPoints);
            cv.put(CUR_WEEK_SORT, u.point.curWeekSort);
        }
        cv.put(LOGIN_DAYS, u.loginDays);
        cv.put(COUPON_NUM, u.couponNum);
        if (u.grade != null) {
            cv.put(GRADE_LEVEL, u.grade.level);
            cv.put(GRADE_GOLD, u.grade.gold);
        }
        return cv;
    }

    private List<User> query(String selection, String[] selectionArgs) {
        List<User> users = new ArrayList<User>();
        // A null projection asks for all columns; if the provider returns no cursor, the list
        // stays empty.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs,
                BaseColumns._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                User u = new User();
                // getColumnIndex gives -1 for a column the cursor lacks, so each column named here
                // has to be in the table.
                u.id = c.getLong(c.getColumnIndex(USER_ID));
                u.loginName = c.getString(c.getColumnIndex(LOGIN_NAME));
                u.nickName = c.getString(c.getColumnIndex(NICK_NAME));
                u.coverPath = c.getString(c.getColumnIndex(COVER_PATH));
                u.localCoverPath = c.getString(c.getColumnIndex(LOCAL_COVER_PATH));
                u.des = c.getString(c.getColumnIndex(DES));
                u.serverUserId = c.getString(c.getColumnIndex(SERVER_USER_ID));
                u.cloudName = c.getString(c.getColumnIndex(CLOUD_NAME));
                u.cloudPassword = c.getString(c.getColumnIndex(CLOUD_PASSWORD));
                u.temporaryContact = c.getString(c.getColumnIndex(TEMPORARY_CONTACT));
                u.designationType = c.getInt(c.getColumnIndex(DESIGNATION_TYPE));
                u.isLogon = c.getInt(c.getColumnIndex(IS_LOGON)) == 1;
                u.isManualLogout = c.getInt(c.getColumnIndex(IS_MANUAL_LOGOUT)) == 1;
                u.points = c.getInt(c.getColumnIndex(POINTS));
                // A user whose points were never fetched keeps point null.
                if (!c.isNull(c.getColumnIndex(TOTAL_POINTS))) {
                    u.point = new Points();
                    u.point.totalPoints = c.getInt(c.getColumnIndex(TOTAL_POINTS));
                    u.point.curWeekPoints = c.getInt(c.getColumnIndex(CUR_WEEK_POINTS));
                    u.point.curWeekSort = c.getInt(c.getColumnIndex(CUR_WEEK_SORT));
                }
                u.loginDays = c.getInt(c.getColumnIndex(LOGIN_DAYS));
                u.couponNum = c.getInt(c.getColumnIndex(COUPON_NUM));
                // Only grade's fields are set, so a row whose grade columns are null keeps the new
                // User's level 1 and gold 0.
                if (!c.isNull(c.getColumnIndex(GRADE_LEVEL))) {
                    u.grade.level = c.getInt(c.getColumnIndex(GRADE_LEVEL));
                    u.grade.gold = c.getInt(c.getColumnIndex(GRADE_GOLD));
                }
                users.add(u);
            }
            // The cursor is closed only after every row has been read, because the loop reads from
            // it until moveToNext fails.
            c.close();
        }
        return users;
    }
}
