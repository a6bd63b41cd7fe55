/*
 * Rejects a click that follows the last accepted one within a given interval, using one timestamp
 * shared by every caller.
 */
package com.bririrex.app.ui.util;

/**
 * 点击抖动后处理工具类
 */
public class AntiShakeUtils {

    /**
     * 时间全局变量
     */
    private static long lastTime;

    public static final long TIME_A = 500L;
    public static final long TIME_B = 800L;
    public static final long TIME_C = 1000L;
    public static final long TIME_D = 1500L;
    public static final long TIME_E = 2000L;

    /**
     * 防抖
     *
     * @param intervalMillis 设置的时间，两次点击间隔时间
     * @return true:重复了; false:不重复
     */
    public static boolean debounce(long intervalMillis) {
        long timeD;
        long currentTime = System.currentTimeMillis();
        timeD = currentTime - lastTime;
        // lastTime moves only when a click is accepted. With interval 500 and lastTime 1000, a
        // click at 1400 is rejected and one at 1501 is accepted.
        if (timeD > intervalMillis) {
            lastTime = currentTime;
            return false;
        } else {
            return true;
        }
    }
}
