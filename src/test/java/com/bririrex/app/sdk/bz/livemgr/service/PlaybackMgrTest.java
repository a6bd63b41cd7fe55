package com.bririrex.app.sdk.bz.livemgr.service;

import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.assertPicture;
import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.LiveTestSupport;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the camera's recordings on the playback time line, and the list and thumbnails
 * following the camera's loop recording. The camera's recordings change from test to test here,
 * so the checks read the list the camera reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackMgrTest {
    /** The camera makes a thumbnail every 10 s of its 60 s recordings. */
    private static final int THUMBS_PER_RECORDING = 6;

    private AppLib lib;
    private Device dev;
    private PlaybackMgr mgr;

    @Before
    public void setUp() throws Exception {
        dev = LiveTestSupport.startAndConnect();
        lib = AppLib.getInstance();
        mgr = lib.liveMgr.getDevPlaybackMgr(dev);
        // As the playback page: the list is asked for and its thumbnails come by themselves.
        lib.liveMgr.queryPlaybackList(dev);
        awaitTrue("thumbnails", () -> !mgr.isThumbDowning && !mgr.isAllDownloading
                && mgr.getThumbList().size() == THUMBS_PER_RECORDING * files().size());
    }

    @After
    public void tearDown() {
        LiveTestSupport.disconnectAndStop(dev);
    }

    private List<DevFileInfo> files() {
        return new ArrayList<DevFileInfo>(lib.liveMgr.getDevVideoFiles(dev));
    }

    private List<Long> thumbTimes() {
        List<Long> times = new ArrayList<Long>();
        synchronized (mgr.thumbListLock) {
            for (PlaybackMgr.ThumbInfo t : mgr.getThumbList()) {
                times.add(t.time);
            }
        }
        return times;
    }

    /** A thumbnail on the phone: in its recording's folder, named by its time. */
    private File thumb(long recordingStart, long second) {
        return new File(mgr.PLAYBACK_THUMB_FOLDER + PlaybackMgr.getFileNameByTime(recordingStart),
                PlaybackMgr.getFileNameByTime(second) + ".jpg");
    }

    @Test
    public void thumbnailPackagesOfEveryRecordingReachThePhone() throws Exception {
        List<Long> times = thumbTimes();
        for (DevFileInfo f : files()) {
            for (long s = f.startTime; s < f.endTime; s += 10) {
                assertPicture(thumb(f.startTime, s), 160, 90);
                assertTrue(times.contains(s * 1000));
            }
            assertFalse(new File(mgr.PLAYBACK_THUMB_FOLDER + PlaybackMgr.getFileNameByTime(f.startTime) + ".tar").exists());
        }
        // The time line shows the thumbnail nearest the play position.
        long t = files().get(1).startTime;
        assertEquals(thumb(t, t + 10).getCanonicalPath(), mgr.getThumbImgByTime(t * 1000 + 6000));
        assertEquals(thumb(t, t).getCanonicalPath(), mgr.getThumbImgByTime(t * 1000 + 4000));
    }

    @Test
    public void aRecordingTheCameraFinishesJoinsItsStretchAndBringsItsThumbnails() throws Exception {
        List<PlaybackFileInfo> before = new ArrayList<PlaybackFileInfo>(lib.liveMgr.getDevPlaybackList(dev));
        PlaybackFileInfo last = before.get(before.size() - 1);
        final int filesBefore = files().size();

        String name = StandInEnv.camera.finishRecording(60);

        awaitTrue("list update", () -> files().size() == filesBefore + 1);
        assertEquals(name, files().get(filesBefore).name);
        List<PlaybackFileInfo> after = lib.liveMgr.getDevPlaybackList(dev);
        // It follows on from the last recording, so the last stretch grows.
        assertEquals(before.size(), after.size());
        assertEquals(last.startTime, after.get(after.size() - 1).startTime);
        assertEquals(last.endTime + 60, after.get(after.size() - 1).endTime);
        assertTrue(after.get(after.size() - 1).splitTimeList.contains(last.endTime));
        awaitTrue("its thumbnails", () -> thumbTimes().size() == THUMBS_PER_RECORDING * (filesBefore + 1));
        assertPicture(thumb(last.endTime, last.endTime + 50), 160, 90);
    }

    @Test
    public void aRecordingLoopRecordingDropsLeavesTheRestOfItsStretch() throws Exception {
        final List<DevFileInfo> before = files();
        DevFileInfo oldest = before.get(0);
        DevFileInfo next = before.get(1);
        assertEquals(oldest.endTime, next.startTime);

        assertEquals(oldest.name, StandInEnv.camera.deleteOldestRecording());

        awaitTrue("list update", () -> files().size() == before.size() - 1);
        assertEquals(next.name, files().get(0).name);
        PlaybackFileInfo first = lib.liveMgr.getDevPlaybackList(dev).get(0);
        assertEquals(next.startTime, first.startTime);
        assertFalse(first.splitTimeList.contains(next.startTime));
        // Its thumbnails go; those of the recordings left stay.
        awaitTrue("thumbnails dropped", () -> !thumbTimes().contains(oldest.startTime * 1000));
        assertFalse(thumb(oldest.startTime, oldest.startTime).exists());
        assertTrue(thumbTimes().contains(next.startTime * 1000));
        assertEquals(THUMBS_PER_RECORDING * (before.size() - 1), thumbTimes().size());
    }

    @Test
    public void aRecordingDroppedWhileThumbnailsAreRescannedIsDroppedWhenTheScanEnds() throws Exception {
        // After a list query the thumbnails on the phone are scanned again for the list as it was
        // queried; a recording the camera drops meanwhile must not stay on the time line.
        List<PlaybackFileInfo> queried = new ArrayList<PlaybackFileInfo>(lib.liveMgr.getDevPlaybackList(dev));
        final List<DevFileInfo> before = files();
        DevFileInfo oldest = before.get(0);
        mgr.isAllDownloading = true;

        StandInEnv.camera.deleteOldestRecording();
        awaitTrue("list update", () -> files().size() == before.size() - 1);
        mgr.scanNativeThumbData(dev, queried);

        assertFalse(mgr.isAllDownloading);
        assertFalse(thumbTimes().contains(oldest.startTime * 1000));
        assertEquals(THUMBS_PER_RECORDING * (before.size() - 1), thumbTimes().size());
    }
}
