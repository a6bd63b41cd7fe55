/*
 * Drives UpdateMgr end to end against offers registered on StandInEnv.server. Each test runs the
 * helpers check, download and upload in that order, because download needs the version info that
 * check fetched and upload needs the downloaded file. check and download start asynchronous work
 * and spin the main looper until isCheckVersion or isDownloading drops; upload blocks on a latch
 * released by the listener's finish or error callback. Results are verified on both sides: the
 * in-memory UpdateInfo and its updateDao row, and the bytes that arrived in the camera's firmware
 * folder.
 */
package com.bririrex.app.sdk.bz.update.service;

import static com.bririrex.app.sdk.StandInEnv.firmware;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandinServer;

/**
 * Firmware update against the stand-ins: UpdateMgr asks the stand-in server about the connected
 * stand-in camera's model and version, downloads and verifies the package, and sends it to the
 * camera.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateMgrTest {
    /**
     * Upper bound for every wait here: looper spins, the upload latch and the reconnect latch.
     */
    private static final long TIMEOUT_MS = 30000;

    private AppLib lib;
    private UpdateMgr um;
    private Device dev;

    @Before
    public void setUp() throws Exception {
        lib = StandInEnv.startEngine();
        um = lib.updateMgr;
        // A version check may be running right after startup; waiting for it to end keeps it from
        // mixing with the test's own check.
        waitWhile(() -> um.isCheckVersion);
        dev = StandInEnv.addCamera(lib);
        // The server keeps its offers for the whole class: the e-dog module is current unless a
        // test offers it an update.
        StandInEnv.server.addUpdate(dev.eDogModel, dev.eDogVersion, "edog_current.bin", firmware(1000, 1));
    }

    @After
    public void tearDown() {
        StandInEnv.tearDown();
    }

    @Test
    public void firmwareIsCheckedDownloadedVerifiedAndSentToTheCamera() throws Exception {
        // These bytes are kept so they can be compared with the local file and with the file the
        // camera receives.
        byte[] fw = firmware(200000, 7);
        StandInEnv.server.addUpdate(dev.model, "v3.3.0.0", "fw_e2e.bin", fw);

        check();
        UpdateInfo info = um.getDevUpdateInfo(dev);
        assertNotNull(info);
        assertEquals("v3.3.0.0", info.version);
        // After the check the offer is known but nothing is downloaded yet, so the update files
        // are not all ready.
        assertFalse(um.isAllUpdateFileReady());

        download();
        assertTrue(info.isDownload);
        assertArrayEquals(fw, Files.readAllBytes(new File(info.localFilePath).toPath()));
        // The downloaded flag is also stored in updateDao, not only in the in-memory info.
        assertTrue(um.updateDao.queryByModel(dev.model).isDownload);
        assertTrue(um.isAllUpdateFileReady());
        // With the file on the phone, the device is reported as able to update now.
        assertTrue(um.checkDeviceNowUpdate(dev));

        String[] result = upload();
        assertEquals("finish", result[0]);
        assertArrayEquals(fw, Files.readAllBytes(cameraFirmware("fw_e2e.bin").toPath()));
        // The camera takes the update only for a file that matches the md5 the app announced.
        assertTrue(lib.devMgr.sendUpdateCmd(dev));
    }

    @Test
    public void downloadedPackageIsKeptAcrossARestartOfTheApp() throws Exception {
        byte[] fw = firmware(80000, 9);
        StandInEnv.server.addUpdate(dev.model, "v3.7.0.0", "fw_restart.bin", fw);
        check();
        download();
        assertTrue(um.getDevUpdateInfo(dev).isDownload);
        File downloaded = new File(um.getDevUpdateInfo(dev).localFilePath);
        // Moves the file's modified time back one minute, so a fresh download after the restart
        // would show up as a changed stamp.
        long stamp = downloaded.lastModified() - 60000;
        assertTrue(downloaded.setLastModified(stamp));

        // Logs the device out and restarts the engine, so UpdateMgr and the device list are
        // rebuilt from storage.
        lib.devMgr.logOutDev(dev);
        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();
        um = lib.updateMgr;
        waitWhile(() -> um.isCheckVersion);
        // The camera is now a stored one: the app reconnects it with connectToDev.
        assertEquals(1, lib.devMgr.getDevs().size());
        dev = lib.devMgr.getDevs().get(0);
        CountDownLatch connected = StandInEnv.connectedLatch(lib);
        // connectToDev returns 0 when the connection starts; the latch then waits for the
        // connected notice.
        assertEquals(0, lib.devMgr.connectToDev(dev, dev.loginLevel, false));
        assertTrue(connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        check();
        download();

        UpdateInfo info = um.getDevUpdateInfo(dev);
        assertTrue(info.isDownload);
        // The unchanged stamp shows that the second download pass kept the stored file instead of
        // fetching it again.
        assertEquals(stamp, new File(info.localFilePath).lastModified());
        assertTrue(um.isAllUpdateFileReady());
        assertEquals("finish", upload()[0]);
        assertArrayEquals(fw, Files.readAllBytes(cameraFirmware("fw_restart.bin").toPath()));
    }

    @Test
    public void cameraAtOrAboveThePartVersionGetsOnlyTheIncrementalPackage() throws Exception {
        byte[] full = firmware(120000, 11);
        byte[] part = firmware(30000, 13);
        // The full package and the part package belong to one entry; the part package carries the
        // version v3.2.0.0.
        StandinServer.UpdateEntry entry = StandInEnv.server.addUpdate(dev.model, "v3.6.0.0", "fw_full.bin", full);
        StandInEnv.server.addPartUpdate(entry, "v3.2.0.0", "fw_part.bin", part);

        check();
        download();

        UpdateInfo info = um.getDevUpdateInfo(dev);
        // Only the part package is fetched. The full-package flag stays false, and the camera
        // receives fw_part.bin alone.
        assertTrue(info.isPartDownload);
        assertFalse(info.isDownload);
        assertArrayEquals(part, Files.readAllBytes(new File(info.localPartFilePath).toPath()));

        assertEquals("finish", upload()[0]);
        assertArrayEquals(part, Files.readAllBytes(cameraFirmware("fw_part.bin").toPath()));
        assertFalse(cameraFirmware("fw_full.bin").exists());
    }

    @Test
    public void edogPackageIsSentWhenTheCameraItselfIsCurrent() throws Exception {
        byte[] edog = firmware(40000, 17);
        // The camera's own offer equals its current version, so only the e-dog module is offered
        // something new.
        StandInEnv.server.addUpdate(dev.model, dev.version, "fw_current.bin", firmware(1000, 1));
        StandInEnv.server.addUpdate(dev.eDogModel, "v0.1.0.0", "edog_v01.bin", edog);

        check();
        // No UpdateInfo exists for the device itself, yet the device still needs an update because
        // of its e-dog module. That download is tracked in updateDao under eDogModel.
        assertNull(um.getDevUpdateInfo(dev));
        assertTrue(um.isDevNedUpdate(dev));
        download();
        assertTrue(um.updateDao.queryByModel(dev.eDogModel).isDownload);

        assertEquals("finish", upload()[0]);
        assertArrayEquals(edog, Files.readAllBytes(cameraFirmware("edog_v01.bin").toPath()));
        assertFalse(cameraFirmware("fw_current.bin").exists());
    }

    @Test
    public void brokenDownloadReportsTheErrorAndSendsNothing() throws Exception {
        StandInEnv.server.addUpdate(dev.model, "v3.4.0.0", "fw_broken.bin", firmware(200000, 3));
        // The server is told to serve this file broken, so the transfer fails.
        StandInEnv.server.setFileBroken("fw/fw_broken.bin", true);
        TransportException[] uiError = new TransportException[1];
        // errorListener captures the exception handed to the UI download listener.
        um.uiUpdateFileDownListener = errorListener(uiError);

        check();
        download();

        UpdateInfo info = um.getDevUpdateInfo(dev);
        // The failure is recorded on the info as DOWN_ERR with code 4097, the same code the md5
        // test expects.
        assertEquals(UpdateInfo.DOWN_ERR, info.downLoadStatus);
        assertEquals(4097, info.downErrcode);
        assertNotNull(uiError[0]);
        assertFalse(info.isDownload);
        assertFalse(um.updateDao.queryByModel(dev.model).isDownload);
        assertFalse(um.isAllUpdateFileReady());

        // With no ready file, the upload ends in onUpError and nothing reaches the camera.
        assertEquals("error", upload()[0]);
        assertFalse(cameraFirmware("fw_broken.bin").exists());
    }

    @Test
    public void downloadThatFailsTheMd5CheckIsDroppedAndNotSent() throws Exception {
        StandinServer.UpdateEntry entry =
                StandInEnv.server.addUpdate(dev.model, "v3.5.0.0", "fw_badmd5.bin", firmware(50000, 5));
        entry.md5 = "00000000000000000000000000000000";
        TransportException[] uiError = new TransportException[1];
        um.uiUpdateFileDownListener = errorListener(uiError);

        check();
        download();

        UpdateInfo info = um.getDevUpdateInfo(dev);
        assertNotNull(uiError[0]);
        assertEquals(4097, uiError[0].errCode);
        assertFalse(info.isDownload);
        // A package that fails verification is deleted, not only flagged.
        assertFalse(new File(info.localFilePath).exists());

        assertEquals("error", upload()[0]);
        assertFalse(cameraFirmware("fw_badmd5.bin").exists());
    }

    @Test
    public void cameraOnTheOfferedVersionOrNewerNeedsNoUpdate() throws Exception {
        StandInEnv.server.addUpdate(dev.model, dev.version, "fw_same.bin", firmware(1000, 1));
        check();
        // An offer equal to the camera's version produces no update info and no need to update.
        assertNull(um.getDevUpdateInfo(dev));
        assertFalse(um.isDevNedUpdate(dev));

        // An offer older than the camera's version is ignored as well, and the device is not
        // updateable.
        StandInEnv.server.addUpdate(dev.model, "v3.1.9.9", "fw_old.bin", firmware(1000, 2));
        check();
        assertNull(um.getDevUpdateInfo(dev));
        assertFalse(um.checkDeviceUpdateable(dev));
    }

    // ------------------------------------------------------------------ helpers

    /** Runs the main looper (where VTask.doPost lands) while the condition holds. */
    private static void waitWhile(BooleanSupplier c) throws Exception {
        // Fails the test if the condition still holds after TIMEOUT_MS.
        assertTrue("timed out", StandInEnv.waitFor(() -> !c.getAsBoolean(), TIMEOUT_MS));
    }

    private void check() throws Exception {
        um.asynUpdateAllUpdateVerInfo();
        waitWhile(() -> um.isCheckVersion);
    }

    private void download() throws Exception {
        um.startAsynDownloadAllUpdate();
        waitWhile(() -> um.isDownloading);
    }

    /** {"finish" or "error", reply} */
    private String[] upload() throws Exception {
        // result[1] keeps the camera's reply from onFinish. It stays null on error, because
        // onUpError records only the outcome.
        final String[] result = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        um.uploadDeviceFw(dev, new UploadProgressListener() {
            @Override
            public void onStart(long fileSize) {
            }

            @Override
            public void onUploadSize(long size) {
            }

            @Override
            public void onFinish(String rsp) {
                result[0] = "finish";
                result[1] = rsp;
                done.countDown();
            }

            @Override
            public void onUpError(TransportException e) {
                result[0] = "error";
                done.countDown();
            }
        });
        // A timeout fails the test here instead of returning an array of nulls.
        assertTrue(done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * Only onDownError records anything. The one-slot array lets the anonymous listener hand the
     * exception back to the test.
     */
    private static AbsDownloadProgressListener errorListener(final TransportException[] error) {
        return new AbsDownloadProgressListener() {
            @Override
            public void onStart(long fileSize) {
            }

            @Override
            public void onDownloadSize(long size) {
            }

            @Override
            public void onFinish(String path) {
            }

            @Override
            public void onStopped(String path) {
            }

            @Override
            public void onDownError(TransportException e) {
                error[0] = e;
            }
        };
    }

    private static File cameraFirmware(String name) {
        // The camera keeps received firmware in a firmware folder under the StandInEnv.camera
        // folder.
        return new File(new File(StandInEnv.camera.getFolder(), "firmware"), name);
    }
}
