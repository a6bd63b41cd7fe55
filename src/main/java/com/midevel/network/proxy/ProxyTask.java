/*
 * Ties a remote URL to its cache file and callback. Player requests read through the ProxyFile on
 * demand. startTask runs prefetch on the server thread pool: an optional first part of
 * priorityThreshold bytes, then a loop that starts parts for missing ranges up to fixedThreadNum
 * at a time and sleeps 300 ms between checks. onPartEnd's notifyAll cuts that sleep short.
 * ProxyFile reports block progress and part ends back through onPartProgress and onPartEnd, and
 * those go on to the callback.
 */
package com.midevel.network.proxy;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 一个代理任务：远端地址 url 经本地代理地址 proxyUrl 播放，数据缓存在 proxyFilePath。
 * 播放器请求时按需下载；startTask 另在后台把整个文件预取到本地（先取前 priorityThreshold 字节）。
 * 由 HttpProxyServer 创建，同一个远端地址总是同一个任务。
 */
public class ProxyTask implements Comparable<ProxyTask> {
    private static final String TAG = "ProxyTask";

    /** 默认的预取并发段数 */
    public static final int DEFAULT_THREAD_NUM = 2;

    /** 远端地址 */
    public final String url;
    /** 代理名（远端地址的MD5） */
    public final String proxyName;
    /** 本地代理地址 */
    public final String proxyUrl;
    /** 缓存文件路径 */
    public final String proxyFilePath;

    private final ProxyFile proxyFile;
    /**
     * Each use copies this into a local before the null check, so a concurrent setCallback cannot
     * null it between the check and the call.
     */
    private volatile ProxyCallback callback;
    private volatile boolean enable = true;
    private volatile boolean active = true;
    private volatile long priorityThreshold;
    private volatile int fixedThreadNum = DEFAULT_THREAD_NUM;
    private volatile long lastAccessTime = System.currentTimeMillis();
    /**
     * Guarded by this object's monitor. Together with the finally in startTask it allows at most
     * one prefetch run at a time.
     */
    private boolean prefetching;
    /**
     * Remembers the block count last reported for each part. Weak keys let a part drop out once
     * nothing else refers to it.
     */
    private final Map<ProxyPart, Integer> reportedBlocks = new WeakHashMap<ProxyPart, Integer>();

    ProxyTask(String url, String proxyName, String proxyUrl, String proxyFilePath) {
        this.url = url;
        this.proxyName = proxyName;
        this.proxyUrl = proxyUrl;
        this.proxyFilePath = proxyFilePath;
        this.proxyFile = new ProxyFile(this, url, proxyFilePath);
    }

    /**
     * 取得远端地址的代理任务，代理未启动时为null
     */
    public static ProxyTask obtain(String url) {
        return HttpProxyServer.obtainProxyTask(url);
    }

    /**
     * 按代理名（或代理地址）查找任务，没有时为null
     */
    public static ProxyTask obtainByProxyname(String proxyName) {
        return HttpProxyServer.getTaskByProxyname(proxyName);
    }

    public ProxyFile getProxyFile() {
        return proxyFile;
    }

    public void setCallback(ProxyCallback callback) {
        this.callback = callback;
    }

    /**
     * 预取时先单独下载的开头字节数
     */
    public void setPriorityThreshold(long priorityThreshold) {
        this.priorityThreshold = priorityThreshold;
    }

    /**
     * 预取的并发段数，0 表示一次一段
     */
    public void setFixedThreadNum(int threadNum) {
        this.fixedThreadNum = threadNum;
    }

