package com.bririrex.app.sdk;

/**
 * Message ids passed to AbsService.register / unRegister / notifyMessage and tested in the
 * observers' msgArrival. An id is 0xMMGGNN: MM the module (01 language, 02 phone, 03 local
 * resources, 04 device, 05 alarm, 06 config, 07 update, 0A account, 0B track, 0C onroad storage,
 * 0D live, 0E push, 0F/10 app, 11 vod and SIM, 12 share editing, 20 device file copy), GG the
 * group, NN the message. Every id is distinct; the splash screen checks that in dev mode.
 */
public class GlobalMsgID {
    // ---------------------------------------------------------------- language (LanguageMgr)
    /** The app language changed; obj: the new Locale. */
    public static final int LANGUAGE_CHANGE = 0x010001;
    /** The time format changed (sent after LANGUAGE_CHANGE); obj: the format String. */
    public static final int LANGUAGE_TIME_FORMAT_CHANGE = 0x010002;

    // ---------------------------------------------------------------- phone (PhoneMgr)
    /** Phone battery level or charging state changed. */
    public static final int PHONE_BATTERY_CHANGE = 0x020001;
    /** Screen lock / app background state changed; obj: VScreenLockInfo. */
    public static final int PHONE_SCREEN_LOCK_CHANGE = 0x020002;
    /** The app came to the front (true) or left it (false); obj: Boolean. */
    public static final int PHONE_APP_FRONT_CHANGE = 0x020003;
    /** A cropped photo (avatar or device cover) was saved; obj: VFaceImageInfo. */
    public static final int PHONE_FACE_IMAGE_SAVED = 0x020102;
    /** Phone storage checked; obj: Boolean, true while there is room to download. */
    public static final int PHONE_STORAGE_SPACE_CHANGE = 0x020103;
    /** The list of nearby Wi-Fi networks was refreshed. */
    public static final int PHONE_NEARBY_WIFI_UPDATE = 0x020203;
    /** The phone reached the internet. */
    public static final int PHONE_INTERNET_CONNECTED = 0x020301;
    /** The phone lost the internet (camera Wi-Fi joined or Wi-Fi dropped); obj: Boolean false. */
    public static final int PHONE_INTERNET_DISCONNECTED = 0x020302;
    /** The phone joined a Wi-Fi network; obj: its SSID. */
    public static final int PHONE_WIFI_CONNECTED = 0x020401;
    /** Mobile data is up while Wi-Fi is down; obj: Boolean false. */
    public static final int PHONE_MOBILE_CONNECTED_WIFI_DISCONNECTED = 0x020402;
    /** The phone is about to use mobile data: prompt to switch to Wi-Fi. */
    public static final int PHONE_MOBILE_DATA_ALARM = 0x020501;
    /** Joining the camera Wi-Fi failed with an authentication (password) error. */
    public static final int PHONE_WIFI_CONNECTED_ERROR_AUTHENTICATING = 0x020502;
    /** The Wi-Fi interface was disabled while joining the camera Wi-Fi. */
    public static final int PHONE_WIFI_INTERFACE_DISABLED = 0x020503;
    /** Counted authentication errors for a device; obj: Device. */
    public static final int PHONE_WIFI_CONNECTED_ERROR_AUTHENTICATING_COUNT = 0x020504;
    /** The user is sent to the system Wi-Fi settings to join the camera. */
    public static final int GO_TO_SYSTEM_WIFI_SETTING_CONNECT = 0x023034;
    /** The requested Wi-Fi network is unavailable. */
    public static final int PHONE_WIFI_NETWORK_UNAVAILABLE = 0x023035;
    /** Joining a Wi-Fi network failed; the UI tells the user. */
    public static final int PHONE_WIFI_CONNECT_FAILED = 0x023041;
    /** The phone joined the camera Wi-Fi it was asked to; obj: the SSID. */
    public static final int DEVICE_WIFI_CONNECTED = 0x023042;
    /** The system Wi-Fi settings prompt was cancelled. */
    public static final int SYSTEM_WIFI_SETTING_DLG_CANCEL = 0x023043;

