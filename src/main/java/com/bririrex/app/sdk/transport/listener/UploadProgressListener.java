package com.bririrex.app.sdk.transport.listener;

import com.bririrex.app.sdk.transport.exception.TransportException;

/**
 * 上传进度监听（固件上传到设备）。
 */
public interface UploadProgressListener {

    /** 开始上传，参数为文件总字节数 */
    void onStart(long fileSize);

    /** 已上传字节数 */
    void onUploadSize(long size);

    /** 上传完成，参数为服务端应答内容 */
    void onFinish(String rsp);

    /** 上传失败，e可能为null（上传前的检查失败） */
    void onUpError(TransportException e);
}
