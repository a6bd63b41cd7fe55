package com.bririrex.app.sdk.api.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.LongConnTransport;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.model.RspMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.StandinCamera;

/**
 * The camera's pushed event messages: the long connection RemoteOptor opens after a login
 * (LongConnTransport) hands them to MailMsgHandler, which passes each to the handler
 * DevApiTypeMgr maps for the message's module.
 */
@RunWith(RobolectricTestRunner.class)
public class MailMsgHandlerTest {
    private static final long WAIT_MS = 10000;
    private StandinCamera camera;
    private AppLib lib;
    private Device dev;

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        lib = StandInEnv.startEngine();
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
    }

    @After
    public void tearDown() throws InterruptedException {
        dev.disConnected();
        awaitCameraSideClosed();
        StandInEnv.stopEngine();
    }

    /** The camera finds a connection closed when it next pushes on it. */
    private void awaitCameraSideClosed() throws InterruptedException {
        await("the camera side to close", () -> {
            camera.pushEvent("MSG_TrackInfoChanged", "{\"total_mileage\":4242}");
            return camera.getMailConnectionCount() == 0;
        });
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private LongConnTransport login() throws InterruptedException {
        int before = camera.getMailConnectionCount();
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo);
        await("the mail connection", () -> camera.getMailConnectionCount() > before);
        return (LongConnTransport) dev.getTransportLayer(Device.DATA_TP);
    }

    @Test
    public void pushedEventsReachTheirModuleHandlers() throws Exception {
        login();

        // Device module: the camera pushes its recording state when the app switches it.
        dev.recordInfo.started();
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.VIDEO_RECORD_OPT, "0").faultNo);
        await("recording off", () -> !dev.recordInfo.isStarted);
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.VIDEO_RECORD_OPT, "1").faultNo);
        await("recording on", () -> dev.recordInfo.isStarted);
        // A failed firmware update is told as such, not as the answer to a router setting.
        final BlockingQueue<String> deviceMsgs = new LinkedBlockingQueue<String>();
        IMsgObserver deviceObserver = new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                deviceMsgs.add(msgId + ":" + obj);
                return false;
            }
        };
        lib.devMgr.register(GlobalMsgID.DEVICE_UPDATE_FAILED, deviceObserver);
        lib.devMgr.register(GlobalMsgID.DEVICE_SET_ROUTER_RESULT, deviceObserver);
        try {
            camera.pushEvent("MSG_UpdateFailed", "{\"ret\":3}");
            assertEquals(GlobalMsgID.DEVICE_UPDATE_FAILED + ":3", deviceMsgs.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        } finally {
            lib.devMgr.unRegister(deviceObserver);
        }

        // Live module: a finished capture is announced with the photo's address on the camera.
        final BlockingQueue<Object> captures = new LinkedBlockingQueue<Object>();
        IMsgObserver observer = new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                captures.add(obj);
                return false;
            }
        };
        lib.liveMgr.register(264450, observer);
        try {
            camera.pushEvent("MSG_CameraCaptureDone", "{\"imgname\":\"A_20240101120000.JPG\"}");
            RspMsg capture = (RspMsg) captures.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertSame(dev, capture.device);
            assertEquals("http://" + NetworkContast.VYOU_DFT_IPADDR + "/A_20240101120000.JPG", capture.dataStr);
        } finally {
            lib.liveMgr.unRegister(264450, observer);
        }
    }

    @Test
    public void badMessagesDoNotCloseTheConnection() throws Exception {
        LongConnTransport mail = login();
        camera.pushEvent("MSG_NoSuchMessage", "{}");
        camera.pushEvent("MSG_TrackInfoChanged", "{\"avg_speed\":\"x\",\"total_time\":120,\"total_mileage\":2000}");
        camera.pushEvent("MSG_TrackInfoChanged", "{\"avg_speed\":15,\"total_time\":600,\"total_mileage\":9000}");
        await("the track figures", () -> dev.totalMileage == 9000);
        assertEquals(600, dev.totalTime);
        assertEquals(15 * 3600L, dev.avgSpeed);
        assertTrue(mail.isRunning());
    }

    @Test
    public void connectionEndsWithTheDeviceAndOpensAgainAfterALogin() throws Exception {
        LongConnTransport mail = login();
        // A second login keeps the one connection: an event after it comes on that one alone.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo);
        camera.pushEvent("MSG_TrackInfoChanged", "{\"total_mileage\":555}");
        await("an event after the second login", () -> dev.totalMileage == 555);
        assertEquals(1, camera.getMailConnectionCount());

        dev.disConnected();
        await("the app side to close", () -> !mail.isRunning());
        dev.totalMileage = 1;
        // The camera found no connection to push on, so nothing reached the app.
        awaitCameraSideClosed();
        assertEquals(1, dev.totalMileage);

        // A logout or a reboot of the camera ends it from the other side; the next login opens
        // it again.
        login();
        lib.devMgr.logOutDev(dev);
        await("the app side to see the logout", () -> !mail.isRunning());
        login();
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_REBOOT, null).faultNo);
        await("the app side to see the reboot", () -> !mail.isRunning());
        login();
        assertTrue(mail.isRunning());

        // Stopped and started again at once, it ends up open, and events flow on it.
        mail.stop();
        mail.start(dev);
        await("an event on the new connection", () -> {
            camera.pushEvent("MSG_TrackInfoChanged", "{\"total_mileage\":777}");
            return dev.totalMileage == 777;
        });
        // The old connection's reader has ended meanwhile, closing its own connection only.
        await("the old reader to end", () -> StandInEnv.threads("mail_msg_") == 1);
        assertTrue(mail.isRunning());
    }
}
