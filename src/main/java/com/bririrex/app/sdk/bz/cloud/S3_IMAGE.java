/*
 * Image sizes stored in S3: ORIGINAL keeps the name with size 0x0, and the others carry a width, a
 * height and a suffix, for example HIGH at 1280x720 with "_h".
 */
package com.bririrex.app.sdk.bz.cloud;

/**
 * 上传到S3的图片规格：原图与三种缩放尺寸。缩放图的对象名是原名加imgName后缀，
 * 如"abc.jpg"的中图为"abc_m.jpg"
 */
public enum S3_IMAGE {
    ORIGINAL(0, 0, ""),
    HIGH(1280, 720, "_h"),
    MIDDLE(640, 360, "_m"),
    LOW(320, 180, "_l");

    /** 宽 */
    public final int with;
    /** 高 */
    public final int high;
    /** 对象名后缀 */
    public final String imgName;

    S3_IMAGE(int with, int high, String imgName) {
        this.with = with;
        this.high = high;
        this.imgName = imgName;
    }
}
