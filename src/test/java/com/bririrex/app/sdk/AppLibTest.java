/*
 * Checks that settings written through the config manager, VParams and VSingleFile survive
 * stopping and restarting the engine. The test flips the drive-data flag, records one crash, sets
 * a locale and stores one value of each kind of key and a file note. It then stops and restarts
 * the engine through StandInEnv and reads each value back from the new instances.
 */
package com.bririrex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.sharedata.VSingleFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppLibTest {
    @After
    public void tearDown() {
        // Stopping after each test leaves AppLib uninitialised, so the next startEngine runs the
        // full startup again.
        StandInEnv.stopEngine();
    }

    @Test
    public void settingsSurviveEngineRestart() {
        AppLib lib = StandInEnv.startEngine();
        ConfigMgr first = lib.configMgr;
        // Negating the current value means the check after the restart can only pass if the write
        // was stored, whatever the default is.
        boolean collect = !first.isAllowCollectDriveData();
        first.setAllowCollectDriveData(collect);
        // The check after the restart expects crashNum to be 1 after this single call.
        first.recordCrashNum();
        first.setCurLocal(Locale.TRADITIONAL_CHINESE);
        VParams.putParam("test_count_tagint", 7);
        VParams.putParam("test_time_taglong", 1714550400000L);
        VParams.putParam("test_flag_tagboolean", true);
        VParams.putParam("test_name_tagstring", "M6Plus");
        VParams.putParam("test_devices_tagset", new HashSet<String>(Arrays.asList("a", "b")));
        assertTrue(VSingleFile.put("test_note", "kept\nacross a restart"));

        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();

        // A new config manager reads the stored config.
        assertNotSame(first, lib.configMgr);
        assertEquals(collect, lib.configMgr.isAllowCollectDriveData());
        assertEquals(1, lib.configMgr.config.crashNum);
        assertEquals(Locale.TRADITIONAL_CHINESE, lib.configMgr.getCurLocale());
        // The global is expected to follow the stored locale once startEngine has called
        // setCurLocal(getCurLocale()).
        assertEquals(Locale.TRADITIONAL_CHINESE, GlobalConfig.curLocale);
        assertEquals(7, VParams.getParam("test_count_tagint", 0));
        assertEquals(1714550400000L, VParams.getParam("test_time_taglong", 0L));
        assertEquals(true, VParams.getParam("test_flag_tagboolean", false));
        assertEquals("M6Plus", VParams.getParam("test_name_tagstring", ""));
        // Set equality ignores order, so the two elements may come back in any order.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), VParams.getParam("test_devices_tagset", null));
        assertEquals("kept\nacross a restart", VSingleFile.get("test_note", null));
    }
}
