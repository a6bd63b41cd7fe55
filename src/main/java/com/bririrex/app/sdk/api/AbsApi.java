/*
 * Defines every command the SDK can send to a device, each with its command word, its handler
 * module number and the constant whose reply parser reads its reply. A constant is built with the
 * reply constant given only as a name string. Once all constants exist, the static block turns
 * each name into its constant, so after class initialization getRspApi returns a constant for
 * every entry. RemoteOptor.synSendCtrlCmd reads module to pick the IMsgHandler, sends cmdName
 * through it, and passes getRspApi() to handleSynMsg.
 */
package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.framework.DevApiTypeMgr;

/**
 * 设备命令表。
 * <ul>
 * <li>cmdName：JSON命令族的命令字，请求为 "/vcam/cmd.cgi?cmd=" + cmdName；
 * "/?" 命令族的命令号由 Nvt 处理器给出。</li>
 * <li>module：处理该命令的模块号，即 DevApiTypeMgr.getMsgHandler(module, 设备的 devApiType) 的 cmd：
 * DEV_MODULE 设备，ALBUM_MODULE 相册，VIDEO_MODULE 实时视频/回放，GPS_MODULE 轨迹。</li>
 * <li>rspApi：应答交给处理器时用的命令。查询命令与处理器里解析该应答的命令同名同义时
 * （如 DEV_GET_BASE_INFO 的应答按 DEV_QUERY_INFO 解析），二者 cmdName 相同，
 * 发送方用前者、应答按后者处理；其余命令就是自己。</li>
 * </ul>
 * 新命令：加一行常量，并在设备替身的命令表里加上它的应答。
 */
public enum AbsApi {

