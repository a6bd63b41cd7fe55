/*
 * Exposes the app's SQLite tables to Android content resolvers, with one collection path and one
 * single-row path per table under a fixed authority. A static UriMatcher turns each incoming URI
 * into an integer code. Query, update and delete feed that code through the two selection
 * builders, which map it to a table name and, for single-row paths, an _id filter. Insert switches
 * on collection codes only, writes through the helper and returns a row URI built from a DAO
 * content URI. Every operation depends on the database helper that onCreate creates, and
 * applyBatch wraps a list of operations in one transaction on that same database.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.albummgr.db.VAlbumDao;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.bootscreenmgr.db.AppBootScreenDao;
import com.bririrex.app.sdk.bz.confmgr.db.VConfigDao;
import com.bririrex.app.sdk.bz.devmgr.db.DeviceDao;
import com.bririrex.app.sdk.bz.factest.db.UuidDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocTrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.push.db.InteractMsgDao;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.statistic.db.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.db.StatisticStatusDao;
import com.bririrex.app.sdk.bz.update.db.UpdateDao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.db.DevUserAuthorityModelDao;
import com.bririrex.app.sdk.bz.vod.db.LocalSaveUserOptBeanDao;

import java.util.ArrayList;

/**
 * VYCam 数据库内容提供者
 * 
 */
public class VYProvider extends ContentProvider {

    /**
     * The only source of database handles in this provider. It is assigned in onCreate, so the
     * framework must call onCreate before any query, insert, update, delete or batch; until then
     * it is null and those methods fail.
     */
    private VYDatabase mOpenHelper;

    /**
     * 相册
     */
    private static final int VALBUM                  = 0x101;
    private static final int VALBUM_ID               = 0x102;

    /**
     * 视频
     */
    private static final int VVIDEO                   = 0x201;
    private static final int VVIDEO_ID                = 0x202;

    /**
     * 图片
     */
    private static final int VIMAGE                   = 0x301;
    private static final int VIMAGE_ID                = 0x302;

    /**
     * 设备类型
     */
    private static final int DEVICE                   = 0x001;
    /**
     * This code is 0x001, which is 1. It does not collide with UriMatcher.NO_MATCH (-1), so an
     * unmatched URI still falls to the default branches and throws.
     */
    private static final int DEVICE_ID                = 0x002;

    /**
     * 升级信息
     */
    private static final int UPDATE                   = 0x401;
    private static final int UPDATE_ID                = 0x402;
    /**
     * 配置
     */
    private static final int CONFIG                   = 0x501;
    private static final int CONFIG_ID                = 0x502;

    /**
     * 用户
     */
    private static final int USER                     = 0x601;
    private static final int USER_ID                  = 0x602;

    /**
     * 资讯
     */
    private static final int STORY                     = 0x901;
    private static final int STORY_ID                  = 0x902;

    /**
     * 轨迹
     */
    private static final int TRACK                     = 0x801;
    private static final int TRACK_ID                  = 0x802;
    /**
     * 轨迹点
     */
    private static final int TRACKPOINT                = 0xE01;
    private static final int TRACKPOINT_ID             = 0xE02;
    
    /**
     * 设备uuid
     */
    private static final int UUID                     = 0x701;
    private static final int UUID_ID                  = 0x702;

    /**
     * 交互消息
     */
    private static final int INTERACT                 = 0xA01;
    private static final int INTERACT_ID              = 0xA02;

    /**
     * 推送消息
     */
    private static final int PUSH                     = 0xB01;
    private static final int PUSH_ID                  = 0xB02;

    /**
     * 意见反馈
     */
    private static final int FEEDBACK                 = 0xC01;
    private static final int FEEDBACK_ID              = 0xC02;
    
    /**
     * 意见反馈消息
     */
    private static final int FEEDBACKMSG              = 0xD01;
    private static final int FEEDBACKMSG_ID           = 0xD02;
    
    /**
     * 已购买模块权限列表
     */
    private static final int BOUGHTRATEPLAN           = 0xF01;
    private static final int BOUGHTRATEPLAN_ID        = 0xF02;
    
