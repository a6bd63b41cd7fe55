/*
 * Mutable holder for the command connection; its fields are public and unchecked, and getBaseUrl
 * is the only value derived from them.
 */
package com.bririrex.app.sdk.transport.model;

/**
 * 命令传输层的连接信息：设备地址、端口和请求前缀（见 DevApiTypeMgr.getHttpUrlPre）。
 */
public class HttpConnInfo {

    /** 请求前缀，如 "/vcam/cmd.cgi?cmd=" 或 "/?" */
    public String httpUrlPre = "";
    /** 设备IP */
    public String ipAddr;
    /** 设备http端口 */
    public int port;

    /**
     * 设备根地址，如 "http://192.168.1.254:80"
     */
    public String getBaseUrl() {
        return "http://" + ipAddr + ":" + port;
    }

    @Override
    public String toString() {
        return "HttpConnInfo [httpUrlPre=" + httpUrlPre + ", ipAddr=" + ipAddr + ", port=" + port + "]";
    }
}
