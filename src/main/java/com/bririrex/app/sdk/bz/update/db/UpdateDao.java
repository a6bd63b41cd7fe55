/*
 * Keeps update records in a table reached through the app's ContentProvider, and converts each row
 * to and from an UpdateInfo object. Every read runs a ContentResolver query against CONTENT_URI
 * and copies each named column into the matching UpdateInfo field. Every write first builds a
 * ContentValues with the same set of columns and then inserts it or updates rows. Rows are chosen
 * by model, by _id, by dev_type or by local path. The schema is split in two: CREATE_SQL builds
 * the base table, and getNewAddColumns lists extra columns for a caller to add to an existing
 * table. All methods share only the mContext inherited from DbDao, and they need no fixed call
 * order.
 */
package com.bririrex.app.sdk.bz.update.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;
import com.bririrex.app.sdk.provider.model.VColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for update rows. No method opens a database itself; each one goes through the
 * ContentResolver of the inherited mContext, so the provider registered for CONTENT_URI decides
 * which table a call actually touches.
 */
public class UpdateDao extends DbDao<UpdateInfo> {
    /**
     * MIME type for a set of rows. It follows the Android convention of a
     * "vnd.android.cursor.dir/" prefix, which a provider returns from getType for a collection
     * URI.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vy.app.vupdateinfo";
    /**
     * MIME type for a single row, using the "vnd.android.cursor.item/" prefix. The vendor suffix
     * is the same as CONTENT_TYPE.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.vy.app.vupdateinfo";
    /**
     * Path segment that is appended to the base content URI. It is also the prefix of PATH_ITEM.
     */
    public static final String PATH = "vupdateinfo";
    /**
     * UriMatcher-style pattern where "*" matches one path segment of any text. No method in this
     * class builds an item URI; every call uses CONTENT_URI itself.
     */
    public static final String PATH_ITEM = PATH + "/*";
    /**
     * Built once when the class loads: the contract's base URI plus the single segment PATH. Every
     * query, insert, update and delete below targets this URI.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * Lookup key for deleteByModel, queryByModel, updateByModel and the two file-size updates.
     * CREATE_SQL does not declare it unique, so several rows can hold the same model.
     */
    public static final String UP_MODEL = "up_model";
    /**
     * Version text of the base download. It is stored as VARCHAR and read back with getString.
     */
    public static final String UP_VERSION = "up_version";
    /**
     * Default description column. It is filled alongside the per-language columns, and no code
     * here falls back from one to another.
     */
    public static final String UP_DES = "up_des";                           //基站  描述
    /**
     * 基站  功能的描述
     */
    public static final String UP_DES_EN = "up_des_en";
    /**
     * 基站  法文说明
     */
    public static final String UP_DES_FR = "up_des_fr";
    /**
     * 基站  简体中文
     */
    public static final String UP_DES_CN = "up_des_cn";
    /**
     * 基站  繁体中文
     */
    public static final String UP_DES_CNT = "up_des_cnt";
    /**
     * 基站  意大利语
     */
    public static final String UP_DES_IT = "up_des_it";
    /**
     * 基站  葡萄牙语
     */
    public static final String UP_DES_PT = "up_des_pt";
    /**
     * 基站  西班牙语
     */
    public static final String UP_DES_ES = "up_des_es";
    /**
     * 基站  俄语
     */
    public static final String UP_DES_RU = "up_des_ru";
    /**
     * 基站  德语
     */
    public static final String UP_DES_DE = "up_des_de";
    /**
     * 基站  泰语
     */
    public static final String UP_DES_TH = "up_des_th";
    /**
     * 基站  土耳其语
     */
    public static final String UP_DES_TR = "up_des_tr";
    /**
     * 基站  瑞典语
     */
    public static final String UP_DES_SE = "up_des_se";
    /**
     * 基站  波兰语
     */
    public static final String UP_DES_PL = "up_des_pl";
    /**
     * 基站  荷兰语
     */
    public static final String UP_DES_NL = "up_des_nl";
    /**
     * 基站  挪威语
     */
    public static final String UP_DES_NO = "up_des_no";
    /**
     * 基站  芬兰语
     */
    public static final String UP_DES_FI = "up_des_fi";
    /**
     * 基站  捷克语
     */
    public static final String UP_DES_CZ = "up_des_cz";
    /**
     * 基站
     * 越南语
     */
    public static final String UP_DES_VN = "up_des_vn";
    /**
     * 基站  日语
     */
    public static final String UP_DES_JP = "up_des_jp";

    /**
     * Remote location of the base download. updateByModel and update overwrite it with whatever
     * mInfo holds, including null.
     */
    public static final String DOWNLOAD_URL = "download_url";               //基站  下载路径
    /**
     * Besides being stored, this column is the lookup key for queryModelByLocalPath.
     */
    public static final String LOCAL_PATH = "local_path";                   //本地下载路径
    public static final String FILE_NAME = "file_name";                     //基站  文件名称
    /**
     * BIGINT column, read with getLong and written from a long. updateFileSizeByModel can change
     * it without touching any other column.
     */
    public static final String FILE_SIZE = "file_size";                     //基站  文件总大小


