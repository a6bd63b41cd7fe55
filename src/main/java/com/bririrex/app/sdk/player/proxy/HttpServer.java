/*
 * Downloads one remote video into a temp file while serving that file on a loopback port, so a
 * player can start on the bytes already fetched. start opens the server socket and two daemon
 * threads: download writes the file and publishes totalLength and downloadedLength, and acceptLoop
 * gives each player connection its own serve thread. The threads share those counters and the
 * downEnded flag under this object's monitor; each change calls notifyAll, and serve waits in 500
 * ms steps for the bytes it needs. stopDown and cancel only set flags that the download loop
 * checks between reads.
 */
package com.bririrex.app.sdk.player.proxy;

import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * 本地下载代理：把一个远端视频（设备上的录像）下载到临时文件，同时在 127.0.0.1 上提供本地地址，
 * 播放器从本地地址边下边播，已下载的数据即可播放。下载过程通过 {@link ProxyDownListener} 通知。
 * <pre>
 * HttpServer server = new HttpServer(deviceUrl, tempPath, listener);
 * String localUrl = server.start();   // 交给播放器
 * ...
 * server.stopDown();   // 到此为止，保留已下载部分：onFinish(url, tempPath, false)
 * server.cancel();     // 放弃：删除临时文件，onCanceled(url)
 * </pre>
 */
public class HttpServer {
    private static final String TAG = "HttpServer";
    private static final int BUFFER_SIZE = 64 * 1024;

    static {
        NetworkContast.initCameraAddr();
    }

    /**
     * 下载过程的通知，在下载线程上调用
     */
    public interface ProxyDownListener {
        /** 开始下载，maxLenth 为远端文件总字节数 */
        void onStart(String sourceFileUrl, long maxLenth);

        /** 已下载字节数 */
        void onDownloadProgressChanged(String url, long downloadedLength);

        /** 下载结束：isFinish 为true表示整个文件已下完，false表示被 stopDown 提前结束 */
        void onFinish(String sourceFileUrl, String tempUrl, boolean isFinish);

        void onDownError(String url);

        void onCanceled(String url);
    }

    private final String sourceUrl;
    private final String tempFilePath;
    private final ProxyDownListener listener;
    private ServerSocket serverSocket;
    private String localUrl;
    /**
     * This is -1 until the response arrives, and it stays -1 when the server sends no length.
     */
    private volatile long totalLength = -1;
    private volatile long downloadedLength;
    private volatile boolean stopDown;
    private volatile boolean canceled;
    private volatile boolean downEnded;

    public HttpServer(String sourceUrl, String tempFilePath, ProxyDownListener listener) {
        this.sourceUrl = sourceUrl;
        this.tempFilePath = tempFilePath;
        this.listener = listener;
    }

