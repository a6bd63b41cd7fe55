/*
 * Holds one device's settings and status as public mutable fields, most with defaults set at
 * construction, plus a few helpers that derive values from them. getCurBiteRate and getRecordTime
 * both map a quality code of 0, 1 or 2 onto the matching bitrate fields, and getRecordTime also
 * reads storage figures and linked devices from a Device. curSpareFlowStr formats the four traffic
 * counters, and setQueryQuality fills the second slot of the P_ label arrays from a device string.
 * Instances are shallow-cloned, so the arrays are shared between copies.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

public class DeviceParamInfo implements Cloneable {
    /**
     * Values for edogStatus, which starts at EDOG_NOT_SUPPORT.
     */
    public static final int EDOG_NOT_SUPPORT = 0;
    public static final int EDOG_OPEN_WITH_DATA = 1;
    public static final int EDOG_CLOSE_WITH_DATA = 2;
    public static final int EDOG_OPEN_NO_DATA = 3;
    public static final int EDOG_CLOSE_NO_DATA = 4;
    public static final int SD_NOT_PRESENT =  0;  //无sd卡
    public static final int SD_PRESENT = 1;       //有sd卡
    public static final int SD_LOCKED = 2;        // 有锁定sd卡
    
    // 左/右倾向
    public static final int NA = 0;
    /**
     * Values for layAside, which starts at NA.
     */
    public static final int LAYASIDE_FORWARD = 1;
    public static final int LAYASIDE_BACKSIDE = 2;

    // 主次关系
    public static final int RELATINSHIP_MASTER = 1;
    /**
     * Values for relationShip; NA (0) is also its starting value.
     */
    public static final int RELATINSHIP_MINOR = 2;
    /**
     * Static and not final: graphicQC and displayMode copy these when an instance is built, so
     * changing them affects only instances created afterwards. DEFUALT_MODE is 0 unless assigned.
     */
    public static int DEFUALT_QC = 2;
    public static int DEFUALT_MODE;
    
    public int sound = 25;
    public boolean isOpenMIC = true;
    public int isOpenUsbProtect = 0;
    public int graphicQC = DEFUALT_QC;
    // 图像叠加日期
    public boolean isDateImprint = true;
    // 移动侦测
    public boolean isMotionDet = true;

    // WDR
    public boolean isWdrOn = true;
    // 自动录像 ：行车记录仪开机自动录像：设置是否在开机时自动录像
    public boolean isAutoRecordOn = true;
    // 抓拍分辨率(0-VGA,1-1080P,2-720P)
    public int captureSize = 1;
    // 直播画质
    public int graphicLiveQC = 2;
    // tv模式
    public int tvmode = 0;
    public int recordIntervalTime = -1;


    public boolean wdrSwitch = false;// wdr开关

    /** 车辆驾驶行为参数 **/
    public int gSensor;// 震动灵敏度
    public int gSensorLevel;
    public int gSensorRange;
    /**非连续碰撞阈值，加速度阈值**/
    public int gSensorDiscontinuous;
    /** 车辆驾驶行为参数end **/

    /** 联动事件前后时长参数 **/
    public int eventBefore;// 循环录像时事件联动前时长
    public int eventAfter;// 循环录像时事件联动后时长
    /** 联动事件前后时长参数end **/

    /** 本地SD卡内存参数 **/
    public int sdCapacity;// sd卡存储容量
    public int sdSpare;// sd卡可用容量
    public int ext_sdCapacity;// 扩展sd卡存储容量
    public int ext_sdSpare;// 扩展sd卡可用容量
    /** 本地SD卡内存参数end **/

    /** 码流 **/
    public int hbBitrate;// 高清主码流
    public int hsBitrate;// 高清子码流
    public int mbBitrate;// 标清主码流
    public int msBitrate;// 标清子码流
    public int lbBitrate;// 流畅主码流
    public int lsBitrate;// 流畅子码流
    public int rbBitrate;// 后置摄像头主码流
    public int rsBitrate;// 后置摄像头子码流
    public long dataDirectVolume;// 数据直连容量 单位KB
    public long dataDirectUsed;// 数据直连以用流量 单位KB
    public long dataUnDirectVolume;// 数据非直连容量 单位KB
    public long dataUnDirectUsed;// 数据非直连以用流量 单位KB
    /** 码流end **/

    // 设备累计运行时间(单位ms)
    public int devRunTime;
    /**
     * Evaluated once at construction, when devRunTime is still 0, so this holds the construction
     * time in ms; assigning devRunTime later does not update it.
     */
    public long devBootTime = System.currentTimeMillis() - devRunTime;
    //循环录像空间
    public int cycleRecordSpace;

    public int displayMode = DEFUALT_MODE;//摄像头排列方式(0:后置主摄像头在上,1：后置副摄像头在上，2：分开显示,-1:无）

    public int powerTime = -1;//记录仪停止工作时间
    public int parkingMode = 0;//停车监控（0:关闭，1:感应，2：录影）
    public int parkingPower;
    public int timelapseRecMode = 0;// 低帧率录像模式，0不支持，1支持
    //图像叠加速度
    public int speedOsd; // 速度
    //图像叠加视频信息
    public int videoOsd;
    //视频图像水平镜像模式(0:关闭，1：打开)
    public int horizontalMirrorMode = 0;
    //视频图像垂直镜像模式(0:关闭，1：打开)
    public int verticalMirrorMode = 0;
    // 真实水平镜像模式(0:关闭，1：打开)
    public int realHorizontalMirrorMode = 0;
    // 真实垂直镜像模式(0:关闭，1：打开)
    public int realVerticalMirrorMode = 0;
    // 实际闪光灯模式
    public int realWarningMode = 0;

    // 一键上报  0:默认(显示),  1: 关闭开关(灰色) ,-1:关闭开关隐藏
    public int onekeyTrafficReport = 0;

    /**
     * 电子狗信息,(0:不支持,1:开启有数据,2:关闭有数据,3:开启没有数据,4:关闭没有数据)
     */
    public int edogStatus = EDOG_NOT_SUPPORT;
    /**
     * Sd卡状态:0:无sd卡,1:有sd卡,2:有锁定sd卡
     */
    public int sdcardStatus = SD_PRESENT;

    /**
     * 左-右倾向
     */
    //直接查看NA,LAYASIDE_FORWARD,LAYASIDE_BACKSIDE
    public int layAside = NA;
    /**
     * 摄像头 主/辅关系
     */
    //直接查看RELATINSHIP_MASTER,RELATINSHIP_MINOR
    public int relationShip = NA;

    /**
     * bootSound,开关机提示音
     * 1：开，2：关，3不支持
     */
    public int bootSound;

    //小码流是否正在播放
    public boolean isSmallStreamPlaying = true;

    public int tar_download_mode;

    public int powerGuardValue = -1;//-1为未设置

    //是否能设置 Event时长。0：不能设置，1：能设置
    public int ifcan_set_eventTime=0;

    //连续录像，录像切段（单位分钟）
    public int continuous_recording=0;

    //1：VBR;2：CBR
    public int video_codec;
    //预览流编码类型，0：H264；1：H265
    public int previewEncType;

    // 是否支持查询编码质量
    public boolean support_query_quality = false;

    /**
     * Slot 0 is the label matched by setQueryQuality and slot 1 receives the label's position in
     * the device string as text, empty until matched.
     */
    public String[] P_480 = {"480P", ""};
    public String[] P_720 = {"720P", ""};
    public String[] P_1080 = {"1080P", ""};
    public String[] P_1296 = {"1296P", ""};
    public String[] P_1440 = {"1440P", ""};
    public String[] P_1600 = {"1600P", ""};

    //Gsensor 停车侦测
    public int gSensorParking;//0未设置，1、2、3、4对应等级，5关闭，6非连续观察
    public int gSensorParking5Level;//0:未设置，1：开启，2：关闭
    public int gsensor5Level;//0：未设置,1,2,3,4,5,6,7

    // 除雾功能
    public int ridFog; // 0:不支持,1:开启,2:关闭

    //ldc车道偏离校准(1:点击校准)
    public int ldcState;

    //按键匹配方式
    public int btnMatch = 0;
    public int btnBattery;

    /**
     * Object.clone copies fields shallowly, so the clone shares the P_ arrays with the original
     * and a later setQueryQuality on either changes both.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Sums the main and sub bitrate fields for the field graphicQC; any code other than 0, 1 or 2
     * yields 0. Example: graphicQC 2 with lbBitrate 1000 and lsBitrate 200 gives 1200.
     */
    public int getCurBiteRate() {
        int bitrate = 0;
        switch (graphicQC) {
            // 高清
            case 0: {
                bitrate = hbBitrate + hsBitrate;
                break;
            }
            // 标清
            case 1: {
                bitrate = mbBitrate + msBitrate;
                break;
            }
            // 流畅
            case 2: {
                bitrate = lbBitrate + lsBitrate;
                break;
            }
        }

        return bitrate;
    }

    //根据画质和存储容量，计算可以录像的时间
    public long getRecordTime(int graphicQC, boolean isExtSd, Device dev) {
        // The storage base is sdSpare when isExtSd is true and sdCapacity otherwise, minus a fixed
        // constant; a nonzero extended size from dev.resStatis is divided by 1024, reduced by
        // another constant and added. dev, dev.resStatis and dev.associationdevList are
        // dereferenced unchecked, so none may be null.
        long curMemory = 0;
        if (isExtSd) {
            if(dev.resStatis.ext_freeSize == 0)
                curMemory = sdSpare - 5976883L;
            else
                curMemory = sdSpare - 5976883L + (dev.resStatis.ext_freeSize / 1024 - 524288L);
        } else {
            if(dev.resStatis.ext_storeAllSize == 0)
                curMemory = sdCapacity - 5976883L;
            else
                curMemory = sdCapacity - 5976883L + (dev.resStatis.ext_storeAllSize / 1024 - 524288L);
        }
        // Example: sdSpare 6000000 with no extended size gives 23117, times 8 is 184936, and with
        // a selected bitrate of 1000 the method returns 184.
        curMemory = curMemory * 8;
        int pBitrate = 0;
        // Switches on the parameter, which shadows the field graphicQC, and uses only main-stream
        // bitrates, unlike getCurBiteRate.
        switch (graphicQC) {
            // 高清
            case 0: {
                pBitrate = hbBitrate;
                break;
            }
            // 标清
            case 1: {
                pBitrate = mbBitrate;
                break;
            }
            // 流畅
            case 2: {
                pBitrate = lbBitrate;
                break;
            }
        }
        // Only the first associated device is checked; when it is connected, this object's
        // rbBitrate is added to the divisor.
        if(dev.associationdevList.size()>0&&dev.associationdevList.get(0).isConnected)
            pBitrate += rbBitrate;
        VLog.v("TAG", "count = "+curMemory+" graphicQC = "+graphicQC+" bitrate = "+pBitrate);
        // A zero bitrate divides by Integer.MAX_VALUE instead, so the method returns 0 for any
        // smaller positive base rather than throwing ArithmeticException.
        return curMemory/(pBitrate == 0 ? Integer.MAX_VALUE : pBitrate);
    }

    public String curSpareFlowStr() {
        // Remaining traffic in KB: both volumes minus both used counts.
        long curSpare = dataDirectVolume + dataUnDirectVolume - dataDirectUsed
                - dataUnDirectUsed;
        if (curSpare < 1024 * 1024) { //<1G
            // Integer division truncates to hundredths before the float cast, and the appended
            // zeros guarantee two digits after the point for the cut below. Example: 1536 KB gives
            // 150, then 1.5, then 1.5000, cut to 1.50MB.
            String curSpareStr = (float) (curSpare * 100 / 1024) / 100 + "000";
            int index = curSpareStr.indexOf(".");
            curSpareStr = curSpareStr.subSequence(0, index+3).toString() + "MB";
            return curSpareStr;
        } else {
            float curSpared = (float) curSpare / 1024 / 1024;
            String curSpareStr = curSpared + "000";
            // The cut length is the integer part's digit count plus the point and two decimals.
            // Example: 1572864 KB is 1.5, giving 1.5000 cut to 1.50G.
            int index = String.valueOf((int)curSpared).length() + 3;
            curSpareStr = curSpareStr.substring(0, index)+ "G";
            return curSpareStr;
        }
    }

    /**
     * An empty string or na in any letter case clears support_query_quality and returns without
     * touching the P_ arrays, so matches from earlier calls persist.
     */
    public void setQueryQuality(String queryQuality) {
        if (StringUtils.isEmpty(queryQuality)
                || queryQuality.toLowerCase().equals("na")) {
            support_query_quality = false;
            return;
        }
        // Each underscore-separated token is compared with each label; a match stores the token's
        // index and sets the flag. Example: 1080P_720P sets P_1080[1] to 0 and P_720[1] to 1.
        // Unmatched tokens are ignored, a repeated label keeps its last index, and if nothing
        // matches the flag keeps its previous value.
        String[] ques = queryQuality.split("_");
        for (int i = 0; i < ques.length; i++) {
            if (P_1600[0].equals(ques[i])) {
                P_1600[1] = i + "";
                support_query_quality = true;
                continue;
            }
            if (P_1440[0].equals(ques[i])) {
                P_1440[1] = i + "";
                support_query_quality = true;
                continue;
            }
            if (P_1296[0].equals(ques[i])) {
                P_1296[1] = i + "";
                support_query_quality = true;
                continue;
            }
            if (P_1080[0].equals(ques[i])) {
                P_1080[1] = i + "";
                support_query_quality = true;
                continue;
            }
            if (P_720[0].equals(ques[i])) {
                P_720[1] = i + "";
                support_query_quality = true;
                continue;
            }
            if (P_480[0].equals(ques[i])) {
                P_480[1] = i + "";
                support_query_quality = true;
            }
        }
        VLog.v("tag", "16:" + P_1600[1] + " 14:" + P_1440[1] + " 12:"
                + P_1296[1] + " 10:" + P_1080[1] + " 7:" + P_720[1] + " 4:"
                + P_480[1]);
    }

    /**
     * Covers only some fields and prints rbBitrate under the label postBitrate.
     */
    @Override
    public String toString() {
        return "DeviceParamInfo [sound=" + sound + ", isOpenMIC=" + isOpenMIC
                + ", graphicQC=" + graphicQC + ", wdrSwitch=" + wdrSwitch
                + ", gSensor=" + gSensor + ", gSensorLevel=" + gSensorLevel
                + ", gSensorRange=" + gSensorRange + ", eventBefore="
                + eventBefore + ", eventAfter=" + eventAfter + ", sdCapacity="
                + sdCapacity + ", sdSpare=" + sdSpare + ", hbBitrate="
                + hbBitrate + ", hsBitrate=" + hsBitrate + ", mbBitrate="
                + mbBitrate + ", msBitrate=" + msBitrate + ", lbBitrate="
                + lbBitrate + ", lsBitrate=" + lsBitrate + "," + "postBitrate="
                + rbBitrate + ",rsBitrate=" + rsBitrate + ", cycleRecordSpace="
                + cycleRecordSpace + ", devRunTime=" + devRunTime
                + ", ldcState=" + ldcState + ", ridFog=" + ridFog
                + ", btnMatch=" + btnMatch + ", displayMode=" + displayMode + ",layAside=" + layAside + ",relationShip=" + relationShip + "]";
    }
}
