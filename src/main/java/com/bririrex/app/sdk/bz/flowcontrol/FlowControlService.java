/*
 * Counts the bytes this app has moved over mobile data since install, and decides when to remind
 * the user about it. init takes a first reading of the app's byte counters. Each updateData call
 * reads them again; on a connected mobile network it adds the growth to a total kept in VParams,
 * then keeps the new reading. The reminder checks combine that total with switches and the last
 * reminded level, which are also kept in VParams.
 */
package com.bririrex.app.sdk.bz.flowcontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.VLog;

import java.util.Locale;

/**
 * 移动数据流量控制：统计本应用在移动网络下用掉的流量，首次使用与每满一档时提醒
 * <p>
 * updateData is called at the points that use traffic ("link", "cut", "appPicture"): the bytes
 * the app moved since the previous call are added to the mobile total when the phone is on a
 * mobile network. The total, the reminder switches and the last reminded level are kept in
 * VParams.
 */
public class FlowControlService extends AbsService {
    private static final String TAG = "FlowControlService";
    /** 每档流量，100MB */
    public static final long LEVEL_BYTES = 100L * 1024 * 1024;

    private static final String KEY_TOTAL_MOBILE = "flow_total_mobile_data_taglong";
    private static final String KEY_FIRST_REMIND = "flow_first_remind_tagboolean";
    private static final String KEY_LEVEL_REMIND = "flow_level_remind_tagboolean";
    private static final String KEY_REMINDED_LEVEL = "flow_reminded_level_taglong";

    /**
     * Counter reading from the previous updateData. It is -1 before init, or when the platform
     * cannot report per-app bytes; in that case the next call only takes a fresh reading.
     */
    private long lastAppBytes = -1;

    public FlowControlService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
    }

    @Override
    public void init() {
        // Without this first reading, the first updateData would only record a baseline and count
        // nothing.
        lastAppBytes = appBytes();
    }

    @Override
    public void initData() {
    }

    /**
     * 记下自上次以来本应用用掉的流量；在移动网络下计入移动流量总数
     *
     * @param tag 用流量的功能，如"link"、"cut"、"appPicture"
     */
    public synchronized void updateData(String tag) {
        long now = appBytes();
        // A reading smaller than the last one is skipped rather than added as a negative amount,
        // and nothing is added off mobile networks; in every case the reading still moves forward
        // below.
        if (lastAppBytes >= 0 && now >= lastAppBytes && isMobileNetwork()) {
            long delta = now - lastAppBytes;
            if (delta > 0) {
                VParams.putParam(KEY_TOTAL_MOBILE, getTotalMobileDataFromStart() + delta);
                VLog.v(TAG, "updateData " + tag + " +" + delta);
            }
        }
        lastAppBytes = now;
    }

    /**
     * 安装以来在移动网络下用掉的流量，字节
     */
    public long getTotalMobileDataFromStart() {
        return ((Number) VParams.getParam(KEY_TOTAL_MOBILE, 0L)).longValue();
    }

    /**
     * 首次提醒开着且当前在移动网络下
     */
    public boolean isFirstRemind() {
        return (Boolean) VParams.getParam(KEY_FIRST_REMIND, true) && isMobileNetwork();
    }

    public void setFirstRemind(boolean isRemind) {
        VParams.putParam(KEY_FIRST_REMIND, isRemind);
    }

    /**
     * 档位提醒开着、在移动网络下，且移动流量到了还没提醒过的一档。isRecord为true时记下这一档，
     * 同一档不再提醒
     */
    public boolean isLevelRemind(boolean isRecord) {
        if (!(Boolean) VParams.getParam(KEY_LEVEL_REMIND, true) || !isMobileNetwork()) {
            return false;
        }
        // Levels are whole 100 MB steps. 250 MB used gives level 2, so with level 1 already
        // reminded this returns true; 199 MB gives level 1 and would not.
        long level = getTotalMobileDataFromStart() / LEVEL_BYTES;
        long reminded = ((Number) VParams.getParam(KEY_REMINDED_LEVEL, 0L)).longValue();
        if (level <= reminded) {
            return false;
        }
        // isRemoteNeedRemind passes false, so a check before a remote connection does not use up
        // the reminder for this level.
        if (isRecord) {
            VParams.putParam(KEY_REMINDED_LEVEL, level);
        }
        return true;
    }

    public void setLevelRemind(boolean isRemind) {
        VParams.putParam(KEY_LEVEL_REMIND, isRemind);
    }

    /**
     * 远程连接前是否需要流量提醒
     */
    public boolean isRemoteNeedRemind() {
        return isFirstRemind() || isLevelRemind(false);
    }

    /**
     * 流量的显示文字，如"1.50MB"、"2.10GB"
     */
    public static String getFlowText(long bytes) {
        // Thresholds use 1024. 1,572,864 bytes is 1.5 × 1024 × 1024 and prints "1.50MB". Locale.US
        // keeps the decimal point a dot whatever the phone's language.
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fGB", bytes / 1024.0 / 1024.0 / 1024.0);
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.2fMB", bytes / 1024.0 / 1024.0);
        }
        return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
    }

    private boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static long appBytes() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // If either counter is unsupported the result is -1, which updateData treats as no
        // reading.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return -1;
        }
        return rx + tx;
    }
}
