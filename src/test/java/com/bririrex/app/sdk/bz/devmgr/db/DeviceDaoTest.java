/*
 * Exercises DeviceDao directly. Fields written by insert must come back from a second DeviceDao's
 * queryAll, including the nested capacity, SIM, VOD and JSON module-state values. The second test
 * covers the bssid rules. An insert with the flag true replaces an existing bssid's row under a
 * new id, and updateLastLoginByBssid leaves one last-login device. Each by-bssid update changes
 * one row without touching the other device, and delete removes one row. The index-based checks
 * rely on queryAll returning the newest row first.
 */
package com.bririrex.app.sdk.bz.devmgr.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The stored camera list (vdev) as DeviceService keeps it: what a device must remember between
 * starts, one row per bssid, one last-login device, and the changes made by bssid.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    private Application app;
    private DeviceDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dao = new DeviceDao(app);
    }

    @Test
    public void deviceKeepsWhatItMustRememberBetweenStarts() throws Exception {
        Device front = new Device();
        front.bssid = "00:11:22:33:44:55";
        front.ssid = "CAM-FRONT";
        front.wifiPwd = "12345678";
        front.userName = "admin2";
        front.userPwd = "secret";
        front.devUuid = "20240101-ab12-cd34-ef56-0123456789ab";
        front.macAddr = "00:11:22:33:44:56";
        front.model = "DVR-X";
        front.version = "v1.2.3";
        front.eDogVersion = "e9";
        front.coverImgPath = "/covers/device_front.jpg";
        front.bindedPhoneFlag = "13800000000";
        front.isAutoDown = true;
        front.isNeedAutoReConn = false;
        front.totalTime = 3600;
        front.totalMileage = 42000;
        front.avgSpeed = 42;
        front.lastAccessDate = 1700000000123L;
        front.withETC = true;
        front.capacity.isSupportThumb = true;
        front.simCardParamInfo.simCcid = "8986001";
        front.simCardParamInfo.dataRemainTraffic = 1.5;
        front.vodRelativeDev.deviceCId = "cid-7";
        // Module state is set from a JSON string and compared after reload as parsed JSON, so key
        // order in the stored text does not matter.
        front.moduleState.updateState("{\"adas\":1,\"dms\":0}");
        dao.insert(front);

        Device rear = new Device();
        rear.bssid = "00:11:22:33:44:57";
        rear.associationType = Device.ASSOCIATION_TYPE_HARD;
        // The rear device stores only the front one's MAC as its parent, and after reload the link
        // is checked by that MAC.
        rear.setParentDevMac(front.macAddr);
        dao.insert(rear);

        // A second DeviceDao instance reads the rows back, separate from the one that wrote them.
        List<Device> devs = new DeviceDao(app).queryAll();
        assertEquals(2, devs.size());
        // Newest first.
        Device r = devs.get(0);
        Device f = devs.get(1);
        // The ids compared are the ones insert set on the objects that were passed in.
        assertEquals(front.id, f.id);
        assertEquals(rear.id, r.id);
        assertEquals(front.bssid, f.bssid);
        assertEquals(front.ssid, f.ssid);
        assertEquals(front.wifiPwd, f.wifiPwd);
        assertEquals(front.userName, f.userName);
        assertEquals(front.userPwd, f.userPwd);
        assertEquals(front.devUuid, f.devUuid);
        assertEquals(front.macAddr, f.macAddr);
        assertEquals(front.model, f.model);
        assertEquals(front.version, f.version);
        assertEquals(front.eDogVersion, f.eDogVersion);
        assertEquals(front.coverImgPath, f.coverImgPath);
        assertEquals(front.bindedPhoneFlag, f.bindedPhoneFlag);
        assertTrue(f.isAutoDown);
        assertFalse(f.isNeedAutoReConn);
        assertEquals(3600, f.totalTime);
        assertEquals(42000, f.totalMileage);
        assertEquals(42, f.avgSpeed);
        assertEquals(front.lastAccessDate, f.lastAccessDate);
        assertTrue(f.withETC);
        assertTrue(f.capacity.isSupportThumb);
        assertEquals("8986001", f.simCardParamInfo.simCcid);
        // A delta of 0 demands exactly 1.5 back.
        assertEquals(1.5, f.simCardParamInfo.dataRemainTraffic, 0);
        assertEquals("cid-7", f.vodRelativeDev.deviceCId);
        JSONObject modules = new JSONObject(f.moduleState.toString());
        assertEquals(1, modules.getInt("adas"));
        assertEquals(0, modules.getInt("dms"));
        // The rear camera is linked back to the front one by its MAC after a restart.
        assertEquals(Device.ASSOCIATION_TYPE_HARD, r.associationType);
        assertEquals(f.macAddr, r.getParentDevMac());
        assertNull(f.getParentDevMac());
    }

    @Test
    public void oneRowPerBssidAndChangesByBssid() {
        Device a = newDev("aa:aa", "CAM-A");
        dao.insert(a, true);
        Device b = newDev("bb:bb", "CAM-B");
        dao.insert(b, true);
        int oldId = a.id;
        a.ssid = "CAM-A2";
        // Re-inserting a with the same bssid gives it a larger id and still leaves two rows, so
        // the old row was replaced, not kept beside the new one.
        dao.insert(a, true);
        assertTrue(a.id > oldId);
        List<Device> devs = dao.queryAll();
        assertEquals(2, devs.size());
        // After the replacement, a is the newest row and moves to index 0, ahead of b.
        assertEquals("CAM-A2", devs.get(0).ssid);
        assertEquals(a.id, devs.get(0).id);

        // Connecting b makes it the only last-login device.
        a.isLastLogin = true;
        dao.update(a);
        b.isLastLogin = true;
        b.lastAccessDate = 555;
        // a is marked last-login first, so this call must also clear it. Afterwards only b, at
        // index 1, is last-login, and b's lastAccessDate of 555 is stored with it.
        dao.updateLastLoginByBssid(b);
        devs = dao.queryAll();
        assertFalse(devs.get(0).isLastLogin);
        assertTrue(devs.get(1).isLastLogin);
        assertEquals(555, devs.get(1).lastAccessDate);

        b.wifiPwd = "newpass1";
        // Each by-bssid update returns the number of rows changed, 1 for bb:bb.
        // updateBindedPhoneByBssid takes the phone flag first and the bssid second, the reverse
        // order of the cover and file-count calls.
        assertEquals(1, dao.updateByBssid(b));
        assertEquals(1, dao.updateCoverPathByBssid("bb:bb", "/c/b.jpg"));
        assertEquals(1, dao.updateFileNumByBssid("bb:bb", 7));
        assertEquals(1, dao.updateTrackInfoByBssid("bb:bb", 60, 900, 54));
        assertEquals(1, dao.updateBindedPhoneByBssid("139", "bb:bb"));
        b.moduleState.updateState("{\"park\":2}");
        assertEquals(1, dao.updateModuleState(b));
        devs = dao.queryAll();
        Device sa = devs.get(0);
        Device sb = devs.get(1);
        assertEquals("/c/b.jpg", sb.coverImgPath);
        assertEquals(7, sb.remoteFileNum);
        assertEquals(60, sb.totalTime);
        assertEquals(900, sb.totalMileage);
        assertEquals(54, sb.avgSpeed);
        assertEquals("139", sb.bindedPhoneFlag);
        assertTrue(sb.moduleState.toString().contains("\"park\":2"));
        assertEquals("newpass1", sb.wifiPwd);
        // b's updates did not touch a's row: its cover path is still empty and its file count and
        // total time still 0.
        assertEquals("", sa.coverImgPath);
        assertEquals(0, sa.remoteFileNum);
        assertEquals(0, sa.totalTime);

        // Deleting by bssid reports one row and leaves only bb:bb.
        assertEquals(1, dao.deleteDeviceByBSSID("aa:aa"));
        devs = dao.queryAll();
        assertEquals(1, devs.size());
        assertEquals("bb:bb", devs.get(0).bssid);
    }

    private static Device newDev(String bssid, String ssid) {
        Device dev = new Device();
        dev.bssid = bssid;
        dev.ssid = ssid;
        return dev;
    }
}
