/*
 * Holds the SDK's service keys, storage bucket names, CDN addresses and server prefixes as public
 * static fields that any code can read or assign, plus init methods that each overwrite one group
 * in a single call. Every init stores its arguments exactly as given, with no checks, so a null or
 * empty argument replaces the default below. A field read before its init runs sees the value
 * written here. Nothing synchronizes the writes, so setting each group once at start, before other
 * threads read it, keeps readers from seeing a group that is only half updated.
 */
package com.bririrex.app.sdk.sharedata;

/**
 * The SDK's keys and server addresses. The splash sets most of them from the app's resources
 * (initBaiduAK, initS3, initQQ, initQiniu, initServerUpdate, initServerApi) before anything reads
 * them; ServerApiPre copies the server prefixes when its class loads. The values below are the
 * defaults until then; the ones no init sets are plain placeholder hosts that a deployment
 * replaces by setting these fields at start.
 */
public class VSDK {
    // ------------------------------------------------------------------ Baidu
    /** Baidu map / geocoding key. */
    public static String BAIDU_GEOCODING_AK = "";
    /**
     * The translate app id and secret start empty and are filled only by initBaiduAK, which sets
     * them together with the geocoding key.
     */
    public static String BAIDU_TRANS_APP_ID = "";
    public static String BAIDU_TRANS_SECRET = "";
    /** Baidu translate API address. */
    public static String BAIDU_TRANS_API = "https://fanyi-api.baidu.com/api/trans/vip/translate";

    // ------------------------------------------------------------------ Amazon S3
    public static String S3_COGNITO_POOL_ID = "";
    /**
     * These S3 settings start empty, and only initS3 fills them, always all four at once.
     */
    public static String S3_UPLOAD_PRE_PATH = "";
    public static String S3_BUCKET_NAMES = "";
    public static String S3_REGION = "";

    // ------------------------------------------------------------------ QQ / Qiniu cloud
    public static String QQ_CLOUD_APP_ID = "";
    /**
     * The two download prefixes start empty and change only through initQiniu; the app id above
     * changes only through initQQ.
     */
    public static String QINIU_DOWN_PRE_VIDEO = "";
    public static String QINIU_DOWN_PRE_OTHER = "";

    // ------------------------------------------------------------------ Aliyun OSS
    public static String ALIYUN_CLOUD_ENDPOINT = "http://oss.example.com";
    /**
     * The endpoints, bucket names and CDN addresses in this group come in three sets: plain, "_HW"
     * and "_YOUMERA". No init method sets any of them, so they keep these values unless some code
     * assigns the fields directly.
     */
    public static String ALIYUN_CLOUD_ENDPOINT_VIDEO = "http://oss-video.example.com";
    public static String BUCKET_IMG = "img";
    public static String BUCKET_VIDEO = "video";
    public static String BUCKET_DATA = "data";
    public static String BUCKET_IMG_HW = "img-hw";
    public static String BUCKET_VIDEO_HW = "video-hw";
    public static String BUCKET_DATA_HW = "data-hw";
    public static String BUCKET_IMG_YOUMERA = "img-youmera";
    public static String BUCKET_VIDEO_YOUMERA = "video-youmera";
    public static String BUCKET_DATA_YOUMERA = "data-youmera";
    public static String ALI_OSS_IMG_CDNURL = "http://img.cdn.example.com";
    public static String ALI_OSS_VIDEO_CDNURL = "http://video.cdn.example.com";
    public static String ALI_OSS_DATA_CDNURL = "http://data.cdn.example.com";
    public static String ALI_OSS_IMG_CDNURL_HW = "http://img-hw.cdn.example.com";
    public static String ALI_OSS_VIDEO_CDNURL_HW = "http://video-hw.cdn.example.com";
    public static String ALI_OSS_DATA_CDNURL_HW = "http://data-hw.cdn.example.com";
    public static String ALI_OSS_IMG_CDNURL_YOUMERA = "http://img-youmera.cdn.example.com";
    public static String ALI_OSS_VIDEO_CDNURL_YOUMERA = "http://video-youmera.cdn.example.com";
    public static String ALI_OSS_DATA_CDNURL_YOUMERA = "http://data-youmera.cdn.example.com";

