/*
 * Holds one purchased data plan for a SIM card: the nested SimRatePlan, the order id, and the buy,
 * start and end times in milliseconds. fromJson builds it from a server object. The other methods
 * derive display values from the stored times using the device's default time zone.
 */
package com.bririrex.app.sdk.bz.vod.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * SIM卡已购买的一个流量套餐：套餐本身与生效时间段。
 * <p>
 * Server JSON: {"orderId","buyDate","startDate","endDate" (ms),"ratePlan":{SimRatePlan}}.
 */
public class BoughtRatePlan {
    /**
     * One day is 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Stays -1 until BoughtRatePlanDao inserts the plan or reads it back.
     */
    public int         id = -1;
    /** 所属SIM卡 */
    public String      iccid;
    public String      orderId;
    /**
     * Starts as a fresh object, so toValues still works when the JSON had no "ratePlan".
     */
    public SimRatePlan simRatePlan = new SimRatePlan();
    /** 购买时间，毫秒 */
    public long        buyDate;
    /** 生效时间段，毫秒 */
    public long        startDate;
    public long        endDate;

    /**
     * iccid is not read from the JSON and stays null unless it is assigned. A missing string gives
     * "" and a missing time gives 0.
     */
    public static BoughtRatePlan fromJson(JSONObject json) {
        BoughtRatePlan plan = new BoughtRatePlan();
        plan.orderId = json.optString("orderId");
        plan.buyDate = json.optLong("buyDate");
        plan.startDate = json.optLong("startDate");
        plan.endDate = json.optLong("endDate");
        JSONObject rate = json.optJSONObject("ratePlan");
        if (rate != null) {
            plan.simRatePlan = SimRatePlan.fromJson(rate);
        }
        return plan;
    }

    public SimRatePlan getSimRatePlan() {
        return simRatePlan;
    }

    /**
     * 距结束还剩的天数（不足一天按一天），已结束为0
     */
    public int toExpiryDays() {
        long left = endDate - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        // Rounds up to whole days: 1.5 days left gives 2, exactly 1 day gives 1, and 1 ms left
        // gives 1.
        return (int) ((left + DAY_MS - 1) / DAY_MS);
    }

    /** 当前月份，1-12 */
    public String getCurMonthStr() {
        // Calendar.MONTH counts from 0, so May yields "5".
        return String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    /** 套餐开始的月份，1-12 */
    public String getMonthStr() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDate);
        return String.valueOf(c.get(Calendar.MONTH) + 1);
    }

    /**
     * 套餐在本月内的生效时段，如 "05.01-05.31"
     */
    public String getCurMonDurationStr() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long monthStart = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        // One millisecond before the next month starts, which is the last instant of the current
        // month. The plan's range is clamped into the month: a plan from 04.20 to 05.19, viewed in
        // May, shows "05.01-05.19".
        long monthEnd = c.getTimeInMillis() - 1;
        // Locale.US keeps the digits Western whatever the device locale.
        SimpleDateFormat f = new SimpleDateFormat("MM.dd", Locale.US);
        return f.format(Math.max(startDate, monthStart)) + "-" + f.format(Math.min(endDate, monthEnd));
    }

    /**
     * 生效时段，如 "2020.05.01-2020.05.31"
     */
    public String getDurationStr() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        return f.format(startDate) + "-" + f.format(endDate);
    }

    @Override
    public String toString() {
        return "BoughtRatePlan [id=" + id + ", iccid=" + iccid + ", orderId=" + orderId + ", simRatePlan="
                + simRatePlan + ", buyDate=" + buyDate + ", startDate=" + startDate + ", endDate=" + endDate + "]";
    }
}
