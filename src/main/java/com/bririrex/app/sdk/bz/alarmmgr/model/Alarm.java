/*
 * Holds one alarm's state, 1 raise or 2 clear, and its creation time in milliseconds, stamped in
 * the constructor.
 */
package com.bririrex.app.sdk.bz.alarmmgr.model;

/**
 * 告警：state为1时产生告警，为2时解除告警
 */
public class Alarm {
    /** 产生告警 */
    public static final int STATE_RAISE = 1;
    /** 解除告警 */
    public static final int STATE_CLEAR = 2;

    public int  state;
    /** 告警时间 */
    public long time;

    public Alarm(int state) {
        this.state = state;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Alarm{state=" + state + ", time=" + time + '}';
    }
}
