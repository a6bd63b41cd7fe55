/*
 * Serializable record of one driving track, holding its totals, start time and place names. The
 * two transient fields are skipped by Java serialization and come back null after a read.
 * getLocationAll joins the place names for display. Identity rests on the GPS data path, and falls
 * back to id only when that path is null.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.map.modle.VLatLngBounds;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 一段行车轨迹：统计数据、GPS数据文件与缩略图。bounds与overlays是地图显示时算出的，不保存
 */
public class MotionTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * -1 marks a track that has no id yet; equals and hashCode look at it only when gpsDataPath is
     * null.
     */
    public int    id = -1;
    /** GPS数据文件 */
    public String gpsDataPath;
    /** 轨迹缩略图（本地路径或网络地址） */
    public String thumbUrl;
    public String averageColor;
    /** 总时长，秒 */
    public long   totalTime;
    /** 总里程，米 */
    public long   totalMileage;
    /** 平均速度，km/h */
    public long   avgSpeed;
    /** 开始时间，毫秒 */
    public long   createTime;
    public String startLocation;
    public String endLocation;

    public transient VLatLngBounds bounds;
    /** 地图上已画的覆盖物 */
    public transient List<Object>  overlays;

    /**
     * 起点与终点，如 "A - B"；isStartOnly为true时只有起点
     */
    public String getLocationAll(boolean isStartOnly) {
        String start = StringUtils.isEmpty(startLocation) ? "" : startLocation;
        // Example: start "A" and end "B" give "A - B". An empty start with end "B" gives "B".
        // isStartOnly, or an empty end, gives just the start, which may be "".
        if (isStartOnly || StringUtils.isEmpty(endLocation)) {
            return start;
        }
        return StringUtils.isEmpty(start) ? endLocation : start + " - " + endLocation;
    }

    /**
     * 同一GPS数据文件即同一轨迹
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionTrack)) {
            return false;
        }
        MotionTrack other = (MotionTrack) obj;
        // A null path matches only another null path with the same id. A non-null path ignores id,
        // so two tracks with the same file but different ids are equal.
        return gpsDataPath == null ? other.gpsDataPath == null && id == other.id : gpsDataPath.equals(other.gpsDataPath);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: the path's hash when there is a path, else the id, so equal
        // tracks hash alike.
        return gpsDataPath == null ? id : gpsDataPath.hashCode();
    }

    @Override
    public String toString() {
        return "MotionTrack [id=" + id + ", gpsDataPath=" + gpsDataPath + ", thumbUrl=" + thumbUrl + ", totalTime="
                + totalTime + ", totalMileage=" + totalMileage + ", avgSpeed=" + avgSpeed + ", createTime="
                + createTime + "]";
    }
}
