/*
 * Maps Device objects to rows of the vdev table and back, with every read and write going through
 * the ContentResolver at CONTENT_URI. toValues flattens a Device, including its capacity, params,
 * moduleState, simCardParamInfo and vodRelativeDev parts, into ContentValues for whole-row inserts
 * and updates; read rebuilds a Device from one cursor row, column by column. The narrow setters
 * build a small ContentValues and pass it to updateColumnsByBssid, so each changes only its own
 * columns, in every row that has that bssid. The column constants, CREATE_SQL, toValues and read
 * have to be changed together, or a column is not created, not written or not read back.
 */
package com.bririrex.app.sdk.bz.devmgr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备表 vdev 的读写，经 ContentResolver 访问 CONTENT_URI。
 * <p>
 * A row keeps what a Device must remember between starts: identity and login (bssid, ssid, Wi-Fi
 * and camera passwords, uuid, model, versions), the association with a parent (parentDevMac,
 * associationType), user choices (cover, binding, auto download), track totals, the 4G/SIM state
 * and the module state (as the JSON DeviceModuleState.toString gives). Connection state
 * (ip, session, online, connected) is not stored. Devices are matched by _id or by bssid.
 */
public class DeviceDao extends DbDao<Device> {
    /**
     * PATH is the path segment appended to the provider's base Uri to form CONTENT_URI. TABLE is
     * the table name that CREATE_SQL uses.
     */
    public static final String PATH = "device";
    public static final String TABLE = "vdev";
    /**
     * Every query, insert, update and delete in this class goes through this Uri rather than
     * opening the table directly.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * Column names. Each one is used in three places: CREATE_SQL, toValues and read. A name that
     * is missing from the table makes getColumnIndex in read return -1.
     */
    public static final String DEV_UUID = "dev_uuid";
    public static final String P2P_UUID = "p2p_uuid";
    public static final String DEVICE_CID = "device_cid";
    public static final String DEVICE_NAME = "device_name";
    public static final String SSID = "ssid";
    public static final String BSSID = "bssid";
    public static final String MAC_ADDR = "mac_addr";
    public static final String WIFI_PWD = "wifi_pwd";
    public static final String USER_NAME = "user_name";
    public static final String USER_PWD = "user_pwd";
    public static final String DEV_TYPE = "dev_type";
    public static final String DEV_API_TYPE = "dev_api_type";
    public static final String MFGR = "mfgr";
    public static final String MODEL = "model";
    public static final String SN = "sn";
    public static final String VERSION = "version";
    public static final String EDOG_VERSION = "edog_version";
    public static final String EDOG_MODEL = "edog_model";
    public static final String SENSOR_VER = "sensor_ver";
    public static final String BTN_VERSION = "btn_version";
    public static final String EQUIP_TIME = "equip_time";
    public static final String COVER_IMG_PATH = "cover_img_path";
    public static final String BINDED_PHONE_FLAG = "binded_phone_flag";
    public static final String IS_LAST_LOGIN = "is_last_login";
    public static final String IS_NEED_AUTO_RECONN = "is_need_auto_reconn";
    public static final String IS_AUTO_DOWN = "is_auto_down";
    public static final String IS_SUPPORT_GPS = "is_support_gps";
    public static final String REMOTE_FILE_NUM = "remote_file_num";
    public static final String AVG_SPEED = "avg_speed";
    public static final String TOTAL_TIME = "total_time";
    public static final String TOTAL_MILEAGE = "total_mileage";
    public static final String LAST_ACCESS_DATE = "last_access_date";
    public static final String LOGIN_LEVEL = "login_level";
    public static final String PARENT_DEV_MAC = "parent_dev_mac";
    public static final String ASSOCIATION_TYPE = "association_type";
    public static final String UPDATE_SOURCE_URL = "update_source_url";
    public static final String FILTED_WIFI_HEAD = "filted_wifi_head";
    public static final String THIRD_DEVICE_SSID = "third_device_ssid";
    public static final String THIRD_DEVICE_BSSID = "third_device_bssid";
    public static final String THIRD_DEVICE_IP = "third_device_ip";
    public static final String THIRD_DEVICE_PWD = "third_device_pwd";
    public static final String WORKING_STATUS = "working_status";
    public static final String TEST_DATE = "test_date";
    public static final String GPS_REFRESH_TIME = "gps_refresh_time";
    public static final String GSENSOR_REFRESH_TIME = "gsensor_refresh_time";
    public static final String LAST_GPS_RMC = "last_gps_rmc";
    public static final String AUTO_REPORT_STATUS = "auto_report_status";
    public static final String TAB_ID = "tab_id";
    public static final String WITH_ETC = "with_etc";
    public static final String ORDER_NUM = "order_num";
    public static final String IS_UPLOAD_TO_SERVER = "is_upload_to_server";
    public static final String MATCH_TIME = "match_time";
    public static final String IS_HAS_SHOW_COLLECT_DATA_DLG = "is_has_show_collect_data_dlg";
    public static final String IS_USER_CLICK_4G_AUTHORITY_TIP = "is_user_click_4g_authority_tip";
    public static final String IS_H265_ADVICE_OPEN = "is_h265_advice_open";
    public static final String NETWORK_TYPE = "network_type";
    public static final String WIFI_MODE = "wifi_mode";
    public static final String IS_SUPPORT_THUMB = "is_support_thumb";
    public static final String RELATION_SHIP = "relation_ship";
    public static final String DATA_DIRECT_VOLUME = "data_direct_volume";
    public static final String DATA_DIRECT_USED = "data_direct_used";
    public static final String DATA_UNDIRECT_VOLUME = "data_undirect_volume";
    public static final String DATA_UNDIRECT_USED = "data_undirect_used";
    public static final String MODULE_STATE = "module_state";
    public static final String SIM_SUPPORT = "sim_support";
    public static final String SIM_PLUG_STATUS = "sim_plug_status";
    public static final String SIM_CCID = "sim_ccid";
    public static final String SIM_LIFE_STATE = "sim_life_state";
    public static final String SIM_LAST_MODIFY_DATE = "sim_last_modify_date";
    public static final String SIM_ASSISTANT_FLAG = "sim_assistant_flag";
    public static final String SIM_NETWORK_STATE = "sim_network_state";
    public static final String SIM_CARD_TYPE = "sim_card_type";
    public static final String SIM_PLAN_STATUS = "sim_plan_status";
    public static final String SIM_DATA_TOTAL = "sim_data_total";
    public static final String SIM_DATA_USED = "sim_data_used";
    public static final String SIM_DATA_REMAIN = "sim_data_remain";
    public static final String SIM_DATA_USED_THIS_MONTH = "sim_data_used_this_month";
    public static final String SIM_ALARM_THRESHOLD = "sim_alarm_threshold";
    public static final String VOD_DEVICE_CID = "vod_device_cid";
    public static final String VOD_STATUS = "vod_status";
    public static final String VOD_MQTT_STATUS = "vod_mqtt_status";

