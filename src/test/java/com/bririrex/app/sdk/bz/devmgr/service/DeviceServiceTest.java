/*
 * Runs DeviceService against StandinCamera through a started AppLib, with the phone's Wi-Fi state
 * set through Robolectric shadows. setUp queues the messages for ids 262148, 262149 and 262145 by
 * id, so nextMessage can wait for them. tearDown logs the current device off, stops the engine and
 * resets every camera setting a test may change, because StandInEnv.camera is shared by all tests.
 * Most tests add the camera as the app does, then check the Device fields DeviceService fills in
 * or the camera's own state. Waits poll with a 20 s limit.
 */
package com.bririrex.app.sdk.bz.devmgr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.phone.AbsNetworkConnectListener;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.camera.StandinCamera;

/**
 * DeviceService against the stand-in camera, driven as the app's screens drive it: the phone on
 * the camera's Wi-Fi (Robolectric's WifiManager and ConnectivityManager), the device found by
 * NetworkMgr.searchDevice and added with connectToDevWhenAdd (ConnectDeviceAsyncTask), reconnected
 * with connectToDev (NetworkUtils), dropped with deviceDisconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    /**
     * Every wait here fails after this long, whether it is a message poll, a listener poll or a
     * waitFor loop.
     */
    private static final long TIMEOUT_MS = 20000;

    private StandinCamera camera;
    private AppLib lib;
    private DeviceService devMgr;
    /** Messages of devMgr by id, as the screens register for them. */
    private final Map<Integer, BlockingQueue<Object>> messages = new ConcurrentHashMap<Integer, BlockingQueue<Object>>();
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object obj) {
            // Only the three ids registered in setUp have a queue. A null payload is queued as the
            // string "null" because LinkedBlockingQueue rejects null elements.
            messages.get(msgId).add(obj == null ? "null" : obj);
            return false;
        }
    };

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        // The Wi-Fi is joined before startEngine, so the phone is already on the camera's network
        // when the engine comes up.
        joinCameraWifi();
        lib = StandInEnv.startEngine();
        devMgr = lib.devMgr;
        for (int id : new int[] {262148, 262149, 262145}) {
            // Each queue is put before register is called, so a message for that id always finds
            // its queue.
            messages.put(id, new LinkedBlockingQueue<Object>());
            devMgr.register(id, observer);
        }
    }

    @After
    public void tearDown() {
        // Log off as the app does when it leaves the camera, so the camera's user slots stay free.
        if (lib.isInit()) {
            devMgr.deviceDisconnected(devMgr.getCurConnectDev());
        }
        StandInEnv.stopEngine();
        // Every setting a test changes is put back here: password, speaker level, image quality,
        // rear camera, mirror, second card, and SIM state, date and use.
        camera.setInfo("password", "admin");
        camera.setSetting("speaker_turn", 5);
        camera.setSetting("image_quality", "high");
        camera.detachRearCamera();
        camera.setSetting("scam_vertical_mirror", "off");
        camera.setSecondCard(false);
        camera.setInfo("sim_state", "ACTIVATED_NAME");
        camera.setInfo("sim_date", "0");
        camera.setInfo("sim_free_used", 0L);
    }

    /** The phone joined to the camera's Wi-Fi (what connectToWifi ends in). */
    private void joinCameraWifi() {
        joinWifi((String) camera.getInfo("ssid"), (String) camera.getInfo("bssid"));
    }

    /** The phone's Wi-Fi as Android reports it: connected to ssid / bssid. */
    private static void joinWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports an SSID wrapped in double quotes, so the name is quoted the same way
        // here.
        Shadows.shadowOf(info).setSSID("\"" + ssid + "\"");
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the WifiManager connection info and a connected TYPE_WIFI NetworkInfo are set, so
        // code asking either service sees the phone on Wi-Fi.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A scan that saw these networks (ssid, bssid pairs), announced as Android announces it. */
    private static void scanFinds(String... ssidBssid) {
        Context app = RuntimeEnvironment.getApplication();
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Arguments come in pairs, an SSID at i and its BSSID at i + 1, so the count must be even.
        for (int i = 0; i < ssidBssid.length; i += 2) {
            ScanResult r = new ScanResult();
            r.SSID = ssidBssid[i];
            r.BSSID = ssidBssid[i + 1];
            results.add(r);
        }
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast to its receivers before the method
        // returns, so callers can check the outcome at once.
        ShadowLooper.idleMainLooper();
    }

    /** Adds the camera as ConnectDeviceAsyncTask does once the phone is on its Wi-Fi. */
    private Device addCamera() {
        WifiHandler.VWifi wifi = new WifiHandler.VWifi();
        wifi.SSID = (String) camera.getInfo("ssid");
        wifi.BSSID = (String) camera.getInfo("bssid");
        wifi.wifiPwd = (String) camera.getInfo("wifi_password");
        List<Device> devs = lib.phoneMgr.netMgr.searchDevice(false, wifi);
        // The first device the search returns is taken as the camera.
        Device device = devs.get(0);
        devMgr.deviceDisconnected(devMgr.getCurConnectDev());
        // The MAC is set to the BSSID as well. The password and SSID come from the Wi-Fi entry
        // built above.
        device.macAddr = device.bssid = wifi.BSSID;
        device.wifiPwd = wifi.wifiPwd;
        device.ssid = wifi.SSID;
        IOVWifiUtils.getThirdPartyWifi(device);
        device.isFistConnect = true;
        devMgr.connectToDevWhenAdd(device);
        return device;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, and the assertion fails once 20 s have passed with the condition
        // still false.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private Object nextMessage(int msgId) throws InterruptedException {
        // poll returns null after the timeout, which the assertion turns into a failure naming the
        // id.
        Object obj = messages.get(msgId).poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull("no message " + msgId, obj);
        return obj;
    }

    /** Adds the camera and waits for the state queries of the connect (listeners hear of it then). */
    private Device addCameraAndWait() throws InterruptedException {
        StateListener listener = new StateListener();
        devMgr.registerDeviceStateListener(listener);
        Device dev = addCamera();
        // connected must receive the very object addCamera returned. The listener is removed
        // afterwards so it records nothing later.
        assertSame(dev, listener.connected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        devMgr.unRegisterDeviceStateListener(listener);
        return dev;
    }

    /** A recording listener; connected is called from a pool thread. */
    private static class StateListener implements IDeviceStateListener {
        final BlockingQueue<Device> connected = new LinkedBlockingQueue<Device>();
        final BlockingQueue<Device> disconnected = new LinkedBlockingQueue<Device>();

        @Override
        public void connected(Device dev) {
            connected.add(dev);
        }

        @Override
        public void disconnected(Device dev) {
            disconnected.add(dev);
        }
    }

    @Test
    public void addingTheCameraLogsOnAndReadsItsInfo() throws Exception {
        Device dev = addCamera();

        // uCode 0 with isConnected marks a successful logon, and message 262149 carries the same
        // Device object.
        assertEquals(0, dev.uCode);
        assertTrue(dev.isConnected);
        assertSame(dev, devMgr.getCurConnectDev());
        assertSame(dev, nextMessage(262149));
        assertEquals(camera.getInfo("model"), dev.model);
        assertEquals(camera.getInfo("version"), dev.version);
        assertEquals(camera.getInfo("sn"), dev.sn);
        assertEquals(camera.getInfo("uuid"), dev.devUuid);
        assertEquals(camera.getInfo("nickname"), dev.deviceName);
        // Storage is compared in bytes: the card capacity in KB times 1024.
        assertEquals(StandinCamera.SD_CAPACITY_KB * 1024, dev.resStatis.storeAllSize);
        // Free space must lie strictly between 0 and the whole card.
        assertTrue(dev.resStatis.freeSize > 0 && dev.resStatis.freeSize < dev.resStatis.storeAllSize);
        // The device is kept.
        assertSame(dev, devMgr.getDevByBSSID(dev.bssid));
        assertEquals(camera.getInfo("model"), devMgr.devDao.queryAll().get(0).model);
    }

    @Test
    public void readsTheSettingsChangesOneAndReadsItBack() throws Exception {
        Device dev = addCamera();
        String[] keys = {"speaker_turn", "mic_switch", "image_quality"};

        // jsonRstData is unpacked to a flat JSONObject. speaker_turn is read as an int and
        // mic_switch as a string, matching how the camera holds them.
        JsonRspMsg rsp = devMgr.generalQueryParams(dev, keys);
        assertEquals(0, rsp.faultNo);
        JSONObject params = JsonUtils.unpackGeneralRes2Comm(rsp.jsonRstData);
        assertEquals(camera.getSetting("speaker_turn"), params.optInt("speaker_turn"));
        assertEquals(camera.getSetting("mic_switch"), params.optString("mic_switch"));

        GeneralParam change = new GeneralParam();
        // intParam and strParam carry the int and string settings, and both are sent in one
        // generalSaveParams call.
        change.intParam.put("speaker_turn", 2);
        change.strParam.put("image_quality", "low");
        assertEquals(0, devMgr.generalSaveParams(dev, change).faultNo);

        params = JsonUtils.unpackGeneralRes2Comm(devMgr.generalQueryParams(dev, keys).jsonRstData);
        assertEquals(2, params.optInt("speaker_turn"));
        assertEquals("low", params.optString("image_quality"));
        // The DeviceParamInfo the screens show follows the camera.
        devMgr.queryImgQc(dev);
        // queryImgQc fills dev.params.graphicQC from the camera, and it must hold 2 after low was
        // saved.
        assertEquals(2, dev.params.graphicQC);
    }

    @Test
    public void aWrongPasswordIsRefusedAndStopsAutoReconnect() throws Exception {
        // With the camera's password changed, the logon fails with uCode 131332.
        camera.setInfo("password", "changed");
        Device dev = addCamera();

        assertEquals(131332, dev.uCode);
        assertFalse(dev.isConnected);
        assertFalse(dev.isNeedAutoReConn);
        assertNull(devMgr.getCurConnectDev());
        // The screens hear of it (CamerasFragment, LivePlayerActivity: 262148).
        assertSame(dev, nextMessage(262148));

        // With the camera's password the stored device logs on (NetworkUtils.doNetworkActivate).
        camera.setInfo("password", "admin");
        // With the password restored, connectToDev with the device's own loginLevel returns 0 and
        // sets isNeedAutoReConn again.
        assertEquals(0, devMgr.connectToDev(dev, dev.loginLevel, false));
        assertTrue(dev.isConnected);
        assertTrue(dev.isNeedAutoReConn);
    }

    @Test
    public void aFullCameraRefusesTheLogOnButAutoReconnectStays() throws Exception {
        List<Device> others = new ArrayList<Device>();
        // MAX_USERS extra sessions each send the session request and then auth, filling the
        // camera's user slots before the camera is added.
        for (int i = 0; i < StandinCamera.MAX_USERS; i++) {
            Device other = new Device(NetworkContast.VYOU_DFT_IPADDR);
            assertEquals(0, RemoteOptor.synSendCtrlCmd(other, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);
            assertEquals(0, RemoteOptor.synSendCtrlCmd(other, AbsApi.DEV_LOGIN_AUTH, null).faultNo);
            others.add(other);
        }
        try {
            Device dev = addCamera();
            // A full camera refuses with uCode 131334, and unlike the wrong password this leaves
            // isNeedAutoReConn true.
            assertEquals(131334, dev.uCode);
            assertFalse(dev.isConnected);
            assertTrue(dev.isNeedAutoReConn);
        } finally {
            // The extra sessions are logged off in finally, so a failed assertion does not leave
            // the slots full for later tests.
            for (Device other : others) {
                devMgr.logOutDev(other);
            }
        }
    }

    @Test
    public void stateListenersHearConnectAndDisconnect() throws Exception {
        StateListener listener = new StateListener();
        devMgr.registerDeviceStateListener(listener);
        Device dev = addCamera();

        assertSame(dev, listener.connected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));

        devMgr.deviceDisconnected(dev);
        assertSame(dev, listener.disconnected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        assertFalse(dev.isConnected);
        assertNull(devMgr.getCurConnectDev());
        // The phone was still on the camera's Wi-Fi, so the session was closed on the camera.
        assertEquals(StandinCamera.ERR_NO_SESSION, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_HEARTBEAT, null).faultNo);
    }

    @Test
    public void offTheCameraWifiADisconnectSendsNoLogOff() throws Exception {
        Device dev = addCamera();
        // Moving the phone to another network before the disconnect is what keeps the camera's
        // session open here.
        joinWifi("HomeNet", "0a:11:22:33:44:55");

        devMgr.deviceDisconnected(dev);
        assertFalse(dev.isConnected);
        assertNull(devMgr.getCurConnectDev());
        // The session stays open on the camera (the request reaches it through the redirect).
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_HEARTBEAT, null).faultNo);
        // The session left open is closed by hand so the camera's slots stay free.
        devMgr.logOutDev(dev);
    }

    @Test
    public void aCameraThatDoesNotAnswerIsReportedAndLeftDisconnected() throws Exception {
        Device dev = addCamera();
        devMgr.deviceDisconnected(dev);
        // Binding port 0 takes a free local port, and closing it at once leaves a port where
        // nothing listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        NetworkContast.setCameraAddr("127.0.0.1:" + port);
        try {
            assertTrue(devMgr.connectToDev(dev, dev.loginLevel, false) != 0);
        } finally {
            // The camera address is restored in finally so later tests reach the camera again.
            NetworkContast.setCameraAddr(camera.getAddress());
        }
        // A camera that cannot be reached gives uCode 131330 and the same 262148 message as a
        // refused logon.
        assertEquals(131330, dev.uCode);
        assertFalse(dev.isConnected);
        assertNull(devMgr.getCurConnectDev());
        assertSame(dev, nextMessage(262148));
    }

    @Test
    public void theDeviceIsKeptAcrossAnEngineRestart() throws Exception {
        Device added = addCamera();
        // The device is disconnected before the stop, and the second engine must find it by bssid
        // from storage.
        devMgr.deviceDisconnected(added);
        StandInEnv.stopEngine();

        lib = StandInEnv.startEngine();
        devMgr = lib.devMgr;
        Device dev = devMgr.getDevByBSSID(added.bssid);
        assertNotNull(dev);
        assertEquals(added.ssid, dev.ssid);
        assertEquals(added.devUuid, dev.devUuid);
        assertEquals(added.model, dev.model);
        assertEquals(added.version, dev.version);
        assertEquals(added.deviceName, dev.deviceName);
        assertEquals(added.devApiType, dev.devApiType);
        // isLastLogin and getLastLoginDev show the last connected device is remembered across the
        // restart.
        assertTrue(dev.isLastLogin);
        assertSame(dev, devMgr.getLastLoginDev());
        // The stored device logs on again.
        assertEquals(0, devMgr.connectToDev(dev, dev.loginLevel, false));
        assertTrue(dev.isConnected);
    }

    @Test
    public void pushedCameraEventsChangeTheDeviceState() throws Exception {
        StateListener listener = new StateListener();
        devMgr.registerDeviceStateListener(listener);
        final Device dev = addCamera();
        assertSame(dev, listener.connected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // The test waits until the camera counts a long connection before pushing events.
        waitFor("the camera's long connection", () -> camera.getMailConnectionCount() > 0);
        // Recording is on right after the connect, so the off event makes a visible change.
        assertTrue(dev.recordInfo.isStarted);

        camera.pushEvent("MSG_RecordStatusChanged", "{\"record_status\":\"off\"}");
        waitFor("recording off", () -> !dev.recordInfo.isStarted);

        camera.pushEvent("MSG_MMCWarning", "{\"error\":2}");
        // An MMC warning with error 2 sets sdcardState to SDCARD_UNPLUGIN.
        waitFor("card pulled", () -> dev.sdcardState == Device.SDCARD_UNPLUGIN);

        camera.pushEvent("MSG_PowerDown", "{}");
        // A power-down event ends the connection: message 262145 and the listener's disconnected
        // callback both get the device.
        assertSame(dev, nextMessage(262145));
        assertSame(dev, listener.disconnected.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        assertFalse(dev.isConnected);
        assertNull(devMgr.getCurConnectDev());
    }

    @Test
    public void aStoredCameraIsReachedByJoiningItsWifiFirst() throws Exception {
        Device dev = addCamera();
        devMgr.deviceDisconnected(dev);
        joinWifi("HomeNet", "0a:11:22:33:44:55");
        final BlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();
        final AtomicInteger polls = new AtomicInteger();
        AbsNetworkConnectListener listener = new AbsNetworkConnectListener() {
            @Override
            public boolean onConnecting() {
                // Counts each time the task reports it is still connecting.
                polls.incrementAndGet();
                return false;
            }

            @Override
            public void onConnectResult(boolean success, boolean isWifiConnected) {
                result.add(success);
            }
        };

        // NetworkUtils.doNetworkActivate: off the camera's Wi-Fi, the connect task joins it first.
        lib.phoneMgr.netMgr.startNetworkConnectTask(dev, TIMEOUT_MS, listener);
        // Three polls while the phone is still on HomeNet show the task keeps waiting for the
        // camera's Wi-Fi, and no result may have been reported yet.
        waitFor("the task to look for the camera's Wi-Fi", () -> polls.get() >= 3);
        ShadowLooper.idleMainLooper();
        assertTrue("reported before the phone joined", result.isEmpty());
        // The camera's Wi-Fi is joined while the task runs. The main looper is idled inside the
        // wait so results posted to it arrive.
        joinCameraWifi();
        waitFor("the connect result", () -> {
            ShadowLooper.idleMainLooper();
            return !result.isEmpty();
        });
        assertTrue(result.poll());
        // After success the listener's uCode is 65792, and the device then logs on with
        // connectToDev.
        assertEquals(65792, listener.getUCode());
        assertEquals(0, devMgr.connectToDev(dev, dev.loginLevel, false));
    }

    @Test
    public void joiningTheWifiOfACameraThatIsNotNearbyTimesOut() throws Exception {
        Device dev = addCamera();
        devMgr.deviceDisconnected(dev);
        joinWifi("HomeNet", "0a:11:22:33:44:55");
        final BlockingQueue<Integer> failures = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();
        // The phone stays on HomeNet under a 2000 ms limit. The task must report uCode 65797
        // through onException and false through onConnectResult.
        lib.phoneMgr.netMgr.startNetworkConnectTask(dev, 2000, new AbsNetworkConnectListener() {
            @Override
            public void onException(int uCode) {
                failures.add(uCode);
            }

            @Override
            public void onConnectResult(boolean success, boolean isWifiConnected) {
                result.add(success);
            }
        });
        waitFor("the connect result", () -> {
            ShadowLooper.idleMainLooper();
            return !result.isEmpty();
        });
        assertFalse(result.poll());
        assertEquals(Integer.valueOf(65797), failures.poll());
    }

    @Test
    public void aScanShowingTheCameraUnderANewNameRenamesTheDevice() throws Exception {
        Device dev = addCamera();

        // The scan lists the camera's bssid under a new SSID, so both the device and its stored
        // row take the new name.
        scanFinds("HomeNet", "0a:11:22:33:44:55", "vYou_M6Plus_Car", dev.bssid);
        assertEquals("vYou_M6Plus_Car", dev.ssid);
        assertEquals("vYou_M6Plus_Car", devMgr.devDao.queryAll().get(0).ssid);

        // A network that shows the stored name among others keeps it (NetworkMgr takes one scan
        // every 2 s).
        Thread.sleep(2100);
        // The sleep goes past that interval so this scan is handled. Two SSIDs share the camera's
        // bssid and one is the stored name, which is kept.
        scanFinds("vYou_M6Plus_Car", dev.bssid, "vYou_M6Plus_Other", dev.bssid);
        assertEquals("vYou_M6Plus_Car", dev.ssid);
    }

    @Test
    public void theEtcUnitReportsItsCardTollsAndFailuresAndKeepsItsSound() throws Exception {
        Device dev = addCamera();
        // The connect finds the unit and gathers its failure log in the background.
        assertTrue(dev.withETC);
        // The unit's MAC id is 12 characters long.
        assertEquals(12, dev.mETCInfo.getMacId().length());
        // The wait reads VParams until its failure-log tag string holds errorLogs.
        waitFor("the failure log", () -> String.valueOf(VParams.getParam("etc_error_log_tagstring", "")).contains("errorLogs"));

        assertEquals(0, devMgr.getEtcCardInfo(dev).faultNo);
        long balance = Long.parseLong(dev.mETCInfo.getBalance());
        camera.etcTrade(4401234, 1550);
        assertEquals(0, devMgr.getEtcCardInfo(dev).faultNo);
        // A trade of 1550 lowers the balance by 1550, while the change list shows it as a cost of
        // 15.5, which is 1550 / 100.
        assertEquals(balance - 1550, Long.parseLong(dev.mETCInfo.getBalance()));
        // Page by page until a short one, as ETCTransactionRecordActivity reads them; newest first.
        while (dev.mETCInfo.getNum() >= 0) {
            // getETCChangeInfo is called with the current getNum until that value turns negative.
            assertEquals(0, devMgr.getETCChangeInfo(dev, dev.mETCInfo.getNum()).faultNo);
        }
        assertTrue(dev.mETCInfo.mETCChangeInfoList.size() > 20);
        // Index 0 holds the trade just made, since the list is newest first.
        ETCChangeInfo newest = dev.mETCInfo.mETCChangeInfoList.get(0);
        assertEquals(4401234, newest.getStation());
        assertEquals(15.5, newest.getCost(), 0.001);
        assertEquals(0, devMgr.getEtcTradeErrorCode(dev).faultNo);
        assertEquals(2, dev.mETCInfo.mETCTradeFailCodeList.size());
        assertEquals(0, devMgr.getEtcIssueStatusInfo(dev).faultNo);
        assertEquals(1, dev.mETCInfo.getIssueStatus());

        assertEquals(0, devMgr.setEtcSound(dev, 1).faultNo);
        // The local sound value is set to -1 first, so the 1 read back must come from the unit.
        dev.mETCInfo.setSound(-1);
        assertEquals(0, devMgr.getEtcSound(dev).faultNo);
        assertEquals(1, dev.mETCInfo.getSound());
    }

    @Test
    public void theSimCardAndItsDataUseAreReadAndAPauseIsKeptByTheCamera() throws Exception {
        // Waiting for the connected callback lets the connect's state queries finish, so the SIM
        // ccid can be checked at once.
        Device dev = addCameraAndWait();
        assertEquals(camera.getInfo("sim_ccid"), dev.simCardParamInfo.simCcid);

        // After the camera uses 100, getSimCardFlow reports 100 used and total minus 100
        // remaining, while getNetDataInfo gives 100 * 1024 in dataUnDirectUsed.
        camera.useSimData(100);
        assertEquals(0, devMgr.getSimCardFlow(dev).faultNo);
        assertEquals(100, dev.simCardParamInfo.dataUsedTraffic, 0);
        assertEquals(dev.simCardParamInfo.dataTotalTraffic - 100, dev.simCardParamInfo.dataRemainTraffic, 0);
        assertEquals(0, devMgr.getNetDataInfo(dev).faultNo);
        assertEquals(4, dev.capacity.networkType);
        assertEquals(100 * 1024, dev.params.dataUnDirectUsed);
        // A camera that shares nothing over 4G (its live share is off).
        dev.workingStatus = -1;
        assertEquals(0, devMgr.get4gCameraWorkingStatus(dev).faultNo);
        assertEquals(Device.DEVICE_WORKING_STATUS_OFFLINE_MODE, dev.workingStatus);

        // The user stops the card (pauseSimCardState): the camera keeps it and reports it back.
        assertEquals(0, devMgr.pauseSimCardState(dev).faultNo);
        assertEquals("DEACTIVATED_NAME", camera.getInfo("sim_state"));
        // lifeState is cleared before the query, so isUserSelfStopSim follows the camera's answer,
        // which now holds DEACTIVATED_NAME.
        dev.simCardParamInfo.lifeState = "";
        assertEquals(0, devMgr.getSimCardState(dev).faultNo);
        assertTrue(dev.simCardParamInfo.isUserSelfStopSim());
    }

    @Test
    public void aRearCameraPluggedInJoinsAsTheSecondLensWithItsOwnSettings() throws Exception {
        final Device dev = addCameraAndWait();
        // As with pushed events, the long connection must be up before the rear camera is
        // attached.
        waitFor("the camera's long connection", () -> camera.getMailConnectionCount() > 0);

        camera.attachRearCamera();
        // The rear device appears as the front device's slave and must be connected, and
        // isPostCamDev marks it as the rear lens.
        waitFor("the rear camera", () -> dev.getSlaveDev() != null && dev.getSlaveDev().isConnected);
        final Device rear = dev.getSlaveDev();
        assertTrue(rear.isPostCamDev());
        assertEquals(camera.getInfo("rear_model"), rear.model);
        // Its settings are among the camera's (SettingDeviceAdvancedFragment).
        GeneralParam change = new GeneralParam();
        change.strParam.put("scam_vertical_mirror", "on");
        // The rear lens's mirror setting is saved and read back through the front device, not
        // through rear.
        assertEquals(0, devMgr.generalSaveParams(dev, change).faultNo);
        JSONObject params = JsonUtils.unpackGeneralRes2Comm(
                devMgr.generalQueryParams(dev, new String[] {"scam_vertical_mirror"}).jsonRstData);
        assertEquals("on", params.optString("scam_vertical_mirror"));
        // The camera's screen shows the rear lens, which live view follows (LivePlayerActivity).
        camera.switchPreview("rear");
        // After the camera switches its preview to rear, getCameraPreview sets
        // isAssociationTypeCamPreview.
        assertEquals(0, devMgr.getCameraPreview(dev).faultNo);
        assertTrue(dev.isAssociationTypeCamPreview);

        camera.detachRearCamera();
        // Detaching makes the rear device disconnected, and tearDown detaches it again for the
        // next test.
        waitFor("the rear camera gone", () -> !rear.isConnected);
    }

    @Test
    public void aSecondCardTakesCopiesOfRecordingsAndIsFormatted() throws Exception {
        camera.setSecondCard(true);
        final Device dev = addCameraAndWait();
        // getRemoteStorageStatis fills resStatis, including the second card's free size, which is
        // taken before the copy.
        devMgr.getRemoteStorageStatis(dev);
        assertTrue(dev.isHasExtStorage());
        long free = dev.resStatis.ext_freeSize;

        // SettingStorageFileListFragment: the first card's files, two copied, progress polled.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.FIRSTSTORAGE_FILELIST_QUERY, null).faultNo);
        // The file list is queried first so getFirstDevVideoFiles has files, and the first two are
        // copied to the second card.
        List<DevFileInfo> two = new ArrayList<DevFileInfo>(lib.liveMgr.getFirstDevVideoFiles(dev).subList(0, 2));
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.COPYFILE_TO_SECOND_STORAGE, two).faultNo);
        // Copy status is polled until the reply succeeds with status 0 and success_num 2.
        waitFor("the copy", () -> RemoteOptor.synSendCtrlCmd(dev, AbsApi.GET_COPYFILE_STATUS, null).faultNo == 0
                && dev.resStatis.status == 0 && dev.resStatis.success_num == 2);
        devMgr.getRemoteStorageStatis(dev);
        assertTrue(dev.resStatis.ext_freeSize < free);

        // Formatting with 1 must leave the second card's free size equal to its total size.
        assertEquals(0, devMgr.formatDeviceSDCard(dev, 1).faultNo);
        devMgr.getRemoteStorageStatis(dev);
        assertEquals(dev.resStatis.ext_storeAllSize, dev.resStatis.ext_freeSize);
    }
}
