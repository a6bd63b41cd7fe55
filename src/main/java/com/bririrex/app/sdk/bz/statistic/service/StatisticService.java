/*
 * Count and status events are first written to the local tables, then uploadAsync starts a
 * background upload unless one is already running. A count is merged into the stored row of the
 * same name by adding, and a status replaces the stored row with the same name and device.
 * saveCount, saveStatus and upload are synchronized on the service, so no save can happen in the
 * middle of an upload.
 */
package com.bririrex.app.sdk.bz.statistic.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.statistic.db.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.db.StatisticStatusDao;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV2;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计服务：计数与状态事件先存到本地，再上报到服务器，上报成功的从本地删除
 * <p>
 * Status events of a device go to ServerApiV2.STATISTIC_DEV_STATUS, those of the app to
 * STATISTIC_APP_STATUS, as {"ostype","appVer","items":[{"name","devUuid","value","time"}]}.
 * Counts are added up per name and sent to STATISTIC_APP_COUNT as {"items":[{"name","count",
 * "time"}]} only while that address is set; until then they stay stored.
 */
public class StatisticService extends AbsService {
    private static final String TAG = "StatisticService";
    /** 事件里没有该项时getParkingMonitoringTime的返回值 */
    public static final int NO_VALUE = -1000;

    private StatisticCountDao countDao;
    private StatisticStatusDao statusDao;
    /**
     * Set before the background task is queued and cleared in that task's finally block.
     */
    private volatile boolean isUploading;

    public StatisticService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        countDao = new StatisticCountDao(context);
        statusDao = new StatisticStatusDao(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
        // Sends whatever events were left stored by earlier runs.
        uploadAsync();
    }

    /**
     * 计数事件：同名的次数累加
     */
    public void addStatisticEvent(StatisticCountInfo info) {
        saveCount(info);
        uploadAsync();
    }

    /**
     * 状态事件：同一设备的同名状态只保留最新值
     */
    public void addStatisticEvent(StatisticStatusInfo info) {
        saveStatus(info);
        uploadAsync();
    }

    /**
     * 状态事件，isUploadNow为false时只保存，随下次上传一起发送
     */
    public void addStatisticEvent(StatisticStatusInfo info, boolean isUploadNow) {
        saveStatus(info);
        if (isUploadNow) {
            uploadAsync();
        }
    }

    /**
     * 一批事件（StatisticCountInfo或StatisticStatusInfo）
     */
    public void addStatisticEventList(List infos) {
        // Elements of any other type are skipped silently. Only one upload is started for the
        // whole batch.
        if (infos == null) {
            return;
        }
        for (Object o : infos) {
            if (o instanceof StatisticCountInfo) {
                saveCount((StatisticCountInfo) o);
            } else if (o instanceof StatisticStatusInfo) {
                saveStatus((StatisticStatusInfo) o);
            }
        }
        uploadAsync();
    }

    /**
     * 摄像头开关值转为统计的开关值："on"、"1"、"true"为开，其他为关
     */
    public String getConfigValue(String switchValue) {
        // For example, "ON", "True" and "1" give "on", while "0", "off" and null give "off". Only
        // "1" is compared case-sensitively.
        if ("on".equalsIgnoreCase(switchValue) || "1".equals(switchValue) || "true".equalsIgnoreCase(switchValue)) {
            return StatisticConstant.STATUS_ON_OFF.ON.value;
        }
        return StatisticConstant.STATUS_ON_OFF.OFF.value;
    }

    /**
     * 停车监控设置（摄像头的停车电源管理档位），事件里没有该项时为NO_VALUE
     */
    public int getParkingMonitoringTime(JSONObject dataObj, String name) {
        // optInt with a fallback also returns NO_VALUE when the value is not a number, such as
        // "abc".
        if (dataObj == null || !dataObj.has(name)) {
            return NO_VALUE;
        }
        return dataObj.optInt(name, NO_VALUE);
    }

