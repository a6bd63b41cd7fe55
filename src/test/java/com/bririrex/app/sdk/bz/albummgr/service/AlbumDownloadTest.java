/*
 * Runs the app's connect, listing, download and delete paths against StandInEnv.camera, comparing
 * the camera's folder with the phone's album database and disk. setUp sets the camera's transfer
 * rate, starts the engine, adds a Device carrying the camera's bssid and ssid, connects it and
 * keeps its album id; tearDown logs out and disconnects before stopping the engine. Tests call
 * listed() to poll the DAOs until the connect-time listing has arrived, then drive downMgr.
 * Recorder captures the listener calls, and its latch is armed with the awaited calls before each
 * download starts.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The album against the stand-in camera: the camera's event files listed on connect, downloaded to
 * the phone (or cancelled, or failed), found in the local album and deleted from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadTest {
    /**
     * This bounds every poll loop and latch wait in the class. When a poll loop runs out of time
     * it falls through to its assertions, which then fail.
     */
    private static final long TIMEOUT_MS = 20000;

    private AppLib lib;
    private Device dev;
    private int albumId;
    private int mailStreamsBefore;

    @Before
    public void setUp() {
        // Tests that need slow transfers set 64 * 1024, and tearDown restores 0, so each test
        // begins at the same rate.
        StandInEnv.camera.setTransferRate(0);
        lib = StandInEnv.startEngine();
        // A camera the app knows, connected as the app connects it.
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        dev.bssid = (String) StandInEnv.camera.getInfo("bssid");
        dev.ssid = (String) StandInEnv.camera.getInfo("ssid");
        lib.devMgr.addDevsToDevList(new ArrayList<Device>(Collections.singletonList(dev)));
        // The count is read before connecting so a test can later wait for it to rise, which means
        // the connection opened by connect has arrived.
        mailStreamsBefore = StandInEnv.camera.getMailConnectionCount();
        assertEquals(0, lib.devMgr.connectToDev(dev, 0, false));
        // Every album query below uses this id, so it must be taken after the device has its bssid
        // and ssid.
        albumId = VAlbum.getIdByDevice(dev);
    }

    @After
    public void tearDown() {
        StandInEnv.camera.setTransferRate(0);
        // The app logs out as it leaves; the camera takes only a few users at once.
        lib.devMgr.logOutDev(dev);
        dev.disConnected();
        StandInEnv.stopEngine();
    }

    @Test
    public void connectListsTheCameraEventFiles() throws Exception {
        List<VBaseFile> files = listed();
        List<String> names = new ArrayList<String>();
        for (VBaseFile f : files) {
            names.add(f.name);
            assertFalse(f.isDownFinish);
            // Each listed size must match the camera file's length; the file name serves as the
            // failure message.
            assertEquals(f.name, cameraFile(f.name).length(), f.fileSize);
            // The second argument to getTrunkPath picks the folder: 1 for videos, 0 for photos.
            assertTrue(f.localUrl, f.localUrl.startsWith(StorageMgr.getTrunkPath(dev, f.isVideoFile() ? 1 : 0)));
        }
        // The DAO returns rows newest first and grouped by kind, so the names are sorted to
        // compare with cameraEventFileNames.
        Collections.sort(names);
        assertEquals(cameraEventFileNames(), names);
        // The count of files waiting follows the list.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // remoteFileNum can be updated after the rows appear, so it is polled rather than read
        // once.
        while (dev.remoteFileNum != names.size() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(names.size(), dev.remoteFileNum);
    }

    @Test
    public void anEventRecordedWhileConnectedJoinsTheAlbum() throws Exception {
        listed();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Recording waits until a connection beyond those counted before connect is open. Without
        // it, the event could be pushed before the app is listening.
        while (StandInEnv.camera.getMailConnectionCount() <= mailStreamsBefore && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String photo = StandInEnv.camera.recordEvent();
        // The stamp is the photo name without its "G_" prefix and extension. For example,
        // "G_X.JPG" gives "X", and the clips expected are G_X_30.MP4 and G_X_S_30.MP4.
        String stamp = photo.substring("G_".length(), photo.lastIndexOf('.'));
        String[] clips = {"G_" + stamp + "_30.MP4", "G_" + stamp + "_S_30.MP4"};
        String folder = StorageMgr.getTrunkPath(dev, 1);
        end = System.currentTimeMillis() + TIMEOUT_MS;
        // Both rows must appear. If the timeout passes first, the loop below fails on a null row.
        while ((lib.localResMgr.videoDao.queryByFilePath(folder + clips[0]) == null
                || lib.localResMgr.videoDao.queryByFilePath(folder + clips[1]) == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        for (String clip : clips) {
            VVideo row = lib.localResMgr.videoDao.queryByFilePath(folder + clip);
            assertFalse(clip, row.isDownFinish);
            assertEquals(clip, cameraFile(clip).length(), row.fileSize);
            assertEquals(clip, 30000, row.duration);
        }
    }

    @Test
    public void downloadsOneFileAndCancelsAnotherMidway() throws Exception {
        List<VBaseFile> files = listed();
        final VImage image = firstImage(files);
        final VVideo video = firstBigVideo(files);
        final Recorder rec = new Recorder();
        // The user cancels the video once it is under way, as the album's item tap does.
        rec.onProgress = new Runnable() {
            @Override
            public void run() {
                if (!rec.cancelled && rec.has("size " + video.name)) {
                    rec.cancelled = true;
                    lib.localResMgr.downMgr.canel(new ArrayList<VBaseFile>(Collections.singletonList(video)));
                }
            }
        };
        // The latch is armed before registering and downloading so no awaited call can arrive
        // unseen.
        rec.await("finish " + image.name, "cancel " + video.name);
        // The transfer is slowed so the video is still downloading when the cancel arrives.
        StandInEnv.camera.setTransferRate(64 * 1024);
        lib.localResMgr.downMgr.registerListener(rec);
        lib.localResMgr.downMgr.download(new ArrayList<VBaseFile>(Arrays.asList(image, video)));
        assertTrue(rec.toString(), rec.latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));

        // The photo is on the phone with the camera's bytes, and marked downloaded.
        File local = new File(image.localUrl);
        // The photo must match the camera's file byte for byte.
        assertArrayEquals(Files.readAllBytes(cameraFile(image.name).toPath()), Files.readAllBytes(local.toPath()));
        VImage row = lib.localResMgr.imageDao.queryByFilePath(image.localUrl, true);
        assertTrue(row.isDownFinish);
        assertEquals(local.length(), row.fileSize);
        assertEquals(rec.toString(), 0, rec.count("error "));
        assertTrue(rec.toString(), rec.indexOf("start " + image.name) < rec.indexOf("finish " + image.name));

        // The video's partial file is gone and its row is still waiting.
        assertFalse(new File(video.localUrl).exists());
        // Neither the final file nor the partial file named with TEMP_SUFFIX may remain after a
        // cancel.
        assertFalse(new File(video.localUrl + DownloadHandler.TEMP_SUFFIX).exists());
        assertFalse(lib.localResMgr.videoDao.queryByFilePath(video.localUrl).isDownFinish);
        assertEquals(0, rec.count("finish " + video.name));
        assertTrue(rec.toString(), rec.indexOf("start " + video.name) < rec.indexOf("size " + video.name));
        assertFalse(lib.localResMgr.downMgr.isOnDownList(video));

        // The album screens find the photo among the downloaded files, and the video still waiting.
        assertEquals(Collections.singletonList(image.localUrl), paths(lib.localResMgr.imageDao.queryTopSizeByAlbumId(albumId, 9)));
        assertTrue(paths(lib.localResMgr.videoDao.queryUndownAndDelByAlbumId(albumId)).contains(video.localUrl));
        assertEquals(image.localUrl, lib.localResMgr.getDeviceNewImage(dev).localUrl);
        // fileNum counts the downloaded files in the device's folder: only the photo.
        assertEquals(1, lib.localResMgr.photosModeHandler.getFolderByDevice(dev).fileNum);
    }

    @Test
    public void aRangeProbeThatCannotConnectEndsAsNoRangeSupport() throws Exception {
        int port;
        // An ephemeral loopback port is bound and closed at once, leaving a port with no listener,
        // so the probe's connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        final String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/a.MP4";
        final Boolean[] supported = new Boolean[1];
        // The probe runs on a daemon thread with a bounded join, so a hanging probe fails the test
        // instead of blocking it. An IOException leaves supported[0] null, which also fails the
        // check.
        Thread probe = new Thread(() -> {
            try {
                supported[0] = new HttpDownloader().supportResumeDownload(url);
            } catch (IOException e) {
                // left null
            }
        });
        probe.setDaemon(true);
        probe.start();
        probe.join(TIMEOUT_MS);
        assertFalse(probe.isAlive());
        assertEquals(Boolean.FALSE, supported[0]);
    }

    @Test
    public void deletingAPhotoFromTheAlbumRemovesThePhoneCopyForGood() throws Exception {
        VImage image = firstImage(listed());
        Recorder rec = new Recorder();
        rec.await("finish " + image.name);
        lib.localResMgr.downMgr.registerListener(rec);
        lib.localResMgr.downMgr.download(new ArrayList<VBaseFile>(Collections.singletonList(image)));
        assertTrue(rec.toString(), rec.latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        assertEquals(1, lib.localResMgr.photosModeHandler.getFolderByDevice(dev).fileNum);

        // Deleted as the album screen deletes its selection.
        List<VBaseFile> selection = new ArrayList<VBaseFile>(lib.localResMgr.imageDao.queryTopSizeByAlbumId(albumId, 9));
        lib.localResMgr.deleteFiles(selection);

        assertFalse(new File(image.localUrl).exists());
        assertTrue(lib.localResMgr.imageDao.queryAllExist().isEmpty());
        assertFalse(paths(lib.localResMgr.imageDao.queryUndownAndDelByAlbumId(albumId)).contains(image.localUrl));
        assertEquals(0, lib.localResMgr.photosModeHandler.getFolderByDevice(dev).fileNum);
        // Event files stay on the camera, and the camera's next list does not bring the photo back.
        assertTrue(cameraFile(image.name).isFile());
        // The camera is asked to list its event files again; the photo must not come back as
        // waiting.
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_EVENT_QUERY, null).faultNo);
        assertFalse(paths(lib.localResMgr.imageDao.queryUndownAndDelByAlbumId(albumId)).contains(image.localUrl));
        // The row is kept with isDeleted set rather than removed, which is what keeps the next
        // listing from bringing the photo back.
        assertTrue(lib.localResMgr.imageDao.queryByFilePath(image.localUrl, false).isDeleted);
        assertFalse(lib.localResMgr.downMgr.isOnDownList(image));
    }

    @Test
    public void aFileTheCameraNoLongerHasFailsThreeTimesAndLeavesTheQueue() throws Exception {
        VImage image = firstImage(listed());
        File onCard = cameraFile(image.name);
        // The file is moved aside so the camera cannot serve it. The finally block renames it back
        // and asserts that the move worked.
        File aside = new File(onCard.getPath() + ".aside");
        assertTrue(onCard.renameTo(aside));
        try {
            Recorder rec = new Recorder();
            rec.await("error " + image.name);
            lib.localResMgr.downMgr.registerListener(rec);
            lib.localResMgr.downMgr.download(new ArrayList<VBaseFile>(Collections.singletonList(image)));
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            // The loop waits for both conditions, since the third error callback can come before
            // the file leaves the queue.
            while ((rec.count("error ") < 3 || lib.localResMgr.downMgr.isOnDownList(image)) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Exactly three error calls are expected for this file, none for any finish.
            assertEquals(rec.toString(), 3, rec.count("error " + image.name));
            assertEquals(rec.toString(), 0, rec.count("finish "));
            assertFalse(lib.localResMgr.downMgr.isOnDownList(image));
            assertFalse(new File(image.localUrl).exists());
            assertFalse(new File(image.localUrl + DownloadHandler.TEMP_SUFFIX).exists());
            assertFalse(lib.localResMgr.imageDao.queryByFilePath(image.localUrl, false).isDownFinish);
        } finally {
            assertTrue(aside.renameTo(onCard));
        }
    }

    @Test
    public void aDownloadCutByADisconnectResumesOnTheNextConnect() throws Exception {
        final VVideo video = firstBigVideo(listed());
        final Recorder rec = new Recorder();
        // The camera drops off while the clip is under way.
        rec.onProgress = new Runnable() {
            @Override
            public void run() {
                if (!rec.cancelled) {
                    rec.cancelled = true;
                    lib.devMgr.deviceDisconnected(dev);
                }
            }
        };
        rec.await("error " + video.name);
        StandInEnv.camera.setTransferRate(64 * 1024);
        lib.localResMgr.downMgr.registerListener(rec);
        lib.localResMgr.downMgr.download(new ArrayList<VBaseFile>(Collections.singletonList(video)));
        assertTrue(rec.toString(), rec.latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // The cut leaves no partial file, yet the video stays on the download list.
        assertFalse(new File(video.localUrl + DownloadHandler.TEMP_SUFFIX).exists());
        assertTrue(lib.localResMgr.downMgr.isOnDownList(video));

        // The latch is re-armed for finish before reconnecting. The reconnect alone, with no new
        // download call, must resume the queued video and finish it at full size.
        rec.await("finish " + video.name);
        StandInEnv.camera.setTransferRate(0);
        assertEquals(0, lib.devMgr.connectToDev(dev, 0, false));
        assertTrue(rec.toString(), rec.latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        assertEquals(cameraFile(video.name).length(), new File(video.localUrl).length());
        assertTrue(lib.localResMgr.videoDao.queryByFilePath(video.localUrl).isDownFinish);
        // The disconnect is reported as an error, never as a cancel.
        assertEquals(rec.toString(), 0, rec.count("cancel "));
    }

    /**
     * Polls until the rows not marked deleted reach the number of G_ files on the camera. If time
     * runs out, it returns whatever it found. Photos come first, then videos.
     */
    private List<VBaseFile> listed() throws InterruptedException {
        int expected = cameraEventFileNames().size();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        while (System.currentTimeMillis() < end) {
            files.clear();
            files.addAll(lib.localResMgr.imageDao.queryUndownAndDelByAlbumId(albumId));
            files.addAll(lib.localResMgr.videoDao.queryUndownAndDelByAlbumId(albumId));
            if (files.size() >= expected) {
                break;
            }
            Thread.sleep(50);
        }
        return files;
    }

    private static VImage firstImage(List<VBaseFile> files) {
        for (VBaseFile f : files) {
            if (f instanceof VImage) {
                return (VImage) f;
            }
        }
        throw new AssertionError("no photo in " + files);
    }

    private static VVideo firstBigVideo(List<VBaseFile> files) {
        for (VBaseFile f : files) {
            // Only videos with codeRate CODE_RATE_BIG are chosen, so the tests get the large clip.
            if (f instanceof VVideo && ((VVideo) f).codeRate == VVideo.CODE_RATE_BIG) {
                return (VVideo) f;
            }
        }
        throw new AssertionError("no video in " + files);
    }

    private static List<String> paths(List<? extends VBaseFile> files) {
        List<String> paths = new ArrayList<String>();
        for (VBaseFile f : files) {
            paths.add(f.localUrl);
        }
        return paths;
    }

    private static File cameraFile(String name) {
        return new File(StandInEnv.camera.getFolder(), name);
    }

    /** Names of the camera's event photos and clips (G_...), sorted. */
    private static List<String> cameraEventFileNames() {
        List<String> names = new ArrayList<String>();
        for (File f : StandInEnv.camera.getFolder().listFiles()) {
            if (f.getName().startsWith("G_")) {
                names.add(f.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Records the download listener's calls as "start NAME", "size NAME", ... */
    private static final class Recorder implements FileDownloadListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        volatile Runnable onProgress;
        volatile boolean cancelled;
        volatile CountDownLatch latch;
        volatile List<String> awaited;

        /**
         * Each call replaces both the latch and the awaited list, with the latch counting one per
         * awaited call.
         */
        void await(String... calls) {
            awaited = Arrays.asList(calls);
            latch = new CountDownLatch(calls.length);
        }

        private void add(String what, FileLoadInfo info) {
            String call = what + " " + new File(info.localPath).getName();
            calls.add(call);
            // The frequency check counts each awaited call only the first time it is logged, so
            // three identical error calls count down once. A call already logged before await was
            // armed never counts again.
            if (awaited != null && awaited.contains(call) && Collections.frequency(calls, call) == 1) {
                latch.countDown();
            }
        }

        boolean has(String call) {
            return calls.contains(call);
        }

        int indexOf(String call) {
            return calls.indexOf(call);
        }

        int count(String prefix) {
            int n = 0;
            // Iterating a synchronized list needs its own lock. contains and indexOf are locked by
            // the wrapper itself.
            synchronized (calls) {
                for (String c : calls) {
                    if (c.startsWith(prefix)) {
                        n++;
                    }
                }
            }
            return n;
        }

        @Override
        public void onStart(FileLoadInfo info) {
            add("start", info);
        }

        @Override
        public void onDownloadSizeChanged(FileLoadInfo info) {
            add("size", info);
            // The hook runs on the callback thread after the call is logged, so has() inside it
            // already sees this size call.
            if (onProgress != null) {
                onProgress.run();
            }
        }

        @Override
        public void onFinish(FileLoadInfo info) {
            add("finish", info);
        }

        @Override
        public void onCanceled(FileLoadInfo info) {
            add("cancel", info);
        }

        @Override
        public void onDownError(FileLoadInfo info) {
            add("error", info);
        }

        @Override
        public String toString() {
            return String.valueOf(calls);
        }
    }
}
