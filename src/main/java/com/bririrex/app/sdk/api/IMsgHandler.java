package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;

import org.json.JSONObject;

/**
 * 设备消息处理器：给出命令的命令字和内容，解析命令的应答，处理设备推送的邮件消息。
 * 由 DevApiTypeMgr.getMsgHandler 按模块和协议族选出。
 */
public interface IMsgHandler {

    /**
     * 命令字，接在请求前缀后；返回null表示该协议族没有这条命令
     */
    String getRealCmd(AbsApi api);

    /**
     * 命令内容：POST时为请求体，GET时接在url后；没有内容时为空串
     */
    String getSendCmdDetail(AbsApi api, SendMsg msg);

    /**
     * 处理同步命令的应答（msg.faultNo 不为0时只记日志）
     */
    void handleSynMsg(AbsApi api, RspMsg msg);

    /**
     * 处理设备推送的邮件消息，cmd 为 VYMailMsg（邮件处理器也接受消息名字符串）
     */
    void handleMailMsg(Device dev, Object cmd, JSONObject data);
}