    // ---------------- 设备：会话与登录
    DEV_LOGIN("API_RequestSessionID", DevApiTypeMgr.DEV_MODULE),
    /**
     * Sends the same API_RequestSessionID word as DEV_LOGIN, and its reply reaches the handler as
     * DEV_LOGIN, so one parse case serves both constants.
     */
    DEV_LOGIN_SESSION_REQ("API_RequestSessionID", DevApiTypeMgr.DEV_MODULE, "DEV_LOGIN"),
    DEV_LOGIN_AUTH("API_RequestCertificate", DevApiTypeMgr.DEV_MODULE),
    DEV_LOGOUT("API_Logout", DevApiTypeMgr.DEV_MODULE),
    DEV_HEARTBEAT("API_Heartbeat", DevApiTypeMgr.DEV_MODULE),
    DEV_GetLogonInfo("API_GetLogonInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_SEND_LOGON_INFO("API_SetLogonInfo", DevApiTypeMgr.DEV_MODULE),
    /**
     * Names DEV_GET_SSID_PASSWORD, which is declared on the next line; this forward reference
     * works only because the name is resolved in the static block after every constant has been
     * constructed.
     */
    DEV_GET_AUTHQUERY("API_GetAuthQuery", DevApiTypeMgr.DEV_MODULE, "DEV_GET_SSID_PASSWORD"),
    DEV_GET_SSID_PASSWORD("API_GetAuthQuery", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：类型、信息、版本
    DEV_TYPE_SET("API_GetDeviceType", DevApiTypeMgr.DEV_MODULE),
    /**
     * Both this and DEV_TYPE_SET send API_GetDeviceType; the handler is called with DEV_TYPE_SET
     * for either one.
     */
    G_DEV_TYPE("API_GetDeviceType", DevApiTypeMgr.DEV_MODULE, "DEV_TYPE_SET"),
    DEV_QUERY_INFO("API_GetBaseInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_BASE_INFO("API_GetBaseInfo", DevApiTypeMgr.DEV_MODULE, "DEV_QUERY_INFO"),
    DEV_GET_VERSION("API_GetVersion", DevApiTypeMgr.DEV_MODULE),
    DEV_MODULE_STATE("API_GetModuleState", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_MODULE_STATE("API_GetModuleState", DevApiTypeMgr.DEV_MODULE, "DEV_MODULE_STATE"),
    DEV_SET_DATE_TEST("API_GetTestDate", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_TEST_DATE("API_GetTestDate", DevApiTypeMgr.DEV_MODULE, "DEV_SET_DATE_TEST"),
    DEV_SET_UUID("API_SetUuid", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_BATTERY_STATUS("API_GetBatteryStatus", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：时间与参数
    DEV_SET_DATE("API_SyncDate", DevApiTypeMgr.DEV_MODULE),
    DEV_SET_TIME("API_SyncTime", DevApiTypeMgr.DEV_MODULE),
    DEV_GENERAL_QUERY_PARAM("API_GetGeneralParams", DevApiTypeMgr.DEV_MODULE),
    DEV_GENERAL_SAVE_PARAM("API_SetGeneralParams", DevApiTypeMgr.DEV_MODULE),
    /**
     * Shares API_GetGeneralParams with DEV_GENERAL_QUERY_PARAM but has no reply name, so its reply
     * reaches the handler as DEV_QUERY_RUN_TIME itself; an equal cmdName alone links nothing.
     */
    DEV_QUERY_RUN_TIME("API_GetGeneralParams", DevApiTypeMgr.DEV_MODULE),
    /**
     * Shares API_SetGeneralParams with DEV_GENERAL_SAVE_PARAM; the content sent comes from
     * getSendCmdDetail, which receives this constant and the caller's parameter, so the two can
     * send different bodies under one word.
     */
    DEV_SEND_PHONE_IMEI("API_SetGeneralParams", DevApiTypeMgr.DEV_MODULE),
    DEV_SPERAKER_TURN("API_SetSpeakerTurn", DevApiTypeMgr.DEV_MODULE),
    DEV_SET_TVMODE("API_SetTvMode", DevApiTypeMgr.DEV_MODULE),
    DEV_MIC_SWITCH("API_SetMicSwitch", DevApiTypeMgr.DEV_MODULE),
    DEV_DATA_IMPRINT_SWITCH("API_SetDateImprint", DevApiTypeMgr.DEV_MODULE),
    DEV_MOTION_DET_SWITCH("API_SetMotionDetect", DevApiTypeMgr.DEV_MODULE),
    DEV_WDR_SWITCH("API_SetWdr", DevApiTypeMgr.DEV_MODULE),
    DEV_AUTO_RECODE_SWITCH("API_SetAutoRecord", DevApiTypeMgr.DEV_MODULE),
    DEV_SET_RECORD_INTERVAL_TIME("API_SetRecordInterval", DevApiTypeMgr.DEV_MODULE),
    DEV_SET_GSENSOR_SENSITIVITY("API_SetGsensorSensitivity", DevApiTypeMgr.DEV_MODULE),
    DEV_RECORD_STATUS_QUERY("API_GetRecordStatus", DevApiTypeMgr.DEV_MODULE),
    SETTING_ButtonMatch("API_ButtonMatch", DevApiTypeMgr.DEV_MODULE),
    DEV_SUPER_DOWNLOAD("API_SetSuperDownload", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：存储
    DEV_GET_REMOTE_STORAGE_STATIS("API_GetStorageInfo", DevApiTypeMgr.DEV_MODULE),
    /**
     * The constant's name matches its command word, but its reply is handed to the handler as
     * DEV_GET_REMOTE_STORAGE_STATIS.
     */
    API_GetStorageInfo("API_GetStorageInfo", DevApiTypeMgr.DEV_MODULE, "DEV_GET_REMOTE_STORAGE_STATIS"),
    DEV_APP_GET_FILE_SIZE("API_GetEachFileSize", DevApiTypeMgr.DEV_MODULE),
    RES_GET_EACH_FILE_SIZE("API_GetEachFileSize", DevApiTypeMgr.DEV_MODULE, "DEV_APP_GET_FILE_SIZE"),
    DEV_APP_GET_EVENT_NUM("API_GetEventNum", DevApiTypeMgr.DEV_MODULE),
    RES_GET_EVENT_NUM_FOR_STATIS("API_GetEventNum", DevApiTypeMgr.DEV_MODULE, "DEV_APP_GET_EVENT_NUM"),
    DEV_SDCARD_FORMAT("API_FormatSDCard", DevApiTypeMgr.DEV_MODULE),
    DEV_SDCARD_FORMAT_SECOND("API_FormatSecondSDCard", DevApiTypeMgr.DEV_MODULE),
    DEV_SDCARD_STATUS_QUERY("API_GetSDCardStatus", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：系统操作与升级
    DEV_REBOOT("API_Reboot", DevApiTypeMgr.DEV_MODULE),
    DEV_REBOOT_WIFI("API_RebootWifi", DevApiTypeMgr.DEV_MODULE),
    DEV_RESET_FACTORY("API_ResetFactory", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_UPDATE_SOURCE("API_GetUpdateSource", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_UPDATE_UPLOAD_URL("API_GetUpdateUploadUrl", DevApiTypeMgr.DEV_MODULE),
    DEV_SEND_MD5_CODE("API_SetUpdateMd5", DevApiTypeMgr.DEV_MODULE),
    DEV_SEND_MD5_CODE_FOR_DEPART("API_SetUpdatePartMd5", DevApiTypeMgr.DEV_MODULE),
    DEV_SEND_UPDATE_CMD("API_StartUpdate", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：wifi、关联与后拍
    DEV_ROUTER_AUTH_SET("API_SetRouterAuth", DevApiTypeMgr.DEV_MODULE),
    DEV_ROUTER_AUTH("API_GetRouterAuth", DevApiTypeMgr.DEV_MODULE),
    DEV_ROUTER_STATUS_QUERY("API_GetRouterAuth", DevApiTypeMgr.DEV_MODULE, "DEV_ROUTER_AUTH"),
    DEV_LOGIN_MODIFY_AUTH_USER("API_SetWifiSsid", DevApiTypeMgr.DEV_MODULE),
    DEV_LOGIN_MODIFY_AUTH_PWD("API_SetWifiPassword", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_WIFI_CAPACITY("API_GetWifiCapacity", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_CAM_WIFI_CAPACITY("API_GetWifiCapacity", DevApiTypeMgr.DEV_MODULE, "DEV_GET_WIFI_CAPACITY"),
    DEV_GET_WIFI_NETWORK_INFO("API_GetWifiNetworkInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_REALEASE_ASSOCIATION_OPT("API_ReleaseAssociation", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_PREVIEW("API_GetCameraPreview", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_CAMERA_PREVIEW("API_GetCameraPreview", DevApiTypeMgr.DEV_MODULE, "DEV_GET_PREVIEW"),
    DEV_QUERY_POSITIVE_CAM_CONNECT("API_GetRearCamState", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_REAR_CAM_CONNECT_INFO("API_GetRearCamState", DevApiTypeMgr.DEV_MODULE, "DEV_QUERY_POSITIVE_CAM_CONNECT"),
    DEV_MOTION_RELATE("API_GetRearCamBaseInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_POST_CAM_BASE_INFO("API_GetRearCamBaseInfo", DevApiTypeMgr.DEV_MODULE, "DEV_MOTION_RELATE"),

    // ---------------- 设备：轨迹、停车、传感器刷新
    DEV_QUERY_TRACK_INFO("API_GetTrackInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_TrackInfo("API_GetTrackInfo", DevApiTypeMgr.DEV_MODULE, "DEV_QUERY_TRACK_INFO"),
    DEV_GET_NOLOCATION_EVENT_INFO("API_GetParkingEventList", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_PARKING_EVENT_LIST("API_GetParkingEventList", DevApiTypeMgr.DEV_MODULE, "DEV_GET_NOLOCATION_EVENT_INFO"),
    DEV_CLEAR_PATKING_EVENT_LIST("API_ClearParkingEventList", DevApiTypeMgr.DEV_MODULE),
    DEV_GPS_GSENSOR_REFRESH("API_GetGpsGsensorRefresh", DevApiTypeMgr.DEV_MODULE),
    RES_GET_GPS_GSENSOR_REFRESH("API_GetGpsGsensorRefresh", DevApiTypeMgr.DEV_MODULE, "DEV_GPS_GSENSOR_REFRESH"),
    API_GetGpsStarAlmanac("API_GetGpsStarAlmanac", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：4G、云视频、SIM卡、S3
    DEV_CAM_4G_STATUS("API_Get4GCameraStatus", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_4G_CAMERA_STATUS("API_Get4GCameraStatus", DevApiTypeMgr.DEV_MODULE, "DEV_CAM_4G_STATUS"),
    DEV_GET_VOD_STATUS("API_GetVodStatus", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_VOD_STATUS_INFO("API_GetVodStatus", DevApiTypeMgr.DEV_MODULE, "DEV_GET_VOD_STATUS"),
    DEV_STOP_VOD_LIVE_ACTION("API_StopVodLive", DevApiTypeMgr.DEV_MODULE),
    DEV_OPR_CALLREQUEST_ACTION("API_CallRequestAction", DevApiTypeMgr.DEV_MODULE),
    DEV_NET_DATA_FLOW_INFO("API_GetNetDataInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_QUERY_NET_DATA_INFO("API_GetNetDataInfo", DevApiTypeMgr.DEV_MODULE, "DEV_NET_DATA_FLOW_INFO"),
    DEV_QUERY_FLOW_DETAIL("API_GetSimFlowInfo", DevApiTypeMgr.DEV_MODULE),
    DEV_GET_SIM_FLOW_INFO("API_GetSimFlowInfo", DevApiTypeMgr.DEV_MODULE, "DEV_QUERY_FLOW_DETAIL"),
    DEV_GET_SIM_STATE("API_GetSimState", DevApiTypeMgr.DEV_MODULE),
    DEV_SET_SIM_STATE("API_SetSimState", DevApiTypeMgr.DEV_MODULE),
    DEV_PAUSE_SIMCARD_STATE("API_PauseSimState", DevApiTypeMgr.DEV_MODULE),
    DEV_S3_BUCKET_AUTH("API_GetS3Auth", DevApiTypeMgr.DEV_MODULE),
    DEV_S3_BUCKET_AUTH_GET("API_GetS3Auth", DevApiTypeMgr.DEV_MODULE, "DEV_S3_BUCKET_AUTH"),
    DEV_S3_BUCKET_AUTH_SET("API_SetS3Auth", DevApiTypeMgr.DEV_MODULE),

    // ---------------- 设备：ETC
    API_GetEtcChangeInfo("API_GetEtcChangeInfo", DevApiTypeMgr.DEV_MODULE),
    /**
     * The request uses cmdName, so this constant sends "API_GetEtcChangeInfo", the same word as
     * the constant above, and its reply is handled as that constant.
     */
    API_GetEtcChargeInfo("API_GetEtcChangeInfo", DevApiTypeMgr.DEV_MODULE, "API_GetEtcChangeInfo"),
    /**
     * The static block resolves the reply name a single step: getRspApi here returns
     * API_GetEtcChargeInfo itself, not that constant's own reply constant API_GetEtcChangeInfo.
     */
    API_GetEtcObuInfo("API_GetEtcObuInfo", DevApiTypeMgr.DEV_MODULE, "API_GetEtcChargeInfo"),
    API_GetEtcObuStatusInfo("API_GetEtcObuStatus", DevApiTypeMgr.DEV_MODULE),
    API_GetEtcCardInfo("API_GetEtcCardInfo", DevApiTypeMgr.DEV_MODULE),
    API_GetEtcingTagInfo("API_GetEtcTagInfo", DevApiTypeMgr.DEV_MODULE),
    API_GetEtcTagInfo("API_GetEtcTagInfo", DevApiTypeMgr.DEV_MODULE, "API_GetEtcingTagInfo"),
    API_GetEtcIssueStatus("API_GetEtcIssueStatus", DevApiTypeMgr.DEV_MODULE),
    API_GetEtcObuIssueStatus("API_GetEtcIssueStatus", DevApiTypeMgr.DEV_MODULE, "API_GetEtcIssueStatus"),
    API_GetEtcTradeErrorLog("API_GetEtcTradeErrorLog", DevApiTypeMgr.DEV_MODULE),
    /**
     * Sends its own word API_GetEtcTradeErrorCode, while its reply reaches the handler as
     * API_GetEtcTradeErrorLog.
     */
    API_GetEtcTradeErrorCode("API_GetEtcTradeErrorCode", DevApiTypeMgr.DEV_MODULE, "API_GetEtcTradeErrorLog"),
    DEV_SET_EtcSound("API_SetEtcSound", DevApiTypeMgr.DEV_MODULE),
    /**
     * Its reply is handed over as DEV_SET_EtcSound, so replies to the get and set sound commands
     * reach the same parse case.
     */
    API_GetEtcSound("API_GetEtcSound", DevApiTypeMgr.DEV_MODULE, "DEV_SET_EtcSound"),

    // ---------------- 相册：事件文件
    RES_EVENT_QUERY("API_GetEventList", DevApiTypeMgr.ALBUM_MODULE),
    RES_EVENT_QUERY_REAR("API_GetRearEventList", DevApiTypeMgr.ALBUM_MODULE),
    RES_EVENT_DEL("API_DeleteEvent", DevApiTypeMgr.ALBUM_MODULE),

    // ---------------- 轨迹
    GPS_TRACK_LIST_QUERY("API_GetTrackList", DevApiTypeMgr.GPS_MODULE),

    // ---------------- 实时视频与回放
    LIVE_VIDEO_CAP_REQ("API_GetVideoCap", DevApiTypeMgr.VIDEO_MODULE),
    LIVE_VIDEO_CAP_SET("API_SetVideoCap", DevApiTypeMgr.VIDEO_MODULE),
    LIVE_MODE_QUERY("API_GetLiveMode", DevApiTypeMgr.VIDEO_MODULE),
    LIVE_LIVE_CTRL("API_LiveCtrl", DevApiTypeMgr.VIDEO_MODULE),
    LIVE_CAMERACAPTURE("API_CameraCapture", DevApiTypeMgr.VIDEO_MODULE),
    PLAY_MODE_SWITCH("API_PlayModeSwitch", DevApiTypeMgr.VIDEO_MODULE),
    PLAYBACK_LIVE_SWITCH("API_PlaybackLiveSwitch", DevApiTypeMgr.VIDEO_MODULE),
    PLAYBACK_FILE_LIST_QUERY("API_GetPlaybackList", DevApiTypeMgr.VIDEO_MODULE),
    PLAYBACK_FILE_LIST_QUERY_POST_CAM("API_GetRearPlaybackList", DevApiTypeMgr.VIDEO_MODULE),
    FIRSTSTORAGE_FILELIST_QUERY("API_GetFirstStorageFileList", DevApiTypeMgr.VIDEO_MODULE),
    COPYFILE_TO_SECOND_STORAGE("API_CopyFileToSecondStorage", DevApiTypeMgr.VIDEO_MODULE),
    GET_COPYFILE_STATUS("API_GetCopyFileStatus", DevApiTypeMgr.VIDEO_MODULE),
    QUERY_VIDEO_LOCK_LIST("API_GetVideoLockList", DevApiTypeMgr.VIDEO_MODULE),
    SET_VIDEO_LOCK("API_SetVideoLock", DevApiTypeMgr.VIDEO_MODULE),
    VIDEO_RECORD_OPT("API_RecordSwitch", DevApiTypeMgr.VIDEO_MODULE),
    VIDEO_RECORD_GETCLIPREGION("API_GetClipRegion", DevApiTypeMgr.VIDEO_MODULE),
    VIDEO_RECORD_SETCLIPREGION("API_SetClipRegion", DevApiTypeMgr.VIDEO_MODULE),
    VIDEO_PREVIEW_SEZT("API_SetPreviewBitRate", DevApiTypeMgr.VIDEO_MODULE),
    SET_CAPTURE_SIZE("API_SetCaptureSize", DevApiTypeMgr.VIDEO_MODULE),
    SET_LIVE_SIZE("API_SetLiveSize", DevApiTypeMgr.VIDEO_MODULE),
    /**
     * The semicolon ends the constant list; all fields and the static block below apply to each
     * constant above.
     */
    SET_RECORD_SIZE("API_SetRecordSize", DevApiTypeMgr.VIDEO_MODULE);

    /** JSON命令族的命令字 */
    public final String cmdName;
    /** 处理模块号，见 DevApiTypeMgr.getMsgHandler */
    public final int module;
    /**
     * Name of the reply constant, or null when the reply belongs to this constant. It is kept as a
     * string because a constant's arguments cannot name a constant declared after it, such as
     * DEV_GET_SSID_PASSWORD for DEV_GET_AUTHQUERY.
     */
    private final String rspApiName;
    /**
     * Not final because it is set in the static block after construction; until that block has run
     * it is null.
     */
    private AbsApi rspApi;

    static {
        // values() holds every constant, so each rspApi is set before any outside code can call
        // getRspApi.
        for (AbsApi api : values()) {
            // Example: DEV_GET_BASE_INFO has "DEV_QUERY_INFO" and gets DEV_QUERY_INFO;
            // DEV_QUERY_INFO has null and gets itself. valueOf throws IllegalArgumentException for
            // a name with no constant, which fails class initialization, so a misspelled third
            // argument breaks every use of AbsApi.
            api.rspApi = api.rspApiName == null ? api : valueOf(api.rspApiName);
        }
    }

    /**
     * Two-argument constants handle their own reply.
     */
    AbsApi(String cmdName, int module) {
        this(cmdName, module, null);
    }

    /**
     * rspApiName must equal a constant's name exactly, case included; it is checked only when the
     * class initializes.
     */
    AbsApi(String cmdName, int module, String rspApiName) {
        this.cmdName = cmdName;
        this.module = module;
        this.rspApiName = rspApiName;
    }

    /**
     * 处理器解析应答时用的命令（见类说明）
     */
    public AbsApi getRspApi() {
        // Returns the constant resolved by the static block, one step only; for two-argument
        // constants it is this.
        return rspApi;
    }
}
