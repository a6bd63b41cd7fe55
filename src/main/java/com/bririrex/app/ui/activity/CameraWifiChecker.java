package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;

/**
 * The name screens use for the network manager's checks: the internet connect task and whether the
 * phone is on the camera's Wi-Fi.
 */
final class CameraWifiChecker {

    private CameraWifiChecker() {
    }

    static void startInternetConnectTask(NetworkConnectListener listener) {
        AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(listener);
    }

    static boolean isCameraWifiConnected(Device device) {
        return AppLib.getInstance().phoneMgr.netMgr.isCameraWifiConnected(device);
    }
}
