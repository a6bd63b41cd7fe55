/*
 * Runs a loopback-only HTTP server on a port chosen by the system. Its accept thread hands each
 * client socket to an HttpProxySocket on a shared cached thread pool. The server socket and
 * handler are static and shared by all callers. obtainProxyTask returns nothing until startProxy
 * has run. ProxyHandler maps the MD5 hash of each original path to a ProxyTask whose proxy URL and
 * cache file both end in that hash. stopProxy deactivates every task, deletes the cache folder and
 * closes the socket, which ends the accept loop.
 */
package com.midevel.network.proxy;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.VLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地http代理类，所有流媒体相关的资源通过代理下载，以文件存储，可提供对外的api查询本地资源，且方便管理。
 * 如：访问网络地址的资源，本地代理会返回：http://127.0.0.1:端口/网络地址MD5
 * <p/>
 * {@link HttpProxyServer#startProxy} 启动代理
 * {@link HttpProxyServer#stopProxy}  结束代理
 * <p/>
 * {@link HttpProxyServer#obtainProxyTask}  获取代理任务，返回代理远程路径
 * {@link HttpProxyServer#getTaskByProxyname}  通过代理路径名查询代理
 */
public class HttpProxyServer {

    private static final String TAG = "HttpProxyServer";
    private static ServerSocket mServerSocket;
    private static ProxyHandler handler;

    /**
     * Package-visible because HttpProxyThread also runs its read tasks on this pool.
     */
    static ExecutorService threadPool = Executors.newCachedThreadPool();

    private HttpProxyServer() {

    }

    /**
     * 通过代理路径名获取对应的媒体任务
     * @param proxyPathName 代理路径名
     *
     */
    public static ProxyTask getTaskByProxyname(String proxyPathName){
        if(handler == null)
            return null;
        return handler.getProxyInfo(proxyPathName);
    }
    /**
     * 获取代理任务
     */
    public synchronized static ProxyTask obtainProxyTask(String orgPath) {
        // Returns null when the proxy is not running or the path is null or empty.
        if (handler == null || !handler.isRunning() || TextUtils.isEmpty(orgPath))
            return null;
        return handler.createProxyInfo(orgPath);
    }

    /**
     * 启动代理服务
     */
    public synchronized static void startProxy(String localCacheFolder, final int maxCacheNumber) {
        // A repeat call while running is ignored, even with a different folder or cache limit.
        if (handler != null && handler.isRunning()) {
            return;
        }

        try {
            // 创建一个只监听本机的ServerSocket
            InetAddress byAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            mServerSocket = new ServerSocket(0, 0, byAddress);
            String proxyUri = "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/";

            // The handler constructor wipes and recreates the cache folder, so files left from an
            // earlier run are discarded.
            handler = new ProxyHandler(localCacheFolder, proxyUri, maxCacheNumber);
            // 启动接收连接的线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends once stop() clears isRunning. Closing the socket makes the
                    // blocked accept throw, which is logged, and then the loop condition is
                    // rechecked.
                    while (handler.isRunning()) {

                        try {
                            // 接收客户端Socket
                            Socket client = mServerSocket.accept();
                            if (handler == null || !handler.isRunning() || client == null)
                                continue;
                            // 启动HttpProxySocket处理该连接
                            threadPool.execute(new HttpProxySocket(handler, client));
                        } catch (Throwable e) {
                            VLog.e(TAG, e);
                        }
                    }
                }
            }, "HttpProxyServer.Socket.accept").start();
        } catch (Throwable e) {
            // If the failure came before the handler was created, stopProxy finds no handler and
            // simply returns.
            stopProxy();
            VLog.e(TAG, e);
        }
    }

    /**
     * 关闭代理服务，同时清除本地缓存文件
     */
    public synchronized static  void stopProxy() {
        if (handler==null||!handler.isRunning()) {
            return;
        }
            // The handler is stopped before the socket is closed, so the accept thread already
            // sees isRunning false when the close wakes it.
            handler.stop();
            if(mServerSocket!=null){
                try {
                    mServerSocket.close();
                } catch (Exception e) {
                    VLog.e(TAG,e);
                }
            }
    }


    public static class ProxyHandler {
        /**
         * Keyed by the MD5 hash of the original path, which is also the cache file name and the
         * last segment of the proxy URL.
         */
        private HashMap<String, ProxyTask> proxyMap = new HashMap<>();
        /**
         * The most tasks cleanTasks leaves in place.
         */
        private int cacheNumber;
        private boolean isRunning;
        private String folderPath, proxyUri;

        private ProxyHandler(String folderPath, String proxyUri, final int maxCacheNumber) {
            // Ensures a trailing slash, e.g. "/cache" becomes "/cache/", so file paths can be
            // built by plain concatenation.
            this.folderPath = folderPath.endsWith("/") ? folderPath : folderPath + "/";
            this.proxyUri = proxyUri;
            this.cacheNumber = maxCacheNumber;
            isRunning = true;


            FileUtils.DeleteFolder(folderPath, null);
            FileUtils.createIfNoExists(folderPath);

        }

        /**
         * The same path always hashes to the same key, so repeat requests return the existing task
         * re-enabled instead of a new one.
         */
        private ProxyTask createProxyInfo(String absoluteFilePath) {
            final String proxyFileName = MD5Utils.md5hash(absoluteFilePath);
            ProxyTask info = proxyMap.get(proxyFileName);
            if (info != null) {
                info.setEnable(true);
                return info;
            }

            // Example: with hash h, the proxy URL is proxyUri + h and the cache file is folderPath
            // + h.
            info = new ProxyTask(absoluteFilePath, proxyFileName, this.proxyUri + proxyFileName,
                    this.folderPath + proxyFileName);

            synchronized(proxyMap) {
                proxyMap.put(proxyFileName, info);
            }
            return info;
        }

        /**
         * Every task is marked inactive before the map is cleared and the cache folder deleted.
         */
        private void stop() {
            isRunning = false;
            // 清除HashMap
            synchronized (proxyMap){
                Collection<ProxyTask> values = this.proxyMap.values();
                for (ProxyTask task : values) {
                    task.setActive(false);
                }
                this.proxyMap.clear();
                FileUtils.DeleteFolder(this.folderPath, null);
            }
        }

        /**
         * Once the map holds more than cacheNumber tasks, it sorts them by ProxyTask's natural
         * order and keeps the first cacheNumber-1. The rest are removed, deactivated and their
         * files deleted. For example, with cacheNumber 5 and 7 tasks, 4 stay and 3 go. cacheNumber
         * must be at least 1 here, or subList(0, -1) throws.
         */
        public void cleanTasks(){
            synchronized (proxyMap){
                List<ProxyTask> listToRemove = new ArrayList<>(proxyMap .values());
                if(listToRemove.size()>cacheNumber){
                    Collections.sort(listToRemove);
                    listToRemove = listToRemove.subList(0, cacheNumber-1);
                    Iterator<Map.Entry<String, ProxyTask>> hsi = proxyMap.entrySet().iterator();
                    while(hsi.hasNext()){
                        ProxyTask task = hsi.next().getValue();
                        // contains compares with ProxyTask.equals, so it finds the kept tasks by
                        // that comparison.
                        if(!listToRemove.contains(task)) {
                            hsi.remove();
                            task.setActive(false);
                            FileUtils.deleteFile(task.proxyFilePath);
                        }
                    }
                }
            }
        }

        public ProxyTask getProxyInfo(String proxyFileName) {
            // The key is whatever FileUtils.getFileName returns for the argument, so it must yield
            // the bare hash name used in proxyMap.
            return proxyMap.get(FileUtils.getFileName(proxyFileName));
        }

        public boolean isRunning() {
            return isRunning;
        }

    }
}
