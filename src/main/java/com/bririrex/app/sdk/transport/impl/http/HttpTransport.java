/*
 * Implements the device transport over HTTP. init stores the connection info, and checkConInfo
 * guards every call that needs the device address. sendMsg builds a command URL from the base URL,
 * prefix and command, then runs it through HttpRequest; download fetches a device file through
 * HttpDownloader. Queued downloads run one at a time on a lazily created daemon thread, which
 * turns downloader callbacks into TransportTaskListener events on a TransportToken. ErrorTracker
 * sits between the downloader and the caller's listener so that a failure is reported once.
 */
package com.bririrex.app.sdk.transport.impl.http;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.TransportTaskListener;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.transport.model.TransportToken;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 设备的http传输层。
 * <p>
 * 命令：url 为 "http://ip:port" + 请求前缀 + 命令字。POST 时命令内容作为 application/json 请求体，
 * GET 时接在 url 后。设备有会话时带请求头 "Cookie: SessionID=会话"。
 * <p>
 * 文件：从 "http://ip:port/" + 路径 下载。
 */
public class HttpTransport implements ITransport {
    private static final String TAG = "HttpTransport";

    static {
        // Runs once at class load, before any transport call.
        NetworkContast.initCameraAddr();
    }

    /**
     * Volatile so a later init is seen by request threads; readers copy it to a local before using
     * it.
     */
    protected volatile HttpConnInfo conInfo;
    private ExecutorService taskExecutor;

    @Override
    public void init(HttpConnInfo conInfo) throws TransportUnInitiallizedException {
        // Null is rejected here, but info without an address is accepted and only rejected later
        // by checkConInfo.
        if (conInfo == null) {
            throw new TransportUnInitiallizedException("connection info is null");
        }
        this.conInfo = conInfo;
        VLog.v(TAG, "init " + conInfo);
    }

    @Override
    public HttpConnInfo getConInfo() {
        return conInfo;
    }

    protected HttpConnInfo checkConInfo() throws TransportUnInitiallizedException {
        // Reads the field once, so the checks and the returned value refer to the same object even
        // if init runs concurrently.
        HttpConnInfo info = conInfo;
        if (info == null || info.ipAddr == null || info.ipAddr.length() == 0) {
            throw new TransportUnInitiallizedException("transport has no device address");
        }
        return info;
    }

    @Override
    public String sendMsg(SendMsg msg) throws TransportException {
        HttpConnInfo info = checkConInfo();
        // Any httpMethod other than HTTP_METHOD_GET is sent as POST.
        boolean isGet = msg.httpMethod == NetworkContast.HTTP_METHOD_GET;
        String url = info.getBaseUrl() + info.httpUrlPre + msg.cmd;
        String detail = msg.detail == null ? "" : msg.detail;
        if (isGet) {
            // For GET, detail is appended without encoding, so it must already be URL-safe.
            url += detail;
        }
        try {
            HttpRequest req = isGet ? HttpRequest.get(url) : HttpRequest.post(url);
            req.connectTimeout(NetworkContast.CMD_CONNECT_TIMEOUT).readTimeout(NetworkContast.CMD_READ_TIMEOUT);
            // The session cookie is added only when the session is non-empty.
            if (msg.device != null && msg.device.session != null && msg.device.session.length() > 0) {
                req.header("Cookie", "SessionID=" + msg.device.session);
            }
            if (!isGet) {
                req.contentType("application/json");
                req.send(detail);
            }
            // code() must come after send and before body(), because body() disconnects.
            int code = req.code();
            String body = req.body();
            VLog.v(TAG, "send " + url + (isGet ? "" : " " + detail) + " -> " + code + " " + body);
            // Any status other than 200 fails, even though the body was already read and logged.
            if (code != 200) {
                throw new TransportException("http code " + code + " for " + url, NetworkContast.ERR_HTTP_CODE);
            }
            return body;
        } catch (HttpRequest.HttpRequestException e) {
            VLog.w(TAG, "send " + url + " failed: " + e.getCause());
            throw new TransportException(String.valueOf(e.getCause()), NetworkContast.ERR_NETWORK, e.getCause());
        }
    }

    /**
     * 设备文件的下载地址：完整url原样返回，相对路径接在设备根地址后。
     */
    public String getFileUrl(String name) throws TransportUnInitiallizedException {
        // Example: "DCIM/a.jpg" and "/DCIM/a.jpg" both become base URL + "/DCIM/a.jpg". Full http
        // or https URLs skip the address check.
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        return checkConInfo().getBaseUrl() + (name.startsWith("/") ? name : "/" + name);
    }

