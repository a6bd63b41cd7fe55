/*
 * Routes live-view and playback traffic for a device between the transport layer and one
 * LiveMsgHandlerHelper. Outgoing requests get a JSON body chosen per API, mail events are
 * dispatched by message key, and synchronous responses are parsed with their results written into
 * the Device or pushed to AppLib's liveMgr. A response with a fault number is dropped before any
 * parsing.
 */
package com.bririrex.app.sdk.bz.livemgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

import org.json.JSONObject;

/**
 * 实时模块下处理各API消息响应
 */

public class LiveMsgHandler implements IMsgHandler{
    private static final String TAG = "LiveMsgHandler";
    /**
     * The helper has no instance fields, so calls through it share only the Device objects and
     * AppLib managers passed in.
     */
    LiveMsgHandlerHelper helper = new LiveMsgHandlerHelper();

    @Override
    public String getRealCmd(AbsApi api) {
        // The wire command is the API's own cmdName, unchanged.
        return api.cmdName;
    }

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        // An API with no case below gets an empty body.
        String detail="";
        switch (api){
            case LIVE_VIDEO_CAP_SET:
                detail = helper.liveVideoCapSetDetail(msg);
                break;
            case PLAYBACK_LIVE_SWITCH:
                detail = helper.playbackLiveSwitch(msg);
                break;
            case SET_VIDEO_LOCK:
                detail = helper.videoLockSwitch(msg);
                break;
            case VIDEO_RECORD_OPT:
                detail = helper.videoRecordOperate(msg);
                break;
            case VIDEO_RECORD_SETCLIPREGION:
                detail = helper.videoRecordClip(msg);
                break;
            case COPYFILE_TO_SECOND_STORAGE://复制文件到第二存储
                // The copy request body lists the names from the DevFileInfo list in the message
                // parameter.
                detail = helper.getResEventDelDetail(msg);
                break;
            case VIDEO_PREVIEW_SEZT:
                detail = helper.setBitRate(msg);
                break;
        }
        return detail;
    }

    @Override
    public void handleMailMsg(Device dev, Object msgKey, JSONObject detail) {
        // msgKey must be a VYMailMsg, or the cast throws ClassCastException; keys with no case are
        // ignored.
        switch ((VYMailMsg)msgKey) {
            case MSG_CameraCaptureDone://拍照完成消息
                helper.mailHandleCaptureDone(dev, detail);
                break;
            case MSG_CopyFileStatus:// 进度消息处理
                helper.updateResStatis(dev, detail);
                break;
            case MSG_PbResolutionChanged: //分辨率切换消息
                helper.mailHandlePbChange(dev, detail);
                break;
            case MSG_PlaybackFileSwitched:
                helper.mailHandlePlaybakFileSwitch(dev, detail);
                break;
            case MSG_PlaybackListUpdate:
                helper.mailHandlePlaybackListUpdate(dev, detail);
                break;
            case MSG_PlaybackLiveSwitch://回播直播切换消息
                helper.mailHandlePlaybackStatusUpdate(dev, detail);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleSynMsg(AbsApi api, RspMsg rspMsg) {
        // A nonzero faultNo means the device reported an error, so nothing is parsed or cached.
        if (rspMsg.faultNo != 0) {
            VLog.w(TAG, "faultNo:" + rspMsg.faultNo);
            return;
        }
        Device dev = (Device)rspMsg.device;
        switch (api) {
            case FIRSTSTORAGE_FILELIST_QUERY:
                // A null result, from a non-JSON response or an empty file array, leaves the
                // cached first-storage list as it was.
                List<PlaybackFileInfo> result = helper.firstStorageFileListQuery(rspMsg);
                if (null != result) {
                    AppLib.getInstance().liveMgr.setDevFirstStorageFileLists(dev, result);
                    VLog.v(TAG, "firstStorageFileListQuery size:" + result.size());
                }
                break;
            case GET_COPYFILE_STATUS://进度查询
                helper.updateResStatis((Device)rspMsg.device, ((JsonRspMsg)rspMsg).jsonRstData);
                break;
            case LIVE_MODE_QUERY: //模式查询
                helper.liveModeQuery(rspMsg);
                break;
            case LIVE_VIDEO_CAP_REQ: //查询码流
                // updateDeviceCap fills dev.capacity in place and returns that same object, so
                // this assignment keeps the reference and only its fields change.
                dev.capacity = helper.updateDeviceCap(rspMsg);
                break;
            case PLAYBACK_FILE_LIST_QUERY:
            case PLAYBACK_FILE_LIST_QUERY_POST_CAM:
                List<PlaybackFileInfo> resultList = helper.playbackFilelistQuery(rspMsg);
                if(null != resultList){
                    AppLib.getInstance().liveMgr.setDevPlaybackList(dev, resultList);
                    // The list is cached for every device, but listeners hear of it only when this
                    // device is the one currently operated.
                    if(dev.getCurOprDev().equals(dev)){
                        AppLib.getInstance().liveMgr.notifyPlaybackListChanged(0, resultList);
                    }
                }
                break;
            case QUERY_VIDEO_LOCK_LIST:
                // The locked-file list travels back in the response's cusObj for whatever reads
                // this response after the handler.
                rspMsg.cusObj = helper.videoLockQuery(rspMsg);
                break;

            case VIDEO_RECORD_GETCLIPREGION:
                // The clip-region reply goes to liveMgr listeners unparsed, as the whole RspMsg,
                // under a fixed message code.
                AppLib.getInstance().liveMgr.notifyMessage(262151, rspMsg);
                break;
            default:
                break;
        }
    }

}
