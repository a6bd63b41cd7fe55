package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * 相机上传到 AWS S3 存储的授权信息: bucket, keys and the daily sync time with its time zone.
 */
public class S3AuthInfo {
    public String bucket = "";
    public String accessKey = "";
    public String secretAccessKey = "";
    /** 同步时间, 当天的分钟数 */
    public String syncTime = "";
    /** 时区偏移(毫秒) */
    public int syncTimeZone;
    /** 时区ID */
    public String syncTimeZoneId = "";

    @Override
    public String toString() {
        // The keys are left out so they never reach the log.
        return "S3AuthInfo [bucket=" + bucket + ", syncTime=" + syncTime + ", syncTimeZone=" + syncTimeZone
                + ", syncTimeZoneId=" + syncTimeZoneId + "]";
    }
}
