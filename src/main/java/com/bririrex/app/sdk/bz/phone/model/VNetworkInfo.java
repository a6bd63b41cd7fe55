package com.bririrex.app.sdk.bz.phone.model;

import android.net.wifi.WifiInfo;

/**
 * 网络信息: the phone's original network as NetworkMgr recorded it, so it can be restored after
 * leaving a camera's Wi-Fi.
 */
public class VNetworkInfo {
    public boolean isWifiEnable;
    public boolean isWifiConnected;
    public WifiInfo wifiInfo;
    public String bssid;
    public String ssid;
    public String macAddress;

    @Override
    public String toString() {
        return "VNetworkInfo{isWifiEnable=" + isWifiEnable + ", isWifiConnected=" + isWifiConnected
                + ", bssid='" + bssid + "', ssid='" + ssid + "', macAddress='" + macAddress
                + "', networkId=" + (wifiInfo == null ? -1 : wifiInfo.getNetworkId()) + "}";
    }
}
