/*
 * Drives the app's engine against StandInEnv.camera in the "/?" command family, with dev fixed at
 * the camera's default address and devApiType 1. setUp starts the engine and tearDown stops it.
 * Commands go either through RemoteOptor.synSendCtrlCmd, whose reply has faultNo 0 on success, or
 * through lib.devMgr and lib.liveMgr. Each test then checks what the camera recorded: its Nvt
 * settings, its folder and the files it serves.
 */
package com.bririrex.app.sdk.third.nvt.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.model.RspMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.camera.StandinCamera;

/**
 * The "/?" family's device, live and album handlers against the stand-in camera: a camera that
 * reports a Novatek maker is spoken to in this family, its file list, capture, recording switch
 * and file delete.
 */
@RunWith(RobolectricTestRunner.class)
public class NvtMsgHandlerTest {
    private StandinCamera camera;
    private AppLib lib;
    private Device dev;

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        lib = StandInEnv.startEngine();
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        // devApiType 1 makes RemoteOptor speak the "/?" family to this device, the same value the
        // add test expects connecting to arrive at.
        dev.devApiType = 1;
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void novatekCameraIsAddedAndConnectedInTheSlashQuestionFamily() {
        // The camera is shared across tests, so its maker is saved here and put back in the
        // finally block.
        Object mfr = camera.getInfo("mfr");
        camera.setInfo("mfr", "novatek");
        // The live view size is set to another value first, so the check after connecting shows
        // what the connect sequence itself sent.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.SET_LIVE_SIZE, 2).faultNo);
        try {
            Device found = new Device(NetworkContast.VYOU_DFT_IPADDR);
            found.bssid = (String) camera.getInfo("bssid");
            found.ssid = (String) camera.getInfo("ssid");
            // The type is asked in the JSON family, which every camera answers; the rest, up to
            // the stream negotiation, in the camera's own.
            assertEquals(0, lib.devMgr.connectToDevWhenAdd(found));
            // A Device built here starts without a camera type; connectToDevWhenAdd sets
            // devApiType to 1 from the maker the camera reports.
            assertEquals(1, found.devApiType);
            assertEquals(0, found.uCode);
            assertTrue(found.isConnected);
            assertEquals(camera.getInfo("version"), found.version);
            // The connect sequence leaves the camera's live view size setting at "0".
            assertEquals("0", camera.getNvtSetting(NvtLiveMsgHandler.CMD_MOVIE_LIVEVIEW_SIZE));
        } finally {
            camera.setInfo("mfr", mfr);
        }
    }

    @Test
    public void fileListGivesTheRecordingsWithTheirSizesAndTimes() {
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.PLAYBACK_FILE_LIST_QUERY, null).faultNo);
        List<DevFileInfo> files = lib.liveMgr.getDevVideoFiles(dev);
        int recordings = 0;
        // Names made of a 14-digit time (year, month, day, hour, minute, second) followed by
        // _60.MP4 count as recordings; others are only size-checked.
        Pattern stamp = Pattern.compile("([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})_60\\.MP4");
        for (DevFileInfo info : files) {
            // Photos are not part of the video file list.
            assertFalse(info.name.toUpperCase().endsWith(".JPG"));
            File onCamera = new File(camera.getFolder(), info.name);
            // fileSize is in KiB by integer division, e.g. 3,145,728 bytes give 3072 and 1,500
            // bytes give 1.
            assertEquals(onCamera.length() / 1024, info.fileSize);
            Matcher m = stamp.matcher(info.name);
            if (m.matches()) {
                recordings++;
                java.util.Calendar c = java.util.Calendar.getInstance();
                // clear zeroes the milliseconds, so dividing by 1000 gives whole seconds. The time
                // is read in the JVM's default zone.
                c.clear();
                // Calendar months start at 0, hence the -1 on the month group.
                c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
                assertEquals(c.getTimeInMillis() / 1000, info.startTime);
            }
        }
        // The camera's folder holds at least five recordings, so the time check runs more than
        // once.
        assertTrue(recordings >= 5);
        // The list query also stores the file count in dev.resStatis and fills the playback list
        // that getDevPlaybackList returns.
        assertEquals(files.size(), dev.resStatis.playbackFileNum);
        assertEquals(files.size(), lib.liveMgr.getDevPlaybackList(dev).size());
    }

    @Test
    public void captureRecordAndDelete() throws Exception {
        // A capture (in capture mode, then back) gives the photo's address on the camera, which
        // serves it there.
        final RspMsg[] shot = new RspMsg[1];
        // The callback receives the reply carrying the photo's URL, and the returned reply carries
        // the photo's file name in cusObj.
        RspMsg capture = lib.liveMgr.captureImg(dev, result -> shot[0] = (RspMsg) result);
        assertEquals(0, capture.faultNo);
        assertEquals("1", camera.getNvtSetting(NvtLiveMsgHandler.CMD_MODE_CHANGE));
        String photo = (String) capture.cusObj;
        assertEquals("http://" + NetworkContast.VYOU_DFT_IPADDR + "/CARDV/PHOTO/" + photo, shot[0].dataStr);
        File local = new File(lib.appContext.getCacheDir(), photo);
        // The photo is fetched from the address the camera gave, through the device's file
        // transport, with no progress listener.
        dev.getTransportLayer(Device.FILE_TP).download(shot[0].dataStr, local, null, false);
        assertArrayEquals(Files.readAllBytes(new File(camera.getFolder(), photo).toPath()), Files.readAllBytes(local.toPath()));

        // Recording off and on, read back with the status query.
        assertEquals(0, lib.liveMgr.recordOperate(dev, 0).faultNo);
        // Before each status query the local state is set to the opposite of what was sent, so the
        // asserts show that the query overwrote it.
        dev.recordInfo.started();
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_RECORD_STATUS_QUERY, null).faultNo);
        assertFalse(dev.recordInfo.isStarted);
        assertEquals(0, lib.liveMgr.recordOperate(dev, 1).faultNo);
        dev.recordInfo.stoped();
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_RECORD_STATUS_QUERY, null).faultNo);
        assertTrue(dev.recordInfo.isStarted);

        // A file is deleted by the path the list gives; a second delete is refused.
        VBaseFile file = new VVideo(photo, "/tmp/");
        // Deletion uses the camera-side path in remoteUrl, not the local folder passed to VVideo.
        file.remoteUrl = "CARDV/PHOTO/" + photo;
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_EVENT_DEL, file).faultNo);
        assertFalse(new File(camera.getFolder(), photo).exists());
        // The file is already gone, so the camera answers with NVT_ERR_FAIL, which comes back as
        // faultNo.
        assertEquals(StandinCamera.NVT_ERR_FAIL, RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_EVENT_DEL, file).faultNo);
    }
}
