/*
 * Plain record of one event on a track, linked to its track by trackId and placed by latitude and
 * longitude, with the speed and an event file path.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * 轨迹上的一个事件点（如碰撞、抓拍），在地图轨迹上标出
 */
public class TrackPointData {
    /**
     * -1 marks a point that has no id yet.
     */
    public int    id = -1;
    /** 所属轨迹（MotionTrack.id） */
    public int    trackId;
    /** 事件类型 */
    public int    type;
    /** 发生时间，毫秒 */
    public long   time;
    public double latitude;
    public double longitude;
    /** 速度，km/h */
    public double speed;
    /** 事件对应的文件（图片或视频）路径 */
    public String filePath;

    @Override
    public String toString() {
        return "TrackPointData [id=" + id + ", trackId=" + trackId + ", type=" + type + ", time=" + time
                + ", latitude=" + latitude + ", longitude=" + longitude + ", speed=" + speed + ", filePath="
                + filePath + "]";
    }
}
