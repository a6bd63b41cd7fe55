package com.bririrex.app.sdk.bz.usermgr;

/**
 * 定义V2版本业务服务器api
 */
public class ServerApiV2 extends ServerApiPre{

    /************************************* V2版本网址前缀 ***************************************/
    public static String API_VER_SSL_PRE = SERVER_MICRO_URL_SSL_PRE+"/api/v2/";


    /* 安装统计 */
    public static String STATISTIC_APP_COUNT = "";
    //app状态查询
    public static String STATISTIC_APP_STATUS = ServerApiV1.API_VER_V2_PRE + "app/config";
    //设备状态查询
    public static String STATISTIC_DEV_STATUS = ServerApiV1.API_VER_V2_PRE + "device/config";
}
