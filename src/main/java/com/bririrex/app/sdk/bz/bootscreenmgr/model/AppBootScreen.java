/*
 * Data holder for one boot picture, filled by the service and stored by the DAO; id stays -1 until
 * the row is inserted or loaded.
 */
package com.bririrex.app.sdk.bz.bootscreenmgr.model;

/**
 * 开机画面：服务器下发的一张启动图，在有效期内启动时显示
 */
public class AppBootScreen {
    public int    id = -1;
    /** 图片地址 */
    public String imgUrl;
    /** 下载到本地的图片路径 */
    public String localPath;
    /** 点击打开的网页 */
    public String linkUrl;
    /** 有效期，毫秒 */
    public long   startTime;
    /**
     * End of the validity period, in the same milliseconds as startTime.
     */
    public long   endTime;
    /** 显示时长，秒 */
    public int    showSeconds;

    @Override
    public String toString() {
        return "AppBootScreen [id=" + id + ", imgUrl=" + imgUrl + ", localPath=" + localPath + ", linkUrl=" + linkUrl
                + ", startTime=" + startTime + ", endTime=" + endTime + ", showSeconds=" + showSeconds + "]";
    }
}
