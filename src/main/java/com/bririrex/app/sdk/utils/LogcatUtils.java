package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stack and logcat helpers for diagnostics.
 */
public class LogcatUtils {
    private static final String TAG = "LogcatUtils";

    /** Logs msg with the caller's stack trace (at verbose level). */
    public static void printStack(String tag, Object msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(msg).append(" stack:\n");
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0: getStackTrace, 1: printStack; the caller starts at 2.
        for (int i = 2; i < stack.length; i++) {
            sb.append("    at ").append(stack[i]).append("\n");
        }
        VLog.v(tag, sb.toString());
    }

    /** The thread's current stack trace as text. */
    public static String getThreadTrace(Thread thread) {
        if (thread == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(thread.getName()).append(" (").append(thread.getState()).append(")\n");
        for (StackTraceElement e : thread.getStackTrace()) {
            sb.append("    at ").append(e).append("\n");
        }
        return sb.toString();
    }

    /**
     * Dumps the process's logcat ("logcat -d") into folder as logcat_yyyyMMddHHmmss.txt; returns
     * the file, or null when it could not be written.
     */
    public static File saveLogcat2File(String folder) {
        if (StringUtils.isEmpty(folder)) {
            return null;
        }
        FileUtils.createIfNoExists(folder);
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File out = new File(folder, "logcat_" + time + ".txt");
        Process process = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                    "--pid=" + android.os.Process.myPid()});
            in = process.getInputStream();
            fos = new FileOutputStream(out);
            IoUtils.copy(in, fos);
            fos.flush();
            return out;
        } catch (Exception e) {
            VLog.e(TAG, "save logcat failed", e);
            return null;
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(fos);
            if (process != null) {
                process.destroy();
            }
        }
    }
}
