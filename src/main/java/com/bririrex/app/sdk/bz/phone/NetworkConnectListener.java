package com.bririrex.app.sdk.bz.phone;

/**
 * 联网任务回调: drives NetworkMgr's connect tasks (to a camera's Wi-Fi, or back to the internet).
 * The task asks onPreConn first, polls onConnecting while it waits, and reports the end through
 * onException (failures) and onConnectResult. The result code of the last attempt is kept in uCode.
 */
public abstract class NetworkConnectListener {
    private int uCode;

    /**
     * Called before connecting.
     *
     * @param isConnected whether the wanted network is already up
     * @param isWifiConnected whether the phone is on some Wi-Fi
     * @return true to end the task here
     */
    public abstract boolean onPreConn(boolean isConnected, boolean isWifiConnected);

    /**
     * Polled while the task waits for the network.
     *
     * @return true to cancel the task
     */
    public abstract boolean onConnecting();

    /** Called with the result code when the attempt failed. */
    public abstract void onException(int uCode);

    /**
     * The outcome of the task.
     *
     * @param success whether the wanted network is up
     * @param isWifiConnected whether the phone is on some Wi-Fi
     */
    public abstract void onConnectResult(boolean success, boolean isWifiConnected);

    public void setUCode(int uCode) {
        this.uCode = uCode;
    }

    public int getUCode() {
        return uCode;
    }
}
