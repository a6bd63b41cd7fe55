/*
 * Holds the server URL prefixes as mutable statics: main HTTP/HTTPS, microservice HTTP/HTTPS,
 * share and shopping, plus an abroad flag and a 4G test switch. They start at the release values,
 * and init replaces them either with the prefixes it is given or, when a main prefix is missing,
 * with defaults chosen by build mode. Other classes read these statics. One that copies a prefix
 * into its own static field at class load, as ServerApiV2 does with SERVER_MICRO_URL_SSL_PRE,
 * keeps that value, so init must run before such classes are first used.
 */
package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.sharedata.VSDK;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 服务器api地址前缀
 */
public class ServerApiPre {
    private static String            TAG = "ServerApiPre";
    //release版本正式服务器地址
    private static final String      RELEASE_SERVER_URL_PRE = VSDK.SERVER_API_PRE_RELEASE_HTTP;
    private static final String      RELEASE_SERVER_URL_SSL_PRE = VSDK.SERVER_API_PRE_RELEASE_HTTPS;
    private static final boolean     RELEASE_SERVER_URL_ABROAD = VSDK.SERVER_API_PRE_RELEASE_ABROAD;
    private static final String      RELEASE_SERVER_MICRO_URL_PRE = VSDK.SERVER_MICOR_API_PRE_RELEASE_HTTP;
    private static final String      RELEASE_SERVER_MICRO_URL_SSL_PRE = VSDK.SERVER_MICOR_API_PRE_RELEASE_HTTPS;
    //beta版本体验服务器地址
    private static final String      BETA_SERVER_URL_PRE    = VSDK.SERVER_API_PRE_BETA_HTTP;
    private static final String      BETA_SERVER_URL_SSL_PRE    = VSDK.SERVER_API_PRE_BETA_HTTPS;
    private static final boolean     BETA_SERVER_URL_ABROAD = VSDK.SERVER_API_PRE_BETA_ABROAD;
    private static final String      RELEASE_SERVER_URL_SHARE = VSDK.SERVER_API_SHARE_RELEASE_HTTP;
    private static final String      RELEASE_SERVER_URL_SHOPPING = VSDK.SERVER_API_SHOPPING_RELEASE_HTTP;

    //开发联调服务器地址

    private static final String      DEV_MODE_SERVER_URL_PRE    = "http://192.168.3.220:80/d";
    private static final String      DEV_MODE_SERVER_MICRO_URL_PRE    = "http://192.168.3.12:18080";

    private static final String      DEV_MODE_SERVER_URL_SSL_PRE   = "https://203.0.113.10:443/zhibo";
    private static final boolean     DEV_MODE_SERVER_URL_ABROAD = false;

    /**
     * These are the release values until init changes them; a build that is neither debug nor beta
     * and receives an empty main prefix keeps them unchanged.
     */
    public static String SERVER_URL_PRE     = RELEASE_SERVER_URL_PRE;
    public static String SERVER_URL_SHARE     = RELEASE_SERVER_URL_SHARE;
    public static String SERVER_URL_SSL_PRE     = RELEASE_SERVER_URL_SSL_PRE;
    public static String SERVER_URL_SHOPPING     = RELEASE_SERVER_URL_SHOPPING;
    public static boolean         SERVER_ABROAD             = RELEASE_SERVER_URL_ABROAD;
    /**
     * 微服务地址前缀
     */
    public static String SERVER_MICRO_URL_PRE     = RELEASE_SERVER_MICRO_URL_PRE;
    public static String SERVER_MICRO_URL_SSL_PRE     = RELEASE_SERVER_MICRO_URL_SSL_PRE;
    //4G总开关，是否开启4G的内部服务测试
    public static boolean         SERVER_4G_INNER_TEST             = true;

    public static void init(String urlPre,String urlSslPre, String urlShare,String urlShopping, boolean abortPre,boolean fourGSwitch) {
        // Passes empty microservice prefixes, so on the explicit-prefix branch both microservice
        // prefixes keep their current values.
        init(urlPre,urlSslPre,"","",urlShare,urlShopping,abortPre,fourGSwitch);
    }

