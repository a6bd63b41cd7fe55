/*
 * Holds one file's paths and byte counts while it downloads; progress is derived from the two
 * sizes.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

import java.io.File;
import java.util.Locale;

/**
 * 文件下载信息：远程地址、本地路径与下载进度
 */
public class FileLoadInfo {
    public String  remotePath;
    public String  localPath;
    /** 文件总大小，字节 */
    public long    fileSize;
    /** 已下载大小，字节 */
    public long    loadSize;
    /** 是否正在下载 */
    public boolean isLoading;

    /**
     * 下载百分比 0-100；总大小未知时为0
     */
    public int getProgress() {
        if (fileSize <= 0) {
            return 0;
        }
        // The product is computed in long, and integer division truncates: 1,023 of 2,048 bytes
        // gives 49, not 50.
        return (int) (loadSize * 100 / fileSize);
    }

    /**
     * 是否加锁视频：文件名以 "L_" 开头（与VVideo的TYPE_LOCK命名一致）
     */
    public boolean isLockFile() {
        if (localPath == null) {
            return false;
        }
        // Upper-casing with Locale.US makes the check case-insensitive whatever the device
        // language, so "l_0001.mp4" also counts.
        return new File(localPath).getName().toUpperCase(Locale.US).startsWith("L_");
    }

    @Override
    public String toString() {
        return "FileLoadInfo [remotePath=" + remotePath + ", localPath=" + localPath + ", fileSize=" + fileSize
                + ", loadSize=" + loadSize + ", isLoading=" + isLoading + "]";
    }
}