    /**
     * false 时不再开始新的预取段（播放器请求的数据照常下载）
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        if (enable) {
            // Re-enabling counts as a use, so the task sorts as recently used in compareTo.
            lastAccessTime = System.currentTimeMillis();
        }
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * false 时任务失效：停止下载，关闭缓存文件
     */
    public void setActive(boolean active) {
        // Only the change from active to inactive does anything; setActive(true) afterwards has no
        // effect, so an invalidated task stays invalid.
        if (this.active && !active) {
            this.active = false;
            proxyFile.close();
            ProxyCallback cb = callback;
            if (cb != null) {
                cb.onTaskInvalid(this);
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * 开始在后台预取整个文件，已在预取时不做任何事
     */
    public void startTask() {
        synchronized (this) {
            if (prefetching || !active) {
                return;
            }
            prefetching = true;
        }
        touch();
        HttpProxyServer.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                try {
                    // The finally clears the flag even if prefetch throws, so a later startTask
                    // can run again.
                    error = !prefetch();
                } finally {
                    synchronized (ProxyTask.this) {
                        prefetching = false;
                    }
                }
                ProxyCallback cb = callback;
                // No stop callback for a task that became inactive, since setActive already sent
                // onTaskInvalid.
                if (cb != null && active) {
                    cb.onTaskStop(ProxyTask.this, proxyFile.getRunningParts(), error);
                }
            }
        });
    }

    /**
     * 预取到全部就绪、被禁用或失效为止。返回false表示出错。
     */
    private boolean prefetch() {
        if (!proxyFile.init()) {
            return false;
        }
        long threshold = priorityThreshold;
        if (threshold > 0) {
            // Starts the head of the file first. With a threshold of 1,000,000 this is whole
            // blocks only: 3 blocks, bytes 0..786431.
            proxyFile.startPartAt(0, threshold);
        }
        while (active && enable && !proxyFile.isAllDone()) {
            // A thread count of 0 or less still allows one running part.
            int maxParts = Math.max(1, fixedThreadNum);
            if (proxyFile.getRunningParts().size() < maxParts) {
                long pos = proxyFile.findMissingPos(0);
                // Gives up only when there is a missing range, it could not be started, and no
                // part is left running that might still make progress.
                if (pos >= 0 && proxyFile.startPartAt(pos, 0) == null && proxyFile.getRunningParts().isEmpty()) {
                    return false;
                }
            }
            synchronized (this) {
                try {
                    // Waits on this task, so onPartEnd's notifyAll ends the wait early and a freed
                    // slot is filled at once.
                    wait(300);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        // Stopping because the task was disabled or invalidated is not reported as an error.
        return proxyFile.isAllDone() || !enable || !active;
    }

    /**
     * 某段新写满了块
     */
    void onPartProgress(ProxyPart part) {
        ProxyCallback cb = callback;
        ProxyFile.FileInfo info = proxyFile.getFileinfo();
        if (cb == null || info == null) {
            return;
        }
        // Counts whole blocks of this part; a part at 600000 bytes has filled 2. The callback
        // fires only when that count differs from the last one reported.
        int blocks = (int) (part.downloadedSize / ProxyFile.BLOCK_SIZE);
        boolean changed;
        synchronized (reportedBlocks) {
            Integer last = reportedBlocks.put(part, blocks);
            changed = blocks != (last == null ? 0 : last.intValue());
        }
        if (changed) {
            cb.onTaskProgress(this, proxyFile.getRunningParts(), part);
        }
    }

    /**
     * 某段结束（error 为true表示出错中断）
     */
    void onPartEnd(ProxyPart part, boolean error) {
        synchronized (this) {
            // Wakes the prefetch loop so it can start another part right away.
            notifyAll();
        }
        if (error) {
            VLog.w(TAG, proxyName + " part failed " + part);
        }
        ProxyCallback cb = callback;
        if (cb != null) {
            cb.onTaskProgress(this, proxyFile.getRunningParts(), part);
        }
    }

    /**
     * 播放器的一次请求结束，见 ProxyCallback.onNativeRequestStop
     */
    void onNativeRequestStop(long cpos, long lastClusteredIndex, long blocksEnd, int code) {
        ProxyCallback cb = callback;
        if (cb != null) {
            cb.onNativeRequestStop(this, cpos, lastClusteredIndex, blocksEnd, code);
        }
    }

    /**
     * 最近用过的在前
     */
    @Override
    public int compareTo(ProxyTask another) {
        // The arguments are reversed, so a larger lastAccessTime sorts first; sorting a list of
        // tasks puts the most recently used at the front.
        return Long.compare(another.lastAccessTime, lastAccessTime);
    }

    @Override
    public String toString() {
        return "ProxyTask [url=" + url + ", proxyUrl=" + proxyUrl + ", enable=" + enable + ", active=" + active + "]";
    }
}
