/*
 * One inclusive byte range of the remote file together with its download progress. The fields are
 * public so HttpProxyThread and ProxyFile can update them directly; the volatile ones are read
 * from other threads without a lock.
 */
package com.midevel.network.proxy;

/**
 * 代理下载的一段：远端文件中 [startPos, endPos] 的字节（含两端），已下载 downloadedSize 字节。
 * 探测用的段由 HttpProxyThread 填入文件总长和类型。
 */
public class ProxyPart {

    /** 段的第一个字节在文件中的位置 */
    public long startPos;
    /** 段的最后一个字节在文件中的位置 */
    public long endPos;
    /** 已下载的字节数 */
    public volatile long downloadedSize;
    /** 远端文件总长，未知时为0 */
    public long totalLength;
    /** 远端文件类型 */
    public String contentType;
    /** 是否正在下载 */
    public volatile boolean downloading;

    public ProxyPart(long startPos, long endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }

    /** 段的字节数 */
    public long getLength() {
        return endPos - startPos + 1;
    }

    /** 下一个要写入的字节位置 */
    public long getCurrentPos() {
        return startPos + downloadedSize;
    }

    /**
     * For the range 0..262143, the part is finished at 262144 downloaded bytes; its current
     * position is then 262144, one past endPos.
     */
    public boolean isFinish() {
        return downloadedSize >= getLength();
    }

    @Override
    public String toString() {
        return "ProxyPart [" + startPos + "-" + endPos + ", downloaded=" + downloadedSize + ", total=" + totalLength
                + ", downloading=" + downloading + "]";
    }
}
