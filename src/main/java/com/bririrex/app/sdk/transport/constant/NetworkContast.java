/*
 * Holds the device address, ports, timeouts and communication error codes, plus an optional
 * redirect of device traffic. setCameraAddr stores the redirect and, once per JVM, installs
 * CameraProxySelector around the previous default selector. URL-based requests to the default
 * device IP then go through an HTTP proxy at the redirect address. Raw sockets get the same
 * address through getSocketAddress. Requests to any other host go to the previous selector.
 */
package com.bririrex.app.sdk.transport.constant;

import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * 网络常量：设备的固定地址和端口、请求方式、超时和通讯错误码。
 * <p>
 * 设备地址重定向：设置系统属性 {@value #CAMERA_ADDR_PROPERTY}（如 "127.0.0.1:18254"），
 * 或在启动时调用 {@link #setCameraAddr(String)}，之后所有发往 {@link #VYOU_DFT_IPADDR}
 * 的 http 请求（命令、下载、上传、事件长连接、本地代理的回源）都经由该地址转发；
 * 代码里的设备地址不变。没有设置时请求直接发往设备。
 */
public class NetworkContast {
    private static final String TAG = "NetworkContast";

    /** 设备默认IP */
    public static final String VYOU_DFT_IPADDR = "192.168.1.254";
    /** 设备http端口 */
    public static final int HTTP_PORT = 80;
    /** 音视频数据默认端口 */
    public static int avDataPort = 6200;

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;

    /** 命令连接超时毫秒数 */
    public static int CMD_CONNECT_TIMEOUT = 5000;
    /** 命令应答读取超时毫秒数 */
    public static int CMD_READ_TIMEOUT = 15000;

    /** 通讯错误码：连接失败、超时、读写出错 */
    public static final int ERR_NETWORK = 4099;
    /** 通讯错误码：http应答码不是200 */
    public static final int ERR_HTTP_CODE = 4101;
    /** 通讯错误码：应答无法解析 */
    public static final int ERR_RSP_FORMAT = 4102;
    /** 通讯错误码：传输层未初始化 */
    public static final int ERR_TRANSPORT_UNINIT = 4103;
    /** 通讯错误码：该协议族没有这条命令 */
    public static final int ERR_CMD_UNSUPPORTED = 4104;

    /** 设备地址重定向的系统属性名，值为 host:port */
    public static final String CAMERA_ADDR_PROPERTY = "camera.addr";

    /**
     * Volatile, because the proxy selector and getSocketAddress read it without the lock.
     */
    private static volatile InetSocketAddress cameraAddr;
    /**
     * Guarded by the lock on setCameraAddr, so the selector is installed at most once.
     */
    private static boolean selectorInstalled;

    /**
     * 读取系统属性 {@value #CAMERA_ADDR_PROPERTY}，有值时启用重定向。可重复调用。
     */
    public static void initCameraAddr() {
        // Once a redirect is set, the property is not read again.
        if (cameraAddr != null) {
            return;
        }
        String addr = System.getProperty(CAMERA_ADDR_PROPERTY);
        if (addr != null && addr.trim().length() > 0) {
            setCameraAddr(addr.trim());
        }
    }

    /**
     * 把发往设备地址的http请求转到 hostPort（"host:port"），传null取消重定向。
     */
    public static synchronized void setCameraAddr(String hostPort) {
        if (hostPort == null) {
            cameraAddr = null;
            VLog.i(TAG, "camera address redirect off");
            return;
        }
        // Splits at the last colon. For example, "localhost:8080" gives host localhost and port
        // 8080; "localhost" or ":8080" (idx 0) keeps the whole string as the host with port 80. A
        // non-numeric port throws NumberFormatException.
        int idx = hostPort.lastIndexOf(':');
        String host = idx > 0 ? hostPort.substring(0, idx) : hostPort;
        int port = idx > 0 ? Integer.parseInt(hostPort.substring(idx + 1)) : HTTP_PORT;
        // The address stays unresolved here and is resolved when getSocketAddress or select builds
        // a new InetSocketAddress.
        cameraAddr = InetSocketAddress.createUnresolved(host, port);
        // Passing null later leaves the selector installed, but select then falls through because
        // cameraAddr is null.
        if (!selectorInstalled) {
            ProxySelector.setDefault(new CameraProxySelector(ProxySelector.getDefault()));
            selectorInstalled = true;
        }
        VLog.i(TAG, "camera address " + VYOU_DFT_IPADDR + " redirected to " + hostPort);
    }

    /**
     * 当前的重定向地址，没有时为null
     */
    public static InetSocketAddress getCameraAddr() {
        return cameraAddr;
    }

    /**
     * 直接建socket连接时用：发往设备地址且设置了重定向时返回重定向地址，否则返回 host:port 本身。
     */
    public static InetSocketAddress getSocketAddress(String host, int port) {
        InetSocketAddress addr = cameraAddr;
        if (addr != null && VYOU_DFT_IPADDR.equals(host)) {
            // With a redirect, the given port is ignored and the redirect's port is used.
            return new InetSocketAddress(addr.getHostString(), addr.getPort());
        }
        return new InetSocketAddress(host, port);
    }

    /**
     * 发往设备地址的请求走重定向地址，其他请求交给原来的选择器。
     */
    private static class CameraProxySelector extends ProxySelector {
        private final ProxySelector parent;

        CameraProxySelector(ProxySelector parent) {
            this.parent = parent;
        }

        @Override
        public List<Proxy> select(URI uri) {
            InetSocketAddress addr = cameraAddr;
            // The host must match the default device IP string exactly; any other host, even
            // another device address, is not redirected.
            if (addr != null && VYOU_DFT_IPADDR.equals(uri.getHost())) {
                InetSocketAddress resolved = new InetSocketAddress(addr.getHostString(), addr.getPort());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, resolved));
            }
            if (parent != null) {
                return parent.select(uri);
            }
            // With no previous selector, non-device requests connect directly.
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failures reaching the device address are not reported to the previous selector,
            // since it did not choose that proxy.
            if (parent != null && !VYOU_DFT_IPADDR.equals(uri.getHost())) {
                parent.connectFailed(uri, sa, ioe);
            }
        }
    }
}
