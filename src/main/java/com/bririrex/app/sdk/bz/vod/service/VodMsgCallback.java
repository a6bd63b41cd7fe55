package com.bririrex.app.sdk.bz.vod.service;

/**
 * 远程请求（如抓拍高清图）的应答回调
 */
public interface VodMsgCallback {

    /** 收到应答，msg为JSON字符串 */
    void onResponse(String msg);

    /** 等待应答超时 */
    void onTimeOut();

    /** 请求失败 */
    void onError();
}
