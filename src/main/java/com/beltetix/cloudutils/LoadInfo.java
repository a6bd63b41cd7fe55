package com.beltetix.cloudutils;

/**
 * 一次上传的信息：本地文件、远程地址与进度
 */
public class LoadInfo {
    /** 本地文件路径 */
    public String locaPath;
    /** 上传后的访问地址 */
    public String remotePath;
    /** 总大小 */
    public long   length;
    /** 已上传大小 */
    public long   loadSize;
    /** 图片主色调（阿里云@imageAve返回的RGB） */
    public String imageAve;

    @Override
    public String toString() {
        return "LoadInfo{locaPath='" + locaPath + "', remotePath='" + remotePath + "', length=" + length
                + ", loadSize=" + loadSize + ", imageAve='" + imageAve + "'}";
    }
}
