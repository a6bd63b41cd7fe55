package com.bririrex.app.sdk.transport.utils.httpparalleldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The resumable block download (firmware packages) of a camera file: a run that starts from the
 * saved block sizes asks only for the rest of each block (Range), and saved sizes that do not fit
 * the local file are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ParallelDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File remote;
    private byte[] data;
    private String url;

    @Before
    public void setUp() throws Exception {
        File folder = StandInEnv.camera.getFolder();
        for (String name : folder.list()) {
            if (name.matches("[0-9]{14}_60\\.MP4")) {
                remote = new File(folder, name);
            }
        }
        data = Files.readAllBytes(remote.toPath());
        url = "http://" + NetworkContast.VYOU_DFT_IPADDR + "/" + remote.getName();
    }

    private static class Result implements DownloadProgressListener {
        long started;
        long lastSize;
        String finished;
        String stopped;
        TransportException error;

        @Override
        public void onStart(long fileSize) {
            started = fileSize;
        }

        @Override
        public void onDownloadSize(long size) {
            lastSize = size;
        }

        @Override
        public void onFinish(String path) {
            finished = path;
        }

        @Override
        public void onStopped(String path) {
            stopped = path;
        }

        @Override
        public boolean isInterrupt() {
            return false;
        }

        @Override
        public void onDownError(TransportException e) {
            error = e;
        }
    }

    @Test
    public void resumesEachBlockFromItsSavedSize() throws Exception {
        int half = data.length / 2;
        long done0 = 1000;
        long done1 = 3000;
        // An earlier run left the file at full size with the first bytes of each block written;
        // they are marked so that a second fetch of them would show.
        File local = tmp.newFile("fw.bin");
        byte[] earlier = new byte[data.length];
        Arrays.fill(earlier, 0, (int) done0, (byte) 0x5a);
        Arrays.fill(earlier, half, half + (int) done1, (byte) 0x5a);
        Files.write(local.toPath(), earlier);

        ParallelDownloader loader = new ParallelDownloader(url, "0,1", done0 + "," + done1, local, 2);
        assertEquals(data.length, loader.getFileSize());
        Result result = new Result();
        loader.startDownload(result);

        assertNull(result.error);
        assertEquals(local.getCanonicalPath(), result.finished);
        assertEquals(data.length, result.started);
        assertEquals(data.length, result.lastSize);
        byte[] got = Files.readAllBytes(local.toPath());
        byte[] expected = data.clone();
        Arrays.fill(expected, 0, (int) done0, (byte) 0x5a);
        Arrays.fill(expected, half, half + (int) done1, (byte) 0x5a);
        assertArrayEquals(expected, got);
        assertArrayEquals(new String[] {"0,1", half + "," + (data.length - half)}, loader.getBlockIdsAndSizes());
    }

    @Test
    public void savedSizesThatDoNotFitTheFileStartOver() throws Exception {
        File local = tmp.newFile("fw.bin");
        try (RandomAccessFile raf = new RandomAccessFile(local, "rw")) {
            raf.setLength(data.length - 10);
        }
        ParallelDownloader loader = new ParallelDownloader(url, "0", "4096", local, 1);
        Result result = new Result();
        loader.startDownload(result);
        assertEquals(local.getCanonicalPath(), result.finished);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        // Saved sizes for another number of blocks are not used either.
        Files.write(local.toPath(), new byte[data.length]);
        loader = new ParallelDownloader(url, "0", String.valueOf(data.length), local, 2);
        result = new Result();
        loader.startDownload(result);
        assertEquals(local.getCanonicalPath(), result.finished);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }
}
