package com.bririrex.app.sdk.bz.devmgr;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 设备连接状态监听器: DeviceService calls it when a camera has been logged on to (after its state
 * queries) and when the connection to it is lost.
 */
public interface IDeviceStateListener {

    /** 设备已连接(登录认证与状态查询完成) */
    void connected(Device dev);

    /** 设备已断开 */
    void disconnected(Device dev);
}
