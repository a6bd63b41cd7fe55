/*
 * Answers yes/no questions about what a device or the app build supports. It combines per-device
 * fields, model lookups in VerConstant, app-mode flags from GlobalConfig and firmware version
 * comparisons. Several checks accept a null device and then return true if any device held by the
 * device manager qualifies. The version-based checks instead need a non-null device whose version
 * string has a leading character to drop.
 */
package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.CommonUtil;

/**
 * 功能使能检查
 */
public class FeatureSupportChecker {
    private static final String THUMB_LATEST_BELTETIX_X5 = "v3.0.2.0";

    private static final String THUMB_LATEST_BELTETIX_M5 = "v3.0.2.0";

    public static final String RECORD_LATEST_BELTETIX_X5 = "v3.0.2.30";

    /** 是否支持GPS */
    public static boolean isSuporGps(Device newCurentDevice) {
        // A given device decides on its own. Only a null device falls back to scanning all known
        // devices, which returns true at the first match and false for an empty list.
        if (newCurentDevice != null) {
            return newCurentDevice.isSupportGps;
        }
        for (Device temp : AppLib.getInstance().devMgr.getDevs()) {
            if (temp.isSupportGps)
                return true;
        }
        return false;
    }

    public static boolean isSuporRecordSwitch(Device dev) {
        if (GlobalConfig.APP_MODE.Custom_NE == GlobalConfig.appMode
                || GlobalConfig.isSupportVideoRecord()) {
            String compare = dev.version.substring(1);
            int compareSmall = CommonUtil.versionCompare(compare, "3.0.2.30");
            // A non-negative versionCompare result enables the switch. If neither app condition
            // above holds, the result is false without the version being read.
            if (compareSmall >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSuporUserBind() {
        return GlobalConfig.APP_MODE.Custom_philips == GlobalConfig.appMode
                || GlobalConfig.isVolvoVersion() || GlobalConfig.isSupportUserBind();
    }

    /** 是否支持云视频裁切 */
    public static boolean isSuporVideoCrop(Device dev) {
        if (FeatureSupportChecker.isSupportThumb(dev)) {
            // Thumb support is required but not enough: the app must also be the VYou build.
            return CommonUtil.isVYouApp();
        }
        return false;
    }

    /** 是否支持驾驶信息采集 */
    public static boolean isSupportCollectDriveData(Device newCurentDevice) {
        if (newCurentDevice != null) {
            return newCurentDevice.isInsureVersion();
        }
        for (Device temp : AppLib.getInstance().devMgr.getDevs()) {
            if (temp.isInsureVersion())
                return true;
        }
        return false;
    }

    /** 是否支持快速传输 */
    public static boolean isSupportQuickTransport(Device newDev) {
        // newDev must be non-null because its model is read directly.
        return VerConstant.isSupportQuickTransport(newDev.model);
    }

    /** 是否支持录像状态查询 */
    public static boolean isSupportRecordStatus(Device newCurentDevice) {
        if (newCurentDevice != null) {
            // Only devApiType 1 counts; every other value means record status cannot be queried.
            return newCurentDevice.devApiType == 1;
        }
        for (Device temp : AppLib.getInstance().devMgr.getDevs()) {
            if (temp.devApiType == 1) {
                return true;
            }
        }
        return false;
    }

    /** 行车记录仪是否支持缩略子码流 */
    public static Boolean isSupportThumb(Device newCurrendDevice) {
        if (CommonUtil.isVYouApp() && VerConstant.isSupportThumb(newCurrendDevice.model)) {
            String compare = newCurrendDevice.version.substring(1);
            int compareSmall = CommonUtil.versionCompare(compare, "3.0.2.0");
            if (compareSmall >= 0) {
                return true;
            }
            // A thumb-capable model below the minimum version returns false here without trying
            // the Custom_NE path.
            return false;
        } else if (GlobalConfig.APP_MODE.Custom_NE == GlobalConfig.appMode) {
            if ("BelteTix X720".equals(VerConstant.modeMatchMethod(newCurrendDevice.model))) {
                String compare = newCurrendDevice.version.substring(1);
                int compareSmall = CommonUtil.versionCompare(compare, "3.0.2.0");
                if (compareSmall >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

}