    // ---------------------------------------------------------------- local resources (LocalResService)
    /** The local album changed and must be reloaded. */
    public static final int LOCAL_ALBUM_UPDATE = 0x030003;
    /** First picture extracted from a video for a report. */
    public static final int VIDEO_EXTRACT_IMG_FIRST_DONE = 0x030004;
    /** Second picture extracted from a video for a report. */
    public static final int VIDEO_EXTRACT_IMG_SECOND_DONE = 0x030005;
    /** Third picture extracted from a video for a report. */
    public static final int VIDEO_EXTRACT_IMG_THIRD_DONE = 0x030006;
    /** A round of automatic download from a device started; obj: Device. */
    public static final int RES_DOWNLOAD_ROUND_START = 0x030401;
    /** A round of automatic download from a device ended; obj: Device. */
    public static final int RES_DOWNLOAD_ROUND_FINISH = 0x030402;
    /** A file finished downloading from a device. */
    public static final int RES_DOWNLOAD_FILE_FINISH = 0x030403;
    /** Local files changed (saved, deleted, file count updated); obj: Device or null. */
    public static final int RES_LOCAL_FILE_CHANGE = 0x030504;
    /** The photo folders were rebuilt after a delete. */
    public static final int RES_ALBUM_FOLDER_UPDATE = 0x030505;
    /** A capture's thumbnail is ready; obj: its path. */
    public static final int RES_CAPTURE_THUMB_READY = 0x030601;
    /** A file was deleted on the device; obj: the file. */
    public static final int RES_REMOTE_FILE_DELETED = 0x030701;
    /** Deleting a file on the device failed; obj: the file. */
    public static final int RES_REMOTE_FILE_DELETE_FAILED = 0x030702;
    /** The album pages must redraw. */
    public static final int RES_ALBUM_REFRESH_UI = 0x030801;

