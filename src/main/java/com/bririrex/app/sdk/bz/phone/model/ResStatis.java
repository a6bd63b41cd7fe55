package com.bririrex.app.sdk.bz.phone.model;

/**
 * 手机本地资源统计: counts of the album's images, videos and G-sensor event videos, and how many of
 * each are new.
 */
public class ResStatis {
    public int imgNum;
    public int newImgNum;
    public int videoNum;
    public int newVideoNum;
    public int geventNum;
    public int newGeventNum;

    @Override
    public String toString() {
        return "ResStatis{imgNum=" + imgNum + ", newImgNum=" + newImgNum + ", videoNum=" + videoNum
                + ", newVideoNum=" + newVideoNum + ", geventNum=" + geventNum + ", newGeventNum=" + newGeventNum + "}";
    }
}
