package com.bririrex.app.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void engineStarts() {
        AppLib lib = StandInEnv.startEngine();
        assertTrue(lib.isInit());
        assertNotNull(lib.devMgr.devDao);
    }
}