    // ------------------------------------------------------------------ update server
    public static String SERVER_UPDATE_PRE_RELEASE = "http://update.example.com";
    /**
     * initServerUpdate always replaces the release and beta update prefixes together.
     */
    public static String SERVER_UPDATE_PRE_BETA = "http://update-beta.example.com";

    // ------------------------------------------------------------------ api server
    public static String SERVER_API_PRE_RELEASE_HTTP = "http://api.example.com";
    public static String SERVER_API_PRE_RELEASE_HTTPS = "https://api.example.com";
    /**
     * Each abroad flag belongs to its own prefix pair, release or beta, and is set only through
     * initServerApi.
     */
    public static boolean SERVER_API_PRE_RELEASE_ABROAD = false;
    public static String SERVER_API_SHARE_RELEASE_HTTP = "https://share.example.com";
    public static String SERVER_API_SHOPPING_RELEASE_HTTP = "http://shop.example.com";
    public static String SERVER_API_PRE_BETA_HTTP = "http://api-beta.example.com";
    public static String SERVER_API_PRE_BETA_HTTPS = "https://api-beta.example.com";
    public static boolean SERVER_API_PRE_BETA_ABROAD = false;
    /** Micro-service prefixes: no init sets them. */
    public static String SERVER_MICOR_API_PRE_RELEASE_HTTP = "http://micro-api.example.com";
    public static String SERVER_MICOR_API_PRE_RELEASE_HTTPS = "https://micro-api.example.com";

    /**
     * Every field of the group is overwritten, even when an argument is null, so a caller has to
     * pass all three values.
     */
    public static void initBaiduAK(String mapKey, String transAppId, String transSecret) {
        BAIDU_GEOCODING_AK = mapKey;
        BAIDU_TRANS_APP_ID = transAppId;
        BAIDU_TRANS_SECRET = transSecret;
    }

    /**
     * bucketNames is stored as one string; nothing here splits it into separate names.
     */
    public static void initS3(String cognitoPoolId, String uploadPrePath, String bucketNames, String region) {
        S3_COGNITO_POOL_ID = cognitoPoolId;
        S3_UPLOAD_PRE_PATH = uploadPrePath;
        S3_BUCKET_NAMES = bucketNames;
        S3_REGION = region;
    }

    public static void initQQ(String appId) {
        QQ_CLOUD_APP_ID = appId;
    }

    public static void initQiniu(String downPreVideo, String downPreOther) {
        QINIU_DOWN_PRE_VIDEO = downPreVideo;
        QINIU_DOWN_PRE_OTHER = downPreOther;
    }

    public static void initServerUpdate(String releasePre, String betaPre) {
        SERVER_UPDATE_PRE_RELEASE = releasePre;
        SERVER_UPDATE_PRE_BETA = betaPre;
    }

    /** The api server prefixes: release http/https, share, shopping, release abroad flag, beta. */
    public static void initServerApi(String releaseHttp, String releaseHttps, String shareRelease, String shoppingRelease,
                                     boolean releaseAbroad, String betaHttp, String betaHttps, boolean betaAbroad) {
        // Four String parameters come before the first boolean. Swapping any two of them still
        // compiles, so the argument order has to match this list exactly: release http, release
        // https, share, shopping.
        SERVER_API_PRE_RELEASE_HTTP = releaseHttp;
        SERVER_API_PRE_RELEASE_HTTPS = releaseHttps;
        SERVER_API_SHARE_RELEASE_HTTP = shareRelease;
        SERVER_API_SHOPPING_RELEASE_HTTP = shoppingRelease;
        SERVER_API_PRE_RELEASE_ABROAD = releaseAbroad;
        SERVER_API_PRE_BETA_HTTP = betaHttp;
        SERVER_API_PRE_BETA_HTTPS = betaHttps;
        SERVER_API_PRE_BETA_ABROAD = betaAbroad;
    }
}
