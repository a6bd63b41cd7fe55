package com.bririrex.app.sdk.bz.phone.model;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 后台连接设备热点任务: the listener of NetworkMgr's background reconnect to the current camera's
 * Wi-Fi. It counts as running from creation until it is cancelled or the connect task ends; a task
 * made without a device is never running.
 */
public class BgConnApCameraTask extends NetworkConnectListener {
    private static final String TAG = "BgConnApCameraTask";
    private final Device device;
    private volatile boolean isCancel;

    public BgConnApCameraTask(Device device) {
        this.device = device;
        isCancel = device == null;
    }

    public void cancelTask() {
        isCancel = true;
    }

    public boolean isTaskCancel() {
        return isCancel;
    }

    /** Ends at once when the camera Wi-Fi is already up or the task was cancelled. */
    @Override
    public boolean onPreConn(boolean isConnected, boolean isWifiConnected) {
        if (isConnected) {
            isCancel = true;
        }
        return isCancel;
    }

    @Override
    public boolean onConnecting() {
        return isCancel;
    }

    @Override
    public void onException(int uCode) {
        VLog.w(TAG, "background connect " + (device == null ? "" : device.ssid) + " failed, code " + uCode);
    }

    @Override
    public void onConnectResult(boolean success, boolean isWifiConnected) {
        VLog.i(TAG, "background connect " + (device == null ? "" : device.ssid) + " result " + success);
        isCancel = true;
    }
}
