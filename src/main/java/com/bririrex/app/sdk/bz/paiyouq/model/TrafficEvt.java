/*
 * Serializable traffic-violation report attached to a fragment, holding the car, the area and type
 * codes, the address, the time and a status code. The helper methods classify that status and give
 * a display address.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;

/**
 * 分享片段附带的交通违章举报：车辆、违章类型与地点、处理状态。
 * status: 1、2 已提交，3、7、8 已受理，4 被驳回；8 为已处理完毕
 */
public class TrafficEvt implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Status of a finished report; isHandleStatus tests for this value alone.
     */
    public static final int STATUS_HANDLED = 8;

    public CarInfo carInfo;
    /** 违章描述，为空时由地区码与类型生成 */
    public String  wzdes;
    /** 地区码 */
    public int     areaCode;
    /** 违章类型码 */
    public int     type;
    /** 违章地点 */
    public String  address;
    /** 提交时间，毫秒 */
    public long    commitDate;
    public int     status;

    public String getShowAdress() {
        // Never returns null, so callers can show the result directly.
        return StringUtils.isEmpty(address) ? "" : address;
    }

    /** 状态是否有对应的图标 */
    public boolean isStatusSupportShow() {
        // True for exactly 1, 2, 3, 4, 7 and 8; any other status, such as 0 or 5, gives false.
        return status == 1 || status == 2 || status == 3 || status == 4 || status == 7 || status == STATUS_HANDLED;
    }

    /** 是否已处理完毕 */
    public boolean isHandleStatus() {
        return status == STATUS_HANDLED;
    }

    @Override
    public String toString() {
        return "TrafficEvt [carInfo=" + carInfo + ", wzdes=" + wzdes + ", areaCode=" + areaCode + ", type=" + type
                + ", address=" + address + ", commitDate=" + commitDate + ", status=" + status + "]";
    }
}
