package com.bririrex.app.sdk.bz.albummgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * 相册模块下处理各API消息响应：设备文件列表查询、删除，及事件文件的邮件消息
 */
public class ResMsgHandler implements IMsgHandler {
    private static final String TAG = "ResMsgHandler";

    /**
     * A helper over the engine's LocalResService of the moment: this handler is kept by
     * DevApiTypeMgr for the life of the process, longer than one start of the engine.
     */
    private ResMsgHandlerHelper helper() {
        return new ResMsgHandlerHelper(this, AppLib.getInstance().localResMgr);
    }

    @Override
    public String getRealCmd(AbsApi api) {
        return api.cmdName;
    }

    /**
     * Only the delete command carries a body, {"file":[names]}; the queries are sent without one.
     */
    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        String detail = "";
        switch (api) {
            case RES_EVENT_DEL:
                detail = helper().getResEventDelDetail(msg);
                break;
            case RES_EVENT_QUERY:
            case RES_EVENT_QUERY_REAR:
                helper().getResQueryCmdDetail(msg);
                break;
            default:
                break;
        }
        return detail;
    }

    @Override
    public void handleMailMsg(Device dev, Object msgKey, JSONObject detail) {
        switch ((VYMailMsg) msgKey) {
            case MSG_EventOccured:// 事件录像、照片产生
                helper().mailHandleEventOccured(dev, detail);
                break;
            case MSG_DeleteEvent:// 事件录像过期删除
                helper().mailHandleEventOverdue(dev, detail);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleSynMsg(AbsApi api, RspMsg rspMsg) {
        // A failed reply changes nothing; the delete caller reads faultNo itself.
        if (rspMsg.faultNo != 0) {
            VLog.w(TAG, "faultNo:" + rspMsg.faultNo);
            return;
        }
        switch (api) {
            case RES_EVENT_QUERY:
            case RES_EVENT_QUERY_REAR:
                helper().handlerRemoteResListQuery(rspMsg);
                break;
            default:
                break;
        }
    }
}
