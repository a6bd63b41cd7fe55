package com.bririrex.app.sdk.bz.phone.model;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;

import java.io.File;
import java.util.List;

/**
 * 应用存储详情: on top of the card sizes, how much the album's images and videos take, how much
 * other apps take, and how many more images or videos fit above the reserve (remainSize, bytes).
 */
public class DetailAppSdCardInfo extends VSDCardInfo {
    /** 没有本地文件时按此估算单个图片大小(字节) */
    private static final long DEFAULT_IMAGE_SIZE = 15 * 1024 * 1024 / 10;
    /** 没有本地文件时按此估算单个视频大小(字节) */
    private static final long DEFAULT_VIDEO_SIZE = 150 * 1024 * 1024;
    /** 相册图片占用(字节) */
    public long imgSize;
    /** 相册视频占用(字节) */
    public long videoSize;
    /** 用户设置的预留空间(字节) */
    public long remainSize;
    private int imgNum;
    private int videoNum;

    /** Sums the sizes of the album's image and video files on the phone. */
    public void updateResSize() {
        List<File> images = StorageMgr.getAllImages();
        long size = 0;
        for (File f : images) {
            size += f.length();
        }
        imgSize = size;
        imgNum = images.size();

        List<File> videos = StorageMgr.getAllVideos();
        size = 0;
        for (File f : videos) {
            size += f.length();
        }
        videoSize = size;
        videoNum = videos.size();
    }

    /** 其他应用占用 = 总大小 - 剩余 - 图片 - 视频, never below 0 */
    public long getOtherSpace() {
        long other = getTotalSize() - getPhysicLeftSize() - imgSize - videoSize;
        return other < 0 ? 0 : other;
    }

    /** 还能保存的图片数, at the album's average image size */
    public long getFreeImgNum() {
        long avg = imgNum > 0 && imgSize > 0 ? imgSize / imgNum : DEFAULT_IMAGE_SIZE;
        return getUsableSize() / avg;
    }

    /** 还能保存的视频数, at the album's average video size */
    public long getFreeVideoNum() {
        long avg = videoNum > 0 && videoSize > 0 ? videoSize / videoNum : DEFAULT_VIDEO_SIZE;
        return getUsableSize() / avg;
    }

    private long getUsableSize() {
        long usable = getPhysicLeftSize() - remainSize;
        return usable < 0 ? 0 : usable;
    }
}
