package com.bririrex.app.sdk.transport.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import standin.camera.StandinCamera;

/**
 * Firmware uploads to the stand-in camera, in the steps UpdateMgr takes: the md5 announced, the
 * file posted (HttpFileUploader), the update started.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFileUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandinCamera camera;
    private DeviceService devMgr;
    private Device dev;

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        devMgr = StandInEnv.startEngine().devMgr;
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    private static class Result implements UploadProgressListener {
        long started = -1;
        long lastSize;
        String finished;
        TransportException error;
        int errors;

        @Override
        public void onStart(long fileSize) {
            started = fileSize;
        }

        @Override
        public void onUploadSize(long size) {
            lastSize = size;
        }

        @Override
        public void onFinish(String rsp) {
            finished = rsp;
        }

        @Override
        public void onUpError(TransportException e) {
            error = e;
            errors++;
        }
    }

    private File firmware(String name, int seed) throws Exception {
        byte[] data = new byte[300 * 1024 + seed];
        new Random(seed).nextBytes(data);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private File onCamera(String name) {
        return new File(new File(camera.getFolder(), "firmware"), name);
    }

    private void login() {
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo);
    }

    @Test
    public void firmwareLandsOnTheCameraAndTheUpdateStarts() throws Exception {
        login();
        File fw = firmware("M6Plus_v3.2.1.0.bin", 1);
        UpdateInfo info = new UpdateInfo();
        info.localFilePath = fw.getAbsolutePath();
        info.md5Code = md5(fw);
        assertEquals(0, devMgr.sendUpdateFileMD5Code(dev, info).faultNo);

        Result result = new Result();
        new HttpFileUploader().startUpload(String.format(UpdateMgr.UPDATE_URI, dev.ipAddrStr), fw, result);

        assertEquals(0, result.errors);
        assertEquals(fw.length(), result.started);
        assertEquals(fw.length(), result.lastSize);
        assertEquals(info.md5Code, new JSONObject(result.finished).getJSONObject("data").getString("md5"));
        assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(onCamera(fw.getName()).toPath()));
        assertTrue(devMgr.sendUpdateCmd(dev));
    }

    @Test
    public void refusedOrUnsentUploadsAreErrors() throws Exception {
        login();
        // The camera refuses a file that does not match the md5 announced for it.
        File fw = firmware("M6Plus_v3.2.2.0.bin", 2);
        UpdateInfo info = new UpdateInfo();
        info.localFilePath = fw.getAbsolutePath();
        info.md5Code = md5(firmware("other.bin", 3));
        assertEquals(0, devMgr.sendUpdateFileMD5Code(dev, info).faultNo);
        Result refused = new Result();
        new HttpFileUploader().startUpload(String.format(UpdateMgr.UPDATE_URI, dev.ipAddrStr), fw, refused);
        assertNull(refused.finished);
        assertEquals(1, refused.errors);
        assertEquals(NetworkContast.ERR_HTTP_CODE, refused.error.errCode);
        assertFalse(onCamera(fw.getName()).exists());

        // A camera that is gone.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetworkContast.setCameraAddr("127.0.0.1:" + port);
        try {
            Result unsent = new Result();
            new HttpFileUploader().startUpload(String.format(UpdateMgr.UPDATE_URI, dev.ipAddrStr), fw, unsent);
            assertNull(unsent.finished);
            assertEquals(1, unsent.errors);
            assertEquals(NetworkContast.ERR_NETWORK, unsent.error.errCode);
        } finally {
            NetworkContast.setCameraAddr(camera.getAddress());
        }
    }

    @Test
    public void nvtFirmwareGoesWhereTheCameraSays() throws Exception {
        dev.devApiType = 1;
        File fw = firmware("local.bin", 4);
        onCamera("FW96658A.bin").delete();
        // Nothing uploaded yet: the camera refuses to update.
        assertEquals(StandinCamera.NVT_ERR_FAIL, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_UPDATE_CMD, null).faultNo);

        RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_UPDATE_UPLOAD_URL, null);
        assertEquals(0, rsp.faultNo);
        String uploadUrl = rsp.dataStr;
        assertEquals("http://" + NetworkContast.VYOU_DFT_IPADDR + "/FW96658A.bin", uploadUrl);
        // As UpdateMgr posts it in that mode.
        Result result = new Result();
        new HttpFileUploader().startUpload(FileUtils.getFileUrlNoName(uploadUrl) + "?overwrite=1",
                FileUtils.getFileName(uploadUrl), fw, result);
        assertNull(String.valueOf(result.error), result.error);
        assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(onCamera("FW96658A.bin").toPath()));
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_UPDATE_CMD, null).faultNo);
    }
}
