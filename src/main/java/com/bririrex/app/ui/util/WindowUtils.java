/*
 * Holds a shared flag for a floating window and sets the screen orientation of the app's current
 * activity.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.bririrex.app.VApplication;

/**
 * 窗口工具
 */
public class WindowUtils {
    /** 悬浮窗口是否显示中 */
    public static boolean isShown = false;

    /**
     * 设置当前页面的屏幕方向
     * @param orientation Configuration.ORIENTATION_PORTRAIT 或 ORIENTATION_LANDSCAPE
     */
    public static void setScreenOrientation(int orientation) {
        Activity activity = VApplication.getApplication().curActivity;
        // If there is no current activity, the request is dropped.
        if (activity == null) {
            return;
        }
        // Any value other than ORIENTATION_LANDSCAPE, including ORIENTATION_UNDEFINED, maps to
        // portrait.
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
