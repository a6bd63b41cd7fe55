/*
 * Extends HttpTransport with one background event connection tied to the device's current session.
 * start creates a MailConnection and runs receive on a daemon thread. receive writes a raw
 * HTTP/1.0 GET, requires a 200 status, skips the headers and passes each non-empty body line to
 * dispatch. dispatch parses the JSON line and hands it to the mail module's handler. Closing a
 * connection's socket, from stop or when a new session replaces it, ends the blocked read. The
 * current connection is swapped only under the object's lock.
 */
package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.impl.http.HttpTransport;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 长连接传输层：在http传输层之上，保持一条到设备的事件连接，接收设备推送的邮件消息。
 * <p>
 * 连接为 HTTP/1.0 的 GET 请求前缀 + {@value #MAIL_CMD}（带会话），设备保持应答不结束，每条消息一行JSON：
 * {"msgid":"MSG_RecordStatusChanged","info":{...}}，设备关闭连接即结束。每条消息交给邮件处理器
 * （DevApiTypeMgr 的 MAIL_MODULE 下 cmd 0），由它按消息的模块分发。
 * 连接直接用socket建立，stop 关闭socket即可立即结束读取；重新登录换了会话时换一条连接。
 */
public class LongConnTransport extends HttpTransport {
    private static final String TAG = "LongConnTransport";

    /** 事件连接的命令字 */
    public static final String MAIL_CMD = "API_GetMailMsg";

    /** The open connection, null when none */
    private volatile MailConnection current;

    /**
     * One event connection: its own socket and state, so that a connection that is ending cannot
     * touch the one opened after it.
     */
    private static class MailConnection {
        /**
         * Each connection owns its own socket, so closing an ending connection cannot reach the
         * next one.
         */
        final Socket socket = new Socket();
        final String session;
        /**
         * Cleared by close from another thread; the receive loop checks it after each line.
         */
        volatile boolean open = true;

        MailConnection(String session) {
            this.session = session;
        }

        /**
         * close may run twice, from stop and from receive's finally; closing an already closed
         * socket does nothing.
         */
        void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException e) {
                VLog.w(TAG, "close:" + e);
            }
        }
    }

    /**
     * 为 dev 打开事件连接，已用 dev 当前的会话打开时不做任何事（会话换了时换一条连接）。
     * 连接在后台线程上读取，直到 stop 或设备断开。
     */
    public synchronized void start(final Device dev) throws TransportUnInitiallizedException {
        final HttpConnInfo info = checkConInfo();
        MailConnection old = current;
        // A null session counts as "". A second start with the same session while the connection
        // is open returns at once; a changed session closes the old connection and opens a new
        // one.
        if (old != null && old.open && old.session.equals(dev.session == null ? "" : dev.session)) {
            return;
        }
        if (old != null) {
            old.close();
        }
        final MailConnection conn = new MailConnection(dev.session == null ? "" : dev.session);
        // current is set before the thread starts, so a stop right after start still closes this
        // connection.
        current = conn;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(dev, info, conn);
            }
        }, "mail_msg_" + info.ipAddr);
        // As a daemon, the reader thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 关闭事件连接。未初始化过的传输层抛出异常。
     */
    public void stop() throws TransportUnInitiallizedException {
        if (conInfo == null) {
            throw new TransportUnInitiallizedException("long connection not initialized");
        }
        MailConnection conn;
        // The connection is taken and cleared under the same lock start uses, and it is closed
        // outside the lock.
        synchronized (this) {
            conn = current;
            current = null;
        }
        if (conn != null) {
            conn.close();
        }
    }

    public boolean isRunning() {
        MailConnection conn = current;
        return conn != null && conn.open;
    }

    private void receive(Device dev, HttpConnInfo info, MailConnection conn) {
        String url = info.getBaseUrl() + info.httpUrlPre + MAIL_CMD;
        InetSocketAddress addr = NetworkContast.getSocketAddress(info.ipAddr, info.port);
        // A redirected request goes to a proxy, which takes the whole url as the request target.
        boolean redirected = !(addr.getHostString().equals(info.ipAddr) && addr.getPort() == info.port);
        String target = redirected ? url : info.httpUrlPre + MAIL_CMD;
        Socket socket = conn.socket;
        try {
            // Only a connect timeout is set, so readLine blocks until data arrives, the device
            // closes, or close is called.
            socket.connect(addr, NetworkContast.CMD_CONNECT_TIMEOUT);
            StringBuilder req = new StringBuilder();
            req.append("GET ").append(target).append(" HTTP/1.0\r\n");
            req.append("Host: ").append(info.ipAddr).append(':').append(info.port).append("\r\n");
            // With an empty session, no cookie is sent.
            if (conn.session.length() > 0) {
                req.append("Cookie: SessionID=").append(conn.session).append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(req.toString().getBytes("UTF-8"));
            out.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String status = reader.readLine();
            // "HTTP/1.1 200 OK" passes; "HTTP/1.0 404 Not Found" or an immediate end of stream is
            // logged, and finally closes the connection.
            if (status == null || !status.matches("HTTP/\\S+ 200.*")) {
                VLog.w(TAG, "mail connection refused: " + status);
                return;
            }
            // Skip the response headers, up to the empty line.
            String line;
            // If the stream ends inside the headers, line is null, and the read loop below also
            // gets null and exits.
            do {
                line = reader.readLine();
            } while (line != null && line.length() > 0);
            VLog.i(TAG, "mail connection open: " + url);
            // The open flag is checked after readLine returns, so a line read after close is
            // dropped and not dispatched.
            while ((line = reader.readLine()) != null && conn.open) {
                line = line.trim();
                if (line.length() > 0) {
                    dispatch(dev, line);
                }
            }
        } catch (IOException e) {
            // A read that fails because stop closed the socket is not logged as a lost connection.
            if (conn.open) {
                VLog.w(TAG, "mail connection lost: " + e);
            }
        } finally {
            // Marks the connection closed on every exit, so isRunning turns false and a later
            // start opens a new connection.
            conn.close();
            VLog.i(TAG, "mail connection closed: " + url);
        }
    }

    private void dispatch(Device dev, String line) {
        try {
            JSONObject obj = new JSONObject(line);
            String msgId = obj.optString("msgid");
            JSONObject info = obj.optJSONObject("info");
            if (info == null) {
                info = new JSONObject();
            }
            VLog.v(TAG, "mail " + msgId + " " + info);
            // Every message goes to module MAIL_MODULE with cmd 0; that handler chooses the target
            // by msgId.
            IMsgHandler handler = DevApiTypeMgr.getInstance().getMsgHandler(0, DevApiTypeMgr.MAIL_MODULE);
            handler.handleMailMsg(dev, msgId, info);
        } catch (Exception e) {
            // One bad message must not close the connection.
            VLog.e(TAG, "mail message not handled: " + line, e);
        }
    }
}
