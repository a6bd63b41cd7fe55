package com.bririrex.app.sdk.bz.phone.model;

import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 封面图片信息: where a picked or captured image is saved, at what size and format (0 JPEG, else
 * PNG), and the tag that tells the receiver of message 131330 what it is for.
 */
public class VFaceImageInfo {
    public String tag;
    public String imagePath;
    public int imageWidth;
    public int imageHeight;
    public int format;

    public VFaceImageInfo(String tag, String imagePath, int imageWidth, int imageHeight, int format) {
        this.tag = tag;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.format = format;
    }

    /** A tag and a path are set and both sizes are positive. */
    public boolean isValid() {
        return !StringUtils.isEmpty(tag) && !StringUtils.isEmpty(imagePath) && imageWidth > 0 && imageHeight > 0;
    }

    @Override
    public String toString() {
        return "VFaceImageInfo{tag='" + tag + "', imagePath='" + imagePath + "', imageWidth=" + imageWidth
                + ", imageHeight=" + imageHeight + ", format=" + format + "}";
    }
}
