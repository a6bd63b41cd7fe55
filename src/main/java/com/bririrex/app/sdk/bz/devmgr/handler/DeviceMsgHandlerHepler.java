/*
 * Converts between device JSON messages and the in-memory Device model. Methods that take a
 * SendMsg, or start with pack, build request bodies as JSON strings; methods that take an RspMsg
 * copy a JsonRspMsg's jsonRstData into the Device carried by that message. The mail methods take
 * pushed JSON, and several wrap it in a new JsonRspMsg so they can reuse a response handler. Most
 * handlers save changes through devMgr.devDao and announce them with notifyMessage on devMgr,
 * alarmMgr or vodService. handleDevOnlineChange is the shared step that moves a device online or
 * offline, and both association handlers rely on it when they rebuild a parent's
 * associationdevList. rearPreviewOn is the only field the helper itself changes.
 */
package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCFailureInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.model.LogonInfo;
import com.bririrex.app.sdk.bz.devmgr.model.RemoteResStatis;
import com.bririrex.app.sdk.bz.devmgr.model.S3AuthInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.transport.model.Terminal;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMsgHandlerHepler {
    private static final String TAG = "DeviceMsgHandlerHepler";

    /**
     * Resolved once when the helper is constructed, so AppLib.getInstance() must already hold its
     * devMgr at that point. Most DAO writes and devMgr notifications below go through this
     * reference, though a few calls reach AppLib.getInstance().devMgr directly.
     */
    private DeviceService        devMgr      = AppLib.getInstance().devMgr;
    /**
     * Holds the last rear-preview state reported to mailPreviewFrontRearChange. It starts false
     * and is changed only there, so a repeated report of the same side sends no notification.
     * There is one value per helper, not one per device.
     */
    boolean rearPreviewOn;

    /** 计算剩余流量 **/
    private long calculateSpareFlow(Device dev) {
        // Remaining traffic is the sum of both volumes minus the sum of both used amounts. For
        // example, volumes 500 and 300 with usage 200 and 100 give 800 - 300 = 500; the result
        // goes negative once usage exceeds the volumes. mailShareState stores the result as
        // currentSpareDataFlow right after refreshing the two used fields from a push.
        long directTotal = dev.params.dataDirectVolume + dev.params.dataUnDirectVolume;
        long hasDirectUsed = dev.params.dataDirectUsed + dev.params.dataUnDirectUsed;
        return directTotal - hasDirectUsed;
    }
    private void doAfterFormat(Device dev) {
        // Discards what the app knows about the card's contents after a format: the cached
        // playback list, the thumbnails and, when the device uses the new statistics, the file
        // list and the file and image counts. eDogVersion is blanked and the device is saved.
        // mailSDcardWarn calls this for the device and for each hard-associated camera.
        AppLib.getInstance().liveMgr.cleanPlaybackList(dev);
        AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).clearThumb(true);
        if (dev.resStatis.isUseNewStatis) {
            dev.resStatis.playbackFiles.clear();
            dev.resStatis.playbackFileNum = dev.resStatis.iamgeNum = 0;
        }
        dev.eDogVersion = "";
        devMgr.devDao.update(dev);
    }

    private void handleDevOnlineChange(Device dev, boolean onLine) {
        VLog.v(TAG, "handleDevOnlineChange->");
        // Only a real change is acted on. If isOnLine already equals onLine nothing is touched, so
        // repeated reports of the same state write nothing and notify nobody. The new flag is set
        // before any work below, so a failure further down still leaves the device marked with the
        // new state.
        if (dev.isOnLine == onLine) {
            return;
        }
        dev.isOnLine = onLine;
        if (onLine) {// 新上线，需要更新设备的最新状态
            // A device for which isPostCamDev is true fetches its base info when it comes online.
            // Only a return of 0 marks it connected, but the device is saved, the parent is
            // notified and a playback list query starts either way.
            if (dev.isPostCamDev()) {
                boolean isFindNet = devMgr.getPostCamDevBaseInfo(dev) == 0;
                devMgr.devDao.update(dev);
                dev.isConnected = isFindNet;
                devMgr.notifyMessage(265220, dev.getParentDev());
                AppLib.getInstance().liveMgr.queryPlaybackList(dev);
            } else {
                int returnCode = 0;
                // Other devices first get their general type when model is null or empty. A
                // non-zero code from that step returns here without connecting, and the device
                // stays marked online.
                if (dev.model == null || dev.model.isEmpty()) {
                    returnCode = devMgr.initDevGeneralType(dev);
                    devMgr.devDao.update(dev);
                }
                if (returnCode != 0) {
                    return;
                }
                // Connects at the parent's loginLevel, so getParentDev() must be non-null for any
                // device that reaches this line.
                devMgr.connectDev(dev, dev.getParentDev().loginLevel, true, true, true);
            }
        } else {

            // Going offline only matters for a connected device. It is disconnected, saved and its
            // parent notified. If it was also the current operating device, associatDevSwitchDev
            // runs and a second notification names this device.
            if (dev.isConnected) {
                dev.isConnected = false;
                dev.disConnected();
                devMgr.devDao.update(dev);
                devMgr.notifyMessage(265220, dev.getParentDev());
                if (dev.getCurOprDev() == dev) {
                    dev.associatDevSwitchDev();
                    AppLib.getInstance().devMgr.notifyMessage(262145, dev);
                }
            }
        }
    }

    /** 更新从设备会话标识 **/
    private void updateSlaveDevSession(Device dev) {
        VLog.v(TAG, "updateSlaveDevSession");
        // Applies only to an associated device whose association parent is itself. The slave, when
        // present, is given the same session string, so master and slave hold one session value.
        if (dev == null || !dev.isAssociated() || !dev.isAssociaParentSelf()) {
            return;
        }
        Terminal salveDev = dev.getSlaveDev();
        VLog.v(TAG, "slaveDev = " + salveDev);
        if (salveDev != null) {
            salveDev.session = dev.session;
        }
    }

    protected String packLoginReq(SendMsg msgReq) {
        JSONObject json = new JSONObject();
        try {
            // msgReq.device must be a Device. Its stored user name, password and login level form
            // the body, with the phone IMEI as uid. A JSONException is only logged, so the
            // returned string may lack the fields after the failing put.
            json.put("user", ((Device) msgReq.device).userName);
            json.put("password", ((Device) msgReq.device).userPwd);
            json.put("level", ((Device) msgReq.device).loginLevel);
            json.put("uid", AppLib.getInstance().phoneMgr.getImei());
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    protected String packSyncTimeReq() {
        JSONObject json = new JSONObject();
        try {
            long nowPhoneTime = System.currentTimeMillis();
            // The date is the phone's current time, formatted as yyyyMMddHHmmss in the phone's
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            json.put("date", format.format(nowPhoneTime));
            json.put("imei", AppLib.getInstance().phoneMgr.getImei());

            TimeZone timeZone = TimeZone.getDefault();
            // getRawOffset ignores daylight saving, so time_zone is the standard offset in
            // seconds. For example, 28800000 ms becomes 28800, and zones west of UTC give negative
            // values.
            int mSecondOffset = timeZone.getRawOffset();
            int second = mSecondOffset / 1000;
            json.put("time_zone", second);
            json.put("format", DateFormateConstant.getFull());
            json.put("lang", LanguageMgr.getAppLanStr());
            // 指定版本发送是否支持不连续录制
            if (GlobalConfig.isVolvoPekSunnyVersion()) {
                json.put("support_discontinuous",
                         (LanguageMgr.isSupportDiscontinuousLanguage() ? 1 : 0));
            }

        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    protected Device handleDevInfoRsp(RspMsg rspMsg) {
        // Fills the Device from a device-info response and returns that same Device; a non-JSON
        // response returns it unchanged. Missing text fields become empty strings through
        // optString, btnver defaults to 1, and the e-dog model and version have fixed defaults.
        Device device = (Device) rspMsg.device;
        DeviceParamInfo pamars = device.params;
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            device.deviceName = jsonRsp.optString("nickname");
            device.model = jsonRsp.optString("model");
            device.version = jsonRsp.optString("version");
            device.btnVersion = jsonRsp.optInt("btnver", 1); // 按钮电量版本
            device.orderNum = jsonRsp.optString("ordernum");
            device.eDogModel = jsonRsp.optString("edog_model", "e-dog_vYou_e1");
            device.eDogVersion = jsonRsp.optString("edog_version", "v0.0.0.0");
            device.eDogStatus = jsonRsp.optInt("edog_status");
            device.sn = jsonRsp.optString("sn");

            // Thumbnail support is re-evaluated only once a version string is known, so an empty
            // version leaves isSupportThumb as it was.
            if (!StringUtils.isEmpty(device.version)) {
                device.capacity.isSupportThumb = FeatureSupportChecker.isSupportThumb(device);
            }
            device.devUuid = jsonRsp.optString("uuid"); // 设备唯一标识
            device.deviceCID = jsonRsp.optString("cid");// 云cid
            // The VOD-side device copies the cloud id and uuid just read, so both objects carry
            // the same identifiers.
            device.vodRelativeDev.deviceCId = device.deviceCID;
            device.vodRelativeDev.devUuid = device.devUuid;

            device.isLegal = true;
            device.bindedPhoneFlag = jsonRsp.optString("default_user");
            device.runTime = jsonRsp.optInt("totalruntime");
            // Devices for which VerConstant.isLowerDdpCamV3 is true always get updateStatus 0. All
            // others take is_neeed_update, or -1 when it is absent.
            if (VerConstant.isLowerDdpCamV3(device)) {
                device.updateStatus = 0;
            } else {
                device.updateStatus = jsonRsp.optInt("is_neeed_update", -1);
            }
            // 遥控器电量
            pamars.btnBattery = jsonRsp.optInt("button_battery");
            pamars.sdCapacity = jsonRsp.optInt("sdcapacity");
            pamars.sdSpare = jsonRsp.optInt("sdspare");
            // 额外存储卡容量
            pamars.ext_sdCapacity = jsonRsp.optInt("ext_sdcapacity");
            pamars.ext_sdSpare = jsonRsp.optInt("ext_sdspare");

            pamars.hbBitrate = jsonRsp.optInt("hbbitrate");
            pamars.hsBitrate = jsonRsp.optInt("hsbitrate");
            pamars.mbBitrate = jsonRsp.optInt("mbbitrate");
            pamars.msBitrate = jsonRsp.optInt("msbitrate");
            pamars.lbBitrate = jsonRsp.optInt("lbbitrate");
            pamars.lsBitrate = jsonRsp.optInt("lsbitrate");
            // 后拍码率
            pamars.rbBitrate = jsonRsp.optInt("rbbitrate");
            // 后拍子码流
            pamars.rsBitrate = jsonRsp.optInt("rsbitrate");

            // 预览编码类型
            pamars.previewEncType = jsonRsp.optInt("preview_enc_type", 0);

            // 根据存储卡容量更新存储卡状态
            if (pamars.sdCapacity == 0) {
                // sdcapacity sets the card state. A value of 0, which includes an absent field,
                // gives state 2 and sends Alarm(1) under 327937. A value of -1 gives state 3,
                // resets the capacity to 0 and sends Alarm(1) under 327938. A positive value
                // clears the storage alarms and sets state 0, but only when isSdcardStatsOK() was
                // false, so a card already reported as fine triggers nothing.
                device.sdcardState = 2;
                AppLib.getInstance().alarmMgr.notifyMessage(327937,
                                                            new Alarm(1));
            } else if (pamars.sdCapacity == -1) {
                device.sdcardState = 3;
                pamars.sdCapacity = 0;
                AppLib.getInstance().alarmMgr.notifyMessage(327938,
                                                            new Alarm(1));
            } else if (pamars.sdCapacity > 0 && !device.isSdcardStatsOK()) {
                device.sdcardState = 0;

                AppLib.getInstance().alarmMgr.cleanWarnByModeKey(AlarmService.MODE_KEY_DEV_STORAGE);
                AppLib.getInstance().alarmMgr.notifyMessage(327936,
                                                            Boolean.TRUE);
            }
        }
        return device;
    }

    // 获取设备模块状态
    protected void handleModuleStateRsp(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            // The whole response object goes to updateModuleState, which stores it as a string and
            // saves only the module state.
            updateModuleState((Device) rspMsg.device, jsonRsp);
        }
    }

    /** 获取设备生产厂商信息+设备类型+设备型号 **/
    protected Device handleDevTypeRsp(RspMsg rspMsg) {
        Device device = (Device) rspMsg.device;
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            // Only the identity fields are overwritten: manufacturer, type, model and p2p uuid. A
            // missing type becomes 0 and missing strings become empty. A non-JSON response returns
            // the Device untouched, and nothing is saved here.
            device.mfgr = jsonRsp.optString("mfr");
            device.devType = jsonRsp.optInt("type");
            device.model = jsonRsp.optString("model");
            device.p2pUuid = jsonRsp.optString("p2p_uuid");
        }
        return device;
    }

    protected void handleHardAssocInfo(RspMsg rspMsg) {
        Device rspDev = (Device) rspMsg.device;
        // Ignored unless the device is hard-associated.
        if (rspDev.associationType != Device.ASSOCIATION_TYPE_HARD) {
            return;
        }

        DeviceParamInfo pamars = rspDev.params;
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            String macAddr = jsonRsp.optString("macaddr");
            // An empty or absent macaddr returns before any field is written, so a response
            // without it cannot blank the stored identity. Otherwise name, model, version, order
            // number, MAC (also copied to bssid), uuid and the eight bitrates are replaced.
            // Nothing is saved here.
            if (StringUtils.isEmpty(macAddr)) {
                VLog.v(TAG, "macaddr = null");
                return;
            }
            rspDev.deviceName = jsonRsp.optString("nickname");
            rspDev.model = jsonRsp.optString("model");
            rspDev.version = jsonRsp.optString("version");
            rspDev.orderNum = jsonRsp.optString("ordernum");
            rspDev.bssid = rspDev.macAddr = jsonRsp.optString("macaddr");
            rspDev.devUuid = jsonRsp.optString("uuid");

            pamars.hbBitrate = jsonRsp.optInt("hbbitrate");
            pamars.hsBitrate = jsonRsp.optInt("hsbitrate");
            pamars.mbBitrate = jsonRsp.optInt("mbbitrate");
            pamars.msBitrate = jsonRsp.optInt("msbitrate");
            pamars.lbBitrate = jsonRsp.optInt("lbbitrate");
            pamars.lsBitrate = jsonRsp.optInt("lsbitrate");
            // 后拍码率
            pamars.rbBitrate = jsonRsp.optInt("rbbitrate");
            // 后拍子码流
            pamars.rsBitrate = jsonRsp.optInt("rsbitrate");
        }
    }

    /** 获取设备会话ID **/
    protected Device handleSessionIdRsp(RspMsg rspMsg) {
        Device device = (Device) rspMsg.device;
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            // acSessionId replaces the session, or an empty string when it is missing.
            // updateSlaveDevSession then copies it to the slave camera. A non-JSON response leaves
            // both unchanged.
            device.session = jsonRsp.optString("acSessionId");
            // 更新从设备会话标识
            updateSlaveDevSession(device);
        }
        return device;
    }

    protected String packWifiConfig(WifiHandler.VWifi wifi) {
        JSONObject json = new JSONObject();
        try {
            // The SSID and password of the given VWifi are sent under the keys name and passwd.
            json.put("name", wifi.SSID);
            json.put("passwd", wifi.wifiPwd);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 处理4g相机工作状态 **/
    public void handle4gCameraStatusInfo(RspMsg rspMsg) {
        // 设置相机有4g工作状态,如：录像中，服务忙 ...
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device device = (Device) rspMsg.device;
            // camstatues is written to both workingStatus and the VOD device status, so the two
            // stay equal. mqttstatus defaults to 1 when missing, and the device is saved on every
            // call. mail4GWorkingStatusChange reuses this handler by wrapping pushed JSON.
            int status = jsonRsp.optInt("camstatues");
            device.workingStatus = status;
            device.vodRelativeDev.status = status;
            device.vodRelativeDev.mqttStatus =
                    jsonRsp.optInt("mqttstatus", 1);
            devMgr.devDao.update(device);
        }
    }

    /** 处理4g模块工作状态 **/
    public void handle4gMoudleStatusChange(RspMsg rspMsg) {
        // 设置4g模块工作状态,如：禁用 ..
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device device = (Device) rspMsg.device;
            // plugstatus defaults to 1 when absent, and the device is saved.
            // mail4gPlugStatusChange reaches this handler through a wrapped push.
            device.simCardParamInfo.plugstatus = jsonRsp.optInt("plugstatus", 1);
            devMgr.devDao.update(device);
        }
    }

    /** 处理设备停车事件列表 **/
    public void handleDevParkingEventList(RspMsg rspMsg) {
        // A missing event array throws JSONException, which is caught and logged, so no push
        // message is built and nothing is notified. Each event becomes a VPushMsg handed to
        // VPushService with false as the second argument. Type 0x0E takes its creation time from
        // the device's yyyyMMddHHmmss string.
        if (rspMsg != null && rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device device = (Device) rspMsg.device;
            try {
                JSONArray eventArray = jsonRsp.getJSONArray("event");
                List<VPushMsg> pushList = new ArrayList<>();
                for (int i = 0; i < eventArray.length(); i++) {
                    JSONObject eventObj = eventArray.getJSONObject(i);
                    int eventType = eventObj.optInt("type");
                    VPushMsg pushMsg = new VPushMsg();
                    if (eventType == 0x0E) {
                        pushMsg.msgType = 7;
                        long eventTime = TimeUtils.getComeTimeFromStr(eventObj.optString(
                                              "time"),
                                          "yyyyMMddHHmmss"); // 设备时间转毫秒
                        pushMsg.msgCreatTime = eventTime;
                        VPushService.getInstance().onPushMsgArrive(pushMsg, false);
                    } else if (eventType == 0x0D) {// 停车图片事件
                        // A parking picture message takes its creation time from the phone's
                        // clock. The device's event time goes into the extend JSON in
                        // milliseconds, along with the coordinates, the file name, parkingtype 1
                        // and the camera bssid.
                        pushMsg.msgType = 4;
                        // 停车图片推送无时间字段
                        pushMsg.msgCreatTime = System.currentTimeMillis();
                        // 输出停车推送额外信息
                        JSONObject extendObj = new JSONObject();
                        // 纬度
                        extendObj.put("latitude",
                                      eventObj.optDouble(
                                          "latitude"));
                        // 经度
                        extendObj.put("longitude",
                                      eventObj.optDouble(
                                          "longitude"));
                        // 停车时间
                        long eventTime = TimeUtils.getComeTimeFromStr(eventObj.optString(
                                              "time"),
                                          "yyyyMMddHHmmss"); // 设备时间转毫秒
                        extendObj.put("time", eventTime);
                        String fileName = eventObj.optString(
                                              "name");
                        // 停车事件文件名
                        extendObj.put("picName", fileName);
                        // 停车类型 1:停车图片事件
                        extendObj.put("parkingtype", 1);
                        // 停车推送关联的相机BSSID
                        extendObj.put("devbssid", device.bssid);
                        pushMsg.extend = extendObj.toString();
                        VPushService.getInstance().onPushMsgArrive(pushMsg, false);
                        // 下载停车图片
                        if ((Device) rspMsg.device != null && AppLib.getInstance().phoneMgr.netMgr
                            .isCameraWifiConnected((Device) rspMsg.device)) {
                            devMgr.downParkingEventPic((Device) rspMsg.device, fileName);
                        }
                    }
                    pushList.add(pushMsg);
                }
                // All messages collected from the response go out in a single notification, and
                // only when the list is not empty.
                if (pushList.size() > 0) {
                    devMgr.notifyMessage(917511, pushList);
                }
            }
            catch (JSONException e) {
                VLog.e(TAG, e.getMessage().toString());
            }
        }
    }

    /**
     * 处理获取ETC卡片信息消息
     */
    public void handleETCCardInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // card and type arrive as strings and are converted with Integer.valueOf. An absent
            // field, for which optString gives an empty string, or a non-numeric one throws
            // NumberFormatException out of this method before the later fields are set. balance is
            // kept as text and is replaced only when non-empty.
            ETCInfo etcInfo = dev.mETCInfo;
            etcInfo.setCard(Integer.valueOf(jsonRsp.optString("card")));
            etcInfo.setType(Integer.valueOf(jsonRsp.optString("type")));
            if (!StringUtils.isEmpty(jsonRsp.optString("balance"))) {
                etcInfo.setBalance(
                    jsonRsp.optString("balance"));
            }
        }

    }

    /**
     * 处理储值卡交易信息消息
     */
    public void handleETCChangeInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            // Records are appended to the list already held in ETCInfo, so successive pages
            // accumulate; nothing here clears the list.
            List<ETCChangeInfo> changeInfos = etcInfo.mETCChangeInfoList;
            if (rspMsg instanceof JsonRspMsg) {
                JSONArray array = jsonRsp.optJSONArray("data");
                int length = array == null ? 0 : array.length();
                // num counts pages. It is incremented for every response, then set to -1 when the
                // page is shorter than the page size: 10 for the models matched by isModelsMatch,
                // 20 otherwise. With size 20, a page of 20 records raises num by one, a page of 7
                // sets it to -1, and an empty or missing data array sets -1 and returns.
                etcInfo.setNum(etcInfo.getNum() + 1);
                int perNum = (VerConstant.isModelsMatch(dev, "VOLVO D317",
                                                        "VOLVO D317G",
                                                        "VOLVO D317G2",
                                                        "VOLVO D317B2") ? 10 : 20);
                if (length < perNum) {
                    etcInfo.setNum(-1);
                }

                if (length <= 0) {
                    return;
                }

                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    ETCChangeInfo info = new ETCChangeInfo();
                    info.setTime(obj.optString("time"));
                    info.setStation(obj.optInt("station"));
                    info.setCardNum(obj.optString("cardnum"));
                    info.setCarType(obj.optInt("cartype"));
                    info.setCarTag(obj.optString("cartag"));
                    info.setCost(obj.optDouble("cost"));
                    changeInfos.add(info);
                }
            }
        }
    }

    /** 处理获取etc-obu日志消息打包 */
    public String handleETCOBULogParams(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj is placed under index unchanged, whatever its type.
            json.put("index", sendMsg.paramObj);
        }
        catch (JSONException e) {
            VLog.e(TAG, "handleETCOBULogParams", e);
        }
        return json.toString();
    }

    /**
     * 处理etc-obu
     */
    public void handleETCObu(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            // The OBU identity strings are replaced, each becoming empty when absent. When
            // ETCInfo.isApplyTestData() is true, fixed type, card and balance values then override
            // whatever handleETCCardInfo stored.
            etcInfo.setMacId(jsonRsp.optString("macid"));
            etcInfo.setSn(jsonRsp.optString("sn"));
            etcInfo.setVersion(jsonRsp.optString("version"));
            etcInfo.setHardwareVersion(jsonRsp.optString("hardver"));
            etcInfo.setSdkVersion(jsonRsp.optString("sdkver"));

            // 使用ETC调试数据
            if (ETCInfo.isApplyTestData()) {
                etcInfo.setType(2);
                etcInfo.setCard(2);
                etcInfo.setBalance("1000.0" + "元");
            }
        }
    }

    public void handleETCSound(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            // sound is read as a string and converted with Integer.valueOf, so an empty or
            // non-numeric value throws NumberFormatException. This overload reads a response; the
            // SendMsg overload below packs a request.
            etcInfo.setSound(Integer.valueOf(jsonRsp.optString("sound")));
        }

    }

    /**
     * 处理ETC标签
     */
    public void handleETCTagInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            // tag follows the same conversion rule: an absent or non-numeric value throws
            // NumberFormatException before setTag runs.
            etcInfo.setTag(Integer.valueOf(jsonRsp.optString("tag")));
        }
    }

    /**
     * 处理etc-obu状态变化的推送
     */
    public void handleEtcObuStatusInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device device = (Device) rspMsg.device;
            jsonRsp.optInt("bt_status");
            jsonRsp.optInt("etc_status");
            // Of this push's status fields only remove_status is kept, stored through setTag. This
            // handler and handleETCTagInfo therefore write the same ETCInfo value; an absent field
            // gives 0.
            int pullStatus = jsonRsp.optInt("remove_status");
            jsonRsp.optInt("card_status");
            jsonRsp.optInt("power_status");
            device.mETCInfo.setTag(pullStatus);
        }
    }

    /**
     * 处理etc获取圈存信息
     **/
    public String handleGetDevETCChargeInfo(SendMsg sendMsg) {
        // paramObj must be a non-null Integer; anything else fails the cast or the unboxing before
        // any JSON is built.
        int pageIndex = (Integer) sendMsg.paramObj;
        JSONObject json = new JSONObject();
        try {
            json.put("page", pageIndex);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 获取ETC发行状态 **/
    public void handleGetETCIssueStatus(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            // issue_status goes through Integer.parseInt, so an absent value, which is an empty
            // string, throws NumberFormatException.
            etcInfo.setIssueStatus(
                Integer.parseInt(jsonRsp.optString("issue_status")));
        }
    }

    /** 获取ETC交易失败码 **/
    public void handleGetETCTradeErrorCode(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            ETCInfo etcInfo = dev.mETCInfo;
            List<ETCFailureInfo> failureInfos = etcInfo.mETCTradeFailCodeList;
            JSONArray array = jsonRsp.optJSONArray("trade_error_code");
            // A missing or empty trade_error_code array leaves mETCTradeFailCodeList untouched.
            if (array == null) {
                return;
            }
            int length = array.length();
            if (length <= 0) {
                return;
            }
            /** 倒序处理数据 **/
            for (int i = length - 1; i >= 0; i--) {
                // The loop runs from the last index to the first, so entries are appended in
                // reverse response order. For example, codes A, B, C are added as C, B, A after
                // whatever the list already holds. A bad element is logged with its index and
                // skipped, and the loop continues with the next one.
                try {
                    JSONObject obj = array.getJSONObject(i);
                    ETCFailureInfo info = new ETCFailureInfo(
                        obj.optString("date"),
                        obj.optInt("code"));
                    failureInfos.add(info);
                }
                catch (Exception e) {
                    VLog.e(TAG, "handleGetETCTradeErrorCode index=" + i + ":" + e);
                }
            }
        }
    }

    /** 查看SIM卡使用状态 **/
    public String handleGetSimState(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // The request always carries from 0 and ignores sendMsg.
            json.put("from", 0);
        }
        catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    /**
     * 获取设备登录信息详情
     */
    public String handleLogonInfoDetail(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // 请求6条设备登录信息记录
            json.put("num", 6);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /**
     * 解析登录详细信息请求响应
     */
    public Object handleLogonInfoReq(RspMsg rspMsg) {
        // Always returns a list, never null. The list is empty for a non-JSON response or an empty
        // info array. Any exception, including a missing info array, ends parsing silently and
        // returns the entries read so far. More than 6 entries are still accepted.
        List<LogonInfo> logonInfoList = new ArrayList<LogonInfo>(6);
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            try {
                JSONArray infoArray = jsonRsp.getJSONArray("info");
                int infoNum = infoArray.length();
                if (infoNum <= 0) {
                    return logonInfoList;
                }
                JSONObject infoObj;
                LogonInfo logoInfo;
                for (int i = 0; i < infoNum; i++) {
                    infoObj = infoArray.getJSONObject(i);
                    logoInfo = new LogonInfo();
                    logoInfo.devName = infoObj.optString("device_name");
                    logoInfo.imei = infoObj.optString("imei");
                    logoInfo.logonTime = infoObj.optString("logon_time");
                    logoInfo.logonPostion = infoObj.optString("postion");
                    logonInfoList.add(logoInfo);
                }
            }
            catch (Exception e) {
            }
        }
        return logonInfoList;
    }

    public String handleMD5Code(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be an UpdateInfo. Only the file name is sent, not its path, together
            // with the whole-file md5. handlePartMD5Code does the same for the partial file path
            // and its md5.
            UpdateInfo updInfo = (UpdateInfo) sendMsg.paramObj;
            json.put("filename", FileUtils.getFileName(updInfo.localFilePath));
            json.put("md5", updInfo.md5Code);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 获取网络设置的流量信息 **/
    public void handleNetDataInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // Stores the network type and the four traffic figures that calculateSpareFlow later
            // combines. Absent fields become 0, and the device is saved.
            dev.capacity.networkType = jsonRsp
                .optInt("nettype");
            dev.params.dataUnDirectVolume = jsonRsp
                .optInt("totalfreetraffic");
            dev.params.dataUnDirectUsed = jsonRsp
                .optInt("usedfreetraffic");
            dev.params.dataDirectVolume = jsonRsp
                .optInt("totaldirtraffic");
            dev.params.dataDirectUsed = jsonRsp
                .optInt("useddirtraffic");
            devMgr.devDao.update(dev);
        }
    }

    public String handlePartMD5Code(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            UpdateInfo updInfo = (UpdateInfo) sendMsg.paramObj;
            json.put("filename", FileUtils.getFileName(updInfo.localPartFilePath));
            json.put("md5", updInfo.md5PartCode);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 给服务器设置sim卡暂停状态 **/
    public String handlePauseSimcardState(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        Device dev = (Device) sendMsg.device;
        try {
            // The time is kept in seconds, for example 1234567 ms gives 1234. It is stored only in
            // tempModifyDate; handleSimPauseState copies it to lastModifyDate when the response
            // arrives. This pack must therefore run before that handler, or the stored date will
            // not match the one sent.
            dev.simCardParamInfo.tempModifyDate =
                System.currentTimeMillis() / 1000;
            json.put("state",
                "DEACTIVATED_NAME");
            json.put("date", "" + dev.simCardParamInfo.tempModifyDate);
            json.put("assistantflag",
                4);
        }
        catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    // 设置设备端保存手机的IMEI
    public String handlePhoneImei(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        JSONArray intArray = new JSONArray();
        JSONArray strArray = new JSONArray();
        try {

            // paramObj must be a String, sent as the default_user string parameter. int_params is
            // present but empty, in the same two-array layout that handleSaveCameraParam builds.
            strArray.put(
                JsonUtils.createStringGeneralObj("default_user",
                                                 (String) sendMsg.paramObj));

            json.put("int_params", intArray);
            json.put("string_params", strArray);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 获取设备多个参数 **/
    public String handleQueryCameraParam(SendMsg sendMsg) {
        // paramObj must be a String array of parameter keys, which JsonUtils.packGeneralKey turns
        // into the request body.
        return JsonUtils.packGeneralKey((String[]) sendMsg.paramObj);
    }

    public void handleQueryEventNum(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // getInt throws when num is absent or not numeric. The exception is logged, and
            // iamgeNum keeps its previous value.
            try {
                // 图片事件
                dev.resStatis.iamgeNum = jsonRsp.getInt(
                    "num");
            }
            catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    /** 获取sim卡流量 **/
    public void handleQueryFlow(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // getLong and getDouble throw on a missing or non-numeric field, which ends the reads
            // there. Fields already read keep their new values, while later ones and planStatus
            // keep their old ones. The device is saved either way. planStatus defaults to 2 when
            // absent.
            try {
                // 总流量
                dev.simCardParamInfo.dataTotalTraffic = jsonRsp
                    .getLong("totalFlow");
                // 已使用流量
                dev.simCardParamInfo.dataUsedTraffic = jsonRsp
                    .getLong("usedFlow");
                // 剩余流量
                dev.simCardParamInfo.dataRemainTraffic = jsonRsp
                    .getLong("remainFlow");
                // 当月使用流量：
                dev.simCardParamInfo.dataUsedThisMonth = jsonRsp
                    .getDouble("usedMonth");

                dev.simCardParamInfo.planStatus = jsonRsp.optInt("planStatus", 2);
                VLog.d(TAG,
                       "rspMsg.device.simCardParamInfo:" + dev.simCardParamInfo.toString());
            }
            catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
            devMgr.devDao.update(dev);
        }
    }

    /** 获取设备运行时间 */
    public String handleQueryRunTime(SendMsg sendMsg) {
        // Asks for the single key system_run_time in the general-key format; handleQueryRunTimeRes
        // reads the reply.
        return JsonUtils
            .packGeneralKey(
                new String[] { "system_run_time" });
    }

    /** 处理设备运行时间，并计算启动时间 */
    public void handleQueryRunTimeRes(RspMsg rspMsg) {
        // Casts without checking, so the response must be a JsonRspMsg. unpackGeneralRes2Comm
        // first converts the general-result layout so that system_run_time can be read as a plain
        // key.
        JSONObject jsonRsp = ((JsonRspMsg) rspMsg).jsonRstData;
        // 从json返回数据中，获取参数值到参数集合中共享表中
        jsonRsp = JsonUtils.unpackGeneralRes2Comm(jsonRsp);
        Device dev = (Device) rspMsg.device;
        // Boot time is the phone's current time minus the run time in seconds times 1000. For
        // example, a run time of 120 places devBootTime 120000 ms before now; a missing value
        // gives 0 and so the current time. Nothing is saved.
        DeviceParamInfo pinfo = dev.params;
        // 设备已经开启的时间值
        pinfo.devRunTime = jsonRsp.optInt("system_run_time");
        // 计算出该终端的启动时间=当前手机时间-已经开启时间
        pinfo.devBootTime = System.currentTimeMillis() - pinfo.devRunTime * 1000;
    }

    public void handleQueryStorageFileSize(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // Sizes arrive in KB and are stored in bytes, for example video 300 becomes 307200. A
            // missing video field throws before photo is read, leaving both old values in place.
            try {
                // 视频文件平均大小(KB转Byte存储)
                dev.resStatis.singleVideoSize = jsonRsp.getLong(
                    "video") * 1024;
                dev.resStatis.singleImageSize = jsonRsp.getLong(
                    "photo") * 1024;
            }
            catch (JSONException e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    public void handleQueryTrackInfo(RspMsg rspMsg) {
        // Casts without checking, so the response must be a JsonRspMsg. avgSpeed is avg_speed
        // times 3600 in long arithmetic, for example 5 gives 18000. mailTrackInfoRsp applies the
        // same rule to pushed data. The notification carries no device.
        JSONObject jsonRsp = ((JsonRspMsg) rspMsg).jsonRstData;
        Device dev = (Device) rspMsg.device;
        dev.avgSpeed = 3600L * jsonRsp.optInt("avg_speed");
        dev.totalTime = jsonRsp.optLong("total_time");
        dev.totalMileage = jsonRsp.optLong("total_mileage");
        devMgr.notifyMessage(265217, null);
    }

    /** 查询设备wifi的账号密码 **/
    public void handleQueryWifiSsidAndPassword(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            try {
                // optString returns an empty string for a missing key, so an absent bssid is
                // stored as an empty string. The bssid is lowercased before it is stored.
                dev.thirdDeviceSsid = jsonRsp
                    .optString("username");
                dev.thirdDevicePwd = jsonRsp
                    .optString("password");
                dev.thirdDeviceBssid = jsonRsp
                    .optString("bssid").toLowerCase();
            }
            catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
    }

    /** 给服务器回调请求 **/
    public String handleResponeCallRequest(SendMsg sendMsg) {
        // paramObj must already be the finished request body as a String; it is returned as is.
        return (String) sendMsg.paramObj;
    }

    /** 处理路由器授权状态查询的响应 */
    public void handleRouterStatus(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            try {
                // Only isauth_valid equal to 1 counts as valid. Any other value, including an
                // absent field read as 0, sets false.
                int status = jsonRsp
                    .optInt("isauth_valid");
                ((Device) rspMsg.device).isRouterAuthVaild = status == 1;
            }
            catch (Exception e) {
            }
        }
    }

    /**  处理获取S3授权相关信息 获取存储服务器信息 **/
    public void handleS3AuthInfo(RspMsg rspMsg) {
        // A new S3AuthInfo is attached to rspMsg.cusObj on every call, even for a non-JSON
        // response, in which case its fields keep their defaults. The result is left in cusObj,
        // not in the Device.
        S3AuthInfo s3Info = new S3AuthInfo();
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            try {
                s3Info.bucket = jsonRsp.optString("bucket");
                s3Info.accessKey = jsonRsp.optString("access_key");
                s3Info.secretAccessKey = jsonRsp
                    .optString("secret_access_key");
                s3Info.syncTime = jsonRsp.optString("sync_time");
                s3Info.syncTimeZone = jsonRsp.optInt("time_zone");
                s3Info.syncTimeZoneId = jsonRsp
                    .optString("time_zone_id");
            }
            catch (Exception e) {
            }
        }
        rspMsg.cusObj = s3Info;
    }

    /** 设置相机授权到存储网站 **/
    public String handleS3AuthSet(SendMsg sendMsg) {
        // paramObj must be an S3AuthInfo. Its six fields go out under the same keys that
        // handleS3AuthInfo reads back.
        S3AuthInfo s3Info = (S3AuthInfo) sendMsg.paramObj;
        JSONObject json = new JSONObject();
        try {
            json.put("bucket", s3Info.bucket);
            json.put("access_key", s3Info.accessKey);
            json.put("secret_access_key",
                s3Info.secretAccessKey);
            json.put("sync_time", s3Info.syncTime);
            json.put("time_zone", s3Info.syncTimeZone);
            json.put("time_zone_id", s3Info.syncTimeZoneId);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 保存参数到camera设备相关接口打包 **/
    public String handleSaveCameraParam(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        JSONArray intArray = new JSONArray();
        JSONArray strArray = new JSONArray();
        try {
            // The two arrays are put into json before they are filled. JSONObject keeps a
            // reference to each array, so entries added afterwards still appear in the output.
            // Every intParam entry becomes an int general object and every strParam entry a string
            // one. A JSONException is dropped without logging.
            json.put("int_params", intArray);
            json.put("string_params", strArray);
            GeneralParam param = (GeneralParam) sendMsg.paramObj;
            for (String fieldKey : param.intParam.keySet()) {
                intArray.put(JsonUtils.createIntGeneralObj(fieldKey,
                                                           param.intParam
                                                                   .get(fieldKey).intValue()));
            }
            for (String fieldKey : param.strParam.keySet()) {
                strArray.put(JsonUtils
                    .createStringGeneralObj(fieldKey,
                                            param.strParam.get(fieldKey)));
            }
        }
        catch (JSONException e) {
        }
        return json.toString();
    }

    /** 发送登录详细信息请求 **/
    public String handleSendLogonInfo(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be a LogonInfo. The keys, including postion, are the ones
            // handleLogonInfoReq parses.
            LogonInfo info = (LogonInfo) sendMsg.paramObj;
            json.put("device_name", info.devName);
            json.put("imei", info.imei);
            json.put("logon_time", info.logonTime);
            json.put("postion", info.logonPostion);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    /** 给设备服务器发送设置sim卡生命周期 **/
    public String handleSetDevSimState(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        Device dev = (Device) sendMsg.device;
        try {
            // Sends the stored sim life state, lastModifyDate as a decimal string and
            // assistantflag from the device's SimCardParamInfo.
            json.put("state",
                dev.simCardParamInfo.lifeState);
            json.put("date", "" + dev.simCardParamInfo.lastModifyDate);
            json.put("assistantflag", dev.simCardParamInfo.assistantflag);
        }
        catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    public String handleSetDevUuid(SendMsg sendMsg) {
        String devUuid = (String) sendMsg.paramObj;
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", devUuid);
            // matchid is the phone's current hour and day of month in the pattern HHdd. For
            // example, hour 14 on day 5 gives 1405.
            json.put("matchid",
                     (new SimpleDateFormat("HHdd")).format(new Date()));
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handleSimPauseState(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            // Any JSON response is taken as acceptance of the pause. The local sim info gets the
            // same state and assistant flag that handlePauseSimcardState sent, the time stamped
            // then becomes lastModifyDate, and the device is saved.
            Device dev = (Device) rspMsg.device;
            SimCardParamInfo simInfo = dev.simCardParamInfo;
            simInfo.lifeState = "DEACTIVATED_NAME";
            simInfo.assistantflag =
                4;
            simInfo.lastModifyDate = simInfo.tempModifyDate;
            devMgr.devDao.update(dev);
        }
    }

    /** 查询设备sim卡使用情况， 在使用/不在使用情况 **/
    public void handleSimStateInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // supportsimcard defaults to 0 when absent, and that value gates the date comparison
            // below.
            dev.simCardParamInfo.simSupport = jsonRsp
                .optInt("supportsimcard");
            String lastModifyDateStr =
                jsonRsp.optString("date");
            // The date must parse as a number. An empty value, or one starting with 0. or -0.,
            // becomes 0, so 0.75 and -0.2 both count as 0, while 1700.9 is truncated to 1700 by
            // the cast below.
            if (StringUtils.isEmpty(lastModifyDateStr)) {
                lastModifyDateStr = "0";
            } else if (lastModifyDateStr.startsWith("0.")
                    || lastModifyDateStr.startsWith("-0.")) {
                lastModifyDateStr = "0";
            }
            String simCcid =
                jsonRsp.optString("simccid");
            // The sim fields are replaced when the device supports a SIM card and the reported
            // date is not older than lastModifyDate, or when a non-empty simccid differs from the
            // stored one. For example, a stored date of 100 and a reported 90 with the same ccid
            // keep the old state, while a new ccid replaces it whatever the date.
            if ((dev.simCardParamInfo.simSupport == 1
                    && ((long) (Double.parseDouble(lastModifyDateStr)) >= dev.simCardParamInfo.lastModifyDate))
                    || (!StringUtils.isEmpty(simCcid)
                            && !simCcid.equals(dev.simCardParamInfo.simCcid))) {

                dev.simCardParamInfo.lifeState = jsonRsp
                    .optString("state");
                dev.simCardParamInfo.lastModifyDate = (long) (Double
                    .parseDouble(lastModifyDateStr));
                dev.simCardParamInfo.simCcid = jsonRsp
                    .optString("simccid");

                dev.simCardParamInfo.assistantflag = jsonRsp
                    .optInt("assistantflag");
                dev.simCardParamInfo.simNetworkState = jsonRsp
                    .optInt("simnetwork");
                dev.simCardParamInfo.assistantflag = jsonRsp
                    .optInt("assistantflag");
                dev.simCardParamInfo.simCardType = jsonRsp
                    .optInt("category", 1);
                dev.simCardParamInfo.plugstatus = jsonRsp
                    .optInt("plugstatus", 1);
                // 推送到界面是否需要进入激活流程

                if (dev.simCardParamInfo.isNeedSimEnableTip()) {
                    // The enable tip is posted only when isNeedSimEnableTip holds after the
                    // update.
                    devMgr.notifyMessage(17825809, dev);
                }
            }
            VLog.d(TAG,
                   "rspMsg.device.simCardParamInfo:" + dev.simCardParamInfo.toString());
            // The device is saved even when the condition above left every sim field unchanged.
            devMgr.devDao.update(dev);
        }

    }

    public String handleStopDownload(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be a non-null Integer, sent as type.
            int type = (Integer) sendMsg.paramObj;
            json.put("type", type);

        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public String handleSuperDownload(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be a non-null Boolean, sent as the text on or off.
            boolean isOK = (Boolean) sendMsg.paramObj;
            json.put("switch", (isOK ? "on" : "off"));
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handleSyncDateInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            Device dev = (Device) rspMsg.device;
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            // Only a flag of 1 has an effect, setting showDiscontinuousRecordingTip. A 0 or
            // missing flag leaves an earlier true in place.
            int tipDiscontinuous = jsonRsp.optInt("tip_discontinuous_recording", 0);
            if (tipDiscontinuous == 1) {
                dev.showDiscontinuousRecordingTip = true;
            }
        }
    }

    public String handleVoiceParam(SendMsg sendMsg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj must be a non-null Integer, sent as speaker_turn.
            int speakerTurn = (Integer) sendMsg.paramObj;
            json.put("speaker_turn", speakerTurn);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public void handlerCamPreview(RspMsg rspMsg) {
        if (null != rspMsg && rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            // Only the exact text rear sets the flag true. Any other value, including a missing
            // one, sets it false.
            String cameraPreview = jsonRspMsg.jsonRstData.optString("cameraPreview");
            ((Device) rspMsg.device).isAssociationTypeCamPreview = "rear"
                    .equals(cameraPreview);
        }
    }

    public void handlerDevTestDate(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JSONObject jsonRsp = ((JsonRspMsg) rspMsg).jsonRstData;
            // The date is parsed as yyyy-MM-dd HH:mm in the phone's default zone. An unparsable
            // value is logged and leaves testDate unchanged, but the device is still saved. An
            // empty value skips both the parse and the save.
            String timeString = jsonRsp.optString("date");
            if (!StringUtils.isEmpty(timeString)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date date = sdf.parse(timeString);
                    ((Device) rspMsg.device).testDate = date.getTime();
                }
                catch (ParseException e) {
                    VLog.e(TAG, e);
                }
                devMgr.devDao.update((Device) rspMsg.device);
            }
            VLog.v(TAG,
                   "timeString=" + timeString + ",testDate="
                           + ((Device) rspMsg.device).testDate);
        }
    }

    /** 处理gps 和加速传感器更新频率  **/
    public void handlerGpsAndGsensorRefresh(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            Device dev = (Device) rspMsg.device;
            // Both refresh times default to 1 when absent, and the device is saved.
            dev.gpsRefreshTime = jsonRsp
                .optInt("gpsrefresh", 1);
            dev.gsensorRefreshTime = jsonRsp
                .optInt("gsensorrefresh", 1);
            VLog.v(TAG, "handlerGpsAndGsensorRefresh:" + dev.gpsRefreshTime
                    + " " + dev.gsensorRefreshTime);
            devMgr.devDao.update(dev);
        }
    }

    /** 处理后拍相机连接状态信息  **/
    public void handlerPostPositiveCamConnectInfo(RspMsg rspMsg) {
        if (null == rspMsg || !(rspMsg instanceof JsonRspMsg)) {
            return;
        }
        Device dev = (Device) rspMsg.device;
        JSONObject jsonObject = ((JsonRspMsg) rspMsg).jsonRstData;
        // A response without state, or with a null state, is ignored. State 1 brings the rear
        // camera online; any other value takes it offline.
        if (jsonObject.isNull("state")) {
            return;
        }
        final int rearCamState = jsonObject.optInt("state");
        VLog.v(TAG, "rearCamState=" + rearCamState);

        Device rearDev;
        final boolean isAddOnLineDev;
        List<Device> addList = new ArrayList<Device>();
        boolean isNeedNotifyUI = false;// 标识是否需要通知界面
        if (dev.associationdevList == null) {
            VLog.v(TAG, "rspMsg.device.associationdevList == null");
            dev.associationdevList = new ArrayList<Device>();
        }
        // When the parent has no associated devices yet, the UI is notified at the end whatever
        // else happens.
        isNeedNotifyUI = dev.associationdevList.size() == 0;
        // The rear camera is addressed by the parent's identifiers plus a fixed suffix. For
        // example, bssid cam1 gives cam1_ddp_rear, and the MAC is formed the same way.
        final String rearDevBssid = dev.bssid + "_ddp_rear";
        final String rearDevMac = dev.macAddr + "_ddp_rear";

        isAddOnLineDev = (rearCamState == 1);

        // An existing hard association reuses its first associated device. Otherwise the rear
        // camera is looked up by its derived bssid, so a rear camera saved earlier is found again
        // rather than created twice.
        if (!dev.associationdevList.isEmpty() && dev.isAssociateByHard()) {
            // 如果当前已经绑定了后拍摄像头的话，直接使用已有的同一设备
            rearDev = dev.associationdevList.get(0);
        } else {
            rearDev = devMgr.getDevByBSSID(rearDevBssid);
        }

        boolean isDBExist = false;
        if (rearDev == null) {
            // A rear camera unknown to devMgr is created with ssid, bssid and MAC derived from the
            // parent, a fixed Wi-Fi password and the app's auto-download setting.
            rearDev = new Device();
            rearDev.wifiPwd = "1234567890";
            rearDev.ssid = dev.ssid + "_ddp_rear";
            rearDev.bssid = rearDevBssid;
            rearDev.macAddr = rearDevMac;
            rearDev.isAutoDown = AppLib.getInstance().configMgr.config.isAutoDownFileOnWifi;
        } else {
            isDBExist = true;
        }
        // Found or new, the camera is tied to the parent: data port 6202, hard association, the
        // parent's MAC and object, IP address, session and thumbnail capability.
        rearDev.avDataPort = 6202;
        rearDev.associationType = Device.ASSOCIATION_TYPE_HARD;
        rearDev.setParentDevMac(dev.macAddr);
        rearDev.setParentDev(dev);
        rearDev.ipAddrStr = dev.ipAddrStr;

        VLog.v(TAG, "update slave dev session.");
        rearDev.session = dev.session;

        // 从设备的缩略图能力与主设备的能力一致
        rearDev.capacity.isSupportThumb = dev.capacity.isSupportThumb;

        // The parent is marked hard-associated and saved before the rear camera is written.
        dev.associationType = Device.ASSOCIATION_TYPE_HARD;
        devMgr.devDao.update(dev);

        addList.add(rearDev);
        dev.addAssociatedDev(rearDev);
        // A found device is updated. A new one is inserted, added to devMgr's device list, and the
        // list is re-sorted.
        if (isDBExist) {
            devMgr.devDao.update(rearDev);
        } else {
            devMgr.devDao.insert(rearDev);
            devMgr.getDevs().add(rearDev);
            DeviceService.doSortDevs(devMgr.getDevs());
        }
        // The parent and database entries must be in place first, since handleDevOnlineChange may
        // connect the camera through getParentDev().
        handleDevOnlineChange(rearDev, isAddOnLineDev);// 根据状态更新上下线状态

        // addList holds only the rear camera. If associationdevList has any other size, every
        // other device in it is taken offline, detached and saved, the list is reset to the rear
        // camera alone, and the UI is notified.
        if (dev.associationdevList.size() != addList.size()) {// 如果现关联的相机跟之前持有的不一致：把断开的相机设置为不在线
            for (Device associateDev : dev.associationdevList) {
                if (!addList.contains(associateDev)) {
                    handleDevOnlineChange(associateDev, false);// 把断开的置为不在线
                    associateDev.setParentDev(null);
                    devMgr.devDao.update(associateDev);
                }
            }
            dev.associationdevList.clear();
            dev.associationdevList.addAll(addList);
            isNeedNotifyUI = true;
        }

        if (isNeedNotifyUI) {// 需要通知界面
            devMgr.notifyMessage(265218, rspMsg.device);
        }
    }

    public void handlerRemoteStorageStatis(RspMsg rspMsg) {
        // rspMsg.device must be a Device even for a non-JSON response, which changes nothing.
        // Capacity and free space arrive in KB and become bytes through the 1024L factor, which
        // keeps the product in long arithmetic. For example, sdcapacity 2048 gives 2097152.
        Device dev = (Device) rspMsg.device;
        RemoteResStatis remoteResStatis = dev.resStatis;
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            remoteResStatis.storeAllSize = jsonRsp
                    .optInt("sdcapacity") * 1024L;
            remoteResStatis.ext_storeAllSize = jsonRsp
                    .optInt("ext_sdcapacity") * 1024L;
            remoteResStatis.nbNum = jsonRsp
                    .optInt("n_num");

            remoteResStatis.freeSize = jsonRsp
                    .optInt("sdspare") * 1024L;
            remoteResStatis.ext_freeSize = jsonRsp
                    .optInt("ext_sdspare") * 1024L;

            // 将锁定视频数量也算入正常视频文件夹， 因为界面处理比较麻烦，不区别对待它们
            remoteResStatis.gWarnNum = jsonRsp
                    .optInt("g_num");
            // gWarnSize is an estimate: the g file count times a fixed per-file byte size.
            remoteResStatis.gWarnSize = remoteResStatis.gWarnNum
                    * 9113600L;

            AlarmService alarmSrv = AppLib.getInstance().alarmMgr;

            // clearSmartInfo runs on every JSON response before smart_ok is checked.
            remoteResStatis.clearSmartInfo();
            // smart 卡
            if (!jsonRsp.isNull("smart_ok")) {
                remoteResStatis.isSmartCard = (jsonRsp
                        .optInt("smart_ok") == 1);
                if (remoteResStatis.isSmartCard) {
                    remoteResStatis.backUpBlockUsedNum = jsonRsp
                            .optInt("increasebadblock");
                    remoteResStatis.backUpBlockSpareNum = jsonRsp.optInt(
                            "replaceblockleft");
                    remoteResStatis.lifeTime = jsonRsp.optInt(
                            "totalruntime");
                    remoteResStatis.consumeLifeTime = jsonRsp.optInt(
                            "runtime");
                    // Spare life is total minus consumed run time, for example 100 and 70 give 30.
                    // Above 24, alarm 327943 is sent again with Alarm(2), but only if alarmMap
                    // already holds it. Alarm 327944 is handled the same way when more than 2
                    // replacement blocks remain.
                    remoteResStatis.spareLifeTime =
                            remoteResStatis.lifeTime - remoteResStatis.consumeLifeTime;
                    if (remoteResStatis.spareLifeTime > 24) {
                        if (alarmSrv.alarmMap
                                .containsKey(327943)) {
                            alarmSrv.notifyMessage(
                                    327943,
                                    new Alarm(2));
                        }
                    }

                    if (remoteResStatis.backUpBlockSpareNum > 2) {
                        if (alarmSrv.alarmMap
                                .containsKey(327944)) {
                            alarmSrv.notifyMessage(
                                    327944,
                                    new Alarm(2));
                        }
                    }
                }
            }

            // nbSize starts from stmsize in bytes, subtracts the estimated g size and adds 900 KB
            // for each g file and each n file. For example, stmsize 10000 with gWarnNum 0 and
            // nbNum 2 gives 10240000 + 1843200 = 12083200.
            remoteResStatis.nbSize = jsonRsp.optInt("stmsize") * 1024L -
                             remoteResStatis.gWarnSize + remoteResStatis.gWarnNum * 900L * 1024L
                             + remoteResStatis.nbNum * 900L * 1024L;
            remoteResStatis.playbackSize = jsonRsp.optInt("playback_size") * 1024L;

            // cycle_record_space is converted to bytes like the other sizes. otherSize, computed
            // next, is the total less free and playback space: 1000 total, 300 free and 500
            // playback leave 200.
            remoteResStatis.playbackRemainSize = jsonRsp.optInt("cycle_record_space") * 1024L;

            // other需要单独计算出来
            remoteResStatis.otherSize = remoteResStatis.storeAllSize
                    - remoteResStatis.freeSize - remoteResStatis.playbackSize;

            // 成功获取到存储卡容量，清除存储卡异常提示
            if (remoteResStatis.storeAllSize > 0) {
                // A positive capacity records the update time and re-sends each of 327937 and
                // 327938 with Alarm(2), only for codes already in alarmMap, so an alarm never
                // raised is left alone.
                remoteResStatis.lastUpdateTime = System.currentTimeMillis();
                if (alarmSrv.alarmMap
                        .containsKey(327937)) {
                    alarmSrv.notifyMessage(327937,
                                           new Alarm(2));
                }

                if (alarmSrv.alarmMap
                        .containsKey(327938)) {
                    alarmSrv.notifyMessage(327938,
                                           new Alarm(2));
                }
                // 存储卡的容量为0了，就弹出异常提示
            } else if (remoteResStatis.storeAllSize == 0L) {
                // A capacity of 0 raises 327937 with Alarm(1) only if it is not already in
                // alarmMap, and first re-sends 327938 with Alarm(2) when that one is present.
                if (!alarmSrv.alarmMap
                        .containsKey(327937)) {
                    if (alarmSrv.alarmMap
                            .containsKey(327938)) {
                        alarmSrv.notifyMessage(
                                327938,
                                new Alarm(2));
                    }
                    alarmSrv.notifyMessage(327937,
                                           new Alarm(1));
                }

            } else if (jsonRsp.optInt("sdcapacity") == -1) {
                // sdcapacity -1 gives storeAllSize -1024, which fails both earlier tests and lands
                // here. The reverse of the zero case then applies: 327937 is re-sent with Alarm(2)
                // if present, and 327938 is raised with Alarm(1) unless it is already held.
                if (!alarmSrv.alarmMap
                        .containsKey(327938)) {
                    if (alarmSrv.alarmMap
                            .containsKey(327937)) {
                        alarmSrv.notifyMessage(327937,
                                               new Alarm(2));
                    }
                    // storeAllSize 为-1为存储卡故障
                    alarmSrv.notifyMessage(327938,
                                           new Alarm(1));
                }
            }
        }
    }

    public void handlerVodStatusInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            // The response is handled exactly like a pushed share-state message, through
            // mailShareState.
            mailShareState((Device) rspMsg.device, jsonRsp);
        }
    }

    public void handlerWifiCapacity(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            // The wifi mode text is mapped by turnString2Int: sta to 1, ap&sta to 2, na to 0. The
            // device is saved afterwards.
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            ((Device) rspMsg.device).capacity.wifiMode = JsonUtils
                    .turnString2Int(jsonRsp, "wifi",
                                    new String[] { "sta", "ap&sta", "na" },
                                    new int[] { 1,     2,      0 });
            devMgr.devDao.update((Device) rspMsg.device);
        }
    }

    /** 
     * 如果相机处于非station模式，或了解从相机主从状态，就需要使用这个协议
     * <p>相机的wifi信息，包括自己连接的wifi和该wifi的被关联情况
     **/
    public void handlerWifiNetWorkInfo(RspMsg rspMsg) {
        if (rspMsg instanceof JsonRspMsg) {
            JsonRspMsg jsonRspMsg = (JsonRspMsg) rspMsg;
            JSONObject jsonRsp = jsonRspMsg.jsonRstData;
            JSONObject ownJson = jsonRsp.optJSONObject("own");
            JSONArray otherAry = jsonRsp
                    .optJSONArray("other");
            Device dev = (Device) rspMsg.device;

            // relationShip is updated only when own is present, so a response without it is judged
            // by the value stored earlier.
            if (ownJson != null) {
                dev.params.relationShip = JsonUtils.turnString2Int(ownJson,
                        "relationship",
                        new String[] {"master", "slave", "na"},
                        new int[] {1, 2, 0});
            }

            // 如果当前主从状态不是主，或者该wifi没有被从连接，清空非硬件关联的设备并返回。
            if (dev.params.relationShip != 1 || otherAry == null || otherAry.length() == 0) {

                // If the parent is not master or lists no cameras, devices associated other than
                // by hardware are each taken offline, detached and saved. The list is then
                // cleared, a Wi-Fi scan starts and the UI is notified. A hard association or an
                // empty list is left untouched. The loop walks a copy of the list.
                if (dev.associationdevList.size() > 0
                        && dev.associationType != Device.ASSOCIATION_TYPE_HARD) {
                    List<Device> addList = new ArrayList<Device>();
                    addList.addAll(dev.associationdevList);
                    for (Device assocDev : addList) {
                        handleDevOnlineChange(assocDev, false);// 为下线
                        assocDev.setParentDev(null);
                        devMgr.devDao.update(assocDev);
                    }
                    dev.associationdevList.clear();
                    AppLib.getInstance().phoneMgr.netMgr.wifiHandler.startScan();
                    devMgr.notifyMessage(265218, rspMsg.device);
                }
                return;
            }

            String bssid, ip, mac, ssid;// 关联相机的bssid，tcp连接ip，mac地址，ssid
            int relationship;// 关联相机的主从状态
            boolean isOnLine;// 关联相机的在线状态
            Device associateDev;
            List<Device> addList = new ArrayList<Device>();
            JSONObject otherJson;
            boolean isUIChange = false;// 标识界面是否需要刷新
            if (dev.associationdevList == null) {
                VLog.v(TAG, "rspMsg.device.associationdevList == null");
                dev.associationdevList = new ArrayList<Device>();
            }
            // An empty list before the loop guarantees a UI notification at the end.
            isUIChange = ((Device) rspMsg.device).associationdevList.size() == 0;
            for (int i = 0; i < otherAry.length(); i++) {
                otherJson = otherAry.optJSONObject(i);
                bssid = otherJson.optString("bssid");
                ip = otherJson.optString("ip");
                mac = otherJson.optString("mac");
                ssid = otherJson.optString("ssid");
                // status maps offline to false and online to true. relationship maps master, slave
                // and na to 1, 2 and 0, the same mapping used for the parent above.
                isOnLine = JsonUtils.turnString2Boolean(otherJson,
                        "status",
                        new String[] { "offline", "online" },
                        new boolean[] { false, true });

                // 获取关联相机的主从模式，string转对int
                relationship = JsonUtils.turnString2Int(otherJson,
                        "relationship",
                        new String[] { "master", "slave", "na" },
                        new int[] { 1, 2, 0 });

                // Cameras are matched by bssid, so one already known to devMgr is updated rather
                // than inserted again. A new one gets a fixed Wi-Fi password. Each camera is then
                // tied to this parent, saved or inserted (re-sorting the device list), and set
                // online or offline from its status.
                associateDev = devMgr.getDevByBSSID(bssid);
                boolean isDbDev = false;
                //判断设备是否在数据库里是否存在，存在则进行后续更新操作
                if (associateDev == null) {
                    associateDev = new Device();
                    associateDev.wifiPwd = "1234567890";
                } else {
                    isDbDev = true;
                }
                associateDev.bssid = bssid;
                associateDev.ipAddrStr = ip;
                associateDev.macAddr = mac;
                associateDev.ssid = ssid;
                associateDev.params.relationShip = relationship;
                associateDev.setParentDevMac(dev.macAddr);
                associateDev.setParentDev(dev);
                addList.add(associateDev);
                dev.addAssociatedDev(associateDev);
                //如果存在则更新，不存在则插入操作
                if (isDbDev) {
                    devMgr.devDao.update(associateDev);
                } else {
                    devMgr.devDao.insert(associateDev);
                    devMgr.getDevs().add(associateDev);
                    DeviceService.doSortDevs(devMgr.getDevs());
                }
                handleDevOnlineChange(associateDev, isOnLine);// 根据状态更新上下线状态
                
            }
            // Only a count mismatch triggers cleanup. Entries missing from addList go offline and
            // are detached and saved, and the list then becomes exactly addList. The loop walks a
            // copy, so changes made to associationdevList inside handleDevOnlineChange cannot
            // disturb it.
            if (dev.associationdevList.size() != addList.size()) {// 如果现关联的相机跟之前持有的不一致：把断开的相机设置为不在线
                ArrayList<Device> oldAssociateData =
                        new ArrayList<Device>();
                oldAssociateData.addAll(dev.associationdevList);

                for (Device associateDev1 : oldAssociateData) {
                    if (!addList.contains(associateDev1)) {
                        handleDevOnlineChange(associateDev1, false);// 把断开的置为不在线
                        associateDev1.setParentDev(null);
                        devMgr.devDao.update(associateDev1);
                    }
                }
                dev.associationdevList.clear();
                dev.associationdevList.addAll(addList);
                isUIChange = true;
            }

            if (isUIChange) {// 本设备的关联设备有变，需要通知UI,主要是为了通知dev.associationdevList有变化
                devMgr.notifyMessage(265218, rspMsg.device);
            }
        }
    }

    // ====================公共处理方法
    protected void updateModuleState(Device dev, JSONObject jsonRsp) {
        // 模式启用信息
        dev.moduleState.updateState(jsonRsp.toString());
        // 更新模块状态到数据库
        devMgr.devDao.updateModuleState(dev);
    }

    /** 设备4g相机工作状态 改变 **/
    public void mail4GWorkingStatusChange(Device dev, JSONObject jsonRsp) {
        // Wraps the pushed JSON in a new JsonRspMsg so that handle4gCameraStatusInfo can store and
        // save it, then notifies the VOD service with the device.
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        rspMsg.device = dev;
        handle4gCameraStatusInfo(rspMsg);
        AppLib.getInstance().vodService.notifyMessage(17825812,
                                                      dev);
    }

    /** 设备4g模块 改变 **/
    public void mail4gPlugStatusChange(Device dev, JSONObject jsonRsp) {
        // Same wrapping as the working-status push, routed to handle4gMoudleStatusChange before
        // the VOD service is notified.
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        rspMsg.device = dev;
        handle4gMoudleStatusChange(rspMsg);
        AppLib.getInstance().vodService.notifyMessage(17825812,
                                                      dev);
    }

    /** 绑定wifi开始 **/
    public void mailBindWifiBegin(Device dev, final JSONObject json) {
        // relationship slave is sent as true and master as false. Listeners receive only this
        // flag, not the device.
        boolean isSlave = JsonUtils.turnString2Boolean(json,
                "relationship",
                new String[] { "master", "slave" },
                new boolean[] { false, true });
        devMgr.notifyMessage(265473, isSlave);
    }

    /** 绑定wifi结束 **/
    public void mailBindWifiResult(Device dev, final JSONObject json) {
        // An absent ret reads as 0 and so counts as success. Only on success is the Wi-Fi network
        // info requested again.
        boolean isSuccess = (json.optInt("ret") == 0);
        if (isSuccess) {
            devMgr.getWifiNetWorkInfo(dev);
        }
    }

    /** 通话请求 **/
    public void mailCallRequest(Device dev, JSONObject jsonRsp) {
        // The whole pushed object is forwarded as a JSON string to the VOD service's message
        // handler.
        String jsonStr = jsonRsp.toString();
        AppLib.getInstance().vodService.msgHandler.handleTopvdnMsg(jsonStr);
    }

    /** 遥控器按钮电量变化 **/
    public void mailCameraBtnBattery(Device dev, JSONObject jsonRsp) {
        // An absent button_battery is stored as 0 before listeners are told.
        dev.params.btnBattery = jsonRsp.optInt("button_battery");
        devMgr.notifyMessage(262152, dev);
    }

    /**  设备配对状态推送 **/
    public void mailCameraMatch(Device dev, JSONObject jsonRsp) {
        // matchTime is reset to 0 whatever the result. Listeners get true only for ret 0, which
        // includes an absent ret.
        int ret = jsonRsp.optInt("ret");
        dev.matchTime = 0;
        devMgr.notifyMessage(262146, ret == 0);
    }

    /** 设备关机 **/
    public void mailCameraPowerOff(Device dev, JSONObject jsonRsp) {
        // getCurConnectDev() must be non-null here. If the powered-off camera is the one currently
        // connected, listeners are told and devMgr disconnects it. Any other device is only marked
        // offline through handleDevOnlineChange, which does nothing if it is already offline.
        VLog.v(TAG, "mailCameraPowerOff dev.getCurConnectDev() = " + dev.getCurConnectDev().deviceName
                + ", dev = " + dev.deviceName);
        if (dev.getCurConnectDev().equals(dev)) {
            devMgr.notifyMessage(262145, dev);
            devMgr.deviceDisconnected(dev);
        } else {
            VLog.v(TAG, "dev.isOnLine = " + dev.isOnLine + ", dev.isConnected = "
                    + dev.isConnected);
            handleDevOnlineChange(dev, false);
        }

    }

    /** 设备快速传输相关推送消息 **/
    public void mailCameraSuperDLoad(Device dev, JSONObject jsonRsp) {
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        // Only the value busy sends the notification. A missing key gives an empty string, so
        // nothing happens.
        if (jsonRsp.optString("cameraSuperDLoad").equals("busy")) {
            AppLib.getInstance().devMgr.notifyMessage(17825817, null);
        }
    }

    // 收到此消息，更新状态
    public void mailContinuousRecording(Device dev, JSONObject jsonRsp) {
        // continuous_recording maps na, on and off to 0, 1 and 2, and listeners receive the
        // device.
        dev.params.continuous_recording = JsonUtils
                .turnString2Int(jsonRsp,
                                "continuous_recording",
                                new String[] { "na", "on", "off" }, new int[] {
                            0, 1, 2 });
        AppLib.getInstance().devMgr
                .notifyMessage(17825824, dev);
    }

    /** 设备上下线推送消息 **/
    public void mailDevOnlineChanged(Device dev, JSONObject jsonRsp) {
        // Reuses handlerWifiNetWorkInfo, so the push must carry the same own and other layout as
        // that response.
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        rspMsg.device = dev;
        handlerWifiNetWorkInfo(rspMsg);
    }

    /** e狗状态处理消息 **/
    public void mailEDogStatusChanged(Device dev, JSONObject jsonRsp) {
        // An absent edog_status is stored as 0 before listeners are told.
        dev.eDogStatus = jsonRsp.optInt("edog_status");
        devMgr.notifyMessage(262150, dev);
    }

    /** 后拍相机状态改变 **/
    public void mailPostCamOnlineChanged(Device dev, JSONObject jsonRsp) {
        // Reuses handlerPostPositiveCamConnectInfo, so the push needs a non-null state field to
        // have any effect.
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        rspMsg.device = dev;
        handlerPostPositiveCamConnectInfo(rspMsg);
    }

    /** 接收后车摄像头视频流状态通知 **/
    public void mailPreviewFrontRearChange(Device dev, JSONObject jsonRsp) {
        JsonRspMsg rspMsg = new JsonRspMsg();
        rspMsg.jsonRstData = jsonRsp;
        // Notification happens only on a flip of rearPreviewOn. For example, the sequence rear,
        // rear, front sends true, then false. Any value other than rear, including a missing one,
        // counts as front.
        String cameraPreview = jsonRsp.optString("cameraPreview");
        //如果后拍开启了预览
        if (cameraPreview.equals("rear")) {
            //如果原来的状态是打开的，直接返回
            if (rearPreviewOn) {
                return;
            }
            rearPreviewOn = true;
        } else {
            if (!rearPreviewOn) {
                return;
            }
            rearPreviewOn = false;
        }
        rspMsg.device = dev;
        AppLib.getInstance().devMgr.notifyMessage(17825816, rearPreviewOn);
    }

    /** 开始/ 录制结束 打点 **/
    public void mailRecordStatusRsp(Device dev, JSONObject jsonRsp) {
        // The record is started when JsonUtils.turn2Boolean reports record_status as on; any other
        // result stops it.
        if (JsonUtils.turn2Boolean(jsonRsp, "record_status", "on")) {
            dev.recordInfo.started();
        } else {
            dev.recordInfo.stoped();
        }
    }

    /** 打点存储通知结果消息 **/
    public void mailRecordStore(JSONObject jsonRsp) {
        // error 0 sends Alarm(2) and error 1 sends Alarm(1) under 327942. Any other code, and
        // nothing else when the field is absent and read as 0, follows the first branch only in
        // the 0 case.
        int ret = jsonRsp.optInt("error");
        if (ret == 0) {
            AppLib.getInstance().alarmMgr.notifyMessage(327942,
                                                        new Alarm(2));
        } else if (ret == 1) {
            AppLib.getInstance().alarmMgr.notifyMessage(327942,
                                                        new Alarm(1));
        }

    }

    /**  存储卡插拔、格式化完成、文件存储提醒等  错误状态的提醒**/
    public void mailSDcardWarn(Device dev, JSONObject jsonRsp) {
        int error = jsonRsp.optInt("error");
        AlarmService alarmMgr = AppLib.getInstance().alarmMgr;

        // All storage alarms are cleared before the code is examined, so each push replaces the
        // previous storage warning state.
        alarmMgr.cleanWarnByModeKey(AlarmService.MODE_KEY_DEV_STORAGE);
        // sdcardState takes the error code except for 7 and codes of 20 or more. For example, 5 is
        // stored, while 7 and 22 leave the earlier state.
        if (error != 7
                && error < 20) {
            dev.sdcardState = error;
        }
        if (error == 1) {
            alarmMgr.notifyMessage(327939, new Alarm(1));
        } else if (error == 2) {
            // 相机拔卡
            dev.resStatis.isSDcardFormating = false;
            // Code 2 handles card removal: formatting is marked finished, external storage is
            // dropped, alarm 327937 is raised and the playback lists of the device and any
            // hard-associated cameras are cleared.
            dev.setNoHasExtStorage();
            alarmMgr.notifyMessage(327937, new Alarm(1));
            AppLib.getInstance().liveMgr.cleanPlaybackList(dev);

            if (dev.isAssociateByHard()) {// 该设备在关联状态
                List<Device> associateList = dev.associationdevList;
                if (associateList != null) {// 且关联相机集合不为空
                    for (Device associateDev : associateList) {
                        AppLib.getInstance().liveMgr.cleanPlaybackList(associateDev);
                    }
                }
            }

        } else if (error == 3) {
            alarmMgr.notifyMessage(327940,
                                   new Alarm(1));
        } else if (error == 4) {
            // 插入SD卡
            alarmMgr.notifyMessage(327936,
                    new Alarm(2));

             // Code 4 handles card insertion: the download manager is refreshed for the device
             // and, under a hard association, for each associated camera.
             AppLib.getInstance().localResMgr.downMgr.update(dev);
             if (dev.isAssociateByHard()) {// 该设备在关联状态
                 List<Device> associateList = dev.associationdevList;
                 if (associateList != null) {// 且关联相机集合不为空
                     for (Device associateDev : associateList) {
                         AppLib.getInstance().localResMgr.downMgr.update(associateDev);
                     }
                 }
             }
        } else if (error == 5) {
            // 格式化
            dev.resStatis.isSDcardFormating = false;
            // Code 5 handles a finished format: listeners are told, and doAfterFormat resets the
            // device and each hard-associated camera.
            alarmMgr.notifyMessage(327936,
                    new Alarm(2));
            devMgr.notifyMessage(263171, dev);
            doAfterFormat(dev);
            if (dev.isAssociateByHard()) {// 该设备在关联状态
                List<Device> associateList = dev.associationdevList;
                if (associateList != null) {// 且关联相机集合不为空
                    for (Device associateDev : associateList) {
                        doAfterFormat(associateDev);
                    }
                }
            }
        } else if (error == 6) {
            // Code 6 ends formatting with alarm 327941 and clears thumbnails only; unlike code 5,
            // the playback lists and counts are kept.
            dev.resStatis.isSDcardFormating = false;
            devMgr.notifyMessage(263171, dev);
            alarmMgr.notifyMessage(327941,
                                   new Alarm(1));
            AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).clearThumb(true);

            if (dev.isAssociateByHard()) {// 该设备在关联状态
                List<Device> associateList = dev.associationdevList;
                if (associateList != null) {// 且关联相机集合不为空
                    for (Device associateDev : associateList) {
                        AppLib.getInstance().liveMgr.getDevPlaybackMgr(associateDev).clearThumb(
                                                                                                true);
                    }
                }
            }

        } else if (error == 7) { // 正在格式化
            // Code 7 only clears the formatting flag and posts its own notification. It is also
            // the code excluded from sdcardState above.
            dev.resStatis.isSDcardFormating = false;
            devMgr.notifyMessage(263170, dev);
        } else if (error == 8) {
            alarmMgr.notifyMessage(327941,
                                   new Alarm(1));
        } else if (error == 9) {
            alarmMgr.notifyMessage(327943,
                                   new Alarm(1));
        } else if (error == 10) {
            alarmMgr.notifyMessage(327944,
                                   new Alarm(1));
        } else if (error == 22) {
            // SD卡文件系统损坏
            dev.setNoHasExtStorage();
            // Code 22 drops external storage and clears the playback list of this device only, not
            // of associated cameras.
            alarmMgr.notifyMessage(327953,
                    new Alarm(2));
            AppLib.getInstance().liveMgr.cleanPlaybackList(dev);
        } else if (error == 24) {
            // 相机卡插入，重新获取存储统计
            AppLib.getInstance().devMgr.getRemoteStorageStatis(dev);
            // Code 24 requests fresh storage statistics and refreshes the download manager for the
            // device and any hard-associated cameras.
            AppLib.getInstance().localResMgr.downMgr.update(dev);
            if (dev.isAssociateByHard()) {// 该设备在关联状态
                List<Device> associateList = dev.associationdevList;
                if (associateList != null) {// 且关联相机集合不为空
                    for (Device associateDev : associateList) {
                        AppLib.getInstance().localResMgr.downMgr.update(associateDev);
                    }
                }
            }

            alarmMgr.notifyMessage(327936,
                                   new Alarm(2));
        }
    }

    /** wifi设置结果消息 **/
    public void mailSetRouterRsp(Device dev, JSONObject jsonRsp) {
        // An absent ret reads as -1. Listeners get 0 for success and -1 for any other value.
        int ret = jsonRsp.optInt("ret", -1);
        devMgr.notifyMessage(262914,
                                ret == 0 ? 0
                                        : -1);
    }

    public void mailShareState(Device dev, JSONObject jsonRsp) {
        // shareTimeDuration is taken from livetime only while it is still 0, so later pushes do
        // not change a duration already set.
        long newLiveTime = jsonRsp.optLong("livetime");
        if (dev.vodRelativeDev.shareInfo.shareTimeDuration == 0) {
            dev.vodRelativeDev.shareInfo.shareTimeDuration = newLiveTime;
        }
        long newCurrentUsed = jsonRsp.optLong("livetraffic");
        // Traffic figures are refreshed only when livetraffic differs from the stored value. The
        // used amounts are updated before calculateSpareFlow, so the spare figure reflects this
        // push.
        if (newCurrentUsed != dev.vodRelativeDev.shareInfo.currentUsed) {
            dev.vodRelativeDev.shareInfo.currentUsed = newCurrentUsed;
            dev.params.dataUnDirectUsed = jsonRsp.optLong("usedfreetraffic");
            dev.params.dataDirectUsed = jsonRsp.optLong("useddirtraffic");
            dev.vodRelativeDev.shareInfo.currentSpareDataFlow = calculateSpareFlow(dev);
            devMgr.notifyMessage(1114115, dev);
        }
        int newStatus = jsonRsp.optInt("livestatus");
        // An unchanged livestatus returns here. A change either starts remote status polling, when
        // isSharing() is true, or stops polling and clears the last share state, and listeners are
        // told in both cases.
        if (dev.vodRelativeDev.status == newStatus) {
            return;
        }
        dev.vodRelativeDev.status = newStatus;
        if (dev.vodRelativeDev.isSharing()) {
            AppLib.getInstance().vodService.startQueryRemoteDevStatus(dev, 0);
        } else {
            AppLib.getInstance().vodService.stopQueryRemoteDevStatus(dev.vodRelativeDev);
            dev.vodRelativeDev.shareInfo.cleareLastState();
        }
        devMgr.notifyMessage(1114114, dev);
    }

    /**
     * 车机轨迹信息响应
     */
    public void mailTrackInfoRsp(Device dev, JSONObject jsonRsp) {
        // Same rule as handleQueryTrackInfo: avg_speed times 3600 in long arithmetic, for example
        // 5 gives 18000.
        dev.avgSpeed = 3600L * jsonRsp.optInt("avg_speed");
        dev.totalTime = jsonRsp.optLong("total_time");
        dev.totalMileage = jsonRsp.optLong("total_mileage");
        devMgr.notifyMessage(265217, null);
    }

    /** 更新失败消息 **/
    public void mailUpdateFailedRsp(Device dev, JSONObject jsonRsp) {
        // An absent ret reads as -1 and is passed to listeners as the failure code.
        int ret = jsonRsp.optInt("ret", -1);
        devMgr.notifyMessage(263681, ret);
    }

    /**
     * 设备是否需要升级改变
     */
    public void mailUpdateStatusChange(Device dev, JSONObject jsonRsp) {
        // An absent is_neeed_update is stored as -1 before listeners receive the device.
        dev.updateStatus = jsonRsp.optInt("is_neeed_update", -1);
        devMgr.notifyMessage(262147, dev);
    }

    /**  wifi变为Client **/
    public void mailWifiChangeSta(Device dev,JSONObject jsonRsp) {
        VLog.v(TAG,jsonRsp.toString());
        // The new ssid, or an empty string when absent, is the only value passed on.
        devMgr.notifyMessage(17825813, jsonRsp.optString("ssid"));
    }
    
    //设置etc声音相关
    public String packSetETCSound(String sound) {
        JSONObject json = new JSONObject();
        try {
            // The sound value is sent as the given string. The SendMsg overload below puts
            // paramObj in unchanged instead.
            json.put("sound",sound);
        } catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    //处理etc声音相关
    public String handleETCSound(SendMsg msg) {
        JSONObject json = new JSONObject();
        try {
            // paramObj is placed under sound with whatever type the caller supplied.
            json.put("sound", msg.paramObj);
        }
        catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    //是否停止前拍视频预览
    public String handleStopCamUpVideo(SendMsg msg) {
        return "";
    }
}
