/*
 * A single count event, created with the item's current name and the current time and then handed
 * to StatisticService. That service merges it into the stored row with the same name. id stays -1
 * until StatisticCountDao.insert fills it.
 */
package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 计数类统计事件：统计项名称与次数（或时长）
 */
public class StatisticCountInfo {
    /**
     * -1 means the event has not been stored; insert sets the real row id.
     */
    public int    id = -1;
    public String statisticName;
    public int    count;
    /** 发生时间，毫秒 */
    public long   time;

    public StatisticCountInfo() {
    }

    /**
     * 计数为1的事件；名称取自统计项当前的名称
     */
    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info) {
        // Counts a single occurrence.
        this(info, 1);
    }

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info, int count) {
        // The name is read once here, so a later setStatisticName does not affect this event.
        this.statisticName = info.getStatisticName();
        this.count = count;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "StatisticCountInfo [id=" + id + ", statisticName=" + statisticName + ", count=" + count + ", time="
                + time + "]";
    }
}
