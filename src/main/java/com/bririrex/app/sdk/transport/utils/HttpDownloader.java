/*
 * Downloads a URL into a file, either as one stream or by handing the work to
 * HttpDownloaderMultiThreaded. The handoff needs all three: the caller asks for it, the server
 * answers a Range probe with 206, and the body is over 10 MiB. The single-stream path opens a
 * connection registered in HttpConnHandler through openConnection2. It then copies the bytes in
 * copyData, with optional throttling and progress events capped by progressSteps. In a finally
 * block it unregisters and disconnects the connection. Listener callbacks report start, progress,
 * finish, stop or error, and failures also surface as IOException to the caller.
 */
package com.bririrex.app.sdk.transport.utils;

import android.net.Uri;

import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    /**
     * Base buffer of 8 KiB; downloadFile scales it per call.
     */
    public static int BUFFER_SIZE = 1024 * 8;
    /**
     * 默认连接超时毫秒数
     */
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT   = 30000;
    /**
     * 默认从网络读取时的超时毫秒数
     */
    public static final int DEFAULT_HTTP_READ_TIMEOUT      = 30000;
    /**
     * http读取数据块的休眠毫秒数
     */
    public static final long DEFAULT_HTTP_READ_SHLEEP_TIME = 10;

    public static final int  NORMAL_MODE                   = 2;

    public static final int  HIGHT_MODE                    = 1;

    /**
     * Only the value 1 (HIGHT_MODE) enlarges the buffer; any other value is treated as normal.
     */
    public int               bandwidthMode                 = 2;

    private boolean          noThrottle;
    /**
     * Length in ms of the window that gates both throttle sleeps and progress checks.
     */
    private int              sleepCheckMs                  = 100;
    private int              progressSteps;

    /**
     * event_interval is the number of progress buckets over the whole body, clamped to [10, 500];
     * 1000 becomes 500 and 5 becomes 10.
     */
    public HttpDownloader(boolean noThrottle, int event_interval) {
        this.noThrottle = noThrottle;
        progressSteps = event_interval;
        if (progressSteps > 500) {
            progressSteps = 500;
        }
        if (progressSteps < 10) {
            progressSteps = 10;
        }
    }

    public HttpDownloader() {
        this(false, 100);
    }

    public void downloadFile(String url, File file, DownloadProgressListener listener, boolean resumeDownloadEnable)
            throws IOException {
        downloadFile(url, file, listener, resumeDownloadEnable, false);
    }

    public void downloadFile(String url, File file, DownloadProgressListener listener, boolean resumeDownloadEnable,
            boolean isMultiThreaded) throws IOException {
        // Example: high mode plus resume gives 8192 * 100 * 2 = 1,638,400 bytes for both the
        // stream buffers and the copy array.
        int bufSize = BUFFER_SIZE;
        if (bandwidthMode == 1) {
            bufSize = BUFFER_SIZE * 100;
        }
        if (resumeDownloadEnable) {
            bufSize = bufSize * 2;
        }
        FileUtils.createIfNoExists(file.getParent());

        HttpConnHandler conn = openConnection2(url);
        HttpURLConnection httpConnection = conn.conn;
        InputStream inputStream;
        try {
            inputStream = httpConnection.getInputStream();
        } catch (IOException e) {
            // The handler was already registered by watch, so it is removed and disconnected
            // before rethrowing.
            disconnect(conn);
            throw e;
        }

        // getContentLength returns -1 when the length is unknown, so such responses fail here with
        // code 4098 sent to the listener and an IOException thrown.
        int contentLength = httpConnection.getContentLength();
        VLog.v("HttpDownloader",url+"::content Length--:" + contentLength);
        if (contentLength <= 0) {
            disconnect(conn);
            if (listener != null) {
                listener.onDownError(new TransportException("the content Length is null.", 4098));
            }
            throw new IOException("the content Length is null" + contentLength);
        }

        boolean multiThreaded = false;
        try {
            // The && chain probes the server with a second connection only when isMultiThreaded is
            // set; the size threshold is 10,485,760 bytes.
            if (isMultiThreaded && supportResumeDownload(url) && contentLength > 10 * 1024 *1024) {
                multiThreaded = true;
            }
        } catch (IOException e) {
            disconnect(conn);
            IoUtils.closeSilently(inputStream);
            throw e;
        }

        if (multiThreaded) {
            // The first connection is released before the multi-threaded download opens its own.
            disconnect(conn);
            IoUtils.closeSilently(inputStream);
            new HttpDownloaderMultiThreaded(url, file.getPath(), listener).get();
        } else {
            int errCode = 0;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(inputStream, bufSize);
                if (listener != null) {
                    listener.onStart(contentLength);
                }
                // FileOutputStream truncates an existing file, so in this path
                // resumeDownloadEnable only changes the buffer size.
                out = new BufferedOutputStream(new FileOutputStream(file), bufSize);
                errCode = copyData(conn, in, out, contentLength, bufSize, file, listener);
                // Closing out here flushes the buffered bytes before onFinish reports the file;
                // the finally block closes both streams again.
                IoUtils.closeSilently(out);
                IoUtils.closeSilently(in);
                // 4100: the listener interrupted the download
                if (errCode == 4100) {
                    listener.onStopped(url);
                } else if (errCode != 0) {
                    if (listener != null) {
                        listener.onDownError(new TransportException("the download size is not equal contentLength:" + contentLength, errCode));
                    }
                    // The listener gets the code returned by copyData, while the caller only gets
                    // an IOException.
                    throw new IOException("the download size is not equal contentLength:" + contentLength);
                } else if(listener != null){
                    listener.onFinish(file.getCanonicalPath());
                }
            } finally {
                disconnect(conn);
                IoUtils.closeSilently(out);
                IoUtils.closeSilently(in);
            }
        }
    }

    /**
     * Returns true if the server supports resume download.
     *
     * @exception IOException
     */
    public boolean supportResumeDownload(String url) throws IOException {
        // Asks for the range starting at byte 0; only a 206 reply counts as support, and a plain
        // 200 with the full body returns false.
        URL urlObj = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();
        httpConnection.setRequestProperty("Range", "bytes=0-");

        int response = 0;
        // A ConnectException ends the probe and is treated as no range support. Other IOExceptions
        // propagate to the caller.
        while (true) {
            try {
                httpConnection.connect();
                response = httpConnection.getResponseCode();
                httpConnection.disconnect();
                break;
            } catch (ConnectException ce) {
                VLog.v("HttpDownloader","Range probe could not connect.");
                break;
            }
        }

        // If a ConnectException broke the loop, response stays 0 and the method returns false.
        if (response == HttpURLConnection.HTTP_PARTIAL) {
            VLog.v("HttpDownloader","* Support resume download");
            return true;
        }

        VLog.v("HttpDownloader","* Doesn't support resume download");
        return false;
    }

    private void disconnect(HttpConnHandler conn) {
        // The handler is unregistered first, and each later step swallows its exceptions, so
        // cleanup always reaches disconnect.
        conn.remove();
        try {
            conn.conn.getResponseCode();
        } catch (Exception e) {
        }
        try {
            conn.conn.disconnect();
        } catch (Exception e) {
        }
    }

    protected HttpConnHandler openConnection2(String url) throws IOException {
        // Characters in the second argument stay unescaped, so URL structure and existing percent
        // escapes survive while other characters are encoded; the handler keeps the unencoded url.
        String safeUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        URL obj = new URL(safeUrl);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
        conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        // An empty value requests no compression, so getContentLength matches the bytes read from
        // the stream.
        conn.setRequestProperty("Accept-Encoding", "");
        // Asks the server to close the connection after the response rather than keep it alive.
        conn.addRequestProperty("Connection", "Close");
        return new HttpConnHandler(url, conn).watch();
    }

    private int copyData(HttpConnHandler conn, InputStream in, OutputStream out, int contentLength, int bufSize, File file, DownloadProgressListener listener)
            throws IOException {
        int alllen = 0;
        long sleepCheckTime = System.currentTimeMillis();
        byte[] buf = new byte[bufSize];
        int len = 0;
        int totalLen = contentLength;
        conn.length = totalLen;
        int event_interval = -1;
        while (true) {
            // Once a window has passed, the loop sleeps 10 ms before each read until the progress
            // block below resets the window.
            if (!noThrottle) {
                if ((System.currentTimeMillis() - sleepCheckTime) >= sleepCheckMs) {
                    try {
                        Thread.sleep(DEFAULT_HTTP_READ_SHLEEP_TIME);
                    } catch (Exception err) {

                    }
                }
            }
            if ((len = in.read(buf, 0, bufSize)) == -1) {
                break;
            }
            alllen += len;
            out.write(buf, 0, len);

            conn.load = alllen;
            // Progress and interrupt checks run at most once per window; other reads skip straight
            // to the next read.
            if ((System.currentTimeMillis() - sleepCheckTime) >= sleepCheckMs) {
                sleepCheckTime = System.currentTimeMillis();
            } else {
                continue;
            }
            if (listener != null) {
                // A stop request is seen only at these window checks, so the copy can run about
                // one window plus one read past it.
                if (listener.isInterrupt()) {
                    return 4100;
                }
                int k = 0;
                if (totalLen > 0) {
                    // The long cast keeps alllen * progressSteps from overflowing int. Example:
                    // 100 steps with 5,000,000 of 10,000,000 bytes gives bucket 50, and an event
                    // fires only when the bucket changes.
                    k = (int) (((long) alllen * progressSteps) / totalLen);
                }
                if (k != event_interval) {
                    listener.onDownloadSize(conn.load);
                    event_interval = k;
                }
            }
            VLog.v("HttpDownloader","contentLength:" + contentLength + ",allCount:" + alllen + ",count:" + len + " " + file.getName());
        }// end while
        // One byte short still counts as success: with contentLength 1000 and 999 bytes read, 1000
        // >= 1000 returns 0.
        if ((alllen + 1) >= contentLength) {
            return 0;
        }
        VLog.v("HttpDownloader","contentLength:" + contentLength + ",allCount:" + alllen);
        // 4097: downloaded size does not match the content length
        return 4097;
    }
}
