package com.beltetix.cloudutils;

import android.util.Log;

/**
 * 云存储工具
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * 休眠，被中断时恢复中断标志并返回
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.w(TAG, "sleep interrupted");
            Thread.currentThread().interrupt();
        }
    }
}
