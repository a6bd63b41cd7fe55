/*
 * Plain holder for a pair of caption strings, Chinese and English, with no checks on either.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * 图片字幕：中文与英文两行
 */
public class ImgSubtitles {
    public String cn;
    public String en;

    @Override
    public String toString() {
        return "ImgSubtitles [cn=" + cn + ", en=" + en + "]";
    }
}