    public static boolean isOnAbroad() {
        // The Custom_roadeyes app mode always reports abroad, whatever init set.
        if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_roadeyes) {
            return true;
        }
        return SERVER_ABROAD;
    }

    public static void init(String urlPre,String urlSslPre,String microPre,String microSslPre, String urlShare,String urlShopping, boolean abortPre,boolean fourGSwitch) {
            // The setting standin.server.url (a stand-in server on this machine) replaces every prefix.
            String standinUrl = System.getProperty("standin.server.url");
            // When the property is non-empty, all six prefixes get its value, which makes both
            // main prefixes non-empty, so the explicit branch below is always taken.
            if (!StringUtils.isEmpty(standinUrl)) {
                urlPre = urlSslPre = microPre = microSslPre = urlShare = urlShopping = standinUrl;
            }
            // If either main prefix is empty, the arguments are ignored and the build mode
            // decides; only when both are present are the given values used.
            if (StringUtils.isEmpty(urlPre) || StringUtils.isEmpty(urlSslPre)){
                // SERVER_4G_INNER_TEST selects the dev server for empty prefixes only in debug
                // mode; other builds keep the release values.
                if (SERVER_4G_INNER_TEST && GlobalConfig.IS_DEBUG_MODE){
                    SERVER_URL_PRE     = DEV_MODE_SERVER_URL_PRE;
                    SERVER_URL_SSL_PRE     = DEV_MODE_SERVER_URL_SSL_PRE;
                    SERVER_ABROAD = DEV_MODE_SERVER_URL_ABROAD;
                }
                // Debug builds switch the main prefixes, the abroad flag and the microservice HTTP
                // prefix to the development values; the microservice HTTPS, share and shopping
                // prefixes stay as they were.
                if (GlobalConfig.IS_DEBUG_MODE) {
                    SERVER_URL_PRE     = DEV_MODE_SERVER_URL_PRE;
                    SERVER_URL_SSL_PRE     = DEV_MODE_SERVER_URL_SSL_PRE;
                    SERVER_ABROAD = DEV_MODE_SERVER_URL_ABROAD;
                    SERVER_MICRO_URL_PRE  = DEV_MODE_SERVER_MICRO_URL_PRE;
                } else if (GlobalConfig.IS_BETA_VER) {
                    SERVER_URL_PRE = RELEASE_SERVER_URL_PRE;
                    SERVER_URL_SSL_PRE = RELEASE_SERVER_URL_SSL_PRE;
                    SERVER_URL_SHARE = RELEASE_SERVER_URL_SHARE;
                    SERVER_ABROAD = RELEASE_SERVER_URL_ABROAD;
                }
            }else {
                VLog.v(TAG,"apiHttpPre:"+urlPre+",apiHttpsPre:"+urlSslPre+", apiMicHttpPre:" + microPre+", apiMicHttpsPre:" + microSslPre);
                // The main prefixes are always taken, while the optional prefixes are kept when
                // their arguments are empty.
                SERVER_URL_PRE = urlPre;
                SERVER_URL_SSL_PRE = urlSslPre;
                // Both microservice prefixes are set together when the HTTP one is given, so an
                // empty HTTPS argument replaces the current HTTPS prefix.
                if (!StringUtils.isEmpty(microPre)){
                SERVER_MICRO_URL_PRE  = microPre;
                    SERVER_MICRO_URL_SSL_PRE  = microSslPre;
                }
                if (!StringUtils.isEmpty(urlShare)) {
                    SERVER_URL_SHARE = urlShare;
                }
                if (!StringUtils.isEmpty(urlShopping)) {
                    SERVER_URL_SHOPPING = urlShopping;
                }
                // The abroad flag and the 4G switch are taken only on this branch; the build-mode
                // branch leaves the 4G switch alone.
                SERVER_ABROAD = abortPre;
                SERVER_4G_INNER_TEST = fourGSwitch;
            }
    }

}
