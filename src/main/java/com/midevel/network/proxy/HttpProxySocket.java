/*
 * Serves one local player connection as a minimal HTTP server. It reads the request line and
 * headers, finds the ProxyTask by request path, and makes sure the task's ProxyFile is
 * initialised. It then answers with 200, or with 206 when a byte Range is given, and streams the
 * bytes from ProxyFile.read, which waits for missing blocks to be downloaded. Errors are answered
 * with 404, 416 or 502. Whatever happens after a live task is found, the finally block closes the
 * socket and reports the position reached to the task.
 */
package com.midevel.network.proxy;

import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 处理播放器到本地代理的一个连接：请求 "GET /代理名"（可带 Range），从代理任务的缓存文件送出数据，
 * 缺的数据按需下载。请求结束时通知任务（ProxyCallback.onNativeRequestStop）。
 */
class HttpProxySocket implements Runnable {
    private static final String TAG = "HttpProxySocket";
    /** 等待一个块到达的最长时间 */
    private static final long BLOCK_WAIT_MS = 60 * 1000;

    private final HttpProxyServer.ProxyHandler handler;
    private final Socket client;

    HttpProxySocket(HttpProxyServer.ProxyHandler handler, Socket client) {
        this.handler = handler;
        this.client = client;
    }

    @Override
    public void run() {
        ProxyTask task = null;
        // The next byte to send. After the copy loop it is the position the request reached, and
        // that value is what gets reported.
        long pos = 0;
        long end = -1;
        // Stays 0 for a finished or player-closed request. It becomes 1 when the proxy file cannot
        // be set up, when a read fails or times out, or on a runtime error such as an unparsable
        // Range number.
        int code = 0;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            // Headers are consumed up to the empty line. Only Range is kept, with its name matched
            // without regard to case.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            // The full path, leading slash included, is the key handed to getProxyInfo.
            String path = parts.length > 1 ? parts[1] : "/";
            VLog.v(TAG, requestLine + (range == null ? "" : " Range: " + range));

            task = handler.getProxyInfo(path);
            if (task == null || !task.isActive()) {
                writeStatus(out, "404 Not Found");
                // Cleared so that the finally block does not report a request for a missing or
                // inactive task.
                task = null;
                return;
            }
            handler.cleanTasks();
            task.touch();
            ProxyFile proxyFile = task.getProxyFile();
            if (!proxyFile.init()) {
                writeStatus(out, "502 Bad Gateway");
                code = 1;
                return;
            }
            ProxyFile.FileInfo info = proxyFile.getFileinfo();
            long length = info.getLength();
            end = length - 1;
            boolean partial = false;
            // For length 1000: "bytes=100-" sends 100..999, "bytes=100-199" sends 100..199,
            // "bytes=-300" sends the last 300 bytes, 700..999, and an end beyond the file is cut
            // to 999.
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring("bytes=".length()).split("-", -1);
                if (se[0].length() > 0) {
                    pos = Long.parseLong(se[0].trim());
                    if (se.length > 1 && se[1].trim().length() > 0) {
                        end = Math.min(end, Long.parseLong(se[1].trim()));
                    }
                } else if (se.length > 1 && se[1].trim().length() > 0) {
                    pos = Math.max(0, length - Long.parseLong(se[1].trim()));
                }
                partial = true;
            }
            // For example "bytes=1000-" on a 1000-byte file gives pos 1000 > end 999.
            if (pos > end) {
                writeStatus(out, "416 Range Not Satisfiable");
                return;
            }
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(info.getContentType()).append("\r\n");
            // The range is inclusive, so 100..199 is 100 bytes.
            head.append("Content-Length: ").append(end - pos + 1).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(pos).append('-').append(end).append('/').append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            // A HEAD request gets the same headers but no body.
            if ("HEAD".equals(method)) {
                out.flush();
                return;
            }
            // One block is the most that a single ProxyFile.read returns, because a read stops at
            // the end of the block holding pos.
            byte[] buf = new byte[ProxyFile.BLOCK_SIZE];
            while (pos <= end) {
                // Each read blocks until the needed block is cached or BLOCK_WAIT_MS passes. A
                // negative result means a timeout, a closed file or a failed download.
                int n = proxyFile.read(pos, buf, 0, (int) Math.min(buf.length, end - pos + 1), BLOCK_WAIT_MS);
                if (n < 0) {
                    code = 1;
                    break;
                }
                out.write(buf, 0, n);
                pos += n;
            }
            out.flush();
        } catch (IOException e) {
            // The player closing the connection ends its request normally.
            VLog.v(TAG, "request ended: " + e);
        } catch (RuntimeException e) {
            VLog.e(TAG, "bad request", e);
            code = 1;
        } finally {
            try {
                // The socket is closed before the task is told, so the callback runs after the
                // player's connection has ended.
                client.close();
            } catch (IOException e) {
                VLog.w(TAG, "close:" + e);
            }
            if (task != null) {
                ProxyFile.FileInfo info = task.getProxyFile().getFileinfo();
                long length = info == null ? 0 : info.getLength();
                // With BLOCK_SIZE 262144 and pos 262144: blocksEnd is 1 and lastClustered is 0,
                // the block holding the last sent byte. On a 600000-byte file, pos 600000 gives
                // -1.
                long blocksEnd = pos / ProxyFile.BLOCK_SIZE;
                // The last block the request reached; -1 marks a request that read through to the
                // end of the file.
                long lastClustered = length > 0 && pos >= length ? -1 : Math.max(0, pos - 1) / ProxyFile.BLOCK_SIZE;
                task.onNativeRequestStop(pos, lastClustered, blocksEnd, code);
            }
        }
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Reads bytes up to LF and drops every CR, so both CRLF and bare LF line ends work. The bytes
     * are decoded as UTF-8.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // Null only when the stream ended before any byte of a new line. A final line with no
        // terminator is still returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