    // ---------------------------------------------------------------- device (DeviceService)
    /** A device disconnected; obj: Device. */
    public static final int DEVICE_DISCONNECTED = 0x040001;
    /** Remote button pairing ended; obj: Boolean success. */
    public static final int DEVICE_BTN_MATCH_RESULT = 0x040002;
    /** A device's firmware update state changed; obj: Device or null. */
    public static final int DEVICE_UPDATE_STATUS_CHANGE = 0x040003;
    /** Logging on to a device failed; obj: Device. */
    public static final int DEVICE_LOGON_FAILED = 0x040004;
    /** A device was added; obj: Device. */
    public static final int DEVICE_ADDED = 0x040005;
    /** A device's e-dog state changed; obj: Device. */
    public static final int DEVICE_EDOG_STATUS_CHANGE = 0x040006;
    /** The video region (clip region) query answered; obj: the reply. */
    public static final int DEVICE_VIDEO_REGION_GET_STATUS = 0x040007;
    /** The remote button's battery changed; obj: Device. */
    public static final int DEVICE_BTN_BATTERY_CHANGE = 0x040008;
    /** A device was deleted. */
    public static final int DEVICE_DELETED = 0x040009;
    /** The phone bound to a device changed; obj: Device. */
    public static final int DEVICE_BINDED_PHONE_CHANGE = 0x040101;
    /** A device's Wi-Fi name/password were saved: activate it again; obj: Device. */
    public static final int DEVICE_WIFI_PARAM_SAVED = 0x040201;
    /** The wait for a device reboot ended; obj: Device. */
    public static final int DEVICE_REBOOT_WAIT_END = 0x040301;
    /** The router setting answered; obj: Integer 0 or -1. */
    public static final int DEVICE_SET_ROUTER_RESULT = 0x040302;
    /** A device's Wi-Fi restarted after a change. */
    public static final int DEVICE_WIFI_REBOOTED = 0x040303;
    /** The SD card format command was accepted; obj: Device. */
    public static final int DEVICE_SDCARD_FORMAT_SENT = 0x040401;
    /** Formatting the SD card failed; obj: Device. */
    public static final int DEVICE_SDCARD_FORMAT_FAIL = 0x040402;
    /** Formatting the SD card succeeded; obj: Device. */
    public static final int DEVICE_SDCARD_FORMAT_OK = 0x040403;
    /** A first-time added device finished connecting; obj: Device. */
    public static final int DEVICE_FIRST_ADDED_CONNECTED = 0x040404;
    /** A device connected; obj: Device. */
    public static final int DEVICE_CONNECTED = 0x040501;
    /** The device reported a failed update; obj: Integer ret. */
    public static final int DEVICE_UPDATE_FAILED = 0x040601;
    /** Try to connect the device of the plane (car) list. */
    public static final int DEVICE_TRY_CONNECT = 0x040701;
    /** Another user logged on to the device; obj: Device. */
    public static final int DEVICE_OTHER_USER_LOGIN = 0x040801;
    /** A device's recording state changed; obj: Boolean recording. */
    public static final int DEVICE_RECORD_STATUS_CHANGE = 0x040901;
    /** A live snapshot was taken; obj: RspMsg with the picture path. */
    public static final int LIVE_SNAPSHOT_DONE = 0x040902;
    /** The device refused the logon as illegal; obj: Device. */
    public static final int DEVICE_LOGIN_ILLEGAL = 0x040903;
    /** The device's battery is exhausted. */
    public static final int DEVICE_BATTERY_EXHAUSTED = 0x040904;
    /** The list of vod (remote) devices changed. */
    public static final int VOD_DEVICE_LIST_CHANGE = 0x040A01;
    /** A device's trip totals (speed, time, mileage) were updated. */
    public static final int DEVICE_TRIP_INFO_UPDATE = 0x040C01;
    /** A device's Wi-Fi / association information changed; obj: Device. */
    public static final int DEVICE_WIFI_NETWORK_INFO_CHANGE = 0x040C02;
    /** A device's online state changed; obj: Device. */
    public static final int DEVICE_ONLINE_STATUS_CHANGE = 0x040C03;
    /** An associated (front/rear) device connected or disconnected; obj: the parent Device. */
    public static final int DEVICE_ASSOCIATION_CHANGE = 0x040C04;
    /** The operated device of an associated pair switched. */
    public static final int DEVICE_OPR_DEV_SWITCH = 0x040C05;
    /** The master/slave relationship changed; obj: Boolean isSlave. */
    public static final int DEVICE_RELATIONSHIP_CHANGE = 0x040D01;
    /** The main device of a pair must be set again and rebooted. */
    public static final int DEVICE_MAIN_SET_REBOOT = 0x040D05;
    /** Another user is operating the camera. */
    public static final int DEVICE_OTHER_USER_OPERATING = 0x040D06;
    /** A page of the main screen was selected; obj: Integer. */
    public static final int APP_MAIN_PAGE_SELECTED = 0x040D07;
    /** Whether the connected device has an ETC unit; obj: Boolean. */
    public static final int DEVICE_ETC_SUPPORT_CHANGE = 0x040D08;
    /** The ETC error log changed. */
    public static final int DEVICE_ETC_ERROR_LOG_CHANGE = 0x040D09;
    /** Date and time were synced to the device(s); obj: Device. */
    public static final int DEVICE_DATE_TIME_SYNCED = 0x040D10;

    // ---------------------------------------------------------------- alarm (AlarmService)
    /** The SD card state changed (inserted, formatted); obj: Alarm. */
    public static final int ALARM_SDCARD_STATE_CHANGE = 0x050100;
    /** No SD card in the camera; obj: Alarm (state 1 raised, 2 cleared). */
    public static final int ALARM_SDCARD_NOT_EXIST = 0x050101;
    /** The SD card cannot be used; obj: Alarm. */
    public static final int ALARM_SDCARD_ERROR = 0x050102;
    /** SD card warning code 1 from the camera; obj: Alarm. */
    public static final int ALARM_SDCARD_WARN_1 = 0x050103;
    /** SD card warning code 3 from the camera; obj: Alarm. */
    public static final int ALARM_SDCARD_WARN_3 = 0x050104;
    /** SD card warning codes 6 and 8 from the camera; obj: Alarm. */
    public static final int ALARM_SDCARD_WARN_6 = 0x050105;
    /** Event (marked) recording storage alarm; obj: Alarm. */
    public static final int ALARM_RECORD_STORE = 0x050106;
    /** The SD card's remaining life is low; obj: Alarm. */
    public static final int ALARM_SDCARD_LIFE_LOW = 0x050107;
    /** The SD card's spare blocks run out; obj: Alarm. */
    public static final int ALARM_SDCARD_BACKUP_BLOCK_LOW = 0x050108;
    /** Copy to TF card is not available: hide its entry. */
    public static final int ALARM_COPY_TO_TF_HIDE = 0x050111;
    /** The set of alarms changed. */
    public static final int ALARM_STATE_CHANGE = 0x050200;
    /** Phone storage reached the threshold; obj: Alarm. */
    public static final int ALARM_PHONE_STORAGE_DOORSILL = 0x050201;

