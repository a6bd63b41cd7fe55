/*
 * Plain serializable holder for one ETC record, filled through setters and read through getters
 * with no validation or derived values. cost is a double and the other values are strings or ints
 * exactly as set. toString wraps the string fields in single quotes, so an unset one prints as
 * null inside quotes.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import java.io.Serializable;

public class ETCChangeInfo implements Serializable {
    private String time;
    private int station;
    private String cardNum;
    private int carType;
    private String carTag;
    private double cost;

    public String getCarTag() {
        return carTag;
    }

    public int getCarType() {
        return carType;
    }

    public String getCardNum() {
        return cardNum;
    }

    public double getCost() {
        return cost;
    }

    public int getStation() {
        return station;
    }

    public String getTime() {
        return time;
    }

    public void setCarTag(String carTag) {
        this.carTag = carTag;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setStation(int station) {
        this.station = station;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ETCChangeInfo{" +
                " time='" + time + '\'' +
                ", station=" + station +
                ", cardNum='" + cardNum + '\'' +
                ", carType=" + carType +
                ", carTag='" + carTag + '\'' +
                ", cost=" + cost +
                '}';
    }
}
