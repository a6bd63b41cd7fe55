package com.beltetix.cloudutils;

/**
 * 云存储上传回调
 */
public interface OnLoadListener {

    /** 开始上传，remotePath已确定 */
    void onStart(LoadInfo loadInfo);

    /**
     * 进度更新
     *
     * @param total  总大小
     * @param loaded 已上传大小
     * @return 保留，调用者不使用
     */
    boolean onLoad(LoadInfo loadInfo, long total, long loaded);

    /** 上传失败，errorCode 256表示参数错误（文件不存在等），0表示传输或服务端错误 */
    void onError(int errorCode, Exception exception);

    /** 上传完成 */
    void onSuccess(LoadInfo loadInfo);

    /** 上传被取消 */
    void onCancel(LoadInfo loadInfo);
}
