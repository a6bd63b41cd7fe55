/*
 * Hooks for proxy task events whose default bodies only log, so a subclass overrides just the ones
 * it needs. ProxyTask reads its callback field into a local before each call and skips the call
 * when none is set.
 */
package com.midevel.network.proxy;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;

/**
 * 代理任务的状态回调，子类按需覆盖。回调在下载或代理线程上执行。
 */
public abstract class ProxyCallback {
    private static final String TAG = "ProxyCallback";

    /**
     * 下载有进展
     *
     * @param cur_part       正在下载的段
     * @param cur_rproxypart 本次有进展的段
     */
    public void onTaskProgress(ProxyTask task, ArrayList<ProxyPart> cur_part, ProxyPart cur_rproxypart) {
        // ProxyTask calls this both when a part newly fills a block and when a part ends or fails.
        VLog.v(TAG, task.proxyName + " progress " + cur_rproxypart);
    }

    /**
     * 预取结束：整个文件已在本地，或出错（error 为true）
     */
    public void onTaskStop(ProxyTask task, ArrayList<ProxyPart> cur_part, boolean error) {
        VLog.v(TAG, task.proxyName + " stop, error=" + error);
    }

    /**
     * 播放器的一次请求结束
     *
     * @param cpos                       请求读到的位置
     * @param last_clustered_indexOfFile 请求最后到达的块号；读到文件末尾时为 -1
     * @param blocks_end                 请求结束时所在的块号
     * @param code                       0为正常结束（读完或播放器关闭连接），否则为下载出错
     */
    public void onNativeRequestStop(ProxyTask task, long cpos, long last_clustered_indexOfFile, long blocks_end, int code) {
        VLog.v(TAG, task.proxyName + " request stop at " + cpos + ", code=" + code);
    }

    /**
     * 任务失效（代理停止或缓存清理）
     */
    public void onTaskInvalid(ProxyTask task) {
        VLog.v(TAG, task.proxyName + " invalid");
    }
}
