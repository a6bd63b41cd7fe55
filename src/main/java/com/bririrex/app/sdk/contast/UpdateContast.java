package com.bririrex.app.sdk.contast;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.sharedata.VSDK;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * Address prefix of the update server.
 */
public class UpdateContast {
    private static final String TAG = "UpdateContast";

    /** The update server prefix in use. */
    public static String SERVER_UPDATE_PRE = VSDK.SERVER_UPDATE_PRE_RELEASE;

    /**
     * Uses the prefix from the local config file when one is given, else the beta or release
     * prefix set in VSDK.
     */
    public static void init(String updatePre) {
        if (!StringUtils.isEmpty(updatePre)) {
            SERVER_UPDATE_PRE = updatePre;
        } else if (GlobalConfig.IS_BETA_VER) {
            SERVER_UPDATE_PRE = VSDK.SERVER_UPDATE_PRE_BETA;
        } else {
            SERVER_UPDATE_PRE = VSDK.SERVER_UPDATE_PRE_RELEASE;
        }
        VLog.v(TAG, "update server pre: " + SERVER_UPDATE_PRE);
    }
}
