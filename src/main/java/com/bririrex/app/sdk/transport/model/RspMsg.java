package com.bririrex.app.sdk.transport.model;

/**
 * 设备命令的应答。faultNo 为0表示成功；网络失败时为 NetworkContast 的 ERR_ 错误码，
 * 设备拒绝时为设备返回的错误码。
 */
public class RspMsg {

    /** 错误码，0为成功 */
    public int faultNo;
    /** 应答所属设备 */
    public Terminal device;
    /** 应答原文；处理器也可放入解析出的字符串（如地址） */
    public String dataStr;
    /** 处理器解析出的对象 */
    public Object cusObj;
    /** 本应答对应的请求 */
    public SendMsg sendMsg;

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [faultNo=" + faultNo + ", dataStr=" + dataStr + ", cusObj=" + cusObj + "]";
    }
}
