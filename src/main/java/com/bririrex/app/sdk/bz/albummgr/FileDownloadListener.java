/*
 * Callbacks a download reports through; each one receives the same FileLoadInfo, whose sizes and
 * flag describe the file's current state.
 */
package com.bririrex.app.sdk.bz.albummgr;

import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;

/**
 * 设备文件下载监听：下载线程上回调
 */
public interface FileDownloadListener {

    void onStart(FileLoadInfo loadInfo);

    /** 已下载大小变化 */
    void onDownloadSizeChanged(FileLoadInfo loadInfo);

    void onFinish(FileLoadInfo loadInfo);

    void onCanceled(FileLoadInfo loadInfo);

    void onDownError(FileLoadInfo loadInfo);
}
