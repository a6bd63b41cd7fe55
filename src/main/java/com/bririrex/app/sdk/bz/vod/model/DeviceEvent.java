/*
 * Holds one remote camera event parsed from JSON and orders events by time, newest first.
 */
package com.bririrex.app.sdk.bz.vod.model;

import org.json.JSONObject;

/**
 * 4G摄像头的远程事件：eventType 0离线，1正常，2待机，3停车，4关机，5远程碰撞，6远程连接，
 * 7远程设为停车，8远程设为待机，9高温
 */
public class DeviceEvent implements Comparable<DeviceEvent> {
    public int  eventType;
    /** 事件时间，毫秒 */
    public long time;

    public static DeviceEvent fromJson(JSONObject json) {
        DeviceEvent event = new DeviceEvent();
        event.eventType = json.optInt("eventType");
        event.time = json.optLong("time");
        return event;
    }

    /** 新的在前 */
    @Override
    public int compareTo(DeviceEvent another) {
        // Swapping the operands sorts in descending time, so times 100 and 200 sort as 200, 100.
        // Long.compare avoids the overflow that subtracting longs could cause.
        return Long.compare(another.time, time);
    }

    @Override
    public String toString() {
        return "DeviceEvent{eventType=" + eventType + ", time=" + time + '}';
    }
}
