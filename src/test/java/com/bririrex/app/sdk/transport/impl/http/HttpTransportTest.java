/*
 * Downloads camera files through the transport that Device.getTransportLayer(Device.FILE_TP)
 * returns, in two ways: directly with a DownloadProgressListener, and through addDownloadTask with
 * a TransportTaskListener. Recorder collects the reports of a direct download. recordings lists
 * the camera's video files sorted by name, so tests can pick the oldest and the newest. The direct
 * tests check the bytes written, the sizes reported and that a failure is reported once with its
 * error code. The queue test checks that tasks run one after another in the order added, and that
 * a failing task does not stop the next.
 */
package com.bririrex.app.sdk.transport.impl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.TransportTaskListener;
import com.bririrex.app.sdk.transport.model.TransportToken;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.camera.StandinCamera;

/**
 * Files fetched from the stand-in camera through the device's file transport
 * (Device.FILE_TP): a direct download and the download queue.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandinCamera camera;
    private Device dev;

    @Before
    public void setUp() {
        camera = StandInEnv.camera;
        // Each test starts the engine the transport runs in and stops it in tearDown.
        StandInEnv.startEngine();
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    /** The camera's recordings, oldest first. */
    private List<File> recordings() {
        List<File> list = new ArrayList<File>();
        for (String name : camera.getFolder().list()) {
            // A 14-digit timestamp name ending in _60.MP4; photos and other files in the folder
            // are left out.
            if (name.matches("[0-9]{14}_60\\.MP4")) {
                list.add(new File(camera.getFolder(), name));
            }
        }
        // sort(null) uses File's natural order, comparing path names. With year-first timestamps
        // as names, that order is also oldest first.
        list.sort(null);
        return list;
    }

    /** Records what a download reports. */
    private static class Recorder implements DownloadProgressListener {
        /**
         * -1 until onStart, so a missing start report can be told apart from a zero-length file.
         */
        long started = -1;
        final List<Long> sizes = new ArrayList<Long>();
        String finished;
        final List<TransportException> errors = new ArrayList<TransportException>();

        @Override
        public void onStart(long fileSize) {
            started = fileSize;
        }

        @Override
        public void onDownloadSize(long size) {
            sizes.add(size);
        }

        @Override
        public void onFinish(String path) {
            finished = path;
        }

        @Override
        public void onStopped(String path) {
            // isInterrupt always returns false, so a stop report would mean the transport stopped
            // on its own, which fails the test.
            throw new AssertionError("not interrupted");
        }

        @Override
        public boolean isInterrupt() {
            return false;
        }

        @Override
        public void onDownError(TransportException e) {
            errors.add(e);
        }
    }

    @Test
    public void fileTransportDownloadsACameraFile() throws Exception {
        File remote = recordings().get(0);
        File local = new File(tmp.getRoot(), "dl/" + remote.getName());
        Recorder rec = new Recorder();
        // The remote file is named only, relative to the camera; the local path lies in a "dl"
        // directory that does not exist yet.
        dev.getTransportLayer(Device.FILE_TP).download(remote.getName(), local, rec, false);

        assertTrue(rec.errors.isEmpty());
        assertEquals(remote.length(), rec.started);
        // The finished report gives the canonical path of the local file.
        assertEquals(local.getCanonicalPath(), rec.finished);
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        // Every progress size stays within the file's length.
        for (long size : rec.sizes) {
            assertTrue(size <= remote.length());
        }
    }

    @Test
    public void failedDownloadsAreReportedOnce() throws Exception {
        ITransport transport = dev.getTransportLayer(Device.FILE_TP);
        Recorder missing = new Recorder();
        // The camera answers 404 for this name, which is reported as ERR_HTTP_CODE.
        transport.download("NO_SUCH_FILE.MP4", new File(tmp.getRoot(), "a.MP4"), missing, false);
        assertNull(missing.finished);
        // There is exactly one error report and no finish report.
        assertEquals(1, missing.errors.size());
        assertEquals(NetworkContast.ERR_HTTP_CODE, missing.errors.get(0).errCode);

        int port;
        // The port is taken from a socket closed at once, so the connection is refused and
        // reported as ERR_NETWORK.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetworkContast.setCameraAddr("127.0.0.1:" + port);
        try {
            Recorder stopped = new Recorder();
            transport.download(recordings().get(0).getName(), new File(tmp.getRoot(), "b.MP4"), stopped, false);
            assertNull(stopped.finished);
            assertEquals(1, stopped.errors.size());
            assertEquals(NetworkContast.ERR_NETWORK, stopped.errors.get(0).errCode);
        } finally {
            // The camera address is put back even if the asserts fail, since later tests share it.
            NetworkContast.setCameraAddr(camera.getAddress());
        }
    }

    @Test
    public void queuedDownloadsRunInTurnAndReportEach() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        TransportTaskListener listener = new TransportTaskListener() {
            @Override
            public void onAbort() {
                events.add("abort");
            }

            @Override
            public void onFailure(TransportToken token) {
                events.add("failure " + token.fileInfo.name + " " + token.errCode);
            }

            @Override
            public void onProgress(TransportToken token, int progress) {
                // Progress is a percentage from 0 to 100.
                assertTrue(progress >= 0 && progress <= 100);
            }

            @Override
            public void onRefused(TransportToken token) {
                events.add("refused");
            }

            @Override
            public void onStart(TransportToken token) {
                events.add("start " + token.fileInfo.name);
            }

            @Override
            public void onSuccess(TransportToken token) {
                // On success transSize equals totalSize, and both equal the file's length.
                events.add("success " + token.fileInfo.name + " " + token.transSize + "/" + token.totalSize);
            }
        };
        List<File> recordings = recordings();
        File first = recordings.get(0);
        File last = recordings.get(recordings.size() - 1);
        ITransport transport = dev.getTransportLayer(Device.FILE_TP);
        // The failing task sits between the two good ones, to show the queue goes on past a
        // failure in the same order.
        for (String name : new String[] {first.getName(), "NO_SUCH_FILE.MP4", last.getName()}) {
            // The VVideo is given the name of the remote file and the temp folder as its local
            // directory.
            VBaseFile file = new VVideo(name, tmp.getRoot().getPath() + "/");
            transport.addDownloadTask(file, new File(tmp.getRoot(), name), listener);
        }

        List<String> got = new ArrayList<String>();
        // A start and an end per task make 6 events. poll returns null after 20 seconds, and the
        // message then shows the events received so far.
        for (int i = 0; i < 6; i++) {
            String event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("events so far: " + got, event);
            got.add(event);
        }
        assertEquals("start " + first.getName(), got.get(0));
        assertEquals("success " + first.getName() + " " + first.length() + "/" + first.length(), got.get(1));
        assertEquals("start NO_SUCH_FILE.MP4", got.get(2));
        // A queued download of a missing file fails with the same ERR_HTTP_CODE as the direct
        // download does.
        assertEquals("failure NO_SUCH_FILE.MP4 " + NetworkContast.ERR_HTTP_CODE, got.get(3));
        assertEquals("start " + last.getName(), got.get(4));
        assertEquals("success " + last.getName() + " " + last.length() + "/" + last.length(), got.get(5));
        // The last file's bytes confirm that the task after the failure completed fully.
        assertArrayEquals(Files.readAllBytes(last.toPath()),
                Files.readAllBytes(new File(tmp.getRoot(), last.getName()).toPath()));
    }
}
