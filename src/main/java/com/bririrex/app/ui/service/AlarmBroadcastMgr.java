/*
 * Sets a repeating inexact alarm that starts BgProcessService roughly every fifteen minutes and
 * wakes the device if it is asleep. startTask can be called again: the same request code and
 * target Intent give a matching PendingIntent, so the alarm is replaced rather than added.
 */
package com.bririrex.app.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 后台任务调度：用系统闹钟定时拉起后台下载进程的BgProcessService。
 */
public class AlarmBroadcastMgr {
    private static final String TAG = "AlarmBroadcastMgr";
    private static final long TASK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /** 开启(或重设)定时任务，第一次在一个周期后触发 */
    public static void startTask() {
        Context context = VApplication.getContext();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, BgProcessService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so wall-clock changes
        // do not shift it. The first run comes one interval after the call (15 minutes), and the
        // system may batch later runs.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TASK_INTERVAL, TASK_INTERVAL, pi);
        VLog.v(TAG, "startTask interval(ms): " + TASK_INTERVAL);
    }
}
