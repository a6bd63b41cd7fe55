/*
 * Describes one upload: the local file and its type code, the compression settings, the progress
 * counters, and the remote path once the upload is done. getTypePath maps the type code to a
 * folder name. isImageFile judges the local file by its extension only.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.Locale;

/**
 * 一次上传到云存储的信息：本地文件、类型、压缩选项与上传进度、结果地址。
 * resType: 1图片，2视频，3轨迹，4头像，5日志，6原图（不做规格转换），7数据，8文件
 */
public class UploadInfo {
    public int     resType;
    public String  localPath;
    /** 剪辑来源的视频名，有时用作上传名 */
    public String  srcVideoName;
    /** 上传后的地址 */
    public String  remotePath;
    /** 类型目录名，即getTypePath(resType) */
    public String  des;
    public long    createTime;
    /** 视频时长，毫秒 */
    public long    duration;
    /** 是否允许上传前压缩图片 */
    public boolean isAllowCompress = true;
    /** 压缩后的最大字节数 */
    public int     compressMaxLenght = 500 * 1024;
    /** 总大小与已上传大小 */
    public long    total;
    public long    current;
    /** 图片主色调 */
    public String  imageAve;

    /**
     * 类型对应的存储目录名
     */
    public static String getTypePath(int resType) {
        // Codes outside 1 to 8, including 0 and negatives, fall through to "other".
        switch (resType) {
            case 1:
                return "image";
            case 2:
                return "video";
            case 3:
                return "track";
            case 4:
                return "avatar";
            case 5:
                return "log";
            case 6:
                return "original";
            case 7:
                return "data";
            case 8:
                return "file";
            default:
                return "other";
        }
    }

    public boolean isImageFile() {
        // A missing path is never treated as an image.
        if (localPath == null) {
            return false;
        }
        // Locale.US keeps lowercasing independent of the device language. Example: "A.JPG" becomes
        // "a.jpg" and matches, while ".gif" or ".webp" do not.
        String lower = localPath.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    @Override
    public String toString() {
        return "UploadInfo [resType=" + resType + ", localPath=" + localPath + ", remotePath=" + remotePath
                + ", total=" + total + ", current=" + current + "]";
    }
}
