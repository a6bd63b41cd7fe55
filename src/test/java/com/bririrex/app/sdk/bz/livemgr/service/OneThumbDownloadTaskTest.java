/*
 * Checks that a camera whose tar_download_mode setting is "single" gets one 320x180 picture per
 * recording on the phone, not thumbnail packages. The setting is made before connecting, and the
 * device parameters then read 1. The list query starts the download; the test waits until it is
 * idle and holds one thumbnail per recording, then checks each recording's picture on disk.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.assertPicture;
import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.awaitTrue;
import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.LiveTestSupport;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Thumbnails of a camera that sends no thumbnail packages but one picture per recording
 * (tar_download_mode "single").
 */
@RunWith(RobolectricTestRunner.class)
public class OneThumbDownloadTaskTest {
    /**
     * Kept in a field so tearDown can disconnect it even when an assertion fails.
     */
    private Device dev;

    @After
    public void tearDown() {
        LiveTestSupport.disconnectAndStop(dev);
    }

    @Test
    public void oneThumbnailPerRecordingReachesThePhone() throws Exception {
        // Set before startAndConnect; the check after connecting shows "single" arriving as mode
        // 1.
        StandInEnv.camera.setSetting("tar_download_mode", "single");
        dev = LiveTestSupport.startAndConnect();
        assertEquals(1, dev.params.tar_download_mode);
        AppLib lib = AppLib.getInstance();
        final PlaybackMgr mgr = lib.liveMgr.getDevPlaybackMgr(dev);
        lib.liveMgr.queryPlaybackList(dev);

        final int recordings = lib.liveMgr.getDevVideoFiles(dev).size();
        // Both conditions must hold: the list could reach the count while isThumbDowning is still
        // set.
        awaitTrue("thumbnails", () -> !mgr.isThumbDowning && mgr.getThumbList().size() == recordings);
        for (DevFileInfo f : lib.liveMgr.getDevVideoFiles(dev)) {
            // With false, getNewFolderFilePath gives the path the recording's picture is expected
            // at.
            assertPicture(new File(mgr.getNewFolderFilePath(dev, f.name, false)), 320, 180);
        }
    }
}