    /**
     * Counterpart of LOCAL_PATH for the part download. getNewAddColumns gives it "" as its third
     * VColumn value.
     */
    public static final String PART_LOCAL_PATH = "part_local_path";         //4g  本地下载路径
    public static final String PART_FILE_NAME = "part_file_name";           //4g 文件名称
    /**
     * BIGINT counterpart of FILE_SIZE. updatePartFileSizeByModel can change it on its own.
     */
    public static final String PART_FILE_SIZE = "part_file_size";           //4g 文件总大小

    /**
     * 记录上次基站文件下载完成的临时块文件（名称,对应md5）
     */
    public static final String BLOCK_ID = "block_id";
    /**
     * Kept as VARCHAR and carried as a String in UpdateInfo, so any numeric meaning it has is
     * parsed outside this class.
     */
    public static final String BLOCK_DOWN_SIZE = "block_down_size";
    /**
     * 文件下载完成后的md5
     */
    public static final String MD5_CODE = "md5_code";

    /**
     * 大小版本 推送的时间
     */
    public static final String BIG_UPDATE_TIME = "big_update_time";
    /**
     * The literal string is the stored column name, and every read and write here goes through
     * this constant. Changing the text would leave the values in existing tables under a column
     * that nothing reads any more.
     */
    public static final String SMALL_UPDATE_TIME = "small_udpate_time";

    /**
     * Columns named with the PART_ prefix mirror the base download's version, URL, path, size,
     * block, MD5 and done flag. They are written and read in the same way as their base
     * counterparts.
     */
    public static final String PART_UP_VERSION = "part_up_version";
    /**
     * The stored name is "part_down_url", not a "part_" form of "download_url". Code that writes
     * raw SQL must use this constant's value.
     */
    public static final String PART_DOWNLOAD_URL = "part_down_url";   //4g  下载路径
    public static final String PART_BLOCK_ID = "part_block_id";
    public static final String PART_BLOCK_DOWN_SIZE = "part_block_down_size";
    public static final String PART_MD5_CODE = "part_md5_code";
    /**
     * TINYINT holding 1 or 0. It is written from isPartDownload, and on reading only the value 1
     * gives true.
     */
    public static final String PART_IS_DOWNLOAD = "part_is_download";
    /**
     * 是否下载完成 与 local_path 联合使用 （为判断本地下载路径的文件是否已经下载完成）
     */
    public static final String IS_DOWNLOAD = "is_download";

    /**
     * 升级类型（0：设备升级 1： app升级）
     */
    public static final String DEV_TYPE = "dev_type";
    //升级描述中一些拓展信息
    public static final String UPDATE_EXTEND = "update_extend";

    /**
     * 设备名称
     */
    public static final String UP_DEVICE_NAME = "up_devicename";
    /**
     * 升级是否推荐
     */
    public static final String UPDATE_SUGGEST = "update_suggest";

    /**
     * Creates table "vupdate" with an autoincrement _id and the base columns. The PART_ columns,
     * both update times, UPDATE_EXTEND, UP_DEVICE_NAME and UPDATE_SUGGEST are not in this
     * statement; they appear only in getNewAddColumns. AUTOINCREMENT keeps new _id values above
     * every earlier one, and the "_id desc" queries rely on that ordering.
     */
    public static final String CREATE_SQL = "CREATE TABLE "
            + "vupdate"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
            + "," + UP_MODEL + " VARCHAR"
            + "," + UP_VERSION + " VARCHAR"
            + "," + UP_DES + " VARCHAR"
            + "," + UP_DES_EN + " VARCHAR"
            + "," + UP_DES_FR + " VARCHAR"
            + "," + UP_DES_CN + " VARCHAR"
            + "," + UP_DES_CNT + " VARCHAR"
            + "," + UP_DES_IT + " VARCHAR"
            + "," + UP_DES_PT + " VARCHAR"
            + "," + UP_DES_ES + " VARCHAR"
            + "," + UP_DES_TH + " VARCHAR"
            + "," + UP_DES_TR + " VARCHAR"
            + "," + UP_DES_SE + " VARCHAR"
            + "," + UP_DES_PL + " VARCHAR"
            + "," + UP_DES_NL + " VARCHAR"
            + "," + UP_DES_NO + " VARCHAR"
            + "," + UP_DES_FI + " VARCHAR"
            + "," + UP_DES_CZ + " VARCHAR"
            + "," + UP_DES_VN + " VARCHAR"
            + "," + UP_DES_JP + " VARCHAR"
            + "," + UP_DES_RU + " VARCHAR"
            + "," + UP_DES_DE + " VARCHAR"
            + "," + DOWNLOAD_URL + " VARCHAR"
            + "," + LOCAL_PATH + " VARCHAR"
            + "," + FILE_NAME + " VARCHAR"
            + "," + FILE_SIZE + " BIGINT"
            + "," + BLOCK_ID + " VARCHAR"
            + "," + BLOCK_DOWN_SIZE + " VARCHAR"
            + "," + MD5_CODE + " VARCHAR"
            + "," + IS_DOWNLOAD + " TINYINT"
            + "," + DEV_TYPE + " TINYINT"
            + ")";

