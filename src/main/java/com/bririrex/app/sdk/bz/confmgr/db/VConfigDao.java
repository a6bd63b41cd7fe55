/*
 * Maps VConfig objects to rows of the vconfig table through the ContentResolver at CONTENT_URI, so
 * every read and write goes through whatever provider serves that URI rather than a database
 * handle. CREATE_SQL defines the base columns, and getNewAddColumns lists the columns that came
 * later; per the note above CREATE_SQL, both must change together when the table changes. queryAll
 * turns every row into a VConfig, while insert and update write one object's fields with the same
 * column mapping. Boolean fields are stored as 1 or 0 and read back as true only for exactly 1.
 * The constructor passes the Context to DbDao, and each call reaches the ContentResolver through
 * the inherited mContext.
 */
package com.bririrex.app.sdk.bz.confmgr.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;
import com.bririrex.app.sdk.provider.model.VColumn;

import java.util.ArrayList;
import java.util.List;

public class VConfigDao extends DbDao<VConfig> {
    /**table path*/
    public static final String PATH = "vconfig";
    /**table path of item*/
    public static final String PATH_ITEM = "vconfig/*";
    /** vconfig table uri. */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /** for MultipleRows */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.vy.app.vconfig";
    /** for SingleRow */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.vy.app.vconfig";
    /**语言*/
    public static final String LANGUAGE = "language_tag";
    /**国家或地区*/
    public static final String COUNTRY = "country_tag";
    /**是否自动下载*/
    public static final String IS_AUTO_DOWN = "is_auto_down";
    /**是否后台继续下载*/
    public static final String IS_BG_DOWN = "is_bg_down";
    /**是否下载完整1080p*/
    public static final String IS_DOWN_1080P = "isDownFull1080p";
    /**是否启用原生播放器播放*/
    public static final String IS_SUPPORT_NATIVE_PLAY = "isSupportNativePlay";
    /**是否支持缩略图*/
    public static final String IS_SUPPORT_THUMB = "isSupportThumb";
    /**是否显示播放器表盘*/
    public static final String IS_SHOW_PALYER_DIAL = "is_show_palyer_dial";
    /**app 存储上限*/
    public static final String APP_STORAGE_SIZE = "appStorageSize";
    /**app 存储路径*/
    public static final String APP_STORAGE_PATH = "appStoragePath";
    /**app 使用次数*/
    public static final String APP_USE_TIMES = "appUseTimes";
    /**app crash 次数*/
    public static final String CRASH_NUM = "crashNum";
    /**
     * Not in CREATE_SQL; this column reaches the table only through getNewAddColumns.
     */
    public static final String AUTO_WIFI_CTRL = "autoWifiCtrl";
    /**
     * Not in CREATE_SQL either; it is listed in getNewAddColumns and is both read and written
     * under this name.
     */
    public static final String ALLOW_COLLECT_DATA = "allowCollectData";
    public static final String ALLOW_COLLECT_DRIVE_DATA = "allowCollectData";

    /**是否保存文件到手机相册*/
    public static final String IS_SAVE_FILE_TO_ALBUM = "is_save_file_to_album";

    /**重要注释：
     * 如果数据库表改变，则必须增加一个新的方法，返回新增加的字段信息。
     * VConfigDao.java(本类)
     * getNewAddColumns
     */
    public static final String CREATE_SQL =
            "CREATE TABLE " + PATH + " (" +
                    BaseColumns._ID +  " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    LANGUAGE   + " VARCHAR," +//指定自增长字段为主键,AUTOINCREMENT表示自增长
                    COUNTRY    + " VARCHAR," +
                    IS_AUTO_DOWN    + " TINYINT," +
                    IS_DOWN_1080P   + " TINYINT," +
                    IS_SUPPORT_NATIVE_PLAY    + " TINYINT," +
                    IS_SUPPORT_THUMB    + " TINYINT," +
                    IS_SHOW_PALYER_DIAL + " TINYINT," +
                    APP_STORAGE_SIZE  + " BIGINT," +
                    APP_STORAGE_PATH   + " VARCHAR," +
                    APP_USE_TIMES   + " TINYINT," +
                    CRASH_NUM + " TINYINT" +
                    ")";

