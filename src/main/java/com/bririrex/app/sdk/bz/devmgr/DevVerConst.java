package com.bririrex.app.sdk.bz.devmgr;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 设备固件版本相关的判断.
 */
public class DevVerConst {

    /**
     * Whether updating this camera's firmware re-formats its SD card: an M6Plus whose firmware is
     * below VerConstant.M6P_VERSION_UPDATE_THRESHOLD. A rear camera is answered for its parent.
     * A device that has not reported a version yet is never counted.
     */
    public static boolean isUpdateFormatSDCard(Device dev) {
        if (dev == null) {
            return false;
        }
        if (dev.isPostCamDev() && dev.getParentDev() != null) {
            dev = dev.getParentDev();
        }
        if (StringUtils.isEmpty(dev.version)) {
            return false;
        }
        return VerConstant.isModelMatch(VerConstant.CAM_MODEL_BELTETIX_M6PLUS, dev)
                && UpdateMgr.isLower(dev.version, VerConstant.M6P_VERSION_UPDATE_THRESHOLD);
    }
}