    /**
     * 开始下载和本地服务，返回本地地址
     */
    public synchronized String start() throws IOException {
        // Repeat calls return the same url and start no second download.
        if (localUrl != null) {
            return localUrl;
        }
        // Port 0 takes any free port, and the socket is bound to loopback so only this device can
        // connect.
        serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        String name = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1);
        localUrl = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + name;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "HttpServer.accept");
        accept.setDaemon(true);
        accept.start();
        Thread down = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "HttpServer.download");
        down.setDaemon(true);
        down.start();
        return localUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    /**
     * 结束下载，保留已下载的部分
     */
    public void stopDown() {
        // The flag is checked before each read, so the download ends after the block in hand has
        // been written.
        stopDown = true;
    }

    /**
     * 放弃下载，删除临时文件，关闭本地服务
     */
    public void cancel() {
        // canceled is set before close so that the ending download takes the onCanceled branch and
        // deletes the file.
        canceled = true;
        stopDown = true;
        close();
    }

    /**
     * 关闭本地服务（下载照常结束）
     */
    public synchronized void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                VLog.w(TAG, "close:" + e);
            }
        }
        // This wakes serve threads waiting on the monitor; they see the closed socket and stop
        // waiting.
        notifyAll();
    }

    private void download() {
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        boolean error = false;
        try {
            File temp = new File(tempFilePath);
            if (temp.getParentFile() != null) {
                temp.getParentFile().mkdirs();
            }
            conn = (HttpURLConnection) new URL(sourceUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The empty value asks for no content coding, so the file holds the body as served and
            // matches the content length.
            conn.setRequestProperty("Accept-Encoding", "");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("answered " + conn.getResponseCode());
            }
            long total = conn.getContentLengthLong();
            out = new RandomAccessFile(temp, "rw");
            // This truncates any file already at this path, so the temp file holds only this
            // download.
            out.setLength(0);
            // Publishing the length wakes serve threads that are waiting to build their response
            // headers.
            synchronized (this) {
                totalLength = total;
                notifyAll();
            }
            listener.onStart(sourceUrl, total);
            in = conn.getInputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while (!stopDown && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                // Only this thread writes downloadedLength; the lock pairs each increase with a
                // notifyAll for serve threads waiting on that byte.
                synchronized (this) {
                    downloadedLength += len;
                    notifyAll();
                }
                listener.onDownloadProgressChanged(sourceUrl, downloadedLength);
            }
        } catch (IOException e) {
            VLog.e(TAG, "download " + sourceUrl, e);
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VLog.w(TAG, "close:" + e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    VLog.w(TAG, "close:" + e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            // downEnded lets waiting serve threads stop waiting and send only what was downloaded.
            synchronized (this) {
                downEnded = true;
                notifyAll();
            }
        }
        // A cancel takes precedence, and an error with no bytes gives onDownError. Anything else
        // gives onFinish, whose flag is true only when a known length was reached: total 1000 with
        // 1000 bytes read gives true, while a stop or an error at 600 gives false.
        if (canceled) {
            new File(tempFilePath).delete();
            listener.onCanceled(sourceUrl);
        } else if (error && downloadedLength == 0) {
            listener.onDownError(sourceUrl);
        } else {
            listener.onFinish(sourceUrl, tempFilePath, totalLength > 0 && downloadedLength >= totalLength);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "HttpServer.serve");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // A closed socket makes accept throw; that is the normal exit, so it is not
                // logged.
                if (!serverSocket.isClosed()) {
                    VLog.w(TAG, "accept:" + e);
                }
            }
        }
    }

    /**
     * 送出 [pos, end]，数据未下载到时等待；下载已结束而数据不够时送到已有的为止。
     */
    private void serve(Socket client) {
        RandomAccessFile file = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // The request line is only logged; every request is served the same temp file.
            String requestLine = readLine(in);
            String range = null;
            String line;
            // Headers are read up to the blank line, and only Range is kept, matched without
            // regard to case.
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            synchronized (this) {
                // The wait lasts until the length is known, the download has ended or the server
                // has closed.
                while (totalLength < 0 && !downEnded && !serverSocket.isClosed()) {
                    wait(500);
                }
            }
            long total = totalLength;
            // When the length is unknown, zero or never received, the response is a bare 502.
            if (total <= 0) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            long pos = 0;
            long end = total - 1;
            // With a total of 1000, bytes=100-199 gives 100..199, bytes=100- gives 100..999,
            // bytes=-300 gives 700..999 and bytes=-2000 gives 0..999. An end past the file is cut
            // to 999.
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring(6).split("-", -1);
                if (se[0].trim().length() > 0) {
                    pos = Long.parseLong(se[0].trim());
                    if (se.length > 1 && se[1].trim().length() > 0) {
                        end = Math.min(end, Long.parseLong(se[1].trim()));
                    }
                } else if (se.length > 1 && se[1].trim().length() > 0) {
                    // "bytes=-n": the last n bytes.
                    pos = Math.max(0, total - Long.parseLong(se[1].trim()));
                }
            }
            // For example, bytes=1000- with a total of 1000 gives pos 1000 and end 999, which is
            // answered with 416.
            if (pos > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                return;
            }
            VLog.v(TAG, requestLine + " " + pos + "-" + end);
            // Any Range header, even one not in bytes, gets a 206 with the chosen span.
            // Content-Length counts end - pos + 1 bytes.
            String head = (range != null ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + pos + "-" + end + "/" + total + "\r\n"
                    : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - pos + 1)
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            // Each request opens its own read handle, so seeks by parallel requests do not disturb
            // each other.
            file = new RandomAccessFile(tempFilePath, "r");
            byte[] buf = new byte[BUFFER_SIZE];
            while (pos <= end) {
                synchronized (this) {
                    // The thread sleeps until byte pos has been downloaded, or until no more bytes
                    // will come.
                    while (downloadedLength <= pos && !downEnded && !serverSocket.isClosed()) {
                        wait(500);
                    }
                }
                long available = downloadedLength;
                // If the download ended or the server closed before reaching pos, the response
                // stops short of its Content-Length.
                if (available <= pos) {
                    break;
                }
                // At most one buffer is sent, and nothing beyond end or the downloaded bytes. For
                // example, pos 0, end 999 and 300 bytes downloaded give n = 300.
                int n = (int) Math.min(buf.length, Math.min(available, end + 1) - pos);
                file.seek(pos);
                file.readFully(buf, 0, n);
                out.write(buf, 0, n);
                pos += n;
            }
            out.flush();
        } catch (IOException e) {
            VLog.v(TAG, "player request ended: " + e);
        } catch (InterruptedException e) {
            VLog.w(TAG, "interrupted");
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    VLog.w(TAG, "close:" + e);
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                VLog.w(TAG, "close:" + e);
            }
        }
    }

    /**
     * Each \r is dropped and reading stops at \n, with the bytes decoded as UTF-8. It returns null
     * only when the stream ends before any byte, so a last line without \n is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
