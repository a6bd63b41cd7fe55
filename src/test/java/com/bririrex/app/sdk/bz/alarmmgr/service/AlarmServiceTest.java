/*
 * Drives the alarm manager through phone manager notifications and logs what its observers hear.
 * setUp starts the engine and registers one observer on lib.alarmMgr for two message ids; the
 * observer records each message as "id:state" from the Alarm it carries. The test sends
 * notifyMessage calls with id 131331 and a boolean, checks the mode-key queries, and compares the
 * log with the expected order.
 */
package com.bririrex.app.sdk.bz.alarmmgr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.framework.IMsgObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarms: the phone storage check raises and clears the phone's storage alarm, and the mode's
 * "alarm state changed" message follows only real changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private AppLib lib;
    /**
     * The test reads this list right after the notifyMessage calls, with no wait, so it expects
     * each message to have been recorded by the time those calls return.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
        IMsgObserver observer = new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                // The cast means any message on these ids that carries something other than an
                // Alarm would throw inside the observer.
                heard.add(msgId + ":" + ((Alarm) obj).state);
                return false;
            }
        };
        lib.alarmMgr.register(328192, observer);
        lib.alarmMgr.register(AlarmService.ALARM_APP_STORAGE_DOORSILL, observer);
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void phoneStorageAlarmIsRaisedOnceAndClearedWhenSpaceIsBack() {
        // The storage check at start may already have found the phone full: begin with space.
        lib.phoneMgr.notifyMessage(131331, true);
        // The list is cleared after the first true call, so whatever the start-up check or this
        // reset produced stays out of the expected list.
        heard.clear();

        lib.phoneMgr.notifyMessage(131331, false);
        // The repeated false call tests that the alarm is raised once. A second raise would add
        // two more entries to the list.
        lib.phoneMgr.notifyMessage(131331, false);
        assertTrue(lib.alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_APP_STORAGE));
        assertFalse(lib.alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_DEV_STORAGE));

        lib.phoneMgr.notifyMessage(131331, true);
        assertFalse(lib.alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_APP_STORAGE));

        List<String> expected = new ArrayList<String>();
        // Each change produces two messages, 328193 before 328192. One raise and one clear
        // therefore give exactly four entries.
        expected.add("328193:" + Alarm.STATE_RAISE);
        expected.add("328192:" + Alarm.STATE_RAISE);
        expected.add("328193:" + Alarm.STATE_CLEAR);
        expected.add("328192:" + Alarm.STATE_CLEAR);
        assertEquals(expected, heard);
    }
}