    /**
     * Builds a new list on each call, pairing each column name with its SQL type and a third
     * VColumn value (null, 1 or 0). Applying the list to an existing table is left to the caller.
     * Any column added to the table later must be appended here, or older tables will lack it.
     */
    public static  List<VColumn> getNewAddColumns() {
        List<VColumn> columns = new ArrayList<VColumn>();
        columns.add(new VColumn(IS_BG_DOWN, "TINYINT", null));
        columns.add(new VColumn(IS_SHOW_PALYER_DIAL, "TINYINT", 1));
        columns.add(new VColumn(AUTO_WIFI_CTRL, "TINYINT", 1));
        columns.add(new VColumn(ALLOW_COLLECT_DATA, "TINYINT", 1));
        columns.add(new VColumn(ALLOW_COLLECT_DATA, "TINYINT", 0));
        columns.add(new VColumn(IS_SAVE_FILE_TO_ALBUM, "TINYINT", 1));
        return columns;
    }
    public VConfigDao(Context context) {
        super(context);
    }
    @Override
    public List<VConfig> queryAll(){
        // An empty list is returned when the query yields no cursor or no rows.
        List<VConfig> configs = new ArrayList<VConfig>();
        // A null projection and null selection ask for every column of every row.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null,null,null);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                VConfig vc = new VConfig();
                // Column indexes are looked up by name for each row, so the mapping does not
                // depend on column order in the table.
                vc.id       = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                vc.language = cursor.getString(cursor.getColumnIndex(LANGUAGE));
                vc.country  = cursor.getString(cursor.getColumnIndex(COUNTRY));
                // Only a stored 1 gives true; 0 or any other number gives false.
                vc.isAutoDownFileOnWifi  = cursor.getInt(cursor.getColumnIndex(IS_AUTO_DOWN)) == 1;
                vc.isAutoDownFileOnBgRun  = cursor.getInt(cursor.getColumnIndex(IS_BG_DOWN)) == 1;
                vc.isDownFull1080p  = cursor.getInt(cursor.getColumnIndex(IS_DOWN_1080P)) == 1;
                // Kept as a raw int rather than a boolean, so values such as VConfig's starting -1
                // survive a write and a read unchanged.
                vc.isSupportNativePlay  = cursor.getInt(cursor.getColumnIndex(IS_SUPPORT_NATIVE_PLAY));
                vc.isSupportThumb  = cursor.getInt(cursor.getColumnIndex(IS_SUPPORT_THUMB)) == 1;
                vc.isShwoPlayerDial  = cursor.getInt(cursor.getColumnIndex(IS_SHOW_PALYER_DIAL)) == 1;
                vc.isSaveFileToAlbum  = cursor.getInt(cursor.getColumnIndex(IS_SAVE_FILE_TO_ALBUM)) == 1;
                vc.appStorageSize  = cursor.getLong(cursor.getColumnIndex(APP_STORAGE_SIZE));
                vc.appStoragePath = cursor.getString(cursor.getColumnIndex(APP_STORAGE_PATH));
                vc.appUseTimes = cursor.getInt(cursor.getColumnIndex(APP_USE_TIMES));
                vc.crashNum = cursor.getInt(cursor.getColumnIndex(CRASH_NUM));
                vc.autoWifiCtrl = (cursor.getInt(cursor.getColumnIndex(AUTO_WIFI_CTRL)) == 1);
                vc.allowCollectBainianData = (cursor.getInt(cursor.getColumnIndex(ALLOW_COLLECT_DATA)) == 1);
                vc.allowCollectDriveData = (cursor.getInt(cursor.getColumnIndex(ALLOW_COLLECT_DATA)) == 1);

                //这两个定制版本不自动下载
                if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD || GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
                    // Applied on read only: in these two modes every returned config has
                    // auto-download off, whatever the row holds. Because insert and update write
                    // the field as it stands, saving such an object back stores 0.
                    vc.isAutoDownFileOnWifi = false;
                }

