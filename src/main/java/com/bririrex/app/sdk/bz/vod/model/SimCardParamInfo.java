/*
 * Carries SIM card parameters for a camera: support and plug state, the carrier life state,
 * traffic figures in MB, and the current and past purchased plans. Each boolean helper tests one
 * field, or a pair of fields, against the constants declared here, so callers can branch on the
 * helpers instead of on raw strings and codes.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头SIM卡参数：卡状态（来自摄像头与服务器）、流量与已购套餐
 * <p>
 * lifeState is the carrier's state name: "ACTIVATED_NAME", "DEACTIVATED_NAME",
 * "HALF_DEACTIVATED_NAME" (activated without traffic), or one of the not-yet-activated states
 * "TEST_READY_NAME", "INVENTORY_NAME", "ACTIVATION_READY_NAME".
 */
public class SimCardParamInfo {
    public static final String STATE_ACTIVATED        = "ACTIVATED_NAME";
    public static final String STATE_DEACTIVATED      = "DEACTIVATED_NAME";
    public static final String STATE_HALF_DEACTIVATED = "HALF_DEACTIVATED_NAME";
    public static final String STATE_TEST_READY       = "TEST_READY_NAME";
    public static final String STATE_INVENTORY        = "INVENTORY_NAME";
    public static final String STATE_ACTIVATION_READY = "ACTIVATION_READY_NAME";

    /** assistantflag：用户自己暂停 */
    public static final int ASSISTANT_USER_STOP = 4;
    /** simCardType：自有卡 */
    public static final int CARD_TYPE_BELTETIX  = 1;
    /** simCardType：云通讯卡 */
    public static final int CARD_TYPE_UCPAAS    = 2;
    /** planStatus：当日流量已达上限 */
    public static final int PLAN_STATUS_DAY_LIMIT = 3;

    /** 是否支持SIM卡，1支持 */
    public int    simSupport;
    /** 4G模块插拔状态，1已插入 */
    public int    plugstatus = 1;
    /**
     * Strings start as "" and lifeState is tested as STATE.equals(lifeState), so an unset state
     * matches no constant and every state helper returns false.
     */
    public String simCcid    = "";
    public String lifeState  = "";
    /** 卡状态最后修改时间，秒 */
    public long   lastModifyDate;
    /** 暂停请求时打上的时间，秒，摄像头确认后写入lastModifyDate */
    public long   tempModifyDate;
    /**
     * Only the value 4 (ASSISTANT_USER_STOP) has a meaning in this class.
     */
    public int    assistantflag;
    public int    simNetworkState;
    /**
     * Defaults to 1, so a card counts as the own card type until told otherwise.
     */
    public int    simCardType = CARD_TYPE_BELTETIX;
    /** 套餐状态，缺省2 */
    public int    planStatus  = 2;

    /** 流量，MB */
    public double dataTotalTraffic;
    public double dataUsedTraffic;
    public double dataRemainTraffic;
    public double dataUsedThisMonth;
    /** 流量预警阈值，MB，0为不预警 */
    public double dateAlarmThreashold;

    /** 当月生效的套餐 */
    public List<BoughtRatePlan> curMonthPlans  = new ArrayList<BoughtRatePlan>();
    /** 历史套餐 */
    public List<BoughtRatePlan> boughtRatePlans = new ArrayList<BoughtRatePlan>();

    /**
     * 卡支持、已插入，但还没有激活
     */
    public boolean isNeedSimEnableTip() {
        // plugstatus defaults to 1, so a card with simSupport 1 and lifeState "INVENTORY_NAME"
        // returns true unless unplugged; "ACTIVATED_NAME" returns false.
        return simSupport == 1 && plugstatus == 1
                && (STATE_TEST_READY.equals(lifeState) || STATE_INVENTORY.equals(lifeState)
                        || STATE_ACTIVATION_READY.equals(lifeState));
    }

    /** 用户自己停用了卡 */
    public boolean isUserSelfStopSim() {
        // Both conditions are required: a deactivated card with any other assistantflag returns
        // false.
        return STATE_DEACTIVATED.equals(lifeState) && assistantflag == ASSISTANT_USER_STOP;
    }

    /** 已激活但没有可用流量 */
    public boolean isHalfDeactivatedState() {
        return STATE_HALF_DEACTIVATED.equals(lifeState);
    }

    public boolean isBeltetixCustomSimCard() {
        return simCardType == CARD_TYPE_BELTETIX;
    }

    public boolean isUcpaasCustomSimCard() {
        return simCardType == CARD_TYPE_UCPAAS;
    }

    /** 剩余流量不高于预警阈值 */
    public boolean isFlowAlarm() {
        // With a threshold of 100 and 80 remaining this returns true, and with 120 remaining
        // false. A threshold of 0 or less always returns false.
        return dateAlarmThreashold > 0 && dataRemainTraffic <= dateAlarmThreashold;
    }

    /** 当日流量已达上限 */
    public boolean isDayFlowAlarm() {
        return planStatus == PLAN_STATUS_DAY_LIMIT;
    }

    public boolean isNoFlowLeft() {
        // Negative remaining traffic also counts as none left.
        return dataRemainTraffic <= 0;
    }

    /**
     * Formatting is delegated entirely to StringUtils.
     */
    public static String getFlowShowStr(double flow) {
        return StringUtils.getFlowShowStr(flow);
    }

    @Override
    public String toString() {
        // The plan lists are printed as sizes only, not their contents.
        return "SimCardParamInfo{simSupport=" + simSupport + ", plugstatus=" + plugstatus + ", simCcid='" + simCcid
                + "', lifeState='" + lifeState + "', lastModifyDate=" + lastModifyDate + ", tempModifyDate="
                + tempModifyDate + ", assistantflag=" + assistantflag + ", simNetworkState=" + simNetworkState
                + ", simCardType=" + simCardType + ", planStatus=" + planStatus + ", dataTotalTraffic="
                + dataTotalTraffic + ", dataUsedTraffic=" + dataUsedTraffic + ", dataRemainTraffic="
                + dataRemainTraffic + ", dataUsedThisMonth=" + dataUsedThisMonth + ", dateAlarmThreashold="
                + dateAlarmThreashold + ", curMonthPlans=" + curMonthPlans.size() + ", boughtRatePlans="
                + boughtRatePlans.size() + '}';
    }
}