    /**
     * The booleans are stored as TINYINT 0 or 1, and read counts only 1 as true. The SIM traffic
     * columns are DOUBLE, and the totals and times are BIGINT. bssid carries no UNIQUE constraint,
     * so several rows can share one. Only insert(dev, true) removes the older rows first.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DEV_UUID + " VARCHAR," + P2P_UUID + " VARCHAR," + DEVICE_CID + " VARCHAR,"
            + DEVICE_NAME + " VARCHAR," + SSID + " VARCHAR," + BSSID + " VARCHAR," + MAC_ADDR + " VARCHAR,"
            + WIFI_PWD + " VARCHAR," + USER_NAME + " VARCHAR," + USER_PWD + " VARCHAR,"
            + DEV_TYPE + " INTEGER," + DEV_API_TYPE + " INTEGER," + MFGR + " VARCHAR," + MODEL + " VARCHAR,"
            + SN + " VARCHAR," + VERSION + " VARCHAR," + EDOG_VERSION + " VARCHAR," + EDOG_MODEL + " VARCHAR,"
            + SENSOR_VER + " VARCHAR," + BTN_VERSION + " INTEGER," + EQUIP_TIME + " BIGINT,"
            + COVER_IMG_PATH + " VARCHAR," + BINDED_PHONE_FLAG + " VARCHAR,"
            + IS_LAST_LOGIN + " TINYINT," + IS_NEED_AUTO_RECONN + " TINYINT," + IS_AUTO_DOWN + " TINYINT,"
            + IS_SUPPORT_GPS + " TINYINT," + REMOTE_FILE_NUM + " INTEGER,"
            + AVG_SPEED + " BIGINT," + TOTAL_TIME + " BIGINT," + TOTAL_MILEAGE + " BIGINT,"
            + LAST_ACCESS_DATE + " BIGINT," + LOGIN_LEVEL + " INTEGER,"
            + PARENT_DEV_MAC + " VARCHAR," + ASSOCIATION_TYPE + " INTEGER,"
            + UPDATE_SOURCE_URL + " VARCHAR," + FILTED_WIFI_HEAD + " VARCHAR,"
            + THIRD_DEVICE_SSID + " VARCHAR," + THIRD_DEVICE_BSSID + " VARCHAR,"
            + THIRD_DEVICE_IP + " VARCHAR," + THIRD_DEVICE_PWD + " VARCHAR,"
            + WORKING_STATUS + " INTEGER," + TEST_DATE + " BIGINT,"
            + GPS_REFRESH_TIME + " INTEGER," + GSENSOR_REFRESH_TIME + " INTEGER," + LAST_GPS_RMC + " VARCHAR,"
            + AUTO_REPORT_STATUS + " INTEGER," + TAB_ID + " INTEGER," + WITH_ETC + " TINYINT,"
            + ORDER_NUM + " VARCHAR," + IS_UPLOAD_TO_SERVER + " TINYINT," + MATCH_TIME + " INTEGER,"
            + IS_HAS_SHOW_COLLECT_DATA_DLG + " TINYINT," + IS_USER_CLICK_4G_AUTHORITY_TIP + " TINYINT,"
            + IS_H265_ADVICE_OPEN + " TINYINT,"
            + NETWORK_TYPE + " INTEGER," + WIFI_MODE + " INTEGER," + IS_SUPPORT_THUMB + " TINYINT,"
            + RELATION_SHIP + " INTEGER,"
            + DATA_DIRECT_VOLUME + " BIGINT," + DATA_DIRECT_USED + " BIGINT,"
            + DATA_UNDIRECT_VOLUME + " BIGINT," + DATA_UNDIRECT_USED + " BIGINT,"
            + MODULE_STATE + " VARCHAR,"
            + SIM_SUPPORT + " INTEGER," + SIM_PLUG_STATUS + " INTEGER," + SIM_CCID + " VARCHAR,"
            + SIM_LIFE_STATE + " VARCHAR," + SIM_LAST_MODIFY_DATE + " BIGINT," + SIM_ASSISTANT_FLAG + " INTEGER,"
            + SIM_NETWORK_STATE + " INTEGER," + SIM_CARD_TYPE + " INTEGER," + SIM_PLAN_STATUS + " INTEGER,"
            + SIM_DATA_TOTAL + " DOUBLE," + SIM_DATA_USED + " DOUBLE," + SIM_DATA_REMAIN + " DOUBLE,"
            + SIM_DATA_USED_THIS_MONTH + " DOUBLE," + SIM_ALARM_THRESHOLD + " DOUBLE,"
            + VOD_DEVICE_CID + " VARCHAR," + VOD_STATUS + " INTEGER," + VOD_MQTT_STATUS + " INTEGER"
            + ")";

    /**
     * Every method below reaches the table through the ContentResolver of mContext.
     */
    public DeviceDao(Context context) {
        super(context);
    }