                configs.add(vc);
            }
            // Closed only after all rows are copied, since the VConfig fields are read straight
            // from the cursor.
            cursor.close();
        }
        return configs;
    }
    
    @Override
    public void insert(VConfig app){
        // _ID is not put, so the table's AUTOINCREMENT key picks the row id and app.id is neither
        // used nor filled in.
        ContentValues cv = new ContentValues();
        cv.put(LANGUAGE, app.language);
        cv.put(COUNTRY, app.country);
        cv.put(IS_AUTO_DOWN, app.isAutoDownFileOnWifi ? 1 : 0);
        cv.put(IS_BG_DOWN, app.isAutoDownFileOnBgRun ? 1 : 0);
        cv.put(IS_DOWN_1080P, app.isDownFull1080p ? 1 : 0);
        // Written as the raw int, the same way queryAll reads it.
        cv.put(IS_SUPPORT_NATIVE_PLAY, app.isSupportNativePlay);
        cv.put(IS_SUPPORT_THUMB, app.isSupportThumb ? 1 : 0);
        cv.put(IS_SHOW_PALYER_DIAL, app.isShwoPlayerDial ? 1 : 0);
        cv.put(IS_SAVE_FILE_TO_ALBUM, app.isSaveFileToAlbum ? 1 : 0);
        cv.put(APP_STORAGE_SIZE, app.appStorageSize);
        cv.put(APP_STORAGE_PATH, app.appStoragePath);
        cv.put(APP_USE_TIMES, app.appUseTimes);
        cv.put(CRASH_NUM, app.crashNum);
        cv.put(AUTO_WIFI_CTRL, app.autoWifiCtrl ? 1 : 0);
        cv.put(ALLOW_COLLECT_DATA, app.allowCollectBainianData ? 1 : 0);
        cv.put(ALLOW_COLLECT_DATA, app.allowCollectDriveData ? 1 : 0);
        mContext.getContentResolver().insert(CONTENT_URI, cv);
    }
    @Override
    public int update(VConfig app){
        // Every mapped column is overwritten, so a null language, country or storage path clears
        // the stored value.
        ContentValues cv = new ContentValues();
        cv.put(LANGUAGE, app.language);
        cv.put(COUNTRY, app.country);
        cv.put(IS_AUTO_DOWN, app.isAutoDownFileOnWifi ? 1 : 0);
        cv.put(IS_BG_DOWN, app.isAutoDownFileOnBgRun ? 1 : 0);
        cv.put(IS_DOWN_1080P, app.isDownFull1080p ? 1 : 0);
        cv.put(IS_SUPPORT_NATIVE_PLAY, app.isSupportNativePlay);
        cv.put(IS_SUPPORT_THUMB, app.isSupportThumb ? 1 : 0);
        cv.put(IS_SHOW_PALYER_DIAL, app.isShwoPlayerDial ? 1 : 0);
        cv.put(IS_SAVE_FILE_TO_ALBUM, app.isSaveFileToAlbum ? 1 : 0);
        cv.put(APP_STORAGE_SIZE, app.appStorageSize);
        cv.put(APP_STORAGE_PATH, app.appStoragePath);
        cv.put(APP_USE_TIMES, app.appUseTimes);
        cv.put(CRASH_NUM, app.crashNum);
        cv.put(AUTO_WIFI_CTRL, app.autoWifiCtrl ? 1 : 0);
        cv.put(ALLOW_COLLECT_DATA, app.allowCollectBainianData ? 1 : 0);
        cv.put(ALLOW_COLLECT_DATA, app.allowCollectDriveData ? 1 : 0);

        // Selects the single row whose _ID equals app.id, passed as a string argument; for
        // example, id 3 gives selectionArgs {"3"}.
        String selection = BaseColumns._ID + "=?";
        String [] selectionArgs = {app.id+""};
        // Returns the row count reported by ContentResolver.update. An object made with new and
        // never read from queryAll keeps id -1, which no AUTOINCREMENT row id equals, so such an
        // update changes no row.
        return mContext.getContentResolver().update(CONTENT_URI, cv, selection, selectionArgs);
    }
}
