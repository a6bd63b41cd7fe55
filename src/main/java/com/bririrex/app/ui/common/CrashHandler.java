/*
 * A single instance is built by getInstance. On an uncaught exception it builds a report of time,
 * app version, device, thread name and stack trace. The report goes to the CrashHandleAble, and
 * then exit is called.
 */
package com.bririrex.app.ui.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理：把异常堆栈和手机、应用信息交给CrashHandleAble.sendErrorToServer，
 * 然后调用exit结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Set once; later getInstance calls return it and ignore their arguments.
     */
    private static CrashHandler instance;
    private final Context context;
    private final CrashHandleAble handleAble;

    /** 崩溃时的处理：上报(保存)错误内容，退出进程 */
    public interface CrashHandleAble {
        void sendErrorToServer(String errorContent);

        void exit();
    }

    private CrashHandler(Context context, CrashHandleAble handleAble) {
        this.context = context;
        this.handleAble = handleAble;
    }

    /**
     * Synchronized so two threads calling at once cannot create two handlers. The first context
     * and handleAble passed in are the ones kept.
     */
    public static synchronized CrashHandler getInstance(Context context, CrashHandleAble handleAble) {
        if (instance == null) {
            instance = new CrashHandler(context, handleAble);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while reporting is only logged, so exit is still reached.
        try {
            handleAble.sendErrorToServer(buildErrorContent(thread, ex));
        } catch (Throwable t) {
            VLog.e(TAG, t);
        }
        handleAble.exit();
    }

    /** 崩溃时间、应用版本、手机型号、系统版本与异常堆栈 */
    private String buildErrorContent(Thread thread, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(TimeUtils.formatFull(System.currentTimeMillis(), true)).append('\n');
        // If the package lookup fails, the app line is left out and the rest of the report is
        // still built.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("app: ").append(pi.versionName).append('(').append(pi.versionCode).append(")\n");
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", android ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("thread: ").append(thread.getName()).append('\n');
        StringWriter sw = new StringWriter();
        // printStackTrace also writes any causes, so the report keeps the full exception chain.
        ex.printStackTrace(new PrintWriter(sw));
        sb.append(sw);
        return sb.toString();
    }
}
