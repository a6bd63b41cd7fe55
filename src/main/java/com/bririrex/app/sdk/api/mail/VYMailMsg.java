/*
 * Enumerates the mailbox message types a device can push, pairing each wire identifier string with
 * an integer model group, and maps an incoming identifier back to its constant through getMsgById.
 */
package com.bririrex.app.sdk.api.mail;

import com.bririrex.app.sdk.utils.VLog;

/**
 * @ClassName: VYMailMsg
 * @Description: 邮箱（消息）类型id
 */

public enum VYMailMsg {
    MSG_PlaybackFileSwitched("MSG_PlaybackFileSwitched", 3), // 回放文件切换
    MSG_EventOccured("MSG_EventOccured", 2), // 检测到事件录像、照片
    MSG_DeleteEvent("MSG_DeleteEvent", 2), // 告警删除
    MSG_CameraCaptureDone("MSG_CameraCaptureDone", 3), // 相机抓拍完成
    MSG_PlaybackListUpdate("MSG_PlaybackListUpdate", 3), // 回放过程中录像列表更新
    MSG_CopyFileStatus("MSG_CopyFileStatus", 3), // 导出文件状态更新
    MSG_MMCWarning("MSG_MMCWarning", 1), // SD卡可用空间告警
    MSG_TopvdnStatus("MSG_TopvdnStatus", 1), // Topvdn模块状态变化
    MSG_RecordSizeWarning("MSG_RecordSizeWarning", 1), // 录像存储预警
    MSG_AssociateStart("MSG_AssociateStart", 1), // 关联客户端启动
    MSG_PlaybackLiveSwitch("MSG_PlaybackLiveSwitch", 3), // 回放与实况切换
    MSG_PowerDown("MSG_PowerDown", 1), // 设备关机通知
    MSG_ButtonMatch("MSG_ButtonMatch", 1), // 快捷键自动匹配成功
    MSG_ButtonBattery("MSG_ButtonBattery", 1), // 快捷键电池电量
    MSG_CameraNeedUpdate("MSG_CameraNeedUpdate", 1), // 相机固件更新推送
    MSG_PbResolutionChanged("MSG_PbResolutionChanged", 3), // 回放分辨率变化
    MSG_SetRouterAuth("MSG_SetRouterAuth", 1), // 设置路由器认证
    MSG_UpdateFailed("MSG_UpdateFailed", 1), // 设备更新固件失败
    MSG_RecordStatusChanged("MSG_RecordStatusChanged", 1), // 录像状态变化
    MSG_TrackInfoChanged("MSG_TrackInfoChanged", 1), // 轨迹信息变化
    MSG_EDogStatusChanged("MSG_EDogStatusChanged", 1), // 电子狗状态变化
    MSG_BindWifiBegin("MSG_BindWifiBegin", 1),//开始绑定WiFi
    MSG_BindWifiResult("MSG_BindWifiResult", 1),//绑定WiFi结果
    MSG_OtherWifiStateChanged("MSG_OtherWifiStateChanged", 1),//其他WiFi状态变化
    MSG_ModuleState("MSG_ModuleState", 1),  //模块的状态变化

    MSG_CallTopVdnMedia("MSG_CallTopVdnMedia", 1),//Topvdn媒体调用通知
    MSG_RearCamStateChanged("MSG_RearCamStateChanged", 1), // 后视连接状态
    MSG_WiFi_To_Sta("MSG_WiFi_To_Sta", 1),  //WiFi切换到STA模式

    MSG_4GStatusChange("MSG_4GStatusChange", 1),  //4G状态改变
    MSG_4GPlugStatus("MSG_4GPlugStatus", 1),  //4G插拔状态
    MSG_CameraPreview("MSG_CameraPreview", 1),  //相机预览
    MSG_CameraSuperDLoad("MSG_CameraSuperDLoad", 1),  //超级下载
    MSG_ContinuousRecState("MSG_ContinuousRecState", 1),  //连续录像状态

    MSG_GpsState("MSG_GpsState", 5), //GPS状态
    MSG_GpsData("MSG_GpsData", 5), //GPS数据
    MSG_GsensorData("MSG_GsensorData", 5), //gsensor数据
    MSG_SportPointData("MSG_SportPointData", 5), //运动点数据
    MSG_GpsDataReady("MSG_GpsDataReady", 5), // GPS数据就绪

    MSG_AddGpxFile("MSG_AddGpxFile", 5),//添加一个新的Gpx文件
    MSG_AddGitFile("MSG_AddGitFile", 5),//添加一个新的Git文件
    MSG_AddGsxFile("MSG_AddGsxFile", 5),//添加一个新的Gsx文件
    MSG_AddGstFile("MSG_AddGstFile", 5),//添加一个新的Gst文件

    MSG_GyroData("MSG_GyroData", 5),//陀螺仪数据
    /**
     * Fallback constant: the only one whose msgId differs from its name (it is lowercase), and
     * whose model, -1, lies outside the 1, 2, 3 and 5 used by the others.
     */
    MSG_UNKNOW("msg_unknow", -1);

    /**
     * Equals the constant's own name for every constant except MSG_UNKNOW.
     */
    public String msgId;
    /**
     * Group number given per constant; related constants share a value, for example the GPS,
     * sensor, gyro and track-file messages all use 5.
     */
    public int model;

    private VYMailMsg(String msgId, int model) {
        this.msgId = msgId;

        this.model = model;
    }

    /**
     * Resolves through Enum.valueOf, which matches the constant name rather than the msgId field,
     * so "MSG_UNKNOW" resolves but "msg_unknow" does not. An unknown, differently cased or null id
     * makes valueOf throw; the exception is logged and null is returned instead of MSG_UNKNOW, so
     * callers must check for null.
     */
    public static VYMailMsg getMsgById(String msgId) {
        VYMailMsg msg = null;
        try {
            msg = VYMailMsg.valueOf(msgId);
        } catch (Exception e) {
            VLog.e("MailMsg", "unknow msg:" + msgId);
        }
        return msg;
    }
}