    @Override
    public void download(String name, File file, DownloadProgressListener listener, boolean isUnLimitBandwidth) {
        String url;
        try {
            // A missing address is reported through the listener instead of being thrown, so
            // callers see one error path.
            url = getFileUrl(name);
        } catch (TransportUnInitiallizedException e) {
            VLog.e(TAG, e);
            if (listener != null) {
                listener.onDownError(e);
            }
            return;
        }
        HttpDownloader downloader = new HttpDownloader(isUnLimitBandwidth, 100);
        downloader.bandwidthMode = isUnLimitBandwidth ? HttpDownloader.HIGHT_MODE : HttpDownloader.NORMAL_MODE;
        // Without a listener no tracker is created, and failures are only logged.
        ErrorTracker tracker = listener == null ? null : new ErrorTracker(listener);
        try {
            downloader.downloadFile(url, file, tracker, false);
        } catch (IOException e) {
            VLog.w(TAG, "download " + url + " failed: " + e);
            // The downloader reports some failures itself before throwing; the rest are reported
            // here, once.
            if (tracker != null && !tracker.errorReported) {
                // FileNotFoundException is mapped to ERR_HTTP_CODE; every other IOException maps
                // to ERR_NETWORK.
                int code = e instanceof FileNotFoundException ? NetworkContast.ERR_HTTP_CODE : NetworkContast.ERR_NETWORK;
                listener.onDownError(new TransportException(e.toString(), code, e));
            }
        }
    }

    @Override
    public void addDownloadTask(final VBaseFile file, final File localFile, final TransportTaskListener listener) {
        // The lock ensures only one executor is created when tasks arrive from several threads.
        synchronized (this) {
            if (taskExecutor == null) {
                // A single thread runs queued tasks one at a time in submission order. It is a
                // daemon so it does not keep the JVM alive.
                taskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "transport_download_task");
                        t.setDaemon(true);
                        return t;
                    }
                });
            }
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runDownloadTask(file, localFile, listener);
            }
        });
    }

    private void runDownloadTask(VBaseFile file, File localFile, final TransportTaskListener listener) {
        // remoteUrl is used when non-empty; otherwise the file name is resolved against the device
        // base URL.
        String remote = file.remoteUrl != null && file.remoteUrl.length() > 0 ? file.remoteUrl : file.name;
        final TransportToken token;
        try {
            token = new TransportToken(file, localFile, getFileUrl(remote));
        } catch (TransportUnInitiallizedException e) {
            VLog.e(TAG, e);
            // The failure token keeps the unresolved path and the exception's error code. onStart
            // is never called for it.
            TransportToken failed = new TransportToken(file, localFile, remote);
            failed.errCode = e.errCode;
            listener.onFailure(failed);
            return;
        }
        listener.onStart(token);
        // Passes the already-resolved URL. getFileUrl returns full URLs unchanged, so it is not
        // resolved twice.
        download(token.url, localFile, new DownloadProgressListener() {
            // Starts at -1 so the first size update is always reported, even at 0%.
            int lastProgress = -1;

            @Override
            public void onStart(long fileSize) {
                token.totalSize = fileSize;
            }

            @Override
            public void onDownloadSize(long size) {
                token.transSize = size;
                int progress = token.getProgress();
                // Only whole-percent changes are forwarded: sizes 100 and 150 of 10000 both give
                // 1% and produce a single onProgress.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    listener.onProgress(token, progress);
                }
            }

            @Override
            public void onFinish(String path) {
                // Forces the final size to the total, so getProgress reads 100 on success whenever
                // the size was known.
                token.transSize = token.totalSize;
                listener.onSuccess(token);
            }

            @Override
            public void onStopped(String path) {
                // An interrupted download is reported as a failure without setting errCode.
                listener.onFailure(token);
            }

            @Override
            public boolean isInterrupt() {
                return false;
            }

            @Override
            public void onDownError(TransportException e) {
                // A null exception is treated as a network error.
                token.errCode = e == null ? NetworkContast.ERR_NETWORK : e.errCode;
                listener.onFailure(token);
            }
        }, false);
    }

    /**
     * 转发下载回调，并记下是否已报过错。
     */
    private static class ErrorTracker implements DownloadProgressListener {
        final DownloadProgressListener listener;
        /**
         * Set before forwarding, so download() knows the downloader already reported and skips its
         * own report.
         */
        boolean errorReported;

        ErrorTracker(DownloadProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart(long fileSize) {
            listener.onStart(fileSize);
        }

        @Override
        public void onDownloadSize(long size) {
            listener.onDownloadSize(size);
        }

        @Override
        public void onFinish(String path) {
            listener.onFinish(path);
        }

        @Override
        public void onStopped(String path) {
            listener.onStopped(path);
        }

        @Override
        public boolean isInterrupt() {
            return listener.isInterrupt();
        }

        @Override
        public void onDownError(TransportException e) {
            errorReported = true;
            listener.onDownError(e);
        }
    }
}
