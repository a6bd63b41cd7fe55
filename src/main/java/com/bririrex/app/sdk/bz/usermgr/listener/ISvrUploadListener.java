package com.bririrex.app.sdk.bz.usermgr.listener;

/**
 * 上传到服务器（云存储、日志）的进度回调。who为上传对象，如UploadInfo；日志上传开始时可为null
 */
public interface ISvrUploadListener {

    /** 开始上传 */
    void onStart(Object who);

    /** 已上传大小更新 */
    void onUploadSize(Object who);

    /** 上传完成 */
    void onFinish(Object who);

    /** 上传失败 */
    void onUpError(Object who, Exception e);
}
