/*
 * Gathers the business server's request addresses, each built once by joining an inherited prefix,
 * a version segment and a fixed path. The fields are assigned in declaration order during class
 * initialisation, so each version prefix is declared before the addresses that use it, and
 * reassigning a prefix afterwards does not change the addresses already built from it. Callers
 * such as AccountService and TrackRankService pass these strings to ServerUtils. The only address
 * that takes a format argument is STO_UPTOKEN_ALIYUN, whose %s has to be filled, for example with
 * String.format, before it is used.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * 定义V1版本业务服务器api
 * <p>
 * Like ServerApiV2, every address is built from the ServerApiPre prefixes when this class is
 * initialised, so ServerApiPre.init must have run before the first use.
 */
public class ServerApiV1 extends ServerApiPre {

    /************************************* 网址前缀 ***************************************/
    public static String API_VER_PRE = SERVER_URL_PRE + "/api/v1/";
    /**
     * USER_LOGON is the one address in this class built on this prefix; every other address uses
     * API_VER_PRE.
     */
    public static String API_VER_SSL_PRE = SERVER_URL_SSL_PRE + "/api/v1/";
    /** 微服务v2前缀 */
    public static String API_VER_V2_PRE = SERVER_MICRO_URL_PRE + "/api/v2/";

    /************************************* 账号 ***************************************/
    /** 登录 */
    public static String USER_LOGON = API_VER_SSL_PRE + "user/logon";
    /** 注销 */
    public static String USER_LOGOUT = API_VER_PRE + "user/logout";
    /** 查询用户资料 */
    public static String USER_QUERY = API_VER_PRE + "user/query";
    /** 修改用户资料 */
    public static String USER_UPDATE = API_VER_PRE + "user/update";
    /** 查询用户积分 */
    public static String USER_POINTS = API_VER_PRE + "user/points";
    /** 查询粉丝数和关注数 */
    public static String USER_ATTENTION_NUMS = API_VER_PRE + "user/attention/nums";
    /** 查询金币和优惠券数 */
    public static String USER_GOLD_COUPON_NUMS = API_VER_PRE + "user/gold/nums";
    /** 删除分享片段 */
    public static String RESFRAG_DELETE = API_VER_PRE + "resfrag/delete";
    /** 好友行程排名（里程榜与时长榜） */
    public static String TRACK_RANK = API_VER_PRE + "track/rank";

    /************************************* 手机 ***************************************/
    /** 查询手机解码能力 */
    public static String QUERY_PHONE_ABILITY = API_VER_PRE + "phone/ability";

    /************************************* 云存储 ***************************************/
    /** 阿里云STS凭证，%s为附加参数 */
    public static String STO_UPTOKEN_ALIYUN = API_VER_PRE + "sto/uptoken/aliyun%s";
    /** 七牛上传凭证 */
    public static String STO_UPTOKEN_QINIU = API_VER_PRE + "sto/uptoken/qiniu";

    /************************************* 升级 ***************************************/
    /** 版本检查 */
    public static String update_version_check = API_VER_PRE + "update/check";

    /************************************* 意见反馈 ***************************************/
    /** 提交反馈 */
    public static String FEEDBACK_SUBMIT = API_VER_PRE + "feedback/submit";
    /** 分页查询反馈主题 */
    public static String FEEDBACK_QUERY = API_VER_PRE + "feedback/query";
    /** 查询单个反馈主题 */
    public static String FEEDBACK_QUERY_ONE = API_VER_PRE + "feedback/get";
    /** 分页查询主题下的消息 */
    public static String FEEDBACK_MSG_QUERY = API_VER_PRE + "feedback/msg/query";
    /** 新增消息 */
    public static String FEEDBACK_MSG_ADD = API_VER_PRE + "feedback/msg/add";
    /** 查询新消息 */
    public static String FEEDBACK_MSG_NEW = API_VER_PRE + "feedback/msg/new";
    /** 设置消息状态 */
    public static String FEEDBACK_MSG_STATUS = API_VER_PRE + "feedback/msg/status";
    /** 上传日志文件 */
    public static String FEEDBACK_LOG_UPLOAD = API_VER_PRE + "feedback/log/upload";

    /************************************* 远程视频与SIM卡 ***************************************/
    /** 云服务登录 */
    public static String VOD_CLOUD_LOGON = API_VER_PRE + "vod/cloud/logon";
    /** 查询设备授权状态 */
    public static String VOD_DEV_AUTHORITY_QUERY = API_VER_PRE + "vod/dev/authority/query";
    /** 设置设备授权（授权/取消授权） */
    public static String VOD_DEV_AUTHORITY_SET = API_VER_PRE + "vod/dev/authority/set";
    /** 查询用户的授权设备列表 */
    public static String VOD_DEV_AUTHORITY_LIST = API_VER_PRE + "vod/dev/authority/list";
    /** 解绑云视频设备 */
    public static String VOD_DEV_UNBIND = API_VER_PRE + "vod/dev/unbind";
    /** 删除远程设备 */
    public static String VOD_DEV_DELETE = API_VER_PRE + "vod/dev/delete";
    /** 查询设备在线状态 */
    public static String VOD_DEV_STATE = API_VER_PRE + "vod/dev/state";
    /** 唤醒设备 */
    public static String VOD_DEV_WAKEUP = API_VER_PRE + "vod/dev/wakeup";
    /** 设备事件列表 */
    public static String VOD_DEV_EVENTS = API_VER_PRE + "vod/dev/events";
    /** 远程抓拍高清图片 */
    public static String VOD_DEV_PIC = API_VER_PRE + "vod/dev/pic";
    /** 开启/停止直播 */
    public static String VOD_LIVE_CONTROL = API_VER_PRE + "vod/live/control";
    /** 查询分享状态 */
    public static String VOD_SHARE_QUERY = API_VER_PRE + "vod/share/query";
    /** 查询分享观看人数 */
    public static String VOD_SHARE_WATCHED = API_VER_PRE + "vod/share/watched";
    /** 查询分享流量与时长 */
    public static String VOD_SHARE_STATE = API_VER_PRE + "vod/share/state";
    /** 回应通话请求 */
    public static String VOD_CALL_RESPONSE = API_VER_PRE + "vod/call/response";
    /** 查询SIM卡状态 */
    public static String VOD_SIM_STATE = API_VER_PRE + "vod/sim/state";
    /** 查询SIM卡流量 */
    public static String VOD_SIM_FLOW = API_VER_PRE + "vod/sim/flow";
    /** 查询SIM卡已购套餐 */
    public static String VOD_SIM_RATEPLAN = API_VER_PRE + "vod/sim/rateplan";

    /************************************* 违章与车型 ***************************************/
    /** 车品牌与车系 */
    public static String REPORT_CAR_BRANDS = API_VER_PRE + "report/car/brands";
    /** 用户车辆 */
    public static String REPORT_USER_CARS = API_VER_PRE + "report/user/cars";
    /** 省内支持查询的城市 */
    public static String REPORT_CITYS = API_VER_PRE + "report/citys";

    /************************************* 开机画面 ***************************************/
    public static String APP_BOOT_SCREEN = API_VER_PRE + "app/bootscreen";
}