    /**
     * 启动画面模型
     */
    private static final int APPBOOTSCREEN            = 0x1001;
    private static final int APPBOOTSCREEN_ID         = 0x1002;
    
    /**
     * 本地保存的用户操作
     */
    private static final int LOCALSAVEUSEROPTBEAN     = 0x1101;
    private static final int LOCALSAVEUSEROPTBEAN_ID  = 0x1102;
    
    /**
     * 用户权限
     */
    private static final int DEVUSERAUTHORITYMODEL    = 0x1201;
    private static final int DEVUSERAUTHORITYMODEL_ID = 0x1202;
    
    /**
     * 用户操作记录
     */
    private static final int STATISTICCOUNT           = 0x1301;
    private static final int STATISTICCOUNT_ID        = 0x1302;
    
    /**
     * 用户操作值
     */
    private static final int STATISTICSTATUS          = 0x1401;
    private static final int STATISTICSTATUS_ID       = 0x1402;
    
    /**
     * Built once when the class is initialised and shared by every call. The match methods only
     * read it after that.
     */
    private static final UriMatcher sUriMatcher       = buildUriMatcher();

    /**
     * URI匹配
     */
    private static UriMatcher buildUriMatcher() {
        // A URI that fits none of the registered patterns makes match return NO_MATCH (-1). Each
        // switch below then throws UnsupportedOperationException for it.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every URI clients pass must carry this authority. The DAO CONTENT_URI values used in
        // insert must also use it if their returned row URIs are to match here again.
        final String authority = "com.peksunny.apps.camera.c05";

        matcher.addURI(authority, "device", DEVICE);
        matcher.addURI(authority, "device/*", DEVICE_ID);
        matcher.addURI(authority, "valbum", VALBUM);
        matcher.addURI(authority, "valbum/*", VALBUM_ID);
        matcher.addURI(authority, "vvideo", VVIDEO);
        matcher.addURI(authority, "vvideo/*", VVIDEO_ID);
        matcher.addURI(authority, "vimage", VIMAGE);
        matcher.addURI(authority, "vimage/*", VIMAGE_ID);
        matcher.addURI(authority, "vupdateinfo", UPDATE);
        matcher.addURI(authority, "vupdateinfo/*", UPDATE_ID);
        matcher.addURI(authority, "vconfig", CONFIG);
        matcher.addURI(authority, "vconfig/*", CONFIG_ID);
        matcher.addURI(authority, "user", USER);
        matcher.addURI(authority, "user/*", USER_ID);
        matcher.addURI(authority, "story", STORY);
        matcher.addURI(authority, "story/*", STORY_ID);
        matcher.addURI(authority, "track", TRACK);
        matcher.addURI(authority, "track/*", TRACK_ID);
        matcher.addURI(authority, "trackpoint", TRACKPOINT);
        matcher.addURI(authority, "trackpoint/*", TRACKPOINT_ID);
        matcher.addURI(authority, "devuuid", UUID);
        matcher.addURI(authority, "devuuid/*", UUID_ID);
        matcher.addURI(authority, "interact", INTERACT);
        matcher.addURI(authority, "interact/*", INTERACT_ID);
        matcher.addURI(authority, "push", PUSH);
        matcher.addURI(authority, "push/*", PUSH_ID);
        matcher.addURI(authority, "feedback", FEEDBACK);
        matcher.addURI(authority, "feedback/*", FEEDBACK_ID);
        matcher.addURI(authority, "feedbackmsg", FEEDBACKMSG);
        matcher.addURI(authority, "feedbackmsg/*", FEEDBACKMSG_ID);
        matcher.addURI(authority, "BoughtRatePlan", BOUGHTRATEPLAN);
        matcher.addURI(authority, "BoughtRatePlan/*", BOUGHTRATEPLAN_ID);
        matcher.addURI(authority, "appbootscreen", APPBOOTSCREEN);
        matcher.addURI(authority, "appbootscreen/*", APPBOOTSCREEN_ID);
        matcher.addURI(authority, "LocalSaveUserOptBean", LOCALSAVEUSEROPTBEAN);
        matcher.addURI(authority, "LocalSaveUserOptBean/*", LOCALSAVEUSEROPTBEAN_ID);
        matcher.addURI(authority, "DevUserAuthorityModel", DEVUSERAUTHORITYMODEL);
        matcher.addURI(authority, "DevUserAuthorityModel/*", DEVUSERAUTHORITYMODEL_ID);
        matcher.addURI(authority, "statisticcount", STATISTICCOUNT);
        matcher.addURI(authority, "statisticcount/*", STATISTICCOUNT_ID);
        matcher.addURI(authority, "statisticstatus", STATISTICSTATUS);
        matcher.addURI(authority, "statisticstatus/*", STATISTICSTATUS_ID);
        return matcher;
    }

