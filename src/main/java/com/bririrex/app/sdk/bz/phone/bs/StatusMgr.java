/*
 * Tracks battery, screen lock and whether the app is in the background, and reports changes
 * through PhoneMgr.notifyMessage. init seeds the state: it records whether the process is already
 * visible, registers activity lifecycle callbacks and a receiver for battery and screen
 * broadcasts, reads the battery at once, and then sets the lock and background flags. destroy
 * undoes both registrations. Activity start and stop events and screen broadcasts all lead to
 * updateRunSceneStatus, which notifies only on a change; battery broadcasts lead to updatePattery,
 * which notifies every time. patteryInfo and screenLockInfo are single shared objects handed to
 * listeners, so listeners see later updates in place.
 */
package com.bririrex.app.sdk.bz.phone.bs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;

import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.model.VScreenLockInfo;
import com.bririrex.app.sdk.utils.VLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 手机状态管理: battery level and charging, screen lock, and whether the app runs in the
 * background (no activity started, or the screen off or locked). Sends 131073 on a battery change,
 * 131074 with the VScreenLockInfo and 131075 with Boolean "in front" when the run scene changes.
 */
public class StatusMgr extends AbsMgr {
    private static final String TAG = "StatusMgr";
    private final PhoneMgr phoneMgr;
    private final Context context;
    /**
     * One instance for the manager's whole life; updatePattery changes it and sends the same
     * object each time.
     */
    private final PatteryInfo patteryInfo = new PatteryInfo();
    /**
     * Also sent as the same object on every change, and guarded by its own monitor in
     * updateRunSceneStatus.
     */
    private final VScreenLockInfo screenLockInfo = new VScreenLockInfo();
    /** 已启动(可见)的界面 */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * An activity that was already visible when init() ran (the start screen creates the engine),
     * so its start was never seen; cleared when an activity not in the set stops.
     */
    private boolean untrackedVisible;
    /**
     * Lets destroy unregister the receiver only if init registered it, and only once.
     */
    private boolean isRegistered;

    /**
     * The three screen actions carry nothing used here; they only trigger a fresh read of the
     * keyguard and power state.
     */
    private final BroadcastReceiver statusRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                updatePattery(intent);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)
                    || Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_USER_PRESENT.equals(action)) {
                VLog.v(TAG, "screen action: " + action);
                updateRunSceneStatus();
            }
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // A set, so a repeated start of the same activity is absorbed.
            startedActivities.add(activity);
            updateRunSceneStatus();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop for an activity not in the set is taken as the one that was already visible
            // at init, so that init-time flag is cleared.
            if (!startedActivities.remove(activity)) {
                untrackedVisible = false;
            }
            updateRunSceneStatus();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public StatusMgr(PhoneMgr phoneMgr, Context context) {
        this.phoneMgr = phoneMgr;
        this.context = context;
    }

    @Override
    public void init() {
        // Read before the callbacks are registered: the activity on screen has already started,
        // and without this the empty set would count the app as background.
        untrackedVisible = isProcessForeground();
        Context appContext = context.getApplicationContext();
        // The callbacks need an Application. With any other context, only the init flag and the
        // screen state drive the background check.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // ACTION_BATTERY_CHANGED is sticky, so the current level is returned here at once.
        Intent battery = context.registerReceiver(statusRecv, filter);
        isRegistered = true;
        // With no sticky battery broadcast the result is null. BatteryManager is then asked
        // directly, and no battery message is sent.
        if (battery != null) {
            updatePattery(battery);
        } else {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // BATTERY_PROPERTY_CAPACITY is already a percentage, so no scaling is needed.
                patteryInfo.percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                patteryInfo.isCharging = bm.isCharging();
            }
        }
        // Seeded without notifying, so the first updateRunSceneStatus compares against real values
        // and notifies only on a true change.
        screenLockInfo.isScreenLock = isScreenLocked();
        screenLockInfo.isPhoneBg = computeBg();
    }

    @Override
    public void destroy() {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        if (isRegistered) {
            context.unregisterReceiver(statusRecv);
            isRegistered = false;
        }
    }

    /**
     * 电池信息
     */
    public PatteryInfo getPatteryInfo() {
        return patteryInfo;
    }

    /**
     * 是否在后台运行(没有可见界面, 或者屏幕关闭/锁定)
     */
    public boolean isBgRunning() {
        return screenLockInfo.isPhoneBg;
    }

    /**
     * Re-reads the screen and foreground state; listeners hear about it only when it changed.
     */
    public void updateRunSceneStatus() {
        boolean isLock = isScreenLocked();
        boolean isBg = computeBg();
        boolean changed;
        // The compare and the writes happen under one lock, so two callers cannot both report a
        // change from the same old state; notifying happens outside it.
        synchronized (screenLockInfo) {
            changed = isLock != screenLockInfo.isScreenLock || isBg != screenLockInfo.isPhoneBg;
            screenLockInfo.isScreenLock = isLock;
            screenLockInfo.isPhoneBg = isBg;
        }
        VLog.v(TAG, "updateRunSceneStatus " + screenLockInfo + " changed:" + changed);
        if (changed) {
            // The lock info goes first, then the foreground flag, which is true when the app is in
            // front.
            phoneMgr.notifyMessage(131074, screenLockInfo);
            phoneMgr.notifyMessage(131075, Boolean.valueOf(!isBg));
        }
    }

    private boolean computeBg() {
        // Background when no activity is visible (tracked or seen at init), or the keyguard is up,
        // or the screen is off. Example: one started activity with the screen off still gives
        // true.
        return (startedActivities.isEmpty() && !untrackedVisible) || isScreenLocked() || !isScreenInteractive();
    }

    private boolean isProcessForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or an empty answer counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                // Lower importance values mean more visible, so both foreground and visible
                // processes pass.
                return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

    private boolean isScreenInteractive() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as interactive, so on its own it never forces background.
        return pm == null || pm.isInteractive();
    }

    private boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    private void updatePattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Defaults to UNKNOWN when absent, which counts as not charging below.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Example: level 45 on a scale of 50 gives 45 * 100 / 50 = 90. A missing level (-1) or a
        // scale of 0 leaves the old percent in place.
        if (level >= 0 && scale > 0) {
            patteryInfo.percent = level * 100 / scale;
        }
        patteryInfo.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        // Sent on every battery broadcast, whether or not the values changed.
        phoneMgr.notifyMessage(131073, patteryInfo);
    }

    /**
     * 电池信息: percent 0..100 and whether it is charging (or full on the charger).
     */
    public static class PatteryInfo {
        /**
         * Package-private, so StatusMgr writes these fields directly while other code reads them
         * through the getters.
         */
        int percent;
        boolean isCharging;

        public int getPercent() {
            return percent;
        }

        public boolean isCharging() {
            return isCharging;
        }

        @Override
        public String toString() {
            return "PatteryInfo{percent=" + percent + ", isCharging=" + isCharging + "}";
        }
    }
}
