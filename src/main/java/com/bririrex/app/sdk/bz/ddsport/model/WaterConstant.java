package com.bririrex.app.sdk.bz.ddsport.model;

/**
 * 常量
 */

public class WaterConstant {
    /** 保存水印json描述文件的文件名 */
    public static final String WATERMARK_FILENAME = "watermarkJSON.txt";
    /** 保存水印json描述文件时，数据之间的分隔标志 */
    public static final String SPLITE = "#";
    /** 水印类型 -- 图像/文本（Text+Image） */
    public static final int TYPE_TEXT_IMAGE = 0;
    /** 水印类型 -- 罗盘（Compass） */
    public static final int TYPE_COMPRASS = 1;
    /** 水印类型 -- 罗盘间隔（Compass Interval） */
    public static final int TYPE_COMPRASS_INTERVAL = 2;
    /** 高度 */
    public static final int SCREENH = 1920;
    /** 宽度 */
    public static final int SCREENW = 1080;

    /** 不同功能视频，文件名前缀 -- 运动视频 */
    public static final String F_SPORT = "f_sport_";
    /** 不同功能视频，文件名前缀 -- 缩短视频 */
    public static final String F_SHRINK = "f_shrink_";
    /** 不同功能视频，文件名前缀 -- 分享视频 */
    public static final String F_SHARE = "f_share_";
    /** 不同功能视频，文件名前缀 -- 网络视频 */
    public static final String F_NETWORK = "f_network_";
    /** 不同功能视频，文件名前缀 -- 视频 */
    public static final String F_VIDEO = "f_video_";
}
