/*
 * Sends a heartbeat to the currently connected camera from a timer thread that onCreate creates
 * and onDestroy cancels. The first check runs after 5 seconds and then every 5 seconds. Three
 * failures in a row report the device as disconnected and reset the count. setEnable flips a
 * static flag that is read on the timer thread while the service keeps running.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

/**
 * 与已连接相机的握手保活：每隔HEARTBEAT_PERIOD向当前连接的设备发心跳，连续失败
 * MAX_FAIL_COUNT次视为设备已断开。setEnable(false)期间(如修改设备名称重启WiFi时)暂停心跳。
 */
public class ShakeHandsService extends Service {
    private static final String TAG = "ShakeHandsService";
    private static final long HEARTBEAT_PERIOD = 5000;
    private static final int MAX_FAIL_COUNT = 3;
    /**
     * volatile because setEnable may write it from any thread while the timer thread reads it.
     */
    private static volatile boolean isEnable = true;
    private VTimer timer;
    /**
     * Only the timer thread reads or writes this count.
     */
    private int failCount;

    public static void startShakeHandsService(Context context) {
        context.startService(new Intent(context, ShakeHandsService.class));
    }

    public static void stopShakeHandsService(Context context) {
        context.stopService(new Intent(context, ShakeHandsService.class));
    }

    /** 暂停或恢复心跳，服务本身继续运行 */
    public static void setEnable(boolean enable) {
        isEnable = enable;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new VTimer("shake_hands");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                shakeHands();
            }
        }, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start adds nothing because the timer is made in onCreate. The service is not
        // recreated after its process is killed.
        return START_NOT_STICKY;
    }

    private void shakeHands() {
        Device dev = AppLib.getInstance().isInit() ? AppLib.getInstance().devMgr.getCurConnectDev() : null;
        // Being paused, having no device or having no connection resets the streak, so old
        // failures do not carry over. Example: two failures, a pause, then one failure gives a
        // count of 1, not 3.
        if (!isEnable || dev == null || !dev.isConnected) {
            failCount = 0;
            return;
        }
        RspMsg rsp = AppLib.getInstance().devMgr.heartbeatCheck(dev);
        // A null response counts as a failure, and so does a nonzero faultNo.
        if (rsp != null && rsp.faultNo == 0) {
            failCount = 0;
            return;
        }
        failCount++;
        VLog.w(TAG, "heartbeat failed " + failCount + ": " + rsp);
        // With 3 failures at a 5-second period, a lost camera is reported about 15 seconds after
        // its last good heartbeat.
        if (failCount >= MAX_FAIL_COUNT) {
            failCount = 0;
            AppLib.getInstance().devMgr.deviceDisconnected(dev);
        }
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
