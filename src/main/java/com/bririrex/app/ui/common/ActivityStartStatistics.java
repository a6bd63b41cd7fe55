/*
 * Maps each activity object to its creation time and logs the elapsed milliseconds at its first
 * resume. The entry is then dropped, so later resumes of the same activity are not logged.
 */
package com.bririrex.app.ui.common;

import android.app.Activity;
import android.os.Bundle;

import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 调试模式下统计界面启动耗时：从onActivityCreated到onActivityResumed的毫秒数写入日志。
 */
public class ActivityStartStatistics extends AbsActivityLifecycleCallback {
    private static final String TAG = "ActivityStartStatistics";
    private final Map<Activity, Long> createTimes = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createTimes.put(activity, System.currentTimeMillis());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 只统计创建后的第一次显示
        Long start = createTimes.remove(activity);
        if (start != null) {
            VLog.i(TAG, activity.getClass().getSimpleName() + " start cost(ms): " + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An activity destroyed before it ever resumed would otherwise stay in the map and keep
        // the activity reachable.
        createTimes.remove(activity);
    }
}
