/*
 * Base for download listeners that carry a caller's object in objTag and never ask to interrupt.
 */
package com.bririrex.app.sdk.transport.listener;

/**
 * 带附加对象的下载监听，界面用 objTag 取回正在下载的对象（如升级信息）。
 */
public abstract class AbsDownloadProgressListener implements DownloadProgressListener {

    /** 调用方附加的对象 */
    public Object objTag;

    @Override
    public boolean isInterrupt() {
        return false;
    }
}