    /**
     * 全部设备，按id降序（新加的在前）
     */
    @Override
    public List<Device> queryAll() {
        // Stays empty when the provider returns no cursor, so callers never get null.
        List<Device> devices = new ArrayList<Device>();
        // _id is AUTOINCREMENT and only grows, so sorting it descending lists the most recently
        // inserted rows first. A device re-inserted through insert(dev, true) gets a new id and
        // moves to the front.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, BaseColumns._ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // read builds a new Device for each row. Nothing is cached, so each call returns
                // fresh objects.
                devices.add(read(cursor));
            }
            cursor.close();
        }
        return devices;
    }

    /**
     * 插入设备，dev.id为新行的id
     */
    @Override
    public void insert(Device dev) {
        // toValues leaves out _id, so the table assigns the next AUTOINCREMENT value. The row gets
        // every other stored column of dev.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(dev));
        // The id is fetched again with queryLastId instead of being taken from the Uri that insert
        // returns. update(dev) matches on dev.id, so it reaches the new row only after this
        // assignment.
        dev.id = queryLastId(CONTENT_URI);
    }

    /**
     * isReplace为true时先删掉同bssid的旧记录，使一台设备只存一行
     */
    public void insert(Device dev, boolean isReplace) {
        // A null bssid skips the delete and still inserts, so duplicates can pile up for such
        // devices. Example: two rows with bssid X, ids 3 and 5. After insert(dev, true) for X, one
        // row remains with a new id, such as 6.
        if (isReplace && dev.bssid != null) {
            deleteDeviceByBSSID(dev.bssid);
        }
        insert(dev);
    }

    /**
     * 按id更新全部列
     */
    @Override
    public int update(Device dev) {
        // Rewrites every stored column, including bssid, of the row whose _id equals dev.id. It
        // returns the number of rows changed, which is 0 when dev was never inserted or its row
        // was deleted.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(dev), BaseColumns._ID + "=?",
                new String[]{String.valueOf(dev.id)});
    }

    /**
     * 按bssid更新全部列
     */
    public int updateByBssid(Device dev) {
        // Whole-row update keyed by bssid, not id. Every row sharing that bssid gets the same
        // values, while _id stays as it was because toValues omits it.
        return updateColumnsByBssid(toValues(dev), dev.bssid);
    }

    /**
     * Removes every row with that bssid, not just one. The return value is the count removed.
     */
    public int deleteDeviceByBSSID(String bssid) {
        return mContext.getContentResolver().delete(CONTENT_URI, BSSID + "=?", new String[]{bssid});
    }

    /**
     * Touches only the binding column. The rest of the row, and rows of other bssids, keep their
     * values.
     */
    public int updateBindedPhoneByBssid(String bindedPhoneFlag, String bssid) {
        ContentValues cv = new ContentValues();
        cv.put(BINDED_PHONE_FLAG, bindedPhoneFlag);
        return updateColumnsByBssid(cv, bssid);
    }

    /**
     * Cover path only. updateColumnsByBssid returns 0 and inserts nothing if no row has this
     * bssid.
     */
    public int updateCoverPathByBssid(String bssid, String coverImgPath) {
        ContentValues cv = new ContentValues();
        cv.put(COVER_IMG_PATH, coverImgPath);
        return updateColumnsByBssid(cv, bssid);
    }

    /**
     * Remote file count only, kept so it can be shown before the camera is reached again.
     */
    public int updateFileNumByBssid(String bssid, int remoteFileNum) {
        ContentValues cv = new ContentValues();
        cv.put(REMOTE_FILE_NUM, remoteFileNum);
        return updateColumnsByBssid(cv, bssid);
    }

    /**
     * dev成为唯一的最后登录设备：其他行清掉标志，dev的行写入标志与最后访问时间
     */
    public int updateLastLoginByBssid(Device dev) {
        // This runs as two separate updates, not in one transaction. First every other row is
        // cleared, then dev's own row is written. Rows whose bssid is NULL do not satisfy "<>?" in
        // SQL, so their flag is not cleared.
        ContentValues others = new ContentValues();
        others.put(IS_LAST_LOGIN, 0);
        mContext.getContentResolver().update(CONTENT_URI, others, BSSID + "<>?", new String[]{dev.bssid});
        ContentValues cv = new ContentValues();
        // The flag comes from dev.isLastLogin. If the caller leaves it false, no row is marked
        // after the call. Example: rows A, B and C, with dev = B and isLastLogin true. A and C get
        // 0, and B gets 1 plus lastAccessDate.
        cv.put(IS_LAST_LOGIN, dev.isLastLogin ? 1 : 0);
        cv.put(LAST_ACCESS_DATE, dev.lastAccessDate);
        return updateColumnsByBssid(cv, dev.bssid);
    }

    /**
     * 保存模块启用状态
     */
    public int updateModuleState(Device dev) {
        ContentValues cv = new ContentValues();
        // moduleState is serialized with toString, the same form toValues writes. read hands the
        // string back to updateState.
        cv.put(MODULE_STATE, dev.moduleState.toString());
        return updateColumnsByBssid(cv, dev.bssid);
    }

    /**
     * The three track totals are written in one update, so a row never holds a mix of old and new
     * totals from this call.
     */
    public int updateTrackInfoByBssid(String bssid, long totalTime, long totalMileage, long avgSpeed) {
        ContentValues cv = new ContentValues();
        cv.put(TOTAL_TIME, totalTime);
        cv.put(TOTAL_MILEAGE, totalMileage);
        cv.put(AVG_SPEED, avgSpeed);
        return updateColumnsByBssid(cv, bssid);
    }

    /**
     * Shared by every bssid-keyed update. It returns the number of rows changed, and 0 means
     * nothing matched. No row is created in that case.
     */
    private int updateColumnsByBssid(ContentValues cv, String bssid) {
        return mContext.getContentResolver().update(CONTENT_URI, cv, BSSID + "=?", new String[]{bssid});
    }

    /**
     * _id is not included. Inserts therefore get a fresh id, and updates leave the existing id
     * alone. The nested objects capacity, params, moduleState, simCardParamInfo and vodRelativeDev
     * are dereferenced without checks, so they must be non-null.
     */
    private ContentValues toValues(Device dev) {
        ContentValues cv = new ContentValues();
        cv.put(DEV_UUID, dev.devUuid);
        cv.put(P2P_UUID, dev.p2pUuid);
        cv.put(DEVICE_CID, dev.deviceCID);
        cv.put(DEVICE_NAME, dev.deviceName);
        cv.put(SSID, dev.ssid);
        cv.put(BSSID, dev.bssid);
        cv.put(MAC_ADDR, dev.macAddr);
        cv.put(WIFI_PWD, dev.wifiPwd);
        cv.put(USER_NAME, dev.userName);
        cv.put(USER_PWD, dev.userPwd);
        cv.put(DEV_TYPE, dev.devType);
        cv.put(DEV_API_TYPE, dev.devApiType);
        cv.put(MFGR, dev.mfgr);
        cv.put(MODEL, dev.model);
        cv.put(SN, dev.sn);
        cv.put(VERSION, dev.version);
        cv.put(EDOG_VERSION, dev.eDogVersion);
        cv.put(EDOG_MODEL, dev.eDogModel);
        cv.put(SENSOR_VER, dev.sensorVer);
        cv.put(BTN_VERSION, dev.btnVersion);
        cv.put(EQUIP_TIME, dev.equipTime);
        cv.put(COVER_IMG_PATH, dev.coverImgPath);
        cv.put(BINDED_PHONE_FLAG, dev.bindedPhoneFlag);
        // Booleans become 1 or 0 to match the TINYINT columns and the "== 1" test in read.
        cv.put(IS_LAST_LOGIN, dev.isLastLogin ? 1 : 0);
        cv.put(IS_NEED_AUTO_RECONN, dev.isNeedAutoReConn ? 1 : 0);
        cv.put(IS_AUTO_DOWN, dev.isAutoDown ? 1 : 0);
        cv.put(IS_SUPPORT_GPS, dev.isSupportGps ? 1 : 0);
        cv.put(REMOTE_FILE_NUM, dev.remoteFileNum);
        cv.put(AVG_SPEED, dev.avgSpeed);
        cv.put(TOTAL_TIME, dev.totalTime);
        cv.put(TOTAL_MILEAGE, dev.totalMileage);
        cv.put(LAST_ACCESS_DATE, dev.lastAccessDate);
        cv.put(LOGIN_LEVEL, dev.loginLevel);
        // The parent is stored only as its MAC, obtained through the getter. The parent Device
        // object itself is not persisted.
        cv.put(PARENT_DEV_MAC, dev.getParentDevMac());
        cv.put(ASSOCIATION_TYPE, dev.associationType);
        cv.put(UPDATE_SOURCE_URL, dev.updateSourceUrl);
        cv.put(FILTED_WIFI_HEAD, dev.filtedWifiHead);
        cv.put(THIRD_DEVICE_SSID, dev.thirdDeviceSsid);
        cv.put(THIRD_DEVICE_BSSID, dev.thirdDeviceBssid);
        cv.put(THIRD_DEVICE_IP, dev.thirdDeviceIp);
        cv.put(THIRD_DEVICE_PWD, dev.thirdDevicePwd);
        cv.put(WORKING_STATUS, dev.workingStatus);
        cv.put(TEST_DATE, dev.testDate);
        cv.put(GPS_REFRESH_TIME, dev.gpsRefreshTime);
        cv.put(GSENSOR_REFRESH_TIME, dev.gsensorRefreshTime);
        cv.put(LAST_GPS_RMC, dev.lastGpsRmc);
        cv.put(AUTO_REPORT_STATUS, dev.autoReportStatus);
        cv.put(TAB_ID, dev.tabId);
        cv.put(WITH_ETC, dev.withETC ? 1 : 0);
        cv.put(ORDER_NUM, dev.orderNum);
        cv.put(IS_UPLOAD_TO_SERVER, dev.isUploadToServer ? 1 : 0);
        cv.put(MATCH_TIME, dev.matchTime);
        cv.put(IS_HAS_SHOW_COLLECT_DATA_DLG, dev.isHasShowCollectDataDlg ? 1 : 0);
        cv.put(IS_USER_CLICK_4G_AUTHORITY_TIP, dev.isUserClick4GAuthorityTip ? 1 : 0);
        cv.put(IS_H265_ADVICE_OPEN, dev.isH265AdviceOpen ? 1 : 0);
        // Capability fields are flattened into their own columns instead of a serialized blob.
        // Each new field therefore needs a constant, a CREATE_SQL entry, a put here and a get in
        // read.
        cv.put(NETWORK_TYPE, dev.capacity.networkType);
        cv.put(WIFI_MODE, dev.capacity.wifiMode);
        cv.put(IS_SUPPORT_THUMB, dev.capacity.isSupportThumb ? 1 : 0);
        cv.put(RELATION_SHIP, dev.params.relationShip);
        cv.put(DATA_DIRECT_VOLUME, dev.params.dataDirectVolume);
        cv.put(DATA_DIRECT_USED, dev.params.dataDirectUsed);
        cv.put(DATA_UNDIRECT_VOLUME, dev.params.dataUnDirectVolume);
        cv.put(DATA_UNDIRECT_USED, dev.params.dataUnDirectUsed);
        // The whole module state goes into one text column, in the JSON form that toString
        // produces.
        cv.put(MODULE_STATE, dev.moduleState.toString());
        cv.put(SIM_SUPPORT, dev.simCardParamInfo.simSupport);
        cv.put(SIM_PLUG_STATUS, dev.simCardParamInfo.plugstatus);
        cv.put(SIM_CCID, dev.simCardParamInfo.simCcid);
        cv.put(SIM_LIFE_STATE, dev.simCardParamInfo.lifeState);
        cv.put(SIM_LAST_MODIFY_DATE, dev.simCardParamInfo.lastModifyDate);
        cv.put(SIM_ASSISTANT_FLAG, dev.simCardParamInfo.assistantflag);
        cv.put(SIM_NETWORK_STATE, dev.simCardParamInfo.simNetworkState);
        cv.put(SIM_CARD_TYPE, dev.simCardParamInfo.simCardType);
        cv.put(SIM_PLAN_STATUS, dev.simCardParamInfo.planStatus);
        cv.put(SIM_DATA_TOTAL, dev.simCardParamInfo.dataTotalTraffic);
        cv.put(SIM_DATA_USED, dev.simCardParamInfo.dataUsedTraffic);
        cv.put(SIM_DATA_REMAIN, dev.simCardParamInfo.dataRemainTraffic);
        cv.put(SIM_DATA_USED_THIS_MONTH, dev.simCardParamInfo.dataUsedThisMonth);
        cv.put(SIM_ALARM_THRESHOLD, dev.simCardParamInfo.dateAlarmThreashold);
        // The linked VOD device is stored only through its cid and two status codes.
        cv.put(VOD_DEVICE_CID, dev.vodRelativeDev.deviceCId);
        cv.put(VOD_STATUS, dev.vodRelativeDev.status);
        cv.put(VOD_MQTT_STATUS, dev.vodRelativeDev.mqttStatus);
        return cv;
    }

    private Device read(Cursor c) {
        // The row's values are written into the Device created here, including the nested objects,
        // which read fills in place and never replaces. Fields that have no column, such as
        // connection state, keep the defaults of new Device().
        Device dev = new Device();
        // _id is read back so that update(dev) and deletes by id can find this row later.
        dev.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
        dev.devUuid = c.getString(c.getColumnIndex(DEV_UUID));
        dev.p2pUuid = c.getString(c.getColumnIndex(P2P_UUID));
        dev.deviceCID = c.getString(c.getColumnIndex(DEVICE_CID));
        dev.deviceName = c.getString(c.getColumnIndex(DEVICE_NAME));
        dev.ssid = c.getString(c.getColumnIndex(SSID));
        dev.bssid = c.getString(c.getColumnIndex(BSSID));
        dev.macAddr = c.getString(c.getColumnIndex(MAC_ADDR));
        dev.wifiPwd = c.getString(c.getColumnIndex(WIFI_PWD));
        dev.userName = c.getString(c.getColumnIndex(USER_NAME));
        dev.userPwd = c.getString(c.getColumnIndex(USER_PWD));
        dev.devType = c.getInt(c.getColumnIndex(DEV_TYPE));
        dev.devApiType = c.getInt(c.getColumnIndex(DEV_API_TYPE));
        dev.mfgr = c.getString(c.getColumnIndex(MFGR));
        dev.model = c.getString(c.getColumnIndex(MODEL));
        dev.sn = c.getString(c.getColumnIndex(SN));
        dev.version = c.getString(c.getColumnIndex(VERSION));
        dev.eDogVersion = c.getString(c.getColumnIndex(EDOG_VERSION));
        dev.eDogModel = c.getString(c.getColumnIndex(EDOG_MODEL));
        dev.sensorVer = c.getString(c.getColumnIndex(SENSOR_VER));
        dev.btnVersion = c.getInt(c.getColumnIndex(BTN_VERSION));
        dev.equipTime = c.getLong(c.getColumnIndex(EQUIP_TIME));
        dev.coverImgPath = c.getString(c.getColumnIndex(COVER_IMG_PATH));
        dev.bindedPhoneFlag = c.getString(c.getColumnIndex(BINDED_PHONE_FLAG));
        // Only exactly 1 counts as true. Any other stored value, including 0, reads as false.
        dev.isLastLogin = c.getInt(c.getColumnIndex(IS_LAST_LOGIN)) == 1;
        dev.isNeedAutoReConn = c.getInt(c.getColumnIndex(IS_NEED_AUTO_RECONN)) == 1;
        dev.isAutoDown = c.getInt(c.getColumnIndex(IS_AUTO_DOWN)) == 1;
        dev.isSupportGps = c.getInt(c.getColumnIndex(IS_SUPPORT_GPS)) == 1;
        dev.remoteFileNum = c.getInt(c.getColumnIndex(REMOTE_FILE_NUM));
        dev.avgSpeed = c.getLong(c.getColumnIndex(AVG_SPEED));
        dev.totalTime = c.getLong(c.getColumnIndex(TOTAL_TIME));
        dev.totalMileage = c.getLong(c.getColumnIndex(TOTAL_MILEAGE));
        dev.lastAccessDate = c.getLong(c.getColumnIndex(LAST_ACCESS_DATE));
        dev.loginLevel = c.getInt(c.getColumnIndex(LOGIN_LEVEL));
        // Set before parentDevMac: an empty parent MAC resets the address, as for a detached device.
        dev.associationType = c.getInt(c.getColumnIndex(ASSOCIATION_TYPE));
        // Only the MAC is restored here. The parent Device object is not looked up, so
        // getParentDev is resolved elsewhere.
        dev.setParentDevMac(c.getString(c.getColumnIndex(PARENT_DEV_MAC)));
        dev.updateSourceUrl = c.getString(c.getColumnIndex(UPDATE_SOURCE_URL));
        dev.filtedWifiHead = c.getString(c.getColumnIndex(FILTED_WIFI_HEAD));
        dev.thirdDeviceSsid = c.getString(c.getColumnIndex(THIRD_DEVICE_SSID));
        dev.thirdDeviceBssid = c.getString(c.getColumnIndex(THIRD_DEVICE_BSSID));
        dev.thirdDeviceIp = c.getString(c.getColumnIndex(THIRD_DEVICE_IP));
        dev.thirdDevicePwd = c.getString(c.getColumnIndex(THIRD_DEVICE_PWD));
        dev.workingStatus = c.getInt(c.getColumnIndex(WORKING_STATUS));
        dev.testDate = c.getLong(c.getColumnIndex(TEST_DATE));
        dev.gpsRefreshTime = c.getInt(c.getColumnIndex(GPS_REFRESH_TIME));
        dev.gsensorRefreshTime = c.getInt(c.getColumnIndex(GSENSOR_REFRESH_TIME));
        dev.lastGpsRmc = c.getString(c.getColumnIndex(LAST_GPS_RMC));
        dev.autoReportStatus = c.getInt(c.getColumnIndex(AUTO_REPORT_STATUS));
        dev.tabId = c.getInt(c.getColumnIndex(TAB_ID));
        dev.withETC = c.getInt(c.getColumnIndex(WITH_ETC)) == 1;
        dev.orderNum = c.getString(c.getColumnIndex(ORDER_NUM));
        dev.isUploadToServer = c.getInt(c.getColumnIndex(IS_UPLOAD_TO_SERVER)) == 1;
        dev.matchTime = c.getInt(c.getColumnIndex(MATCH_TIME));
        dev.isHasShowCollectDataDlg = c.getInt(c.getColumnIndex(IS_HAS_SHOW_COLLECT_DATA_DLG)) == 1;
        dev.isUserClick4GAuthorityTip = c.getInt(c.getColumnIndex(IS_USER_CLICK_4G_AUTHORITY_TIP)) == 1;
        dev.isH265AdviceOpen = c.getInt(c.getColumnIndex(IS_H265_ADVICE_OPEN)) == 1;
        // These columns restore the capability fields that toValues flattened out of dev.capacity.
        dev.capacity.networkType = c.getInt(c.getColumnIndex(NETWORK_TYPE));
        dev.capacity.wifiMode = c.getInt(c.getColumnIndex(WIFI_MODE));
        dev.capacity.isSupportThumb = c.getInt(c.getColumnIndex(IS_SUPPORT_THUMB)) == 1;
        dev.params.relationShip = c.getInt(c.getColumnIndex(RELATION_SHIP));
        dev.params.dataDirectVolume = c.getLong(c.getColumnIndex(DATA_DIRECT_VOLUME));
        dev.params.dataDirectUsed = c.getLong(c.getColumnIndex(DATA_DIRECT_USED));
        dev.params.dataUnDirectVolume = c.getLong(c.getColumnIndex(DATA_UNDIRECT_VOLUME));
        dev.params.dataUnDirectUsed = c.getLong(c.getColumnIndex(DATA_UNDIRECT_USED));
        // updateState receives the raw column text written by toValues or updateModuleState and
        // rebuilds the module flags from it.
        dev.moduleState.updateState(c.getString(c.getColumnIndex(MODULE_STATE)));
        dev.simCardParamInfo.simSupport = c.getInt(c.getColumnIndex(SIM_SUPPORT));
        dev.simCardParamInfo.plugstatus = c.getInt(c.getColumnIndex(SIM_PLUG_STATUS));
        dev.simCardParamInfo.simCcid = c.getString(c.getColumnIndex(SIM_CCID));
        dev.simCardParamInfo.lifeState = c.getString(c.getColumnIndex(SIM_LIFE_STATE));
        dev.simCardParamInfo.lastModifyDate = c.getLong(c.getColumnIndex(SIM_LAST_MODIFY_DATE));
        dev.simCardParamInfo.assistantflag = c.getInt(c.getColumnIndex(SIM_ASSISTANT_FLAG));
        dev.simCardParamInfo.simNetworkState = c.getInt(c.getColumnIndex(SIM_NETWORK_STATE));
        dev.simCardParamInfo.simCardType = c.getInt(c.getColumnIndex(SIM_CARD_TYPE));
        dev.simCardParamInfo.planStatus = c.getInt(c.getColumnIndex(SIM_PLAN_STATUS));
        // SIM traffic values are stored as DOUBLE and read back with getDouble, so fractional
        // amounts survive the round trip.
        dev.simCardParamInfo.dataTotalTraffic = c.getDouble(c.getColumnIndex(SIM_DATA_TOTAL));
        dev.simCardParamInfo.dataUsedTraffic = c.getDouble(c.getColumnIndex(SIM_DATA_USED));
        dev.simCardParamInfo.dataRemainTraffic = c.getDouble(c.getColumnIndex(SIM_DATA_REMAIN));
        dev.simCardParamInfo.dataUsedThisMonth = c.getDouble(c.getColumnIndex(SIM_DATA_USED_THIS_MONTH));
        dev.simCardParamInfo.dateAlarmThreashold = c.getDouble(c.getColumnIndex(SIM_ALARM_THRESHOLD));
        // Restores the linked VOD device's cid and statuses into the vodRelativeDev object that
        // already exists on the new Device.
        dev.vodRelativeDev.deviceCId = c.getString(c.getColumnIndex(VOD_DEVICE_CID));
        dev.vodRelativeDev.status = c.getInt(c.getColumnIndex(VOD_STATUS));
        dev.vodRelativeDev.mqttStatus = c.getInt(c.getColumnIndex(VOD_MQTT_STATUS));
        return dev;
    }
}
