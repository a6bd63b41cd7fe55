/*
 * Checks ConfigMgr's settings row across starts. Each start() builds a new ConfigMgr on the same
 * application, so a later start must read back what an earlier one stored. The first test checks a
 * fresh row's defaults. It then changes values both through ConfigMgr methods and by writing the
 * VConfig fields and saving them through configDao. The second test checks how a chosen language
 * is stored.
 */
package com.bririrex.app.sdk.bz.confmgr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.confmgr.db.VConfigDao;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The app settings row (vconfig) as ConfigMgr keeps it: made with its defaults on the first start,
 * and what the user changes is read back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigMgrTest {
    private Application app;

    @Before
    public void setUp() {
        StandInEnv.camera.getAddress();
        app = RuntimeEnvironment.getApplication();
        GlobalConfig.init(app);
    }

    @Test
    public void firstStartStoresDefaultsAndChangesSurviveRestart() {
        ConfigMgr first = start();
        VConfig c = first.config;
        // A positive id shows the row was inserted on the first start, not only built in memory.
        assertTrue(c.id > 0);
        assertNull(c.language);
        assertTrue(c.autoWifiCtrl);
        assertTrue(c.isShwoPlayerDial);
        assertFalse(c.isAutoDownFileOnBgRun);
        assertFalse(c.allowCollectDriveData);
        assertEquals(500, c.appStorageSize);
        assertEquals(-1, c.isSupportNativePlay);

        first.setAllowCollectDriveData(true);
        first.recordCrashNum();
        // Two calls give crashNum 2 on the next start, so each call adds one and stores it.
        first.recordCrashNum();
        // As the settings screens save their switches.
        c.isAutoDownFileOnBgRun = true;
        c.isShwoPlayerDial = false;
        c.appStorageSize = 2048;
        c.appStoragePath = "/sdcard/cam";
        c.isSupportNativePlay = 2;
        // The direct field changes above reach storage only through this update call.
        first.configDao.update(c);

        ConfigMgr second = start();
        VConfig s = second.config;
        assertEquals(c.id, s.id);
        assertTrue(second.isAllowCollectDriveData());
        assertEquals(2, s.crashNum);
        assertTrue(s.isAutoDownFileOnBgRun);
        assertFalse(s.isShwoPlayerDial);
        assertEquals(2048, s.appStorageSize);
        assertEquals("/sdcard/cam", s.appStoragePath);
        assertEquals(2, s.isSupportNativePlay);
        // Two starts still leave one row, so the second start reused the stored row rather than
        // inserting another.
        assertEquals(1, new VConfigDao(app).queryAll().size());
    }

    @Test
    public void chosenLanguageIsKeptPhoneLanguageIsFollowed() {
        ConfigMgr first = start();
        Locale phone = first.getCurLocale();
        // Choosing the phone's own language keeps following the phone.
        first.setCurLocal(phone);
        // A null language is what a row keeps when it follows the phone's locale, as the fresh
        // row's default shows.
        assertNull(start().config.language);

        first.setCurLocal(Locale.FRANCE);
        ConfigMgr second = start();
        // Locale.FRANCE is stored as the language code fr, and the next start turns it back into
        // Locale.FRANCE.
        assertEquals("fr", second.config.language);
        assertEquals(Locale.FRANCE, second.getCurLocale());
    }

    /** A start as AppLib makes it: the manager constructed, then preInit. */
    private ConfigMgr start() {
        ConfigMgr mgr = new ConfigMgr(app);
        mgr.preInit();
        return mgr;
    }
}
