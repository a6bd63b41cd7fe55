package com.bririrex.app.sdk.bz.phone.model;

import android.os.StatFs;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 手机存储卡信息: size and free space of the storage the app keeps its media on
 * (StorageMgr.getMaxAvailableRootPath), and the check against the user's reserve threshold.
 */
public class VSDCardInfo {
    private static final String TAG = "VSDCardInfo";

    /** 存储总大小(字节) */
    public long getTotalSize() {
        StatFs stat = statFs();
        return stat == null ? 0 : stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** 存储剩余可用大小(字节) */
    public long getPhysicLeftSize() {
        StatFs stat = statFs();
        return stat == null ? 0 : stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * 剩余空间是否已达到阀值: true when the free space is at or below doorsillMB megabytes.
     * Example: 300 MB free against a 500 MB threshold is reached.
     */
    public boolean isArriveDoorsill(long doorsillMB) {
        return getPhysicLeftSize() <= doorsillMB * 1024L * 1024L;
    }

    private StatFs statFs() {
        String root = StorageMgr.getMaxAvailableRootPath();
        try {
            return new StatFs(root);
        } catch (Exception e) {
            VLog.e(TAG, "statFs " + root, e);
            return null;
        }
    }
}
