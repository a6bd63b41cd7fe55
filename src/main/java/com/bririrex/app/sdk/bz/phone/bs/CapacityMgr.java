package com.bririrex.app.sdk.bz.phone.bs;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 手机容量性能管理: rates the phone from its screen size and CPU and sets PhoneMgr.screenLevel
 * (SCREEN_HIGH, SCREEN_MID or SCREEN_LOW).
 */
public class CapacityMgr extends AbsMgr {
    private static final String TAG = "CapacityMgr";
    /** 1080p 屏幕像素数 */
    private static final int PIXELS_HIGH = 1920 * 1080;
    /** 720p 屏幕像素数 */
    private static final int PIXELS_MID = 1280 * 720;
    private final PhoneMgr phoneMgr;
    private final Context context;

    public CapacityMgr(PhoneMgr phoneMgr, Context context) {
        this.phoneMgr = phoneMgr;
        this.context = context;
    }

    /**
     * A screen of 1080p or more rates high, 720p or more mid, smaller low. A phone with fewer than
     * 4 CPU cores is rated one level lower.
     */
    @Override
    public void init() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int pixels = dm.widthPixels * dm.heightPixels;
        int level;
        if (pixels >= PIXELS_HIGH) {
            level = PhoneMgr.SCREEN_HIGH;
        } else if (pixels >= PIXELS_MID) {
            level = PhoneMgr.SCREEN_MID;
        } else {
            level = PhoneMgr.SCREEN_LOW;
        }
        int cpuNum = PhoneMgr.getCpuNum();
        if (cpuNum < 4 && level < PhoneMgr.SCREEN_LOW) {
            level++;
        }
        PhoneMgr.screenLevel = level;
        VLog.i(TAG, "screen " + dm.widthPixels + "x" + dm.heightPixels + ", cpu " + cpuNum
                + ", screenLevel " + level + ", phone " + phoneMgr.getModelName());
    }

    /**
     * The rating is kept for the rest of the process; only the default level is restored.
     */
    @Override
    public void destroy() {
        PhoneMgr.screenLevel = PhoneMgr.SCREEN_MID;
    }
}
