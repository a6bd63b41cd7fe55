/*
 * Tests VodService.queryRatePlanFromSer, which reads the plans bought for the camera's SIM from
 * StandInEnv.server into dev.simCardParamInfo and into devMgr.boughtRatePlanDao. setUp logs on a
 * new account before adding the camera, because the server refuses the query without a logon, as
 * the second test shows. Plans are added with times relative to now, so the days left before
 * expiry can be checked exactly.
 */
package com.bririrex.app.sdk.bz.vod.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;

import standin.server.StandinServer;

/**
 * The 4G SIM card's rate plans: the stand-in camera reports its card, VodService reads the bought
 * plans from the stand-in server into the device and the local table, as the plan screen shows
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class VodServiceTest {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Static so that each test's account gets a new name, sim_user1 then sim_user2, and addAccount
     * never sees the same name twice.
     */
    private static int accounts;

    private AppLib lib;
    private Device dev;

    @Before
    public void setUp() throws Exception {
        lib = StandInEnv.startEngine();
        StandinServer.Account account = StandInEnv.server.addAccount("sim_user" + (++accounts), "secret", "Driver");
        assertEquals(0, lib.userMgr.logon(account.loginName, "secret"));
        dev = StandInEnv.addCamera(lib);
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    @Test
    public void boughtRatePlansOfTheCamerasSimAreReadAndStored() {
        String iccid = dev.simCardParamInfo.simCcid;
        assertEquals(StandInEnv.camera.getInfo("sim_ccid"), iccid);
        long now = System.currentTimeMillis();
        StandInEnv.server.addSim(iccid);
        // The first plan runs from a day ago until one minute short of ten days from now; the
        // second ended ten days ago.
        StandInEnv.server.addBoughtPlan(iccid, true, 11, "Main 3GB", 1, 3072, 30.0, now - DAY_MS, now + 10 * DAY_MS - 60000);
        StandInEnv.server.addBoughtPlan(iccid, false, 12, "Gift 500MB", 0, 500, 0, now - 40 * DAY_MS, now - 10 * DAY_MS);

        assertEquals(0, lib.vodService.queryRatePlanFromSer(dev));

        SimCardParamInfo sim = dev.simCardParamInfo;
        // Each list gets one plan: the main plan in curMonthPlans and the other in
        // boughtRatePlans.
        assertEquals(1, sim.curMonthPlans.size());
        assertEquals(1, sim.boughtRatePlans.size());
        BoughtRatePlan main = sim.curMonthPlans.get(0);
        assertEquals(11, main.getSimRatePlan().getId());
        assertEquals(1, main.getSimRatePlan().getRatePlanType());
        // BigDecimal is compared with compareTo, so a different scale such as 3072.0 still counts
        // as equal.
        assertEquals(0, new BigDecimal("3072").compareTo(main.getSimRatePlan().getRatePlanFlow()));
        assertEquals(30.0, main.getSimRatePlan().getRatePlanPrice(), 0.001);
        // One minute under ten days still counts as 10 days to expiry, while the plan that already
        // ended gives 0.
        assertEquals(10, main.toExpiryDays());
        assertEquals(0, sim.boughtRatePlans.get(0).toExpiryDays());

        // The table keeps both plans, including the one that has ended.
        List<BoughtRatePlan> rows = lib.devMgr.boughtRatePlanDao.queryAll();
        assertEquals(2, rows.size());
        // Ordered by start date: the old gift first.
        assertEquals("Gift 500MB", rows.get(0).getSimRatePlan().ratePlanName);
        assertEquals(iccid, rows.get(1).iccid);
        assertEquals(main.orderId, rows.get(1).orderId);
        assertEquals(main.getDurationStr(), rows.get(1).getDurationStr());

        // Reading again replaces the card's rows instead of adding to them.
        assertEquals(0, lib.vodService.queryRatePlanFromSer(dev));
        assertEquals(2, lib.devMgr.boughtRatePlanDao.queryAll().size());
    }

    @Test
    public void failedReadKeepsThePlansReadBefore() {
        String iccid = dev.simCardParamInfo.simCcid;
        long now = System.currentTimeMillis();
        StandInEnv.server.addSim(iccid);
        StandInEnv.server.addBoughtPlan(iccid, true, 21, "Add-on 1GB", 2, 1024, 10.0, now, now + DAY_MS);
        assertEquals(0, lib.vodService.queryRatePlanFromSer(dev));

        // Signed out, the server refuses the query.
        lib.userMgr.logout();
        // A failed read returns non-zero and leaves the device's plans and the stored rows as they
        // were.
        assertNotEquals(0, lib.vodService.queryRatePlanFromSer(dev));

        assertEquals(1, dev.simCardParamInfo.curMonthPlans.size());
        assertEquals(21, dev.simCardParamInfo.curMonthPlans.get(0).getSimRatePlan().getId());
        assertEquals(1, lib.devMgr.boughtRatePlanDao.queryAll().size());
    }
}
