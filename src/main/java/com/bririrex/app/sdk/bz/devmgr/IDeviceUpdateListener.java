package com.bririrex.app.sdk.bz.devmgr;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 设备升级检查监听器: DeviceService.notifyDeviceCheckUpdate asks every registered listener to check
 * whether the given camera needs a firmware update.
 */
public interface IDeviceUpdateListener {

    /** 检查设备是否需要升级 */
    void checkDeviceUpdate(Device device);
}
