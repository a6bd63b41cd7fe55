package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App log: every line goes to android.util.Log and, once a log folder is set
 * (see {@link #udateStoragePath(String)}), is appended to a log file in {@link #FolderPath}.
 * File writes are queued and written in order on the executor given by {@link #setExecutor}
 * (a private single thread until then). A file that reaches the size limit is renamed to
 * "*.bak" (the previous backup is dropped) and a new file is started.
 */
public class VLog {
    /** Default size limit of one log file, in bytes. */
    public static final long FILE_MAX_SIZE = 2L * 1024 * 1024;
    /** Name of the current log file inside FolderPath. */
    public static final String LOG_FILE_NAME = "app_log.txt";

    /** Folder of the log files, ending with "/"; null until the storage path is known. */
    public static String FolderPath = null;

    private static long logFileMaxSize = FILE_MAX_SIZE;
    private static Executor executor;
    private static ExecutorService defaultExecutor;
    private static final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<String>();
    private static final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        e(tag, "", tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
        write("E", tag, msg + "\n" + getStackTrace(tr));
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, String.valueOf(msg), tr);
        write("V", tag, msg + "\n" + getStackTrace(tr));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
        write("D", tag, msg + "\n" + getStackTrace(tr));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
        write("I", tag, msg + "\n" + getStackTrace(tr));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
        write("W", tag, msg + "\n" + getStackTrace(tr));
    }

    public static void w(String tag, Throwable tr) {
        w(tag, "", tr);
    }

    /** Sets the size at which the log file is rolled over. */
    public static void setLogFileMaxSize(long maxSize) {
        if (maxSize > 0) {
            logFileMaxSize = maxSize;
        }
    }

    public static long getLogFileMaxSize() {
        return logFileMaxSize;
    }

    /** Executor that writes the queued lines to the log file from now on. */
    public static void setExecutor(Executor exec) {
        executor = exec;
    }

    /** Sets the log folder; lines logged before this are written there at the next flush. */
    public static void udateStoragePath(String path) {
        if (path == null) {
            FolderPath = null;
            return;
        }
        FolderPath = path.endsWith("/") ? path : path + "/";
        new File(FolderPath).mkdirs();
        scheduleFlush();
    }

    /** The current log file, or null when no folder is set. */
    public static File getLogFile() {
        String folder = FolderPath;
        return folder == null ? null : new File(folder, LOG_FILE_NAME);
    }

    static String getStackTrace(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static void write(String level, String tag, String msg) {
        String time;
        synchronized (TIME_FORMAT) {
            time = TIME_FORMAT.format(new Date());
        }
        pending.add(time + " " + level + "/" + tag + "(" + Thread.currentThread().getName() + "): " + msg + "\n");
        if (FolderPath != null) {
            scheduleFlush();
        } else if (pending.size() > 2000) {
            // Without a folder the queue only keeps the newest lines.
            pending.poll();
        }
    }

    private static void scheduleFlush() {
        if (!flushScheduled.compareAndSet(false, true)) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    flush();
                } finally {
                    flushScheduled.set(false);
                    if (!pending.isEmpty() && FolderPath != null) {
                        scheduleFlush();
                    }
                }
            }
        };
        try {
            getExecutor().execute(task);
        } catch (Exception e) {
            // A full or shut down pool: write on the caller's thread instead.
            task.run();
        }
    }

    private static synchronized Executor getExecutor() {
        if (executor != null) {
            return executor;
        }
        if (defaultExecutor == null) {
            defaultExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "VLog_writer");
                t.setDaemon(true);
                return t;
            });
        }
        return defaultExecutor;
    }

    /** Writes every queued line to the log file. */
    static synchronized void flush() {
        File file = getLogFile();
        if (file == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = pending.poll()) != null) {
            sb.append(line);
        }
        if (sb.length() == 0) {
            return;
        }
        FileOutputStream fos = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (file.exists() && file.length() >= logFileMaxSize) {
                File bak = new File(file.getAbsolutePath() + ".bak");
                bak.delete();
                file.renameTo(bak);
            }
            fos = new FileOutputStream(file, true);
            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("VLog", "write log file failed", e);
        } finally {
            IoUtils.closeSilently(fos);
        }
    }
}
