/*
 * Tracks one queued transfer. HttpTransport fills totalSize and transSize from downloader
 * callbacks, and getProgress turns them into a percentage for TransportTaskListener.
 */
package com.bririrex.app.sdk.transport.model;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;

import java.io.File;

/**
 * 一个排队传输任务的凭据：传的是哪个文件、存到哪里、进度如何。
 */
public class TransportToken {

    /** 设备上的文件 */
    public VBaseFile fileInfo;
    /** 本地保存的文件 */
    public File localFile;
    /** 下载地址 */
    public String url;
    /** 文件总字节数，未知时为0 */
    public long totalSize;
    /** 已传输字节数 */
    public long transSize;
    /** 失败时的错误码 */
    public int errCode;

    public TransportToken(VBaseFile fileInfo, File localFile, String url) {
        this.fileInfo = fileInfo;
        this.localFile = localFile;
        this.url = url;
    }

    /** 0~100 的进度 */
    public int getProgress() {
        // An unknown size (0) reports 0% instead of dividing by zero.
        if (totalSize <= 0) {
            return 0;
        }
        // Integer division truncates: 512 of 2048 gives 25, and 2047 of 2048 gives 99.
        return (int) (transSize * 100 / totalSize);
    }
}
