/*
 * Holds one entry of the album page: its album id, the cover file and the number of files, printed
 * together by toString.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

/**
 * 相册文件夹：一个影集（或“全部图片”等合并文件夹）在相册页显示的一项，含封面文件与文件数
 */
public class VFolder {
    /** 影集id，合并文件夹为负的key */
    public int albumId;
    /** 封面文件 */
    public VBaseFile coverFile;
    /** 文件数 */
    public int fileNum;

    @Override
    public String toString() {
        return "VFolder [albumId=" + albumId + ", coverFile=" + coverFile + ", fileNum=" + fileNum + "]";
    }
}
