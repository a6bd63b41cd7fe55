package com.bririrex.app.sdk.sync;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.bririrex.app.sdk.GlobalConfig;

/**
 * Process settings of the background download (sync) process.
 */
public class ProcessConstant {
    /**
     * Whether downloads continue in the separate background process (BgProcessService). Off in
     * this build: downloads run in the app's own process.
     */
    public static boolean IS_ENABLE_BG_DOWN = false;
    /** Name suffix of the background process (":sync"). */
    public static final String SYNC_PROCESS_SUFFIX = ":sync";
    /** Broadcast the UI process sends when it connects to or disconnects from a device. */
    public static final String ACTION_UI_CONNECT_DEV = "vyou_action_name_ui_process_connect_dev";
    /** Boolean extra of ACTION_UI_CONNECT_DEV: true when the UI process is connected. */
    public static final String EXTRA_UI_STATUS_CONNECT_DEV = "extra_ui_status_connect_dev";
    /** Broadcast a child process sends before it dies of an exception. */
    public static final String ACTION_CHILD_PROCESS_EXCEPTION = "BELTETIX_ACTION_NAME_CHILD_PROCESS_EXCEPTION";
    /** Serializable extra of ACTION_CHILD_PROCESS_EXCEPTION: a ChildProcessException. */
    public static final String EXTRA_SERIALIZABLE = "extra_serializable";

    /** The name of the current process. */
    public static String getCurProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /** True when this code runs in the background (sync) process. */
    public static boolean isSyncProcess() {
        Context context = GlobalConfig.getAppContext();
        if (context == null) {
            return false;
        }
        String name = getCurProcessName(context);
        return name != null && name.endsWith(SYNC_PROCESS_SUFFIX);
    }
}
