package com.bririrex.app.sdk.bz.gpsmgr.model;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 实时轨迹缓存：设备实时上报的最近的GPS点与事件点，供实时预览画轨迹
 */
public class GpsLiveCacheTrack {

    /** 最多缓存的点数，1秒一个点时为1小时 */
    public static final int MAX_CACHE_SIZE = 3600;

    private final LinkedList<GpsRmcInfo> cache = new LinkedList<GpsRmcInfo>();
    private final List<TrackPointData> eventDatas = new ArrayList<TrackPointData>();

    /**
     * Appends a point; past MAX_CACHE_SIZE the oldest one is dropped. Returns false when one was
     * dropped, so a drawn line has to be rebuilt rather than extended.
     */
    public synchronized boolean add(GpsRmcInfo info) {
        cache.add(info);
        if (cache.size() > MAX_CACHE_SIZE) {
            cache.removeFirst();
            return false;
        }
        return true;
    }

    public synchronized void addEventData(TrackPointData data) {
        eventDatas.add(data);
    }

    /**
     * 缓存的点，按到达先后；返回副本
     */
    public synchronized List<GpsRmcInfo> getCache() {
        return new ArrayList<GpsRmcInfo>(cache);
    }

    /**
     * 缓存的事件点；返回副本
     */
    public synchronized List<TrackPointData> getEventDatas() {
        return new ArrayList<TrackPointData>(eventDatas);
    }

    /**
     * 最后一个点，没有时为null
     */
    public synchronized GpsRmcInfo getLast() {
        return cache.isEmpty() ? null : cache.getLast();
    }

    public synchronized int size() {
        return cache.size();
    }

    public synchronized void clear() {
        cache.clear();
        eventDatas.clear();
    }
}
