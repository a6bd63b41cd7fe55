package com.bririrex.app.sdk.bz.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.constant.NetworkContast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Push messages: the parking events the stand-in camera noted while the phone was away become
 * new push messages when the camera connects, until the alarm screen marks them read.
 */
@RunWith(RobolectricTestRunner.class)
public class VPushServiceTest {
    private AppLib lib;
    private Device dev;

    @Before
    public void setUp() {
        StandInEnv.camera.getPort();
        lib = StandInEnv.startEngine();
    }

    @After
    public void tearDown() {
        if (dev != null && dev.isConnected) {
            lib.devMgr.logOutDev(dev);
        }
        StandInEnv.stopEngine();
    }

    @Test
    public void parkingEventsOfTheCameraBecomeNewPushMessages() throws Exception {
        StandInEnv.camera.addParkingEvent(0x0E, "20240501120000", "");
        StandInEnv.camera.addParkingEvent(0x0D, "20240501123000", "PARK_0001.JPG");
        final List<Integer> parkingNotices = new ArrayList<Integer>();
        lib.pushMgr.register(917507, new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                parkingNotices.add(((VPushMsg) obj).msgType);
                return false;
            }
        });

        dev = connectCamera();

        assertEquals(0, StandInEnv.camera.getParkingEventCount());
        assertEquals(2, lib.pushMgr.getNewPushMsgNum());
        assertEquals(2, parkingNotices.size());
        VPushMsg picture = null;
        for (VPushMsg m : new VPushMsgDao(lib.appContext).queryAll()) {
            if (m.msgType == VPushService.MSG_TYPE_PARKING_PIC) {
                picture = m;
            }
        }
        assertEquals("PARK_0001.JPG", new JSONObject(picture.extend).getString("picName"));

        // The alarm screen writes the message back as read.
        picture.msgIsNew = false;
        picture.isViewed = true;
        lib.pushMgr.updateMsg(picture);
        assertEquals(1, lib.pushMgr.getNewPushMsgNum());
    }

    private Device connectCamera() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        lib.devMgr.registerDeviceStateListener(new IDeviceStateListener() {
            @Override
            public void connected(Device d) {
                connected.countDown();
            }

            @Override
            public void disconnected(Device d) {
            }
        });
        Device d = new Device(NetworkContast.VYOU_DFT_IPADDR);
        assertEquals(0, lib.devMgr.connectToDevWhenAdd(d));
        assertTrue(connected.await(30, TimeUnit.SECONDS));
        return d;
    }
}
