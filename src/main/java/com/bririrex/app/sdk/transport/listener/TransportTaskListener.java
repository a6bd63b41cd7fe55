/*
 * Callbacks for queued downloads. HttpTransport calls onStart, then onProgress on each
 * whole-percent change, then onSuccess or onFailure, all on its task thread.
 */
package com.bririrex.app.sdk.transport.listener;

import com.bririrex.app.sdk.transport.model.TransportToken;

/**
 * 传输任务（排队下载）的状态监听。
 */
public interface TransportTaskListener {

    /** 任务在开始前被取消 */
    void onAbort();

    /**
     * Also called without a preceding onStart when the device address is missing; token.errCode
     * then holds the exception's code.
     */
    void onFailure(TransportToken token);

    /** progress 为 0~100 的百分比 */
    void onProgress(TransportToken token, int progress);

    /** 设备拒绝该任务 */
    void onRefused(TransportToken token);

    void onStart(TransportToken token);

    void onSuccess(TransportToken token);
}
