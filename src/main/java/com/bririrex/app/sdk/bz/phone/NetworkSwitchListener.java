package com.bririrex.app.sdk.bz.phone;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;

/**
 * 网络切换监听器: NetworkMgr.notifyNetworkSwitchChange tells it when the phone joined a camera's
 * Wi-Fi, left it, or reached the internet.
 */
public interface NetworkSwitchListener {

    /** 已连接到设备的wifi */
    void onCameraWifiConnected(Device device);

    /**
     * 设备的wifi已断开. The flag is true when the app itself removed the camera networks, false
     * when the system reported the disconnect.
     */
    void onCameraWifiDisconnected(boolean isUserForce);

    /** 外网可连 */
    void onInternetConnected(WifiHandler wifiHandler);
}