    /**
     * Passes the context up to DbDao. Each method below reaches the ContentResolver through the
     * inherited mContext.
     */
    public UpdateDao(Context context) {
        super(context);
    }

    /**
     * Builds a new list on each call, so callers may change it freely. Each entry pairs a column
     * constant with its SQL type and a third value. That value is "" for the part version, part
     * local path, part block id, part block size and part MD5 columns, and null for all the
     * others. The list order is the order of the add() calls.
     */
    public static List<VColumn> getNewAddColumns() {
        List<VColumn> addColumns = new ArrayList<>();
        addColumns.add(new VColumn(PART_UP_VERSION, "VARCHAR", ""));
        addColumns.add(new VColumn(PART_DOWNLOAD_URL, "VARCHAR", null));
        addColumns.add(new VColumn(PART_LOCAL_PATH, "VARCHAR", ""));
        addColumns.add(new VColumn(PART_FILE_NAME, "VARCHAR", null));
        addColumns.add(new VColumn(PART_FILE_SIZE, "BIGINT", null));
        addColumns.add(new VColumn(PART_BLOCK_ID, "VARCHAR", ""));
        addColumns.add(new VColumn(PART_BLOCK_DOWN_SIZE, "VARCHAR", ""));
        addColumns.add(new VColumn(PART_MD5_CODE, "VARCHAR", ""));
        addColumns.add(new VColumn(PART_IS_DOWNLOAD, "TINYINT", null));
        addColumns.add(new VColumn(BIG_UPDATE_TIME, "BIGINT", null));
        addColumns.add(new VColumn(SMALL_UPDATE_TIME, "BIGINT", null));
        addColumns.add(new VColumn(UP_DES_EN, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_FR, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_CN, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_CNT, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_IT, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_PT, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_ES, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_RU, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_DE, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_TH, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_TR, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_SE, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_PL, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_NL, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_NO, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_FI, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_CZ, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_VN, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DES_JP, "VARCHAR", null));
        addColumns.add(new VColumn(UPDATE_EXTEND, "VARCHAR", null));
        addColumns.add(new VColumn(UP_DEVICE_NAME, "VARCHAR", null));
        addColumns.add(new VColumn(UPDATE_SUGGEST, "BIGINT", null));
        return addColumns;
    }

    /**
     * Deletes every row whose up_model equals model and returns the count the provider reports.
     * The value is bound through the "?" placeholder, so it never becomes part of the SQL text.
     */
    public int deleteByModel(String model) {
        String where = UP_MODEL + "=?";
        return mContext.getContentResolver().delete(CONTENT_URI, where, new String[]{model});
    }

    /**
     * Deletes every row with the given dev_type. Because selection arguments are strings, type
     * goes in as text such as "1". SQLite applies the TINYINT column's integer affinity when
     * comparing, so "1" matches the stored value 1.
     */
    public int deleteByUpdateType(int type) {
        String where = DEV_TYPE + "=?";
        return mContext.getContentResolver().delete(CONTENT_URI, where, new String[]{String.valueOf(type)});
    }

