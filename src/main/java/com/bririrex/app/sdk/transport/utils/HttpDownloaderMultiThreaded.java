/*
 * Downloads one file by splitting it into THREAD_NUM byte ranges, fetched in parallel with Range
 * requests into a preallocated file. The calling thread waits in get(), polling the workers every
 * PROGRESS_INTERVAL_MS to report the shared byte count and check isInterrupt. Workers and caller
 * coordinate through the volatile stop flag, the volatile error field and the atomic downloaded
 * counter. After all workers end, get() decides the outcome in this order: worker error,
 * interruption, byte-count check, success.
 */
package com.bririrex.app.sdk.transport.utils;

import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 多线程下载：文件分成几段，每段一个线程用 Range 请求下载，写入同一个文件。
 * 服务端须支持 Range（HttpDownloader 先确认过）。get() 同步执行，结果通过 listener 通知：
 * 完成 onFinish(本地路径)，被 isInterrupt 中断 onStopped(url)，失败 onDownError 后抛出 IOException。
 */
public class HttpDownloaderMultiThreaded {
    private static final String TAG = "HttpDownloaderMultiThreaded";

    /** 下载线程数 */
    public static final int THREAD_NUM = 3;
    /**
     * Each worker allocates its own buffer of this size.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 200;

    static {
        NetworkContast.initCameraAddr();
    }

    private final String url;
    private final String filePath;
    private final DownloadProgressListener listener;
    /**
     * Shared by all workers; the caller reads it for progress and for the final length check.
     */
    private final AtomicLong downloaded = new AtomicLong();
    /**
     * Set by a failing worker, by thread interruption or by isInterrupt. Workers check it between
     * reads and stop early.
     */
    private volatile boolean stop;
    /**
     * Holds the failure of whichever worker wrote last; any one failure also stops the others.
     */
    private volatile IOException error;

    public HttpDownloaderMultiThreaded(String url, String filePath, DownloadProgressListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    /**
     * 下载整个文件，下载完或失败后返回
     */
    public void get() throws IOException {
        long total = getRemoteSize(url);
        // fail always throws, so nothing below runs when the length is unknown or zero.
        if (total <= 0) {
            fail(new IOException("unknown length of " + url));
        }
        File file = new File(filePath);
        // Sizing the file up front lets each worker seek to its offset and write independently; a
        // longer existing file is truncated.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.setLength(total);
        } finally {
            raf.close();
        }
        if (listener != null) {
            listener.onStart(total);
        }
        // Example: total 10 gives partLen 3 and the ranges 0-2, 3-5 and 6-9, so the last range
        // takes the remainder.
        long partLen = total / THREAD_NUM;
        Thread[] threads = new Thread[THREAD_NUM];
        for (int i = 0; i < THREAD_NUM; i++) {
            final long start = i * partLen;
            final long end = i == THREAD_NUM - 1 ? total - 1 : start + partLen - 1;
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadRange(start, end);
                    } catch (IOException e) {
                        error = e;
                        stop = true;
                    }
                }
            }, "multi_download_" + i);
            threads[i].start();
        }
        boolean interrupted = false;
        for (Thread t : threads) {
            // The timed join doubles as a progress tick: every 200 ms the listener gets the
            // current count and one chance to interrupt.
            while (t.isAlive()) {
                try {
                    t.join(PROGRESS_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Interruption of the caller stops the workers, and the wait continues until
                    // they end.
                    stop = true;
                }
                if (listener != null) {
                    // isInterrupt is no longer asked once stop is set, so a worker failure is not
                    // reported as an interruption.
                    if (!stop && listener.isInterrupt()) {
                        stop = true;
                        interrupted = true;
                    }
                    listener.onDownloadSize(downloaded.get());
                }
            }
        }
        // A worker failure takes precedence over an interruption raised in the same run.
        if (error != null) {
            fail(error);
        }
        if (interrupted) {
            // Reached only with a non-null listener, since only the listener can set interrupted.
            listener.onStopped(url);
            return;
        }
        // Catches downloads that came up short without any exception.
        if (downloaded.get() != total) {
            fail(new IOException("downloaded " + downloaded.get() + " of " + total));
        }
        VLog.v(TAG, "download finish " + url + " size:" + total);
        if (listener != null) {
            listener.onFinish(file.getCanonicalPath());
        }
    }

    private void fail(IOException e) throws IOException {
        VLog.w(TAG, "download " + url + " failed: " + e);
        if (listener != null) {
            // Every failure is reported to the listener before it is thrown, so callers must not
            // report it again.
            listener.onDownError(new TransportException(e.toString(), 4097, e));
        }
        throw e;
    }

    private void downloadRange(long start, long end) throws IOException {
        HttpURLConnection conn = openRange(url, start, end);
        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            // A 200 would mean the server ignored Range and is sending the whole file, so only 206
            // is accepted.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("range " + start + "-" + end + " answered " + conn.getResponseCode());
            }
            in = conn.getInputStream();
            // Each worker opens its own RandomAccessFile, so seek positions do not collide.
            raf = new RandomAccessFile(filePath, "rw");
            raf.seek(start);
            byte[] buf = new byte[BUFFER_SIZE];
            long remain = end - start + 1;
            int len;
            // Reads are capped at remain, so a worker never writes into the next range even if the
            // server sends more.
            while (remain > 0 && !stop && (len = in.read(buf, 0, (int) Math.min(buf.length, remain))) != -1) {
                raf.write(buf, 0, len);
                remain -= len;
                downloaded.addAndGet(len);
            }
            // A stream that ends before the range is full is an error, unless the stop flag caused
            // the early exit.
            if (remain > 0 && !stop) {
                throw new IOException("range " + start + "-" + end + " ended early, " + remain + " left");
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (raf != null) {
                raf.close();
            }
            conn.disconnect();
        }
    }

    /**
     * 打开 url 的连接（未压缩），请求第 start 到 end 字节（含）
     */
    public static HttpURLConnection openRange(String url, long start, long end) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(HttpDownloader.DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(HttpDownloader.DEFAULT_HTTP_READ_TIMEOUT);
        // An empty Accept-Encoding asks for no compression, so byte offsets and lengths match the
        // file's bytes.
        conn.setRequestProperty("Accept-Encoding", "");
        // Both ends are inclusive: bytes=0-0 requests exactly one byte.
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        return conn;
    }

    /**
     * 远端文件大小：先用 "Range: bytes=0-0" 从 Content-Range 取总长，服务端不支持时取 Content-Length。
     */
    public static long getRemoteSize(String url) throws IOException {
        HttpURLConnection conn = openRange(url, 0, 0);
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String range = conn.getHeaderField("Content-Range");
                // Example: Content-Range "bytes 0-0/4096" gives 4096, while a total of "*" or a
                // missing header gives -1.
                if (range != null && range.lastIndexOf('/') >= 0) {
                    String total = range.substring(range.lastIndexOf('/') + 1).trim();
                    if (!"*".equals(total)) {
                        return Long.parseLong(total);
                    }
                }
                return -1;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A server that ignores Range answers 200, and its Content-Length (-1 when absent)
                // is used as the size.
                return conn.getContentLengthLong();
            }
            throw new IOException("size query of " + url + " answered " + code);
        } finally {
            conn.disconnect();
        }
    }
}
