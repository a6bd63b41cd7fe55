/*
 * A single status event: a setting's name, the device it belongs to, its value and when it was
 * recorded. id stays -1 until StatisticStatusDao.insert sets it.
 */
package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 状态类统计事件：某台设备的某个设置的取值
 */
public class StatisticStatusInfo {
    public int    id = -1;
    public String statisticName;
    /**
     * null or empty means the app itself; StatisticService sends those to the app status address
     * instead of the device one.
     */
    public String devUuid;
    public String value;
    /** 记录时间，毫秒 */
    public long   time;

    /**
     * Leaves time at 0; StatisticService.saveStatus fills it with the current time when saving.
     */
    public StatisticStatusInfo() {
    }

    public StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO info, String devUuid, String value) {
        this.statisticName = info.getStatisticName();
        this.devUuid = devUuid;
        this.value = value;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "StatisticStatusInfo [id=" + id + ", statisticName=" + statisticName + ", devUuid=" + devUuid
                + ", value=" + value + ", time=" + time + "]";
    }
}
