package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * 登录信息: which phone logged on to the camera, and when and where.
 */
public class LogonInfo {
    /** 手机型号 (device_name) */
    public String devName = "";
    /** 手机标识 (imei) */
    public String imei = "";
    /** 登录时间 (logon_time) */
    public String logonTime = "";
    /** 登录位置 (postion) */
    public String logonPostion = "";

    @Override
    public String toString() {
        return "LogonInfo [devName=" + devName + ", imei=" + imei + ", logonTime=" + logonTime
                + ", logonPostion=" + logonPostion + "]";
    }
}
