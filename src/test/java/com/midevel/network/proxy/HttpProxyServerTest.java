/*
 * Runs the playback proxy against a file written into StandInEnv's camera folder, three and a half
 * BLOCK_SIZE blocks of seeded random bytes, and reads it back through the task's proxyUrl with
 * httpGet. Each test starts the proxy with a cache directory under a JUnit temporary folder and
 * stops it afterwards. An Events callback turns proxy callbacks into strings on a queue, which the
 * tests poll with timeouts to check what the proxy reported and in what order.
 */
package com.midevel.network.proxy;

import static com.bririrex.app.sdk.StandInEnv.httpGet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The local playback proxy (HttpProxyServer, HttpProxySocket, ProxyTask, ProxyFile,
 * HttpProxyThread) serving a file of the stand-in camera to a player on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Device dev;
    private File remote;
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        File folder = StandInEnv.camera.getFolder();
        dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        // Three and a half cache blocks.
        remote = new File(folder, "proxy_clip.MP4");
        // Half a block on top of three makes the last block partial, so a read to the end covers a
        // short final block.
        data = new byte[ProxyFile.BLOCK_SIZE * 3 + ProxyFile.BLOCK_SIZE / 2];
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        Files.write(remote.toPath(), data);
        // The cache lives in the per-test temporary folder, so no cached blocks carry over between
        // tests.
        HttpProxyServer.startProxy(tmp.getRoot().getPath() + "/pbproxycache", 5);
    }

    @After
    public void tearDown() {
        HttpProxyServer.stopProxy();
        remote.delete();
    }

    private static class Events extends ProxyCallback {
        /**
         * A blocking queue lets the test thread wait for an event with a timeout, whichever thread
         * adds it.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        @Override
        public void onTaskStop(ProxyTask task, ArrayList<ProxyPart> cur_part, boolean error) {
            events.add("stop error=" + error);
        }

        @Override
        public void onNativeRequestStop(ProxyTask task, long cpos, long last_clustered_indexOfFile, long blocks_end, int code) {
            // Tests compare the whole string, so the format here must match their expected texts.
            events.add("request " + cpos + " " + last_clustered_indexOfFile + " " + code);
        }

        @Override
        public void onTaskInvalid(ProxyTask task) {
            events.add("invalid");
        }
    }

    @Test
    public void playerGetsTheCameraFileAndItsRanges() throws Exception {
        String url = dev.getPlayBackFileUrl(remote.getName());
        ProxyTask task = ProxyTask.obtain(url);
        // obtain gives back the same task for the same url, and obtainByProxyname finds it by its
        // proxyName.
        assertSame(task, ProxyTask.obtain(url));
        assertSame(task, ProxyTask.obtainByProxyname(task.proxyName));
        Events events = new Events();
        task.setFixedThreadNum(0);
        task.setPriorityThreshold(2 * 1024 * 1024);
        task.setCallback(events);

        // A range across a block boundary, as a player seeking.
        int from = ProxyFile.BLOCK_SIZE * 2 - 100;
        // The range spans the last 100 bytes of block 1 and the first 5000 of block 2, 5100 bytes
        // in all.
        int to = ProxyFile.BLOCK_SIZE * 2 + 4999;
        Object[] part = httpGet(task.proxyUrl, "bytes=" + from + "-" + to);
        // part[1] is compared to the range form "bytes first-last/total".
        assertEquals(206, part[0]);
        assertEquals("bytes " + from + "-" + to + "/" + data.length, part[1]);
        assertArrayEquals(Arrays.copyOfRange(data, from, to + 1), (byte[]) part[2]);
        // Expected event: the position after the last byte sent (to + 1), then 2, the block
        // holding byte to, then code 0.
        assertEquals("request " + (to + 1) + " 2 0", events.events.poll(10, TimeUnit.SECONDS));

        Object[] whole = httpGet(task.proxyUrl, null);
        assertEquals(200, whole[0]);
        assertArrayEquals(data, (byte[]) whole[2]);
        // Read to the end: the request's last block is given as -1.
        assertEquals("request " + data.length + " -1 0", events.events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void prefetchFillsTheCacheFile() throws Exception {
        ProxyTask task = ProxyTask.obtain(dev.getPlayBackFileUrl(remote.getName()));
        Events events = new Events();
        task.setPriorityThreshold(ProxyFile.BLOCK_SIZE);
        task.setCallback(events);
        // startTask fetches with no player request; the first event must be a stop without error,
        // after which the cache file equals the source and every block is marked done.
        task.startTask();
        assertEquals("stop error=false", events.events.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(new File(task.proxyFilePath).toPath()));
        for (int b = 0; b < task.getProxyFile().getFileinfo().getTotal(); b++) {
            assertTrue(task.getProxyFile().isBlockDone(b));
        }
    }

    @Test
    public void unknownOrMissingFilesAndAStoppedProxy() throws Exception {
        ProxyTask task = ProxyTask.obtain(dev.getPlayBackFileUrl(remote.getName()));
        // base keeps the proxy URL up to its last slash, so the made-up 32-hex name asks for a
        // task the proxy must answer with 404.
        String base = task.proxyUrl.substring(0, task.proxyUrl.lastIndexOf('/') + 1);
        assertEquals(404, httpGet(base + "0123456789abcdef0123456789abcdef", null)[0]);

        ProxyTask missing = ProxyTask.obtain(dev.getPlayBackFileUrl("NO_SUCH_FILE.MP4"));
        // A task for a missing camera file answers 502 and its ProxyFile has no file info.
        assertEquals(502, httpGet(missing.proxyUrl, null)[0]);
        assertNull(missing.getProxyFile().getFileinfo());

        Events events = new Events();
        task.setCallback(events);
        // Stopping the proxy must invalidate the task: onTaskInvalid fires, the task goes inactive
        // and obtain for the same url returns null.
        HttpProxyServer.stopProxy();
        assertEquals("invalid", events.events.poll(10, TimeUnit.SECONDS));
        assertFalse(task.isActive());
        assertNull(ProxyTask.obtain(dev.getPlayBackFileUrl(remote.getName())));
    }
}
