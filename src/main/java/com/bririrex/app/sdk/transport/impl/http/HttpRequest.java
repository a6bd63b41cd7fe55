/*
 * Wraps one HttpURLConnection per request behind a chained builder. The constructor opens and
 * configures the connection; header and timeout setters must come before send; send streams the
 * body; code() closes the body and reads the status once; body() reads the whole response and then
 * disconnects. Results are cached in code and body, so repeated calls return the same values
 * without touching the connection again. A static copy-on-write list of
 * OnHttpRequestCreateListener receives create, code and body events for matching URLs, each tagged
 * with a number from a shared counter.
 */
package com.bririrex.app.sdk.transport.impl.http;

import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.listener.OnHttpRequestCreateListener;
import com.bririrex.app.sdk.utils.VLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 简单的http请求，基于 HttpURLConnection：
 * <pre>
 * HttpRequest req = HttpRequest.post(url);
 * req.contentType("application/json");
 * req.send(json);
 * int code = req.code();
 * String body = req.body();
 * </pre>
 * 通讯失败抛出运行时异常 {@link HttpRequestException}。注册的 {@link OnHttpRequestCreateListener}
 * 在请求创建、收到应答码、读完应答内容时得到通知。
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String CHARSET_UTF8 = "UTF-8";

    /** 默认连接超时毫秒数 */
    public static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    /** 默认读取超时毫秒数 */
    public static final int DEFAULT_READ_TIMEOUT = 30000;

    /**
     * Copy-on-write so requests on any thread can iterate the list while a listener is being
     * added, without ConcurrentModificationException.
     */
    private static final List<OnHttpRequestCreateListener> listeners = new CopyOnWriteArrayList<OnHttpRequestCreateListener>();
    /**
     * Shared counter: the first request gets 1, and the same number tags all three listener events
     * of that request.
     */
    private static final AtomicInteger requestIndex = new AtomicInteger();

    static {
        // Runs once when the class loads, before any request is built.
        NetworkContast.initCameraAddr();
    }

    /**
     * 请求失败（连接、读写出错）时抛出，原因是其中的 IOException。
     */
    public static class HttpRequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public HttpRequestException(IOException cause) {
            super(cause);
        }

        /**
         * The constructor only accepts an IOException, so this narrowing cast cannot fail.
         */
        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    private final String url;
    private final String method;
    private final int index;
    private final HttpURLConnection connection;
    private OutputStream output;
    /**
     * -1 means no status has been read yet; code() uses it as the cache marker.
     */
    private int code = -1;
    /**
     * Stays null until body() succeeds, which also makes it the cache marker.
     */
    private String body;

    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        this.url = url.toString();
        this.method = method;
        // Taken before the connection is opened, so a URL that fails to open still consumes a
        // number.
        this.index = requestIndex.incrementAndGet();
        try {
            // openConnection does not connect yet. A malformed URL surfaces here as an IOException
            // and is rethrown wrapped.
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setUseCaches(false);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        // Listeners are told only after setup succeeds, so a failed constructor produces no
        // onRequestCreate.
        for (OnHttpRequestCreateListener l : listeners) {
            if (l.isMatch(this.url)) {
                l.onRequestCreate(index, this.url, method);
            }
        }
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_POST);
    }

    /**
     * 把参数编码后接到url上，url已有 '?' 时用 '&' 连接。如 append("http://h/p", {a=1}) 得 "http://h/p?a=1"。
     */
    public static String append(CharSequence url, Map<?, ?> params) {
        String baseUrl = url.toString();
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder result = new StringBuilder(baseUrl);
        if (baseUrl.indexOf('?') < 0) {
            result.append('?');
        } else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
            result.append('&');
        }
        boolean first = true;
        try {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                if (!first) {
                    result.append('&');
                }
                first = false;
                // Keys and values are form-encoded, so a space becomes '+'.
                result.append(URLEncoder.encode(String.valueOf(entry.getKey()), CHARSET_UTF8));
                result.append('=');
                // A null value still emits its key: {a=1, b=null} yields "a=1&b=".
                if (entry.getValue() != null) {
                    result.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET_UTF8));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The JVM is required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    /**
     * 注册请求监听，对之后创建的请求生效。
     */
    public static void addOnHttpRequestCreateListener(OnHttpRequestCreateListener listener) {
        // A listener already in the list (by equals) is not added a second time.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public HttpRequest contentType(String contentType) {
        return header("Content-Type", contentType);
    }

    /**
     * Request properties must be set before send, code or body connects; HttpURLConnection rejects
     * them afterwards with IllegalStateException.
     */
    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    public HttpRequest connectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        connection.setReadTimeout(timeout);
        return this;
    }

    /**
     * 写入请求体（UTF-8），可多次调用，依次写入。
     */
    public HttpRequest send(CharSequence value) throws HttpRequestException {
        try {
            // setDoOutput must come before getOutputStream, which connects. Later calls reuse the
            // same stream, so chunks are concatenated in call order.
            if (output == null) {
                connection.setDoOutput(true);
                output = connection.getOutputStream();
            }
            output.write(value.toString().getBytes(CHARSET_UTF8));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * 应答码。第一次调用时结束请求体并读取应答头。
     */
    public int code() throws HttpRequestException {
        if (code != -1) {
            return code;
        }
        try {
            // Closing the body stream finishes the upload; only then can the status be read.
            if (output != null) {
                output.close();
            }
            code = connection.getResponseCode();
        } catch (IOException e) {
            // On failure the connection is released and code stays -1.
            connection.disconnect();
            throw new HttpRequestException(e);
        }
        for (OnHttpRequestCreateListener l : listeners) {
            if (l.isMatch(url)) {
                // The live connection is passed so listeners can read response headers before
                // body() disconnects it.
                l.onResponseCode(index, url, method, code, connection);
            }
        }
        return code;
    }

    /**
     * 应答内容（按应答头的字符集，默认UTF-8）；应答码400以上时读错误内容。读完断开连接。
     */
    public String body() throws HttpRequestException {
        if (body != null) {
            return body;
        }
        // Calling code() first makes sure the request body is closed and the status is known.
        int rspCode = code();
        InputStream in = null;
        try {
            in = rspCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                int len;
                while ((len = in.read(b)) != -1) {
                    buf.write(b, 0, len);
                }
            }
            // An unknown charset name throws UnsupportedEncodingException, which is reported as
            // HttpRequestException.
            body = buf.toString(charset());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VLog.w(TAG, "close:" + e);
                }
            }
            // Always disconnects, even on failure, so body() is the last call on the connection. A
            // later call returns the cached body only if this read succeeded.
            connection.disconnect();
        }
        // Only reached on success, so onResponseBody never receives a null body.
        for (OnHttpRequestCreateListener l : listeners) {
            if (l.isMatch(url)) {
                l.onResponseBody(index, url, method, body);
            }
        }
        return body;
    }

    private String charset() {
        String type = connection.getContentType();
        if (type != null) {
            // Parameters are split on ';' and the name is matched case-insensitively, with quotes
            // dropped: text/html; Charset="ISO-8859-1" gives ISO-8859-1.
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        // With no Content-Type header, or no charset parameter in it, UTF-8 is used.
        return CHARSET_UTF8;
    }
}