    /**
     * 查询之关联扩展
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // Starts from an empty builder and sets only the table for collection codes. For item
        // codes it also adds an "_id=?" clause whose one argument is the second path segment. The
        // caller then adds its own selection to the returned builder. Every code registered in the
        // matcher has a case here.
        SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
        case DEVICE:
            return builder.table("vdev");
        case DEVICE_ID:
            // For example, the item URI with path "device/42" has path segments ["device", "42"].
            // get(1) yields "42", so the row is selected with _id=? bound to "42" as a string
            // argument rather than pasted into the SQL.
            return builder.table("vdev").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case VALBUM:
            return builder.table("valbum");
        case VALBUM_ID:
            return builder.table("valbum").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case VVIDEO:
            return builder.table("vvideo");
        case VVIDEO_ID:
            return builder.table("vvideo").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case VIMAGE:
            return builder.table("vimage");
        case VIMAGE_ID:
            return builder.table("vimage").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case UPDATE:
            return builder.table("vupdate");
        case UPDATE_ID:
            return builder.table("vupdate").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case CONFIG:
            return builder.table("vconfig");
        case CONFIG_ID:
            return builder.table("vconfig").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case USER:
            return builder.table("user");
        case USER_ID:
            return builder.table("user").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case STORY:
            return builder.table("story");
        case STORY_ID:
            return builder.table("story").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case TRACK:
            return builder.table("track");
        case TRACK_ID:
            return builder.table("track").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case TRACKPOINT:
            return builder.table("trackpoint");
        case TRACKPOINT_ID:
            return builder.table("trackpoint").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case UUID:
            return builder.table("uuid");
        case UUID_ID:
            return builder.table("uuid").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case INTERACT:
            return builder.table("interact");
        case INTERACT_ID:
            return builder.table("interact").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case PUSH:
            return builder.table("push");
        case PUSH_ID:
            return builder.table("push").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case FEEDBACK:
            return builder.table("feedback");
        case FEEDBACK_ID:
            return builder.table("feedback").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case FEEDBACKMSG:
            return builder.table("feedbackmsg");
        case FEEDBACKMSG_ID:
            return builder.table("feedbackmsg").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case BOUGHTRATEPLAN:
            return builder.table("boughtrateplan");
        case BOUGHTRATEPLAN_ID:
            return builder.table("boughtrateplan").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case APPBOOTSCREEN:
            return builder.table("appbootscreen");
        case APPBOOTSCREEN_ID:
            return builder.table("appbootscreen").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case LOCALSAVEUSEROPTBEAN:
            return builder.table("localsaveuseroptbean");
        case LOCALSAVEUSEROPTBEAN_ID:
            return builder.table("localsaveuseroptbean").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case DEVUSERAUTHORITYMODEL:
            return builder.table("devuserauthoritymodel");
        case DEVUSERAUTHORITYMODEL_ID:
            return builder.table("devuserauthoritymodel").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case STATISTICCOUNT:
            return builder.table("statisticcount");
        case STATISTICCOUNT_ID:
            return builder.table("statisticcount").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        case STATISTICSTATUS:
            return builder.table("statisticstatus");
        case STATISTICSTATUS_ID:
            return builder.table("statisticstatus").where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
        default: {
            // Reached for NO_MATCH or for any code with no case above. This is what query reports
            // for an unknown path.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder();
        // Does its own matching, unlike buildExpandedSelection, which is handed a precomputed
        // code. Update and delete therefore pass only the URI.
        final int match = sUriMatcher.match(uri);

        switch (match) {
        case DEVICE:
            return builder.table("vdev");
        case VALBUM:
            return builder.table("valbum");
        case VVIDEO:
            return builder.table("vvideo");
        case VIMAGE:
            return builder.table("vimage");
        case UPDATE:
            return builder.table("vupdate");
        case CONFIG:
            return builder.table("vconfig");
        case USER:
            return builder.table("user");
        case STORY:
            return builder.table("story");
        case TRACK:
            return builder.table("track");
        case TRACKPOINT:
            return builder.table("trackpoint");
        case UUID:
            return builder.table("uuid");
        case INTERACT:
            return builder.table("interact");
        case PUSH:
            return builder.table("push");
        case FEEDBACK:
            return builder.table("feedback");
        case BOUGHTRATEPLAN:
            return builder.table("boughtrateplan");
        case FEEDBACKMSG:
            return builder.table("feedbackmsg");
        case APPBOOTSCREEN:
            return builder.table("appbootscreen");
        case LOCALSAVEUSEROPTBEAN:
            return builder.table("localsaveuseroptbean");
        case DEVUSERAUTHORITYMODEL:
            return builder.table("devuserauthoritymodel");
        case STATISTICCOUNT:
            return builder.table("statisticcount");
        case STATISTICSTATUS:
            return builder.table("statisticstatus");
        // Item codes get no table-only shortcut here and are delegated so that they keep their _id
        // filter. Without this, an update or delete on "table/5" would apply the caller's
        // selection to the whole table.
        case DEVICE_ID: case VALBUM_ID: case VVIDEO_ID: case VIMAGE_ID: case UPDATE_ID: case CONFIG_ID: case USER_ID:
        case STORY_ID: case TRACK_ID: case TRACKPOINT_ID: case UUID_ID: case INTERACT_ID: case PUSH_ID: case FEEDBACK_ID:
        case FEEDBACKMSG_ID: case BOUGHTRATEPLAN_ID: case APPBOOTSCREEN_ID: case LOCALSAVEUSEROPTBEAN_ID:
        case DEVUSERAUTHORITYMODEL_ID: case STATISTICCOUNT_ID: case STATISTICSTATUS_ID:
            return buildExpandedSelection(uri, match);
        default: {
            // The message includes the numeric code. For an unmatched URI that code is -1.
            throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. Opening the database waits until the first getReadableDatabase
        // or getWritableDatabase call.
        mOpenHelper = new VYDatabase(getContext());
        // Returning true tells the framework the provider loaded successfully.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Each collection code returns a "vnd.android.cursor.dir/" type and each item code a
        // "vnd.android.cursor.item/" type with the same subtype. The subtype case, for example
        // "BoughtRatePlan", is returned exactly as written.
        final int match = sUriMatcher.match(uri);
        switch (match) {
        case VALBUM:
            return "vnd.android.cursor.dir/vnd.vy.app.valbum";
        case VALBUM_ID:
            return "vnd.android.cursor.item/vnd.vy.app.valbum";
        case VVIDEO:
            return "vnd.android.cursor.dir/vnd.vy.app.vvideo";
        case VVIDEO_ID:
            return "vnd.android.cursor.item/vnd.vy.app.vvideo";
        case VIMAGE:
            return "vnd.android.cursor.dir/vnd.vy.app.vimage";
        case VIMAGE_ID:
            return "vnd.android.cursor.item/vnd.vy.app.vimage";
        case DEVICE:
            return "vnd.android.cursor.dir/vnd.vy.app.device";
        case DEVICE_ID:
            return "vnd.android.cursor.item/vnd.vy.app.device";
        case UPDATE:
            return "vnd.android.cursor.dir/vnd.vy.app.vupdateinfo";
        case UPDATE_ID:
            return "vnd.android.cursor.item/vnd.vy.app.vupdateinfo";
        case CONFIG:
            return "vnd.android.cursor.dir/vnd.vy.app.vconfig";
        case CONFIG_ID:
            return "vnd.android.cursor.item/vnd.vy.app.vconfig";
        case USER:
            return "vnd.android.cursor.dir/vnd.vy.app.user";
        case USER_ID:
            return "vnd.android.cursor.item/vnd.vy.app.user";
        case STORY:
            return "vnd.android.cursor.dir/vnd.vy.app.story";
        case STORY_ID:
            return "vnd.android.cursor.item/vnd.vy.app.story";
        case TRACK:
            return "vnd.android.cursor.dir/vnd.vy.app.track";
        case TRACK_ID:
            return "vnd.android.cursor.item/vnd.vy.app.track";
        case TRACKPOINT:
            return "vnd.android.cursor.dir/vnd.vy.app.trackpoint";
        case TRACKPOINT_ID:
            return "vnd.android.cursor.item/vnd.vy.app.trackpoint";
        case UUID:
            return "vnd.android.cursor.dir/vnd.vy.app.devuuid";
        case UUID_ID:
            return "vnd.android.cursor.item/vnd.vy.app.devuuid";
        case INTERACT:
            return "vnd.android.cursor.dir/vnd.vy.app.interact";
        case INTERACT_ID:
            return "vnd.android.cursor.item/vnd.vy.app.interact";
        case PUSH:
            return "vnd.android.cursor.dir/vnd.vy.app.push";
        case PUSH_ID:
            return "vnd.android.cursor.item/vnd.vy.app.push";
        case FEEDBACK:
            return "vnd.android.cursor.dir/vnd.vy.app.feedback";
        case FEEDBACK_ID:
            return "vnd.android.cursor.item/vnd.vy.app.feedback";
        case FEEDBACKMSG:
            return "vnd.android.cursor.dir/vnd.vy.app.feedbackmsg";
        case FEEDBACKMSG_ID:
            return "vnd.android.cursor.item/vnd.vy.app.feedbackmsg";
        case BOUGHTRATEPLAN:
            return "vnd.android.cursor.dir/vnd.vy.app.BoughtRatePlan";
        case BOUGHTRATEPLAN_ID:
            return "vnd.android.cursor.item/vnd.vy.app.BoughtRatePlan";
        case APPBOOTSCREEN:
            return "vnd.android.cursor.dir/vnd.vy.app.appbootscreen";
        case APPBOOTSCREEN_ID:
            return "vnd.android.cursor.item/vnd.vy.app.appbootscreen";
        case LOCALSAVEUSEROPTBEAN:
            return "vnd.android.cursor.dir/vnd.vy.app.LocalSaveUserOptBean";
        case LOCALSAVEUSEROPTBEAN_ID:
            return "vnd.android.cursor.item/vnd.vy.app.LocalSaveUserOptBean";
        case DEVUSERAUTHORITYMODEL:
            return "vnd.android.cursor.dir/vnd.vy.app.DevUserAuthorityModel";
        case DEVUSERAUTHORITYMODEL_ID:
            return "vnd.android.cursor.item/vnd.vy.app.DevUserAuthorityModel";
        case STATISTICCOUNT:
            return "vnd.android.cursor.dir/vnd.vy.app.statisticcount";
        case STATISTICCOUNT_ID:
            return "vnd.android.cursor.item/vnd.vy.app.statisticcount";
        case STATISTICSTATUS:
            return "vnd.android.cursor.dir/vnd.vy.app.statisticstatus";
        case STATISTICSTATUS_ID:
            return "vnd.android.cursor.item/vnd.vy.app.statisticstatus";
        default:
            // Unlike ContentProvider's contract of returning null for unknown URIs, this throws to
            // the caller.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // A readable handle is enough here, since this path only reads rows.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // Uses the expanded builder directly, so both collection and item URIs are accepted. An
        // unmatched URI throws before the database is queried.
        SelectionBuilder builder = buildExpandedSelection(uri, match);
        // The caller's selection and arguments are added to the same builder that may already hold
        // the _id clause from the URI. The cursor comes back unchanged to the caller, who owns it
        // and must close it.
        Cursor c = builder.where(selection, selectionArgs).query(db, columns, sortOrder);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection codes have cases below. An item URI such as "user/3" reaches the default
        // branch and throws.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
        case DEVICE: {
            // insertOrThrow raises an SQLException on a constraint failure instead of returning
            // -1. In that case the notification and the return below are skipped.
            db.insertOrThrow("vdev", null, values);
            // Notifies observers of the request URI itself, not of the new row's URI.
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned URI is formed from the _ID that the caller put into values, not from
            // the row id that insertOrThrow returns. So with values holding _ID "7", the result is
            // the DAO content URI with "/7" appended.
            return DeviceDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case VALBUM: {
            db.insertOrThrow("valbum", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return VAlbumDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case VVIDEO: {
            db.insertOrThrow("vvideo", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return VVideoDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case VIMAGE: {
            db.insertOrThrow("vimage", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return VImageDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case UPDATE: {
            db.insertOrThrow("vupdate", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return UpdateDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case CONFIG: {
            db.insertOrThrow("vconfig", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return VConfigDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case USER: {
            db.insertOrThrow("user", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return UserDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case STORY: {
            db.insertOrThrow("story", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return LocResFragDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case TRACK: {
            db.insertOrThrow("track", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return LocTrackDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case TRACKPOINT: {
            db.insertOrThrow("trackpoint", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return TrackPointDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case UUID: {
            db.insertOrThrow("uuid", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return UuidDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case INTERACT: {
            db.insertOrThrow("interact", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return InteractMsgDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case PUSH: {
            db.insertOrThrow("push", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return VPushMsgDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case FEEDBACK: {
            db.insertOrThrow("feedback", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return FeedBackDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case FEEDBACKMSG: {
            db.insertOrThrow("feedbackmsg", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return FeedBackMsgDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case BOUGHTRATEPLAN: {
            db.insertOrThrow("boughtrateplan", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return BoughtRatePlanDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case APPBOOTSCREEN: {
            db.insertOrThrow("appbootscreen", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return AppBootScreenDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case LOCALSAVEUSEROPTBEAN: {
            db.insertOrThrow("localsaveuseroptbean", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return LocalSaveUserOptBeanDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case DEVUSERAUTHORITYMODEL: {
            db.insertOrThrow("devuserauthoritymodel", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return DevUserAuthorityModelDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case STATISTICCOUNT: {
            db.insertOrThrow("statisticcount", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return StatisticCountDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        case STATISTICSTATUS: {
            db.insertOrThrow("statisticstatus", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return StatisticStatusDao.CONTENT_URI.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build();
        }
        default: {
            // Also reached for NO_MATCH, so an unknown path fails before anything is written.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // buildSimpleSelection matches the URI itself and adds the _id clause for item paths. An
        // unknown URI throws before any row changes.
        SelectionBuilder builder = buildSimpleSelection(uri);
        // retVal is the number of rows the builder's update reports as changed, and 0 when nothing
        // matches.
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        // Observers are notified even when retVal is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A delete on the base content URI returns 1 at once. It leaves the database untouched,
        // does not open it and sends no notification.
        if (VYDdpContract.BASE_CONTENT_URI.equals(uri)) {
            return 1;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // For item URIs this adds the _id filter, so only that row can be removed, further
        // narrowed by the caller's selection.
        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Inside SQLiteOpenHelper this handle is cached. The insert, update and delete calls that
        // each operation makes back into this provider get the same database and so run within the
        // transaction begun here.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Starting the transaction before the loop means that either every operation commits or
        // none does.
        db.beginTransaction();
        try {
            final int len = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[len];
            for (int i = 0; i < len; i++) {
                // Each operation runs against this provider and receives the results gathered so
                // far. A later operation can therefore use a back-reference to an earlier result's
                // URI or count at index i. An exception here skips setTransactionSuccessful.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only after every operation has returned normally. Once set, endTransaction
            // commits instead of rolling back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on both success and failure. Without the success mark it rolls back every
            // change made in the batch. Change notifications sent by individual operations inside
            // the loop have already gone out by this point.
            db.endTransaction();
        }
    }

}
