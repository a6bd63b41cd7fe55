package com.bririrex.app.sdk.transport.listener;

import com.bririrex.app.sdk.transport.exception.TransportException;

/**
 * 下载进度监听。onFinish/onStopped 收到本地文件路径。
 */
public interface DownloadProgressListener {

    /** 开始下载，参数为文件总字节数 */
    void onStart(long fileSize);

    /** 已下载字节数 */
    void onDownloadSize(long size);

    /** 下载完成，参数为本地文件路径 */
    void onFinish(String path);

    /** 被 isInterrupt 中断 */
    void onStopped(String path);

    /** 下载过程中轮询，返回true时中断下载 */
    boolean isInterrupt();

    /** 下载失败，e可能为null */
    void onDownError(TransportException e);
}
