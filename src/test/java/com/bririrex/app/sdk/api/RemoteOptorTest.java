/*
 * Exercises RemoteOptor.synSendCtrlCmd and DeviceService against the camera from StandInEnv in
 * both request families. The tests cover login and info queries, setting round trips, refusals,
 * and the network fault for a silent or absent camera. setUp starts the engine for each test, and
 * every Device is built at NetworkContast.VYOU_DFT_IPADDR. devApiType 1 selects the XML family, as
 * the XmlRspMsg check shows. Tests that change the shared camera or NetworkContast statics restore
 * them in finally blocks or tearDown, because the camera outlives each test.
 */
package com.bririrex.app.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.XmlRspMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import standin.camera.StandinCamera;

/**
 * Commands sent the way DeviceService sends them (RemoteOptor.synSendCtrlCmd on a Device at the
 * camera's fixed address) to the stand-in camera, in both request families.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteOptorTest {
    private StandinCamera camera;
    private DeviceService devMgr;

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        devMgr = StandInEnv.startEngine().devMgr;
    }

    @After
    public void tearDown() {
        // Silence is reset here too, so a failed timeout test cannot leave the shared camera mute
        // for later tests.
        camera.setSilent(false);
        StandInEnv.stopEngine();
    }

    /**
     * Without a devApiType set, replies come back as JsonRspMsg, as the first test asserts.
     */
    private static Device jsonDevice() {
        return new Device(NetworkContast.VYOU_DFT_IPADDR);
    }

    private static Device nvtDevice() {
        Device dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        dev.devApiType = 1;
        return dev;
    }

    @Test
    public void jsonFamilyTypeSessionLoginAndBaseInfo() {
        Device dev = jsonDevice();
        // initDevGeneralType fills in the maker and model the camera reports, before any session
        // exists.
        assertEquals(0, devMgr.initDevGeneralType(dev));
        assertEquals(camera.getInfo("mfr"), dev.mfgr);
        assertEquals(camera.getInfo("model"), dev.model);

        // The order matters: the session request fills dev.session, which auth and later queries
        // carry. Without it the camera answers ERR_NO_SESSION, as the next test shows.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);
        assertFalse(dev.session.isEmpty());
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo);

        RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BASE_INFO, null);
        assertTrue(rsp instanceof JsonRspMsg);
        assertEquals(0, rsp.faultNo);
        assertEquals(camera.getInfo("nickname"), dev.deviceName);
        assertEquals(camera.getInfo("version"), dev.version);
        assertEquals(camera.getInfo("uuid"), dev.devUuid);
        assertEquals(StandinCamera.SD_CAPACITY_KB, dev.params.sdCapacity);
    }

    @Test
    public void jsonFamilyRefusalsCarryTheCameraFault() {
        Device dev = jsonDevice();
        // No session yet.
        assertEquals(StandinCamera.ERR_NO_SESSION,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BASE_INFO, null).faultNo);
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);

        // A wrong session is refused like none.
        String session = dev.session;
        // A session other than the one issued is refused. The saved one is put back so the later
        // steps still run with a valid session.
        dev.session = "0123456789abcdef";
        assertEquals(StandinCamera.ERR_NO_SESSION,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_VERSION, null).faultNo);
        dev.session = session;

        // A command the camera does not know.
        assertEquals(StandinCamera.ERR_UNSUPPORTED,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BATTERY_STATUS, null).faultNo);

        // A wrong password: the fault DeviceService reads as "stop reconnecting", and the parser
        // leaves the device as it was.
        dev.userPwd = "wrong";
        dev.deviceName = "before";
        // After the failed auth the camera no longer accepts the session, so the base-info query
        // fails too. deviceName keeps the marker written above.
        assertEquals(1996488784, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo);
        assertEquals(StandinCamera.ERR_NO_SESSION,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BASE_INFO, null).faultNo);
        assertEquals("before", dev.deviceName);
    }

    @Test
    public void nvtFamilyQueriesAndSettings() {
        Device dev = nvtDevice();
        RspMsg rsp = devMgr.getVersion(dev);
        assertTrue(rsp instanceof XmlRspMsg);
        assertEquals(0, rsp.faultNo);
        assertEquals(camera.getInfo("version"), dev.version);

        // A setting the camera takes is kept by it and followed by the local copy.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_MIC_SWITCH, 0).faultNo);
        // The camera's own setting is read directly, so this checks what was sent and not only the
        // local copy.
        assertEquals("0", camera.getNvtSetting(2007));
        assertFalse(dev.params.isOpenMIC);
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_MIC_SWITCH, 1).faultNo);
        // Clearing the local flag after switching the mic on makes the status query the only thing
        // that can set it true again.
        dev.params.isOpenMIC = false;
        // The status query reads every setting back.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_INFO, null).faultNo);
        assertTrue(dev.params.isOpenMIC);
        assertEquals(Integer.parseInt(camera.getNvtSetting(2003)), dev.params.recordIntervalTime);
    }

    @Test
    public void nvtFamilyRefusals() {
        Device dev = nvtDevice();
        // The interval is captured so the refused set can be shown to leave it unchanged.
        int before = dev.params.recordIntervalTime;
        // A value the camera refuses: its negative Status is the fault, the local copy stays.
        assertEquals(StandinCamera.NVT_ERR_FAIL,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_RECORD_INTERVAL_TIME, "abc").faultNo);
        assertEquals(before, dev.params.recordIntervalTime);
        // A command this family lacks is not sent.
        assertEquals(NetworkContast.ERR_CMD_UNSUPPORTED,
                RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_ROUTER_AUTH, null).faultNo);
    }

    @Test
    public void silentCameraFailsAfterTheReadTimeout() {
        int readTimeout = NetworkContast.CMD_READ_TIMEOUT;
        // The read timeout is a mutable static. It is lowered to 2000 ms to keep the test short
        // and restored in finally because later tests share it.
        NetworkContast.CMD_READ_TIMEOUT = 2000;
        camera.setSilent(true);
        try {
            for (Device dev : new Device[] {jsonDevice(), nvtDevice()}) {
                long start = System.currentTimeMillis();
                RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_VERSION, null);
                long took = System.currentTimeMillis() - start;
                assertEquals(NetworkContast.ERR_NETWORK, rsp.faultNo);
                // The 1900 ms lower bound allows for timer skew while showing the call waited out
                // the timeout. The 12000 ms upper bound fails the test if it waits far longer.
                assertTrue("took " + took, took >= 1900 && took < 12000);
            }
        } finally {
            camera.setSilent(false);
            NetworkContast.CMD_READ_TIMEOUT = readTimeout;
        }
    }

    @Test
    public void stoppedCameraFailsAtOnce() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a free port, so a connection to it is
        // refused at once rather than timing out.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetworkContast.setCameraAddr("127.0.0.1:" + port);
        try {
            long start = System.currentTimeMillis();
            RspMsg rsp = RemoteOptor.synSendCtrlCmd(jsonDevice(), AbsApi.DEV_LOGIN_SESSION_REQ, null);
            assertEquals(NetworkContast.ERR_NETWORK, rsp.faultNo);
            // Finishing under the connect timeout shows the refusal is reported immediately, not
            // after waiting.
            assertTrue(System.currentTimeMillis() - start < NetworkContast.CMD_CONNECT_TIMEOUT);
        } finally {
            // The address is a static shared by every later test in the JVM, so it must point back
            // at the camera.
            NetworkContast.setCameraAddr(camera.getAddress());
        }
    }
}
