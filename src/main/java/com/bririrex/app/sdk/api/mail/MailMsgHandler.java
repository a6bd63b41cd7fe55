/*
 * Routes mail messages pushed by the device to the handler mapped for their module, and serves as
 * a plain command handler that sends cmdName with the parameter's text and only logs replies.
 */
package com.bririrex.app.sdk.api.mail;

import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * 邮件消息处理器：设备经长连接推送的消息先到这里，按消息所属模块（VYMailMsg.model）交给
 * DevApiTypeMgr 在 MAIL_MODULE 下映射的处理器（1 设备，2 相册，3 实时视频，5 轨迹）。
 * 也作为 JSON 命令族中没有专门处理器的命令的处理器。
 */
public class MailMsgHandler implements IMsgHandler {
    private static final String TAG = "MailMsgHandler";

    @Override
    public String getRealCmd(AbsApi api) {
        return api.cmdName;
    }

    /**
     * 参数原样作为命令内容，没有参数时为空
     */
    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        // The parameter's toString() is sent unchanged; a null parameter sends "".
        return msg.paramObj == null ? "" : msg.paramObj.toString();
    }

    @Override
    public void handleSynMsg(AbsApi api, RspMsg msg) {
        if (msg.faultNo != 0) {
            VLog.w(TAG, api + " faultNo:" + msg.faultNo);
        } else {
            VLog.v(TAG, api + " ok:" + msg.dataStr);
        }
    }

    /**
     * @param cmd  VYMailMsg，或消息名（如 "MSG_PowerDown"）
     * @param data 消息内容
     */
    @Override
    public void handleMailMsg(Device dev, Object cmd, JSONObject data) {
        // A string name is looked up with VYMailMsg.getMsgById; any other object is turned into a
        // string first.
        VYMailMsg msg = cmd instanceof VYMailMsg ? (VYMailMsg) cmd : VYMailMsg.getMsgById(String.valueOf(cmd));
        if (msg == null || msg == VYMailMsg.MSG_UNKNOW) {
            VLog.w(TAG, "unknown mail message " + cmd + " from " + (dev == null ? null : dev.ipAddrStr));
            return;
        }
        IMsgHandler handler = DevApiTypeMgr.getInstance().getMsgHandler(msg.model, DevApiTypeMgr.MAIL_MODULE);
        // Skipping a mapped MailMsgHandler keeps this method from calling itself without end.
        if (handler == null || handler instanceof MailMsgHandler) {
            VLog.w(TAG, "no handler for mail message " + msg + " (module " + msg.model + ")");
            return;
        }
        handler.handleMailMsg(dev, msg, data);
    }
}
