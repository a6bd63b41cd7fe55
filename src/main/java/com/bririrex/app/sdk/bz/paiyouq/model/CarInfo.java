/*
 * Serializable value pairing a car's plate with its size code; TrafficEvt holds one as carInfo and
 * prints it through this toString.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/**
 * 车辆信息：车牌与车型（0小车，其他大车）
 */
public class CarInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String plate;
    /** 0小型车，1大型车 */
    public int    type;

    @Override
    public String toString() {
        return "CarInfo [plate=" + plate + ", type=" + type + "]";
    }
}
