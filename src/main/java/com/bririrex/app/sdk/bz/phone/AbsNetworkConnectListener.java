package com.bririrex.app.sdk.bz.phone;

import com.bririrex.app.sdk.utils.VLog;

/**
 * NetworkConnectListener for callers that only want the outcome: when the network is already up
 * the result is reported at once and the task ends; otherwise the task runs to its end without
 * being cancelled.
 */
public abstract class AbsNetworkConnectListener extends NetworkConnectListener {
    private static final String TAG = "AbsNetworkConnectListener";

    @Override
    public boolean onPreConn(boolean isConnected, boolean isWifiConnected) {
        if (isConnected) {
            onConnectResult(true, isWifiConnected);
        }
        return isConnected;
    }

    @Override
    public boolean onConnecting() {
        return false;
    }

    @Override
    public void onException(int uCode) {
        VLog.w(TAG, "network connect failed, code " + uCode);
    }
}
