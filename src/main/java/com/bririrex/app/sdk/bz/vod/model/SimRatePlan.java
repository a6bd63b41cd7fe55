/*
 * Holds one SIM data plan read from a server JSON object by fromJson. Identity for equals and
 * hashCode is the plan id alone, so two plans with the same id are equal whatever their name, flow
 * or price.
 */
package com.bririrex.app.sdk.bz.vod.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * SIM卡流量套餐。ratePlanType：0赠送，1主套餐，2加油包，3激活套餐
 */
public class SimRatePlan implements Serializable {
    private static final long serialVersionUID = 1L;

    public long       id;
    public String     ratePlanName;
    public int        ratePlanType;
    /** 套餐流量，MB */
    public BigDecimal ratePlanFlow = BigDecimal.ZERO;
    /** 价格，元 */
    public double     ratePlanPrice;
    /** 折后价格，元 */
    public double     ratePlanDiscount;

    public static SimRatePlan fromJson(JSONObject json) {
        SimRatePlan plan = new SimRatePlan();
        plan.id = json.optLong("ratePlanId");
        plan.ratePlanName = json.optString("ratePlanName");
        plan.ratePlanType = json.optInt("ratePlanType");
        // The default "0" only applies to a missing key, while isNull is true for both a missing
        // key and an explicit JSON null; either case, or an empty string, gives zero. Any other
        // non-numeric text makes the BigDecimal constructor throw NumberFormatException to the
        // caller.
        String flow = json.optString("ratePlanFlow", "0");
        // A value such as "1024.5" becomes the exact decimal 1024.5.
        plan.ratePlanFlow = json.isNull("ratePlanFlow") || flow.isEmpty() ? BigDecimal.ZERO : new BigDecimal(flow);
        plan.ratePlanPrice = json.optDouble("ratePlanPrice", 0);
        // Price is parsed first because it is the fallback here: price 30 with no discount key
        // gives a discount of 30.
        plan.ratePlanDiscount = json.optDouble("ratePlanDiscount", plan.ratePlanPrice);
        return plan;
    }

    public long getId() {
        return id;
    }

    public BigDecimal getRatePlanFlow() {
        return ratePlanFlow;
    }

    public double getRatePlanPrice() {
        return ratePlanPrice;
    }

    public int getRatePlanType() {
        return ratePlanType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimRatePlan)) {
            return false;
        }
        // Only the id is compared, so the same plan parsed twice with a changed price still counts
        // as equal.
        return id == ((SimRatePlan) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which matches equals.
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "SimRatePlan{id=" + id + ", ratePlanName='" + ratePlanName + "', ratePlanType="
                + ratePlanType + ", ratePlanFlow=" + ratePlanFlow + ", ratePlanPrice=" + ratePlanPrice
                + ", ratePlanDiscount=" + ratePlanDiscount + '}';
    }
}