    private synchronized void saveCount(StatisticCountInfo info) {
        if (info == null || StringUtils.isEmpty(info.statisticName)) {
            return;
        }
        // For example, a stored count of 3 plus an event count of 2 becomes a row with 5 and the
        // event's time. The merged event object itself is not inserted and keeps id -1.
        StatisticCountInfo stored = countDao.queryByName(info.statisticName);
        if (stored == null) {
            countDao.insert(info);
        } else {
            stored.count += info.count;
            stored.time = info.time;
            countDao.update(stored);
        }
    }

    private synchronized void saveStatus(StatisticStatusInfo info) {
        if (info == null || StringUtils.isEmpty(info.statisticName)) {
            return;
        }
        // A time of 0 means it was never set, as with the no-argument constructor.
        if (info.time == 0) {
            info.time = System.currentTimeMillis();
        }
        // Deleting before inserting leaves at most one row per name and device; the new row gets a
        // new id.
        statusDao.deleteByName(info.statisticName, info.devUuid);
        statusDao.insert(info);
    }

    private void uploadAsync() {
        // While an upload task runs, further calls return at once. Events saved in that time stay
        // in the tables until a later upload.
        if (isUploading) {
            return;
        }
        isUploading = true;
        VThreadPool.start(new VRunnable("statistic_upload") {
            @Override
            public void vrun() {
                try {
                    upload();
                } finally {
                    // Clearing the flag in finally means an exception in upload cannot block all
                    // later uploads.
                    isUploading = false;
                }
            }
        });
    }

    /**
     * 上报本地存着的事件，成功的删除
     */
    public synchronized void upload() {
        List<StatisticStatusInfo> devItems = new ArrayList<StatisticStatusInfo>();
        List<StatisticStatusInfo> appItems = new ArrayList<StatisticStatusInfo>();
        for (StatisticStatusInfo info : statusDao.queryAll()) {
            // Both null and empty devUuid count as the app.
            if (StringUtils.isEmpty(info.devUuid)) {
                appItems.add(info);
            } else {
                devItems.add(info);
            }
        }
        uploadStatus(ServerApiV2.STATISTIC_DEV_STATUS, devItems);
        uploadStatus(ServerApiV2.STATISTIC_APP_STATUS, appItems);

        // Statuses have already been sent by this point. Counts stop here while the address is
        // empty and stay stored.
        if (StringUtils.isEmpty(ServerApiV2.STATISTIC_APP_COUNT)) {
            return;
        }
        List<StatisticCountInfo> counts = countDao.queryAll();
        if (counts.isEmpty()) {
            return;
        }
        try {
            JSONArray items = new JSONArray();
            for (StatisticCountInfo c : counts) {
                items.put(new JSONObject().put("name", c.statisticName).put("count", c.count).put("time", c.time));
            }
            // On a fault or an exception nothing is deleted, so the counts are sent again next
            // time. Later merges add to the same rows, so a successful upload carries the totals.
            if (ServerUtils.postJson(ServerApiV2.STATISTIC_APP_COUNT, baseParam().put("items", items)).faultNo == 0) {
                for (StatisticCountInfo c : counts) {
                    // Deletes by id the exact rows read above. Because upload is synchronized with
                    // saveCount, no merge can change them between the read and the delete.
                    countDao.delete(c);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * An empty list sends nothing. Rows are deleted only when the post returns faultNo 0.
     */
    private void uploadStatus(String url, List<StatisticStatusInfo> infos) {
        if (infos.isEmpty()) {
            return;
        }
        try {
            JSONArray items = new JSONArray();
            for (StatisticStatusInfo s : infos) {
                // A null devUuid is sent as an empty string.
                items.put(new JSONObject().put("name", s.statisticName).put("devUuid", s.devUuid == null ? "" : s.devUuid)
                        .put("value", s.value).put("time", s.time));
            }
            if (ServerUtils.postJson(url, baseParam().put("items", items)).faultNo == 0) {
                for (StatisticStatusInfo s : infos) {
                    statusDao.delete(s);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Adds ostype and appVer, the fields every upload request starts with.
     */
    private JSONObject baseParam() throws Exception {
        JSONObject param = new JSONObject();
        param.put("ostype", "android");
        param.put("appVer", AppLib.getInstance().appVer);
        return param;
    }
}
