/*
 * Shared base for the "/?" family handlers. handleSynMsg logs any response with a nonzero faultNo
 * under the subclass's name and drops it, so handleOkMsg only ever sees successful responses. Mail
 * messages are only logged.
 */
package com.bririrex.app.sdk.third.nvt.module;

import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * "/?" 命令族各模块处理器的共同部分：失败的应答只记日志，成功的交给 handleOkMsg；这一族没有推送消息。
 */
abstract class NvtMsgHandler implements IMsgHandler {

    @Override
    public void handleSynMsg(AbsApi api, RspMsg msg) {
        // A failed response never reaches handleOkMsg, so subclasses need no faultNo check of
        // their own.
        if (msg.faultNo != 0) {
            VLog.w(getClass().getSimpleName(), api + " faultNo:" + msg.faultNo);
            return;
        }
        handleOkMsg(api, msg);
    }

    /** 处理成功（faultNo 为0）的应答 */
    protected abstract void handleOkMsg(AbsApi api, RspMsg msg);

    /** 这一族没有推送消息 */
    @Override
    public void handleMailMsg(Device dev, Object cmd, JSONObject data) {
        VLog.w(getClass().getSimpleName(), "no mail messages in this protocol: " + cmd);
    }
}
