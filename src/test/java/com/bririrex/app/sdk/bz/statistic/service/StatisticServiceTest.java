/*
 * Stores two status events, uploads them and checks where the server filed each. The event with a
 * device uuid is reported under device/config and the one with an empty uuid under app/config,
 * each as an item named after its enum constant in camel case with the on/off value. After upload
 * the local status table is empty. lastItem searches the server's recorded reports for these
 * items.
 */
package com.bririrex.app.sdk.bz.statistic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.statistic.db.StatisticStatusDao;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Statistics: status events are kept locally, reported to the stand-in server (a camera's to
 * device/config, the app's own to app/config) and dropped locally once the server took them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticServiceTest {
    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void statusEventsAreReportedByKindAndThenDroppedLocally() {
        AppLib lib = StandInEnv.startEngine();
        List<Object> events = new ArrayList<Object>();
        // A non-empty uuid makes this a camera event, reported with devUuid "cam-uuid-1".
        events.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_TIME_WATERMARK, "cam-uuid-1",
                StatisticConstant.STATUS_ON_OFF.ON.value));
        // An empty uuid makes this an app event.
        events.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_BOOTPROMPT_TONE, "",
                StatisticConstant.STATUS_ON_OFF.OFF.value));
        lib.statisticMgr.addStatisticEventList(events);
        // The checks follow with no wait, so by the time upload returns, the events have been
        // reported and deleted locally.
        lib.statisticMgr.upload();

        Map<String, Object> dev = lastItem("device/config", "devTimeWatermark");
        assertEquals("cam-uuid-1", dev.get("devUuid"));
        assertEquals(StatisticConstant.STATUS_ON_OFF.ON.value, dev.get("value"));
        Map<String, Object> app = lastItem("app/config", "devBootpromptTone");
        assertEquals(StatisticConstant.STATUS_ON_OFF.OFF.value, app.get("value"));
        assertTrue(new StatisticStatusDao(lib.appContext).queryAll().isEmpty());
    }

    /**
     * Scans every recorded report, skipping those for other apis, and goes through the items list
     * in each body. It keeps the last item with a matching name, so when two device/config reports
     * both hold devTimeWatermark, the item from the later one is returned.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastItem(String api, String name) {
        Map<String, Object> found = null;
        for (Map<String, Object> report : StandInEnv.server.getStatistics()) {
            if (!api.equals(report.get("api"))) {
                continue;
            }
            Map<String, Object> body = (Map<String, Object>) report.get("body");
            for (Object o : (List<Object>) body.get("items")) {
                Map<String, Object> item = (Map<String, Object>) o;
                if (name.equals(item.get("name"))) {
                    found = item;
                }
            }
        }
        // Fails with the api and the name in the message when no report holds the item.
        assertTrue(api + " has no " + name, found != null);
        return found;
    }
}
