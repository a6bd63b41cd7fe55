/*
 * The network endpoint of a device. HttpTransport.sendMsg reads session and sends it as a
 * "SessionID" cookie whenever it is non-empty.
 */
package com.bririrex.app.sdk.transport.model;

import com.bririrex.app.sdk.transport.constant.NetworkContast;

import java.net.InetAddress;

/**
 * 通讯终端：设备的网络地址、端口、协议族和会话。
 */
public class Terminal {

    /** 网络地址 */
    protected InetAddress inetAddress;
    /** 协议族，取 DevApiTypeMgr.MAIL_MODULE(0,JSON命令) 或 DEV_MODULE(1,"/?"命令) */
    public int devApiType = 0;
    /** 命令端口 */
    public int cmdPort = NetworkContast.HTTP_PORT;
    /** 音视频数据端口 */
    public int avDataPort = NetworkContast.avDataPort;
    /** 登录后设备给的会话标识 */
    public String session = "";

    /**
     * Returns the protected field, which only this package or subclasses can set.
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
