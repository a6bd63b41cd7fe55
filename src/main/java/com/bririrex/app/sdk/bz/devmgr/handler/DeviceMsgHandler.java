/*
 * Routes device-manager traffic to the matching method of one shared DeviceMsgHandlerHepler,
 * chosen by API or mail type. Outgoing requests are turned into command payloads by
 * getSendCmdDetail and given the API's cmdName by getRealCmd. Synchronous replies go to
 * handleSynMsg, which parses only fault-free responses. Device notifications arrive through
 * handleMailMsg together with the device they came from. The handler keeps no state of its own
 * beyond that helper instance.
 */
package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * 设备消息处理器
 */
public class DeviceMsgHandler implements IMsgHandler {
    private static final String TAG = "DeviceMsgHandler";
    /**
     * Each handler has one helper instance, so every send, reply and mail call on this handler
     * shares whatever state the helper keeps.
     */
    private DeviceMsgHandlerHepler helper = new DeviceMsgHandlerHepler();

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        // This value is returned for any API without a case below, so an unlisted API yields an
        // empty payload, not null.
        String realCmd = "";
        switch (api) {
        // 设备登入鉴权
            case DEV_LOGIN_AUTH:
                return helper.packLoginReq(msg);
            case DEV_LOGIN_MODIFY_AUTH_USER:
            case DEV_LOGIN_MODIFY_AUTH_PWD:
                // For these two APIs the caller must put a ready-made String in paramObj, and it
                // is sent unchanged. Any other type throws ClassCastException.
                return (String) msg.paramObj;
            case DEV_ROUTER_AUTH_SET:
                // paramObj must hold a WifiHandler.VWifi here; any other type fails the cast with
                // ClassCastException.
                return helper.packWifiConfig((WifiHandler.VWifi) msg.paramObj);
            case DEV_SET_DATE:
                // Nothing is read from msg here, so the helper builds the time payload entirely on
                // its own.
                return helper.packSyncTimeReq();
            case DEV_GENERAL_SAVE_PARAM:
                return helper.handleSaveCameraParam(msg);
            case DEV_GENERAL_QUERY_PARAM:
                return helper.handleQueryCameraParam(msg);
            case DEV_SPERAKER_TURN:
                return helper.handleVoiceParam(msg);
            case DEV_SEND_MD5_CODE:
                return helper.handleMD5Code(msg);
            case DEV_SEND_MD5_CODE_FOR_DEPART:
                return helper.handlePartMD5Code(msg);
            case DEV_SEND_PHONE_IMEI:
                return helper.handlePhoneImei(msg);
            case DEV_SEND_LOGON_INFO:
                return helper.handleSendLogonInfo(msg);
            case DEV_QUERY_RUN_TIME:
                return helper.handleQueryRunTime(msg);
            case DEV_GetLogonInfo:
                return helper.handleLogonInfoDetail(msg);
            case DEV_SUPER_DOWNLOAD:
                return helper.handleSuperDownload(msg);
            case DEV_S3_BUCKET_AUTH_SET:
                return helper.handleS3AuthSet(msg);
            case DEV_SET_UUID:
                return helper.handleSetDevUuid(msg);
            case DEV_OPR_CALLREQUEST_ACTION:
                return helper.handleResponeCallRequest(msg);
            case DEV_SET_SIM_STATE:
                return helper.handleSetDevSimState(msg);
            case DEV_PAUSE_SIMCARD_STATE:
                return helper.handlePauseSimcardState(msg);
            case DEV_GET_SIM_STATE:
                return helper.handleGetSimState(msg);

            case API_GetEtcChargeInfo:
                return helper.handleGetDevETCChargeInfo(msg);
            case DEV_SET_EtcSound:
                // The same helper method name is used on the reply path in handleSynMsg, where it
                // receives an RspMsg instead of this SendMsg.
                return helper.handleETCSound(msg);
            case API_GetEtcTradeErrorLog:
                return helper.handleETCOBULogParams(msg);

            default:
                break;
        }
        return realCmd;
    }

    @Override
    public String getRealCmd(AbsApi api) {
        // The wire command is always the API's own cmdName, so no API is renamed in this handler.
        return api.cmdName;
    }

    @Override
    public void handleSynMsg(AbsApi api, RspMsg msg) {
        // A nonzero faultNo is logged and the reply dropped. No helper parser then runs on the
        // failed reply, and msg.cusObj keeps whatever it already held.
        if (msg.faultNo != 0) {
            VLog.w(TAG, "faultNo:" + msg.faultNo);
            return;
        }
        // APIs without a case get no response handling, including some that do have a send case,
        // such as DEV_LOGIN_AUTH and DEV_LOGIN_MODIFY_AUTH_USER.
        switch (api) {
            case DEV_GetLogonInfo:
                // Only this case writes a parsed result back onto the message, as cusObj, for the
                // caller to read. Every other case calls the helper and ignores any return value.
                msg.cusObj = helper.handleLogonInfoReq(msg);// 获取登入信息
                break;
            case DEV_QUERY_RUN_TIME:
                helper.handleQueryRunTimeRes(msg);
                break;
            case DEV_SET_DATE:
                helper.handleSyncDateInfo(msg);
                break;
            case DEV_ROUTER_AUTH:
                helper.handleRouterStatus(msg);
                break;
            case DEV_TYPE_SET:// 设备类型设置
                helper.handleDevTypeRsp(msg);
                break;
            case DEV_LOGIN:// 请求sessionId
                helper.handleSessionIdRsp(msg);
                break;
            case DEV_QUERY_INFO:// 设备参数
                helper.handleDevInfoRsp(msg);
                break;
            case DEV_MOTION_RELATE:
                helper.handleHardAssocInfo(msg);
                break;
            case DEV_MODULE_STATE:
                helper.handleModuleStateRsp(msg);
                break;
            case DEV_QUERY_POSITIVE_CAM_CONNECT:
                // For this API both parsers run on the same response: connect info first, then the
                // preview handler below.
                helper.handlerPostPositiveCamConnectInfo(msg);
                // falls through to the preview handling
            case DEV_GET_PREVIEW:
                helper.handlerCamPreview(msg);
                break;
            case DEV_QUERY_TRACK_INFO:
                helper.handleQueryTrackInfo(msg);
                break;
            case DEV_GET_REMOTE_STORAGE_STATIS:
                helper.handlerRemoteStorageStatis(msg);
                break;
            case DEV_GET_WIFI_CAPACITY:
                helper.handlerWifiCapacity(msg);
                break;
            case DEV_SET_DATE_TEST:
                helper.handlerDevTestDate(msg);
                break;
            case DEV_GET_WIFI_NETWORK_INFO:
                helper.handlerWifiNetWorkInfo(msg);
                break;
            case DEV_GET_VOD_STATUS:
                helper.handlerVodStatusInfo(msg);
                break;
            case DEV_GET_NOLOCATION_EVENT_INFO:
                helper.handleDevParkingEventList(msg);
                break;
            case DEV_NET_DATA_FLOW_INFO:
                helper.handleNetDataInfo(msg);
                break;
            case DEV_CAM_4G_STATUS:
                helper.handle4gCameraStatusInfo(msg);
                break;
            case DEV_QUERY_FLOW_DETAIL:
                helper.handleQueryFlow(msg);
                break;
            case DEV_S3_BUCKET_AUTH:
                helper.handleS3AuthInfo(msg);
                break;
            case DEV_APP_GET_FILE_SIZE:
                helper.handleQueryStorageFileSize(msg);
                break;
            case DEV_GPS_GSENSOR_REFRESH:
                helper.handlerGpsAndGsensorRefresh(msg);
                break;
            case DEV_GET_SSID_PASSWORD:
                helper.handleQueryWifiSsidAndPassword(msg);
                break;
            case DEV_APP_GET_EVENT_NUM:
                helper.handleQueryEventNum(msg);
                break;
            case DEV_GET_SIM_STATE:
                helper.handleSimStateInfo(msg);
                break;
            case DEV_PAUSE_SIMCARD_STATE:
                helper.handleSimPauseState(msg);
                break;

            // 设备ETC
            case API_GetEtcTradeErrorLog:
                // The request for this API was packed by handleETCOBULogParams, but the reply is
                // parsed as a trade error code.
                helper.handleGetETCTradeErrorCode(msg);
                break;
            case API_GetEtcObuStatusInfo:
                helper.handleEtcObuStatusInfo(msg);
                break;
            case API_GetEtcingTagInfo:
                helper.handleETCTagInfo(msg);
                break;
            case API_GetEtcCardInfo:
                helper.handleETCCardInfo(msg);
                break;
            case API_GetEtcChargeInfo:
                // This reply goes to handleETCObu, while its request was built by
                // handleGetDevETCChargeInfo.
                helper.handleETCObu(msg);
                break;
            case DEV_SET_EtcSound:
                helper.handleETCSound(msg);
                break;
            case API_GetEtcChangeInfo:
                helper.handleETCChangeInfo(msg);
                break;
            case API_GetEtcIssueStatus:
                helper.handleGetETCIssueStatus(msg);
                break;
        }
    }

    @Override
    public void handleMailMsg(Device dev, Object cmd, JSONObject data) {
        // cmd must be a VYMailMsg, since another type throws ClassCastException and a null cmd
        // makes the enum switch throw NullPointerException. Mail types without a case are ignored.
        switch ((VYMailMsg) cmd) {
            case MSG_TopvdnStatus: // 正在分享
                helper.mailShareState(dev, data);
                break;
            case MSG_CallTopVdnMedia:// 呼叫请求
                helper.mailCallRequest(dev, data);
                break;
            case MSG_MMCWarning:// SD卡报警
                helper.mailSDcardWarn(dev, data);
                break;
            case MSG_RecordSizeWarning:// 录像空间不足
                // Unlike the other cases, this one does not pass the device, so the helper sees
                // only the payload.
                helper.mailRecordStore(data);
                break;
            case MSG_PowerDown:
                helper.mailCameraPowerOff(dev, data);
                break;
            case MSG_ButtonMatch:
                helper.mailCameraMatch(dev, data);
                break;
            case MSG_ButtonBattery:
                helper.mailCameraBtnBattery(dev, data);
                break;
            case MSG_CameraNeedUpdate:
                helper.mailUpdateStatusChange(dev, data);
                break;
            case MSG_SetRouterAuth:// 设置路由器结果
                helper.mailSetRouterRsp(dev, data);
                break;
            case MSG_UpdateFailed:
                helper.mailUpdateFailedRsp(dev, data);
                break;
            case MSG_RecordStatusChanged:// 录像状态改变（开启或关闭）
                helper.mailRecordStatusRsp(dev, data);
                break;
            case MSG_TrackInfoChanged:
                helper.mailTrackInfoRsp(dev, data);
                break;
            case MSG_EDogStatusChanged:
                helper.mailEDogStatusChanged(dev, data);
                break;
            case MSG_OtherWifiStateChanged:
                helper.mailDevOnlineChanged(dev, data);
                break;
            case MSG_BindWifiResult:
                helper.mailBindWifiResult(dev, data);
                break;
            case MSG_BindWifiBegin:
                helper.mailBindWifiBegin(dev, data);
                break;
            case MSG_ModuleState:
                helper.updateModuleState(dev, data);
                break;
            case MSG_RearCamStateChanged:
                helper.mailPostCamOnlineChanged(dev, data);
                break;
            case MSG_WiFi_To_Sta:
                helper.mailWifiChangeSta(dev, data);
                break;
            case MSG_4GStatusChange:
                helper.mail4GWorkingStatusChange(dev, data);
                break;
            case MSG_4GPlugStatus:
                helper.mail4gPlugStatusChange(dev, data);
                break;
            case MSG_CameraPreview:
                helper.mailPreviewFrontRearChange(dev, data);
                break;
            case MSG_CameraSuperDLoad:
                helper.mailCameraSuperDLoad(dev, data);
                break;
            case MSG_ContinuousRecState:
                // As the last case this needs no break, but a case added after it would also run
                // unless a break is added here.
                helper.mailContinuousRecording(dev, data);
        }
    }
}