    // ---------------------------------------------------------------- config (ConfigMgr)
    /** Auto download on Wi-Fi switched; obj: Boolean. */
    public static final int CONFIG_AUTO_DOWN_ON_WIFI_CHANGE = 0x060101;
    /** Auto download in the background switched; obj: Boolean. */
    public static final int CONFIG_AUTO_DOWN_ON_BG_RUN_CHANGE = 0x060102;
    /** Player dial display switched; obj: Boolean. */
    public static final int CONFIG_SHOW_PLAYER_DIAL_CHANGE = 0x060103;

    // ---------------------------------------------------------------- update (UpdateMgr)
    /** The list of available updates changed. */
    public static final int UPDATE_INFO_CHANGE = 0x070101;
    /** A version check ended; obj: Boolean, true when something can be updated. */
    public static final int UPDATE_CHECK_RESULT = 0x070103;
    /** All update downloads ended. */
    public static final int UPDATE_DOWNLOAD_ALL_FINISH = 0x070104;
    /** The check started when the internet came back ended; obj: Boolean success. */
    public static final int UPDATE_NETWORK_CHECK_RESULT = 0x070202;

    // ---------------------------------------------------------------- account (AccountService)
    /** A user logged on; obj: User. */
    public static final int SVR_USER_LOGON = 0x0A0001;
    /** The user logged out. */
    public static final int SVR_USER_LOGOUT = 0x0A0002;
    /** The user's avatar changed; obj: User. */
    public static final int SVR_USER_AVATAR_CHANGE = 0x0A0003;
    /** The user's nickname changed; obj: User. */
    public static final int SVR_USER_NICKNAME_CHANGE = 0x0A0004;
    /** A story was deleted; obj: Long story id. */
    public static final int SVR_FRAG_DELETED = 0x0A0101;
    /** A story was collected; obj: Long story id. */
    public static final int SVR_FRAG_ENSHRINE = 0x0A0102;
    /** A story was un-collected; obj: Long story id. */
    public static final int SVR_FRAG_UNENSHRINE = 0x0A0103;
    /** The server asks the user to bind a phone number. */
    public static final int SVR_USER_FORCE_BIND_PHONE = 0x0A0104;

    // ---------------------------------------------------------------- track (TrackService)
    /** GPS state changed. */
    public static final int GPS_STATE_CHANGE = 0x0B0001;
    /** A new GPS location; obj: GpsRmcInfo. */
    public static final int GPS_LOCATION_UPDATE = 0x0B0002;
    /** A track file was loaded or changed; obj: the track. */
    public static final int TRACK_FILE_UPDATE = 0x0B0101;
    /** A point was added to the live track; obj: GpsLiveCacheTrack. */
    public static final int TRACK_LIVE_POINT_ADD = 0x0B0102;
    /** The live track cache changed. */
    public static final int TRACK_LIVE_CACHE_UPDATE = 0x0B0103;
    /** Live track data arrived; obj: TrackPointData. */
    public static final int TRACK_LIVE_DATA_ADD = 0x0B0105;

    // ---------------------------------------------------------------- onroad storage (StorageService)
    /** Whether there are new onroad messages; obj: Boolean. */
    public static final int ONROAD_NEW_MSG_STATE = 0x0C0001;

