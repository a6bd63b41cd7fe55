package com.bririrex.app.sdk.player.proxy;

import static com.bririrex.app.sdk.StandInEnv.httpGet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.transport.constant.NetworkContast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The clip download proxy: a camera recording downloaded to a temporary file while a player reads
 * it from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File remote;
    private byte[] data;
    private String url;
    private File temp;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The file is written into the folder StandInEnv.camera serves, so the server's download
        // of url fetches exactly these bytes.
        remote = new File(StandInEnv.camera.getFolder(), "crop_clip.MP4");
        // 3 * 1024 * 1024 = 3,145,728 bytes, large enough that a stop at the first progress report
        // leaves a partial file.
        data = new byte[3 * 1024 * 1024];
        // The fixed seed gives the same bytes on every run, so a mismatch at a given offset can be
        // reproduced.
        new Random(11).nextBytes(data);
        Files.write(remote.toPath(), data);
        url = "http://" + NetworkContast.VYOU_DFT_IPADDR + "/" + remote.getName();
        // The "crop" directory does not exist yet, and the first test reads the finished file
        // back, so the download has to create the parent itself.
        temp = new File(tmp.getRoot(), "crop/clip.MP4");
    }

    @After
    public void tearDown() {
        // server stays null when a test fails before constructing one.
        if (server != null) {
            server.close();
        }
        remote.delete();
    }

    /** Records the download's reports; stops or cancels at the first progress when asked. */
    private class Events implements HttpServer.ProxyDownListener {
        /**
         * Only end reports are queued, so each test expects exactly one entry and progress calls
         * add nothing.
         */
        final BlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        /**
         * Set by onStart; the first test expects the full source length here.
         */
        long total;
        boolean stopAtFirstProgress;
        boolean cancelAtFirstProgress;

        @Override
        public void onStart(String sourceFileUrl, long maxLenth) {
            total = maxLenth;
        }

        @Override
        public void onDownloadProgressChanged(String u, long downloadedLength) {
            // These calls happen while the download is running, after at least one progress
            // report, which is why the stopped test can require 0 < kept < length.
            if (stopAtFirstProgress) {
                server.stopDown();
            }
            if (cancelAtFirstProgress) {
                server.cancel();
            }
        }

        @Override
        public void onFinish(String sourceFileUrl, String tempUrl, boolean isFinish) {
            // isFinish is true for a complete download and false for one ended by stopDown, as the
            // first two tests show.
            ends.add("finish " + tempUrl + " " + isFinish);
        }

        @Override
        public void onDownError(String u) {
            ends.add("error " + u);
        }

        @Override
        public void onCanceled(String u) {
            ends.add("canceled " + u);
        }
    }

    @Test
    public void playerReadsTheRecordingWhileItDownloads() throws Exception {
        Events events = new Events();
        server = new HttpServer(url, temp.getPath(), events);
        String local = server.start();
        // The server hands back its own loopback URL, with some port, ending in the same file name
        // as the camera URL.
        assertTrue(local.startsWith("http://127.0.0.1:") && local.endsWith("/" + remote.getName()));

        // httpGet returns status, Content-Range and body. A range of 2000000-2000999 is 2000999 -
        // 2000000 + 1 = 1000 bytes, answered with 206 against the full length 3145728.
        Object[] part = httpGet(local, "bytes=2000000-2000999");
        assertEquals(206, part[0]);
        assertEquals("bytes 2000000-2000999/" + data.length, part[1]);
        assertArrayEquals(Arrays.copyOfRange(data, 2000000, 2001000), (byte[]) part[2]);
        // Suffix range: the last 1000 bytes, which is 3144728-3145727 in the Content-Range.
        Object[] tail = httpGet(local, "bytes=-1000");
        assertEquals("bytes " + (data.length - 1000) + "-" + (data.length - 1) + "/" + data.length, tail[1]);
        assertArrayEquals(Arrays.copyOfRange(data, data.length - 1000, data.length), (byte[]) tail[2]);
        // The first byte asked for is 3145728, one past the last byte 3145727, so the range cannot
        // be satisfied and the answer is 416.
        assertEquals(416, httpGet(local, "bytes=" + data.length + "-")[0]);
        // With no Range header the whole file is returned.
        assertArrayEquals(data, (byte[]) httpGet(local, null)[2]);

        // The ranges above may be served while the download is still running; the finish report
        // arrives afterward, and the temp file must then equal the source byte for byte.
        assertEquals("finish " + temp.getPath() + " true", events.ends.poll(20, TimeUnit.SECONDS));
        assertEquals(data.length, events.total);
        assertArrayEquals(data, Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void stoppedDownloadKeepsWhatItHas() throws Exception {
        Events events = new Events();
        events.stopAtFirstProgress = true;
        server = new HttpServer(url, temp.getPath(), events);
        String local = server.start();
        assertEquals("finish " + temp.getPath() + " false", events.ends.poll(20, TimeUnit.SECONDS));
        // After a stop, getDownloadedLength gives how much was written, and the temp file holds
        // exactly that prefix of the source.
        long kept = server.getDownloadedLength();
        assertTrue(kept > 0 && kept < data.length);
        assertArrayEquals(Arrays.copyOf(data, (int) kept), Files.readAllBytes(temp.toPath()));
        // The player still gets what was kept.
        assertArrayEquals(Arrays.copyOf(data, 1000), (byte[]) httpGet(local, "bytes=0-999")[2]);
    }

    @Test
    public void canceledOrFailedDownloads() throws Exception {
        Events events = new Events();
        events.cancelAtFirstProgress = true;
        server = new HttpServer(url, temp.getPath(), events);
        server.start();
        // A cancel is reported with the source url, and the temp file is gone afterward.
        assertEquals("canceled " + url, events.ends.poll(20, TimeUnit.SECONDS));
        assertFalse(temp.exists());

        Events missing = new Events();
        // A camera URL with no file behind it makes the server's download fail.
        String missingUrl = "http://" + NetworkContast.VYOU_DFT_IPADDR + "/NO_SUCH_FILE.MP4";
        server = new HttpServer(missingUrl, temp.getPath(), missing);
        String local = server.start();
        // The player's request during a failed download gets 502, and the listener then receives
        // an error report carrying the missing url.
        assertEquals(502, httpGet(local, null)[0]);
        assertEquals("error " + missingUrl, missing.ends.poll(20, TimeUnit.SECONDS));
    }
}
