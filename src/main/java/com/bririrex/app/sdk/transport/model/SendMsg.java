/*
 * A command on its way to a device. The constructor sets only target, API and parameters; cmd,
 * detail and httpMethod stay null or 0 until filled in before HttpTransport.sendMsg reads them.
 */
package com.bririrex.app.sdk.transport.model;

import com.bririrex.app.sdk.api.AbsApi;

/**
 * 发往设备的命令：由 RemoteOptor 生成，处理器据 paramObj 给出命令字和命令内容。
 */
public class SendMsg {

    /** 目标设备 */
    public Terminal device;
    /** 命令 */
    public AbsApi api;
    /** 调用方给的参数 */
    public Object paramObj;
    /** 命令字，接在请求前缀后 */
    public String cmd;
    /** 命令内容：POST时为请求体，GET时接在url后 */
    public String detail;
    /** NetworkContast.HTTP_METHOD_GET 或 HTTP_METHOD_POST */
    public int httpMethod;

    public SendMsg(Terminal device, AbsApi api, Object paramObj) {
        this.device = device;
        this.api = api;
        this.paramObj = paramObj;
    }

    @Override
    public String toString() {
        return "SendMsg [api=" + api + ", cmd=" + cmd + ", detail=" + detail + ", httpMethod=" + httpMethod + "]";
    }
}