    // ---------------------------------------------------------------- live (LiveVideoService)
    /** Live/playback mode switched; obj: PLAYBACK_STATUS. */
    public static final int LIVE_PLAYBACK_STATUS_CHANGE = 0x0D0002;

    // ---------------------------------------------------------------- push (VPushService)
    /** A push message was stored or updated; obj: VPushMsg. */
    public static final int PUSH_MSG_UPDATE = 0x0E0001;
    /** A new camera alarm was pushed. */
    public static final int PUSH_MSG_NEW_CAMERA_ALARM = 0x0E0003;
    /** The SIM card state was pushed. */
    public static final int PUSH_MSG_SIMCARD_CHANGE = 0x0E0004;
    /** The user's authority on a device changed; obj: VPushMsg. */
    public static final int PUSH_MSG_DEVICE_AUTHORITY_CHANGE = 0x0E0005;
    /** A parking alarm picture was downloaded; obj: its local path. */
    public static final int PARKING_LOCAL_ALARM_DOWNLOADED = 0x0E0006;
    /** Parking events from the device must be shown; obj: List of VPushMsg. */
    public static final int PARKING_LOCAL_ALARM_SHOW_DLG = 0x0E0007;

    // ---------------------------------------------------------------- app
    /** The onroad tab was tapped again: refresh its current page. */
    public static final int APP_ONROAD_TAB_REFRESH = 0x0F0001;
    /** Data for the cameras page; obj: the data. */
    public static final int APP_CAMERA_PAGE_UPDATE = 0x0F1001;
    /** The last journey of the local stories changed. */
    public static final int STORY_JOURNEY_UPDATE = 0x101002;

    // ---------------------------------------------------------------- vod, share, SIM
    /** A device's sharing state changed; obj: Device. */
    public static final int VOD_SHARE_STATE_CHANGE = 0x110002;
    /** A device's share flow counters were updated; obj: Device. */
    public static final int VOD_SHARE_FLOW_UPDATE = 0x110003;
    /** The app's share state changed. */
    public static final int APP_SHARE_STATE_CHANGE = 0x110005;
    /** The list of users of a share changed. */
    public static final int VOD_SHARE_USER_LIST_UPDATE = 0x110006;
    /** A vod call request arrived; obj: CallRequestMsg. */
    public static final int VOD_CALL_REQUEST = 0x110009;
    /** A vod call request was cancelled. */
    public static final int VOD_CALL_CANCEL = 0x11000A;
    /** The SIM card must be activated; obj: Device. */
    public static final int SIM_NEED_ENABLE_TIP = 0x1100011;
    /** The live screen opened: check whether to ask to collect drive data; obj: the activity. */
    public static final int LIVE_COLLECT_DATA_CHECK = 0x1100013;
    /** A 4G camera's or module's state changed; obj: Device. */
    public static final int DEVICE_4G_STATUS_CHANGE = 0x1100014;
    /** The camera's Wi-Fi switched to client mode; obj: the SSID it joins. */
    public static final int DEVICE_WIFI_CHANGE_STA = 0x1100015;
    /** The SIM card was activated (ucpaas). */
    public static final int SIM_EVENT_UCPAAS_ACTIVITE = 0x1100016;
    /** The SIM card changed. */
    public static final int SIM_EVENT_CHANGE = 0x1100017;
    /** The rear camera preview was asked for (true) or left (false); obj: Boolean. */
    public static final int DEVICE_REAR_PREVIEW_REQUEST = 0x1100018;
    /** The camera is busy with a download and stopped the preview. */
    public static final int DEVICE_SUPER_DOWNLOAD_BUSY = 0x1100019;
    /** Continuous recording was switched on the device; obj: Device. */
    public static final int DEVICE_CONTINUOUS_RECORDING_CHANGE = 0x1100020;
    /** The watermark list changed. */
    public static final int WATERMARK_LIST_UPDATE = 0x1200011;

    // ---------------------------------------------------------------- device file copy
    /** Copy-to-TF-card progress changed. */
    public static final int DEVICE_COPY_TO_TF_PROGRESS = 0x200002;
}
