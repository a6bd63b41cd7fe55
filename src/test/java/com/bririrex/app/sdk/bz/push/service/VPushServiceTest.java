/*
 * Two parking events are queued on the camera before it is added. An observer registered with
 * pushMgr for message id 917507 records each message's type. addCamera connects the camera, which
 * takes the events off the camera, stores them as new push messages and notifies the observer once
 * for each. Writing the picture message back as read lowers the new-message count from 2 to 1.
 */
package com.bririrex.app.sdk.bz.push.service;

import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.framework.IMsgObserver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages: the parking events the stand-in camera noted while the phone was away become
 * new push messages when the camera connects, until the alarm screen marks them read.
 */
@RunWith(RobolectricTestRunner.class)
public class VPushServiceTest {
    private AppLib lib;

    @Before
    public void setUp() {
        lib = StandInEnv.startEngine();
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    @Test
    public void parkingEventsOfTheCameraBecomeNewPushMessages() throws Exception {
        StandInEnv.camera.addParkingEvent(0x0E, "20240501120000", "");
        // Only this event carries a picture name, which reappears as picName in the stored
        // message.
        StandInEnv.camera.addParkingEvent(0x0D, "20240501123000", "PARK_0001.JPG");
        final List<Integer> parkingNotices = new ArrayList<Integer>();
        // Registered before addCamera, so notices sent while connecting are caught.
        lib.pushMgr.register(917507, new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                parkingNotices.add(((VPushMsg) obj).msgType);
                return false;
            }
        });

        StandInEnv.addCamera(lib);

        // The camera's event queue is empty once the connect has taken both events.
        assertEquals(0, StandInEnv.camera.getParkingEventCount());
        assertEquals(2, lib.pushMgr.getNewPushMsgNum());
        assertEquals(2, parkingNotices.size());
        VPushMsg picture = null;
        // Keeps the last stored row with the parking-picture type; if there is none, picture stays
        // null and the read below fails.
        for (VPushMsg m : new VPushMsgDao(lib.appContext).queryAll()) {
            if (m.msgType == VPushService.MSG_TYPE_PARKING_PIC) {
                picture = m;
            }
        }
        assertEquals("PARK_0001.JPG", new JSONObject(picture.extend).getString("picName"));

        // The alarm screen writes the message back as read.
        picture.msgIsNew = false;
        picture.isViewed = true;
        // Both flags are changed before updateMsg writes the row back; the new count then drops by
        // one.
        lib.pushMgr.updateMsg(picture);
        assertEquals(1, lib.pushMgr.getNewPushMsgNum());
    }
}
