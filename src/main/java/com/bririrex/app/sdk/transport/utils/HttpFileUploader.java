/*
 * Uploads one file as a single multipart/form-data part, streamed from disk with a fixed
 * Content-Length. startUpload builds the part header and the closing boundary in memory, computes
 * the exact body length, and streams header, file and trailer. It then reads the response and
 * reports through the listener. Failures are reported through the listener rather than thrown, and
 * the file stream and connection are released on every path.
 */
package com.bririrex.app.sdk.transport.utils;

import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.utils.VLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件上传（固件上传到设备）：multipart/form-data 的 POST，文件放在字段 "file" 中。
 * startUpload 同步执行，结果通过 listener 通知：应答码200为 onFinish(应答内容)，其余为 onUpError。
 */
public class HttpFileUploader {
    private static final String TAG = "HttpFileUploader";
    /**
     * Marks the start and end of the single part, so it must not occur inside the file content.
     */
    private static final String BOUNDARY = "----VUploadBoundary7MA4YWxkTrZu0gW";
    private static final int BUFFER_SIZE = 32 * 1024;

    static {
        NetworkContast.initCameraAddr();
    }

    public void startUpload(String url, File file, UploadProgressListener listener) {
        // Uses the local file's name as the name on the server.
        startUpload(url, file.getName(), file, listener);
    }

    /**
     * @param fileName 上传后在服务端的文件名
     */
    public void startUpload(String url, String fileName, File file, UploadProgressListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            byte[] head = ("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
            // Read once before sending. If the file changes size during the upload, the bytes
            // written no longer match the declared length and HttpURLConnection fails the request.
            long fileSize = file.length();
            conn = (HttpURLConnection) toUrl(url).openConnection();
            conn.setConnectTimeout(HttpDownloader.DEFAULT_HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HttpDownloader.DEFAULT_HTTP_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The declared length must equal the bytes written. For example, a 150-byte header, a
            // 1000-byte file and a 40-byte trailer give 1190. Fixed-length mode streams the file
            // without buffering it in memory.
            conn.setFixedLengthStreamingMode(head.length + fileSize + tail.length);
            if (listener != null) {
                listener.onStart(fileSize);
            }
            // getOutputStream connects, so every request setting above must already be in place.
            OutputStream out = conn.getOutputStream();
            out.write(head);
            in = new FileInputStream(file);
            byte[] buf = new byte[BUFFER_SIZE];
            long sent = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sent += len;
                if (listener != null) {
                    // Progress counts only file bytes, matching the size passed to onStart.
                    listener.onUploadSize(sent);
                }
            }
            out.write(tail);
            // Closing the stream completes the request before the status is read.
            out.close();
            int code = conn.getResponseCode();
            // Status 400 and above is read from the error stream; a missing error body reads as an
            // empty string.
            String rsp = readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            VLog.v(TAG, "upload " + file + " to " + url + " -> " + code + " " + rsp);
            if (listener != null) {
                // Only 200 counts as success; 201 or 204, for example, is reported as
                // ERR_HTTP_CODE together with the response text.
                if (code == HttpURLConnection.HTTP_OK) {
                    listener.onFinish(rsp);
                } else {
                    listener.onUpError(new TransportException("upload answered " + code + ": " + rsp, NetworkContast.ERR_HTTP_CODE));
                }
            }
        } catch (IOException e) {
            // I/O failures, including a file that cannot be opened, become ERR_NETWORK.
            VLog.e(TAG, "upload " + file + " to " + url + " failed", e);
            if (listener != null) {
                listener.onUpError(new TransportException(e.toString(), NetworkContast.ERR_NETWORK, e));
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VLog.w(TAG, "close:" + e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * An address with no path ("http://ip?overwrite=1") gets the root path "/", the same resource,
     * so that it reads the same sent directly or through a proxy.
     */
    private static URL toUrl(String url) throws IOException {
        URL u = new URL(url);
        if (u.getPath().length() > 0) {
            return u;
        }
        return new URL(u.getProtocol(), u.getHost(), u.getPort(), "/" + (u.getQuery() == null ? "" : "?" + u.getQuery()));
    }

    /**
     * Decodes the whole stream as UTF-8 whatever charset the response declares, and always closes
     * it.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int len;
            while ((len = in.read(b)) != -1) {
                buf.write(b, 0, len);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
