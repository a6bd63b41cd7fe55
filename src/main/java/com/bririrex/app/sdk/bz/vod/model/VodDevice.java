/*
 * Models a remote camera's cloud-video state (online, live and share flags) and builds its share
 * page address, either from the address the server gave or from the share-server prefix plus the
 * cloud id. The nested ShareInfo gathers one share's duration and traffic. Its two synchronized
 * methods change the counters under the object's lock, while its two string getters read them
 * without locking.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;

import java.util.Locale;

/**
 * 云视频（远程直播）中的摄像头：云id、在线与直播状态、分享状态
 */
public class VodDevice {
    /** status：直播中（正在分享） */
    public static final int STATUS_SHARING = 1;

    public String  devUuid;
    /** 云视频设备id */
    public String  deviceCId;
    /** 直播状态，1直播中 */
    public int     status;
    /** 摄像头与消息服务器的连接状态，1已连接 */
    public int     mqttStatus = 1;
    /** 是否在线 */
    public boolean isOnline;
    /** 公开分享 */
    public boolean isPublic;
    /** 分享给指定好友 */
    public boolean isShared;
    /** 服务器给出的分享地址 */
    public String  shareUrl;
    /**
     * Created with the device, so a new instance never holds a null shareInfo.
     */
    public ShareInfo shareInfo = new ShareInfo();

    public VodDevice() {
    }

    public VodDevice(String devUuid) {
        this.devUuid = devUuid;
    }

    /**
     * Only the value STATUS_SHARING counts as sharing; every other status, including 0, does not.
     */
    public boolean isSharing() {
        return status == STATUS_SHARING;
    }

    /**
     * 分享页地址：服务器给过地址时用它，否则按分享服务器前缀拼出
     *
     * @param networkType   摄像头网络类型
     * @param timelinePoint 回看起点，秒
     */
    public String creatShareUrl(int networkType, int timelinePoint) {
        String base = shareUrl;
        // A null or empty server address falls back to the prefix form, and a null cloud id
        // becomes an empty cid value rather than the text "null".
        if (base == null || base.length() == 0) {
            base = ServerApiPre.SERVER_URL_SHARE + "/share/live?cid=" + (deviceCId == null ? "" : deviceCId);
        }
        // The separator depends on the base: the fallback "…/share/live?cid=abc" with network type
        // 2 and point 30 gives "…?cid=abc&net=2&t=30", while a base without "?" gets
        // "?net=2&t=30". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s%snet=%d&t=%d", base, base.contains("?") ? "&" : "?", networkType,
                timelinePoint);
    }

    @Override
    public String toString() {
        return "VodDevice{devUuid='" + devUuid + "', deviceCId='" + deviceCId + "', status=" + status + ", mqttStatus="
                + mqttStatus + ", isOnline=" + isOnline + ", isPublic=" + isPublic + ", isShared=" + isShared + '}';
    }

    /**
     * 一次分享（直播）的时长与流量
     */
    public static class ShareInfo {
        /** 分享时长，毫秒 */
        public long shareTimeDuration;
        /** 本次已用流量，字节 */
        public long currentUsed;
        /** 剩余可用流量，字节 */
        public long currentSpareDataFlow;

        /**
         * Synchronized so that adds from different threads do not lose each other's increments.
         */
        public synchronized void shareDurationAdd(long millis) {
            shareTimeDuration += millis;
        }

        public synchronized void cleareLastState() {
            shareTimeDuration = 0;
            currentUsed = 0;
            currentSpareDataFlow = 0;
        }

        /** 如"01:02:03" */
        public String getShareDurationStr() {
            // Sub-second parts are dropped: 3723500 ms gives 3723 s, which prints as "01:02:03".
            // Hours do not wrap, so 90000 s prints "25:00:00".
            long sec = shareTimeDuration / 1000;
            return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
        }

        /** 如"1.25MB" */
        public String getFlowUsedStr() {
            // Below 1 MiB the value is shown in KB: 512000 bytes gives "500.00KB", and 1310720
            // bytes gives "1.25MB".
            if (currentUsed < 1024 * 1024) {
                return String.format(Locale.US, "%.2fKB", currentUsed / 1024.0);
            }
            return String.format(Locale.US, "%.2fMB", currentUsed / 1024.0 / 1024.0);
        }
    }
}