    /**
     * 查询所有
     *
     * @return List<UpdateInfo>
     */
    @Override
    public List<UpdateInfo> queryAll() {
        // Returns a new list, never null. The list is empty when the resolver returns a null
        // cursor or no rows.
        List<UpdateInfo> list = new ArrayList<UpdateInfo>();
        // A null sort order leaves the row order to the provider, unlike the "_id desc" used by
        // the other multi-row query.
        String order = null;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null,
                order);
        // A null cursor is skipped, and the caller simply gets the empty list.
        if (null != cursor) {
            while (cursor.moveToNext()) {
                UpdateInfo info = new UpdateInfo();
                // Column indexes are looked up by name for every row. The mapping therefore does
                // not depend on the column order the provider returns.
                info.id = cursor.getInt(cursor.getColumnIndex("_id"));
                info.model = cursor.getString(cursor.getColumnIndex(UP_MODEL));
                info.version = cursor.getString(cursor.getColumnIndex(UP_VERSION));
                info.des = cursor.getString(cursor.getColumnIndex(UP_DES));
                info.desEn = cursor.getString(cursor.getColumnIndex(UP_DES_EN));
                info.desFr = cursor.getString(cursor.getColumnIndex(UP_DES_FR));
                info.desCn = cursor.getString(cursor.getColumnIndex(UP_DES_CN));
                info.desCnt = cursor.getString(cursor.getColumnIndex(UP_DES_CNT));
                info.desIt = cursor.getString(cursor.getColumnIndex(UP_DES_IT));
                info.desPt = cursor.getString(cursor.getColumnIndex(UP_DES_PT));
                info.desEs = cursor.getString(cursor.getColumnIndex(UP_DES_ES));
                info.desRu = cursor.getString(cursor.getColumnIndex(UP_DES_RU));
                info.desDe = cursor.getString(cursor.getColumnIndex(UP_DES_DE));
                info.desTh = cursor.getString(cursor.getColumnIndex(UP_DES_TH));
                info.desTr = cursor.getString(cursor.getColumnIndex(UP_DES_TR));
                info.desSe = cursor.getString(cursor.getColumnIndex(UP_DES_SE));
                info.desPl = cursor.getString(cursor.getColumnIndex(UP_DES_PL));
                info.desNl = cursor.getString(cursor.getColumnIndex(UP_DES_NL));
                info.desNo = cursor.getString(cursor.getColumnIndex(UP_DES_NO));
                info.desFi = cursor.getString(cursor.getColumnIndex(UP_DES_FI));
                info.desCz = cursor.getString(cursor.getColumnIndex(UP_DES_CZ));
                info.desVn = cursor.getString(cursor.getColumnIndex(UP_DES_VN));
                info.desJp = cursor.getString(cursor.getColumnIndex(UP_DES_JP));
                info.downloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
                info.localFilePath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
                info.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
                info.fileSize = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
                info.blockId = cursor.getString(cursor.getColumnIndex(BLOCK_ID));
                info.blockDownSize = cursor.getString(cursor.getColumnIndex(BLOCK_DOWN_SIZE));
                info.md5Code = cursor.getString(cursor.getColumnIndex(MD5_CODE));
                // Only a stored 1 reads as true; 0 and any other integer read as false. This
                // matches the 1/0 encoding used by insert, update and updateByModel.
                info.isDownload = cursor.getInt(cursor.getColumnIndex(IS_DOWNLOAD)) == 1 ? true : false;
                info.partVersion = cursor.getString(cursor.getColumnIndex(PART_UP_VERSION));
                info.downPartLoadUrl = cursor.getString(cursor.getColumnIndex(PART_DOWNLOAD_URL));
                info.localPartFilePath = cursor.getString(cursor.getColumnIndex(PART_LOCAL_PATH));
                info.filePartName = cursor.getString(cursor.getColumnIndex(PART_FILE_NAME));
                info.partFileSize = cursor.getLong(cursor.getColumnIndex(PART_FILE_SIZE));
                info.blockPartId = cursor.getString(cursor.getColumnIndex(PART_BLOCK_ID));
                info.blockPartDownSize = cursor.getString(cursor.getColumnIndex(PART_BLOCK_DOWN_SIZE));
                info.md5PartCode = cursor.getString(cursor.getColumnIndex(PART_MD5_CODE));
                // The part done flag is decoded in the same way as IS_DOWNLOAD.
                info.isPartDownload = cursor.getInt(cursor.getColumnIndex(PART_IS_DOWNLOAD)) == 1 ? true : false;
                info.bigUpdateTime = cursor.getLong(cursor.getColumnIndex(BIG_UPDATE_TIME));
                info.smallUpdateTime = cursor.getLong(cursor.getColumnIndex(SMALL_UPDATE_TIME));
                // dev_type is copied into updateType as a plain int, with no range check.
                info.updateType = cursor.getInt(cursor.getColumnIndex(DEV_TYPE));
                info.extend = cursor.getString(cursor.getColumnIndex(UPDATE_EXTEND));
                info.deviceName = cursor.getString(cursor.getColumnIndex(UP_DEVICE_NAME));
                info.suggest = cursor.getInt(cursor.getColumnIndex(UPDATE_SUGGEST));
                list.add(info);
            }
            // The cursor is closed once the loop has passed the last row.
            cursor.close();
        }
        // The list keeps the cursor's row order, which is whatever the provider returned.
        return list;
    }

    /**
     * Returns the newest row for model, or null when no row matches or the cursor is null. Because
     * of "_id desc", if rows _id 4 and 9 both hold the model, the result is built from row 9.
     */
    public UpdateInfo queryByModel(String model) {
        UpdateInfo info = null;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, UP_MODEL + "=?", new String[]{model},
                "_id desc");
        if (null != cursor) {
            // The first moveToNext on a fresh cursor lands on its first row, so only the top row
            // of the descending order is read.
            if (cursor.moveToNext()) {
                info = new UpdateInfo();
                info.id = cursor.getInt(cursor.getColumnIndex("_id"));
                info.model = cursor.getString(cursor.getColumnIndex(UP_MODEL));
                info.version = cursor.getString(cursor.getColumnIndex(UP_VERSION));
                info.des = cursor.getString(cursor.getColumnIndex(UP_DES));
                info.desEn = cursor.getString(cursor.getColumnIndex(UP_DES_EN));
                info.desFr = cursor.getString(cursor.getColumnIndex(UP_DES_FR));
                info.desCn = cursor.getString(cursor.getColumnIndex(UP_DES_CN));
                info.desCnt = cursor.getString(cursor.getColumnIndex(UP_DES_CNT));
                info.desIt = cursor.getString(cursor.getColumnIndex(UP_DES_IT));
                info.desPt = cursor.getString(cursor.getColumnIndex(UP_DES_PT));
                info.desEs = cursor.getString(cursor.getColumnIndex(UP_DES_ES));
                info.desRu = cursor.getString(cursor.getColumnIndex(UP_DES_RU));
                info.desDe = cursor.getString(cursor.getColumnIndex(UP_DES_DE));
                info.desTh = cursor.getString(cursor.getColumnIndex(UP_DES_TH));
                info.desTr = cursor.getString(cursor.getColumnIndex(UP_DES_TR));
                info.desSe = cursor.getString(cursor.getColumnIndex(UP_DES_SE));
                info.desPl = cursor.getString(cursor.getColumnIndex(UP_DES_PL));
                info.desNl = cursor.getString(cursor.getColumnIndex(UP_DES_NL));
                info.desNo = cursor.getString(cursor.getColumnIndex(UP_DES_NO));
                info.desFi = cursor.getString(cursor.getColumnIndex(UP_DES_FI));
                info.desCz = cursor.getString(cursor.getColumnIndex(UP_DES_CZ));
                info.desVn = cursor.getString(cursor.getColumnIndex(UP_DES_VN));
                info.desJp = cursor.getString(cursor.getColumnIndex(UP_DES_JP));
                info.downloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
                info.localFilePath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
                info.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
                info.fileSize = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
                info.blockId = cursor.getString(cursor.getColumnIndex(BLOCK_ID));
                info.blockDownSize = cursor.getString(cursor.getColumnIndex(BLOCK_DOWN_SIZE));
                info.md5Code = cursor.getString(cursor.getColumnIndex(MD5_CODE));
                info.isDownload = cursor.getInt(cursor.getColumnIndex(IS_DOWNLOAD)) == 1 ? true : false;
                info.partVersion = cursor.getString(cursor.getColumnIndex(PART_UP_VERSION));
                info.downPartLoadUrl = cursor.getString(cursor.getColumnIndex(PART_DOWNLOAD_URL));
                info.localPartFilePath = cursor.getString(cursor.getColumnIndex(PART_LOCAL_PATH));
                info.filePartName = cursor.getString(cursor.getColumnIndex(PART_FILE_NAME));
                info.partFileSize = cursor.getLong(cursor.getColumnIndex(PART_FILE_SIZE));
                info.blockPartId = cursor.getString(cursor.getColumnIndex(PART_BLOCK_ID));
                info.blockPartDownSize = cursor.getString(cursor.getColumnIndex(PART_BLOCK_DOWN_SIZE));
                info.md5PartCode = cursor.getString(cursor.getColumnIndex(PART_MD5_CODE));
                info.isPartDownload = cursor.getInt(cursor.getColumnIndex(PART_IS_DOWNLOAD)) == 1 ? true : false;
                info.bigUpdateTime = cursor.getLong(cursor.getColumnIndex(BIG_UPDATE_TIME));
                info.smallUpdateTime = cursor.getLong(cursor.getColumnIndex(SMALL_UPDATE_TIME));
                info.updateType = cursor.getInt(cursor.getColumnIndex(DEV_TYPE));
                info.extend = cursor.getString(cursor.getColumnIndex(UPDATE_EXTEND));
                info.deviceName = cursor.getString(cursor.getColumnIndex(UP_DEVICE_NAME));
                info.suggest = cursor.getInt(cursor.getColumnIndex(UPDATE_SUGGEST));
            }
            cursor.close();
        }
        // The result is null unless a row was found. Callers must check for that before using any
        // field.
        return info;
    }

    /**
     * Returns matching rows newest first. For updateType 0 the loop stops after the first row, so
     * the list holds at most one entry; for any other type every match is kept. Example: type-0
     * rows _id 3, 7, 9 return only row 9, while type-1 rows _id 4, 8 return [8, 4].
     */
    public List<UpdateInfo> queryByUpdateType(int updateType) {
        List<UpdateInfo> list = new ArrayList<>();
        // updateType + "" turns the int into the text selection argument, for example 0 becomes
        // "0".
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, DEV_TYPE + "=?", new String[]{updateType + ""},
                "_id desc");
        if (null != cursor) {
            while (cursor.moveToNext()) {
                UpdateInfo info = new UpdateInfo();
                info.id = cursor.getInt(cursor.getColumnIndex("_id"));
                info.model = cursor.getString(cursor.getColumnIndex(UP_MODEL));
                info.version = cursor.getString(cursor.getColumnIndex(UP_VERSION));
                info.des = cursor.getString(cursor.getColumnIndex(UP_DES));
                info.desEn = cursor.getString(cursor.getColumnIndex(UP_DES_EN));
                info.desFr = cursor.getString(cursor.getColumnIndex(UP_DES_FR));
                info.desCn = cursor.getString(cursor.getColumnIndex(UP_DES_CN));
                info.desCnt = cursor.getString(cursor.getColumnIndex(UP_DES_CNT));
                info.desIt = cursor.getString(cursor.getColumnIndex(UP_DES_IT));
                info.desPt = cursor.getString(cursor.getColumnIndex(UP_DES_PT));
                info.desEs = cursor.getString(cursor.getColumnIndex(UP_DES_ES));
                info.desRu = cursor.getString(cursor.getColumnIndex(UP_DES_RU));
                info.desDe = cursor.getString(cursor.getColumnIndex(UP_DES_DE));
                info.desTh = cursor.getString(cursor.getColumnIndex(UP_DES_TH));
                info.desTr = cursor.getString(cursor.getColumnIndex(UP_DES_TR));
                info.desSe = cursor.getString(cursor.getColumnIndex(UP_DES_SE));
                info.desPl = cursor.getString(cursor.getColumnIndex(UP_DES_PL));
                info.desNl = cursor.getString(cursor.getColumnIndex(UP_DES_NL));
                info.desNo = cursor.getString(cursor.getColumnIndex(UP_DES_NO));
                info.desFi = cursor.getString(cursor.getColumnIndex(UP_DES_FI));
                info.desCz = cursor.getString(cursor.getColumnIndex(UP_DES_CZ));
                info.desVn = cursor.getString(cursor.getColumnIndex(UP_DES_VN));
                info.desJp = cursor.getString(cursor.getColumnIndex(UP_DES_JP));
                info.downloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
                info.localFilePath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
                info.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
                info.fileSize = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
                info.blockId = cursor.getString(cursor.getColumnIndex(BLOCK_ID));
                info.blockDownSize = cursor.getString(cursor.getColumnIndex(BLOCK_DOWN_SIZE));
                info.md5Code = cursor.getString(cursor.getColumnIndex(MD5_CODE));
                info.isDownload = cursor.getInt(cursor.getColumnIndex(IS_DOWNLOAD)) == 1 ? true : false;
                info.partVersion = cursor.getString(cursor.getColumnIndex(PART_UP_VERSION));
                info.downPartLoadUrl = cursor.getString(cursor.getColumnIndex(PART_DOWNLOAD_URL));
                info.localPartFilePath = cursor.getString(cursor.getColumnIndex(PART_LOCAL_PATH));
                info.filePartName = cursor.getString(cursor.getColumnIndex(PART_FILE_NAME));
                info.partFileSize = cursor.getLong(cursor.getColumnIndex(PART_FILE_SIZE));
                info.blockPartId = cursor.getString(cursor.getColumnIndex(PART_BLOCK_ID));
                info.blockPartDownSize = cursor.getString(cursor.getColumnIndex(PART_BLOCK_DOWN_SIZE));
                info.md5PartCode = cursor.getString(cursor.getColumnIndex(PART_MD5_CODE));
                info.isPartDownload = cursor.getInt(cursor.getColumnIndex(PART_IS_DOWNLOAD)) == 1 ? true : false;
                info.updateType = cursor.getInt(cursor.getColumnIndex(DEV_TYPE));
                info.bigUpdateTime = cursor.getLong(cursor.getColumnIndex(BIG_UPDATE_TIME));
                info.smallUpdateTime = cursor.getLong(cursor.getColumnIndex(SMALL_UPDATE_TIME));
                info.deviceName = cursor.getString(cursor.getColumnIndex(UP_DEVICE_NAME));
                info.extend = cursor.getString(cursor.getColumnIndex(UPDATE_EXTEND));
                info.suggest = cursor.getInt(cursor.getColumnIndex(UPDATE_SUGGEST));
                list.add(info);
                // The break comes after list.add, so the newest row is kept before the loop ends.
                // Rows after it are never mapped.
                if (updateType == 0) { //设备升级只取最新的一条
                    break;
                }
            }
            // The cursor is closed whether the loop ended early or ran through every row.
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the model of a row whose local_path equals localPath, or "" when no row matches or
     * the cursor is null. With no sort order and several matches, the first row in the provider's
     * order wins.
     */
    public String queryModelByLocalPath(String localPath) {
        String model = "";
        // The projection asks only for UP_MODEL, so the cursor carries just the one column this
        // method reads.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, new String[]{UP_MODEL}, LOCAL_PATH + "=?", new String[]{localPath},
                null);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                model = cursor.getString(cursor.getColumnIndex(UP_MODEL));
            }
            cursor.close();
        }
        return model;
    }

    /**
     * Writes every field of mInfo into all rows whose up_model equals mInfo.model, and returns the
     * number changed. _id is not written. A result of 0 means no row had that model, and nothing
     * is inserted in its place.
     */
    public int updateByModel(UpdateInfo mInfo) {
        ContentValues values = new ContentValues();
        values.put(UP_MODEL, mInfo.model);
        values.put(UP_VERSION, mInfo.version);
        values.put(UP_DES, mInfo.des);
        values.put(UP_DES_EN, mInfo.desEn);
        values.put(UP_DES_FR, mInfo.desFr);
        values.put(UP_DES_CN, mInfo.desCn);
        values.put(UP_DES_CNT, mInfo.desCnt);
        values.put(UP_DES_IT, mInfo.desIt);
        values.put(UP_DES_PT, mInfo.desPt);
        values.put(UP_DES_ES, mInfo.desEs);
        values.put(UP_DES_RU, mInfo.desRu);
        values.put(UP_DES_DE, mInfo.desDe);
        values.put(UP_DES_TH, mInfo.desTh);
        values.put(UP_DES_TR, mInfo.desTr);
        values.put(UP_DES_SE, mInfo.desSe);
        values.put(UP_DES_PL, mInfo.desPl);
        values.put(UP_DES_NL, mInfo.desNl);
        values.put(UP_DES_NO, mInfo.desNo);
        values.put(UP_DES_FI, mInfo.desFi);
        values.put(UP_DES_CZ, mInfo.desCz);
        values.put(UP_DES_VN, mInfo.desVn);
        values.put(UP_DES_JP, mInfo.desJp);
        values.put(DOWNLOAD_URL, mInfo.downloadUrl);
        values.put(LOCAL_PATH, mInfo.localFilePath);
        values.put(FILE_NAME, mInfo.fileName);
        values.put(FILE_SIZE, mInfo.fileSize);
        values.put(BLOCK_ID, mInfo.blockId);
        values.put(BLOCK_DOWN_SIZE, mInfo.blockDownSize);
        values.put(MD5_CODE, mInfo.md5Code);
        // The boolean is stored as 1 or 0, the same encoding the query methods decode.
        values.put(IS_DOWNLOAD, mInfo.isDownload == true ? 1 : 0);
        values.put(PART_UP_VERSION, mInfo.partVersion);
        values.put(PART_DOWNLOAD_URL, mInfo.downPartLoadUrl);
        values.put(PART_LOCAL_PATH, mInfo.localPartFilePath);
        values.put(PART_FILE_NAME, mInfo.filePartName);
        values.put(PART_FILE_SIZE, mInfo.partFileSize);
        values.put(PART_BLOCK_ID, mInfo.blockPartId);
        values.put(PART_BLOCK_DOWN_SIZE, mInfo.blockPartDownSize);
        values.put(PART_MD5_CODE, mInfo.md5PartCode);
        values.put(PART_IS_DOWNLOAD, mInfo.isPartDownload == true ? 1 : 0);
        values.put(DEV_TYPE, mInfo.updateType);
        values.put(BIG_UPDATE_TIME, mInfo.bigUpdateTime);
        values.put(SMALL_UPDATE_TIME, mInfo.smallUpdateTime);
        values.put(UPDATE_EXTEND, mInfo.extend);
        values.put(UP_DEVICE_NAME, mInfo.deviceName);
        values.put(UPDATE_SUGGEST, mInfo.suggest);
        // UP_MODEL is both written and used as the filter. The value written is the same model
        // that selected the row, so the key does not change.
        String where = UP_MODEL + "=?";
        // The count is passed back unchanged, so callers can tell "no matching model" (0) apart
        // from a real update.
        int difNum = mContext.getContentResolver().update(CONTENT_URI, values, where, new String[]{mInfo.model});
        return difNum;
    }

    /**
     * Changes only file_size on every row with the given model and leaves all other columns as
     * they were. It returns the number of rows changed.
     */
    public int updateFileSizeByModel(String model, long fileSize) {
        ContentValues values = new ContentValues();
        values.put(FILE_SIZE, fileSize);
        String where = UP_MODEL + "=?";
        int difNum = mContext.getContentResolver().update(CONTENT_URI, values, where, new String[]{model});
        return difNum;
    }

    /**
     * Same as updateFileSizeByModel but for part_file_size. It leaves the base file_size alone.
     */
    public int updatePartFileSizeByModel(String model, long fileSize) {
        ContentValues values = new ContentValues();
        values.put(PART_FILE_SIZE, fileSize);
        String where = UP_MODEL + "=?";
        int difNum = mContext.getContentResolver().update(CONTENT_URI, values, where, new String[]{model});
        return difNum;
    }

    /**
     * Adds a new row holding every field of mInfo. No method here checks for an existing row with
     * the same model, so repeated inserts create several rows. queryByModel then picks the one
     * with the highest _id.
     */
    @Override
    public void insert(UpdateInfo mInfo) {
        ContentValues values = new ContentValues();
        values.put(UP_MODEL, mInfo.model);
        values.put(UP_VERSION, mInfo.version);
        values.put(UP_DES, mInfo.des);
        values.put(UP_DES_EN, mInfo.desEn);
        values.put(UP_DES_FR, mInfo.desFr);
        values.put(UP_DES_CN, mInfo.desCn);
        values.put(UP_DES_CNT, mInfo.desCnt);
        values.put(UP_DES_IT, mInfo.desIt);
        values.put(UP_DES_PT, mInfo.desPt);
        values.put(UP_DES_ES, mInfo.desEs);
        values.put(UP_DES_RU, mInfo.desRu);
        values.put(UP_DES_DE, mInfo.desDe);
        values.put(UP_DES_TH, mInfo.desTh);
        values.put(UP_DES_TR, mInfo.desTr);
        values.put(UP_DES_SE, mInfo.desSe);
        values.put(UP_DES_PL, mInfo.desPl);
        values.put(UP_DES_NL, mInfo.desNl);
        values.put(UP_DES_NO, mInfo.desNo);
        values.put(UP_DES_FI, mInfo.desFi);
        values.put(UP_DES_CZ, mInfo.desCz);
        values.put(UP_DES_VN, mInfo.desVn);
        values.put(UP_DES_JP, mInfo.desJp);
        values.put(DOWNLOAD_URL, mInfo.downloadUrl);
        values.put(LOCAL_PATH, mInfo.localFilePath);
        values.put(FILE_NAME, mInfo.fileName);
        values.put(FILE_SIZE, mInfo.fileSize);
        values.put(BLOCK_ID, mInfo.blockId);
        values.put(BLOCK_DOWN_SIZE, mInfo.blockDownSize);
        values.put(MD5_CODE, mInfo.md5Code);
        // Both boolean flags in insert are stored as 1 or 0.
        values.put(IS_DOWNLOAD, mInfo.isDownload == true ? 1 : 0);
        values.put(BIG_UPDATE_TIME, mInfo.bigUpdateTime);
        values.put(SMALL_UPDATE_TIME, mInfo.smallUpdateTime);
        values.put(PART_UP_VERSION, mInfo.partVersion);
        values.put(PART_DOWNLOAD_URL, mInfo.downPartLoadUrl);
        values.put(PART_LOCAL_PATH, mInfo.localPartFilePath);
        values.put(PART_FILE_NAME, mInfo.filePartName);
        values.put(PART_FILE_SIZE, mInfo.partFileSize);
        values.put(PART_BLOCK_ID, mInfo.blockPartId);
        values.put(PART_BLOCK_DOWN_SIZE, mInfo.blockPartDownSize);
        values.put(PART_MD5_CODE, mInfo.md5PartCode);
        values.put(PART_IS_DOWNLOAD, mInfo.isPartDownload == true ? 1 : 0);
        values.put(DEV_TYPE, mInfo.updateType);
        values.put(UPDATE_EXTEND, mInfo.extend);
        values.put(UP_DEVICE_NAME, mInfo.deviceName);
        values.put(UPDATE_SUGGEST, mInfo.suggest);
        // The Uri returned by the resolver is not used, so the autoincrement _id of the new row is
        // not copied back into mInfo.id.
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Writes every field of mInfo into the row whose _id equals mInfo.id. It differs from
     * updateByModel in that it can also change the model column. mInfo.id should come from a row
     * read by one of the query methods, since any other value matches no row or a different one.
     */
    @Override
    public int update(UpdateInfo mInfo) {
        ContentValues values = new ContentValues();
        values.put(UP_MODEL, mInfo.model);
        values.put(UP_VERSION, mInfo.version);
        values.put(UP_DES, mInfo.des);
        values.put(UP_DES_EN, mInfo.desEn);
        values.put(UP_DES_FR, mInfo.desFr);
        values.put(UP_DES_CN, mInfo.desCn);
        values.put(UP_DES_CNT, mInfo.desCnt);
        values.put(UP_DES_IT, mInfo.desIt);
        values.put(UP_DES_PT, mInfo.desPt);
        values.put(UP_DES_ES, mInfo.desEs);
        values.put(UP_DES_RU, mInfo.desRu);
        values.put(UP_DES_DE, mInfo.desDe);
        values.put(UP_DES_TH, mInfo.desTh);
        values.put(UP_DES_TR, mInfo.desTr);
        values.put(UP_DES_SE, mInfo.desSe);
        values.put(UP_DES_PL, mInfo.desPl);
        values.put(UP_DES_NL, mInfo.desNl);
        values.put(UP_DES_NO, mInfo.desNo);
        values.put(UP_DES_FI, mInfo.desFi);
        values.put(UP_DES_CZ, mInfo.desCz);
        values.put(UP_DES_VN, mInfo.desVn);
        values.put(UP_DES_JP, mInfo.desJp);
        values.put(DOWNLOAD_URL, mInfo.downloadUrl);
        values.put(LOCAL_PATH, mInfo.localFilePath);
        values.put(FILE_NAME, mInfo.fileName);
        values.put(FILE_SIZE, mInfo.fileSize);
        values.put(BLOCK_ID, mInfo.blockId);
        values.put(BLOCK_DOWN_SIZE, mInfo.blockDownSize);
        values.put(MD5_CODE, mInfo.md5Code);
        values.put(IS_DOWNLOAD, mInfo.isDownload == true ? 1 : 0);
        values.put(PART_UP_VERSION, mInfo.partVersion);
        values.put(PART_DOWNLOAD_URL, mInfo.downPartLoadUrl);
        values.put(PART_LOCAL_PATH, mInfo.localPartFilePath);
        values.put(PART_FILE_NAME, mInfo.filePartName);
        values.put(PART_FILE_SIZE, mInfo.partFileSize);
        values.put(PART_BLOCK_ID, mInfo.blockPartId);
        values.put(PART_BLOCK_DOWN_SIZE, mInfo.blockPartDownSize);
        values.put(PART_MD5_CODE, mInfo.md5PartCode);
        values.put(PART_IS_DOWNLOAD, mInfo.isPartDownload == true ? 1 : 0);
        values.put(BIG_UPDATE_TIME, mInfo.bigUpdateTime);
        values.put(SMALL_UPDATE_TIME, mInfo.smallUpdateTime);
        values.put(DEV_TYPE, mInfo.updateType);
        values.put(UPDATE_EXTEND, mInfo.extend);
        values.put(UP_DEVICE_NAME, mInfo.deviceName);
        values.put(UPDATE_SUGGEST, mInfo.suggest);
        // Filtering on _id, the primary key, limits the update to at most one row.
        String where = "_id=?";
        // mInfo.id + "" turns the int key into the text selection argument. The provider's count
        // of changed rows, 0 or 1 here, is returned.
        int difNum = mContext.getContentResolver().update(CONTENT_URI, values, where, new String[]{mInfo.id + ""});
        return difNum;
    }
}
