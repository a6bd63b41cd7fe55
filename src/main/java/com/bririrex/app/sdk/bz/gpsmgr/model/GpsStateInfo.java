/*
 * Holds the device GPS module's state code, one of the four constants, and its usable satellite
 * count.
 */
package com.bririrex.app.sdk.bz.gpsmgr.model;

/**
 * 设备GPS模块的状态
 */
public class GpsStateInfo {

    /** 无GPS信号或GPS未开启 */
    public static final int STATE_NONE = 0;
    /** 正在搜星，尚未定位 */
    public static final int STATE_SEARCHING = 1;
    /** 已定位 */
    public static final int STATE_LOCATED = 2;
    /** 状态未知(未连接或设备未上报) */
    public static final int STATE_UNKNOWN = 3;

    public int state;
    /** 可用卫星数 */
    public int satellites;

    /**
     * The satellite count starts at 0; only the state is set here.
     */
    public GpsStateInfo(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "GpsStateInfo [state=" + state + ", satellites=" + satellites + "]";
    }
}
