package com.bririrex.app.sdk.bz.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltetix.cloudutils.VCloudALiYunMgr;
import com.beltetix.cloudutils.VCloudS3Mgr;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.store.StandinStore;

/**
 * Uploads through CloudService and the three cloud managers (Aliyun OSS through the OSS SDK, S3
 * through the AWS SDK, Qiniu form upload) to the stand-in object store, with the user logged on
 * at the stand-in server for the upload credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private AppLib lib;
    private CloudService cloud;

    /** Records the callbacks of one upload. */
    private static class Recorder implements ISvrUploadListener {
        volatile boolean started;
        final List<long[]> sizes = new CopyOnWriteArrayList<long[]>();
        volatile UploadInfo finished;
        volatile Exception error;

        @Override
        public void onStart(Object who) {
            started = true;
        }

        @Override
        public void onUploadSize(Object who) {
            UploadInfo u = (UploadInfo) who;
            sizes.add(new long[]{u.current, u.total});
        }

        @Override
        public void onFinish(Object who) {
            finished = (UploadInfo) who;
        }

        @Override
        public void onUpError(Object who, Exception e) {
            error = e;
        }

        /** Runs the main looper until the upload finished or failed. */
        void await() {
            long end = System.currentTimeMillis() + 30000;
            while (finished == null && error == null) {
                if (System.currentTimeMillis() > end) {
                    fail("upload neither finished nor failed");
                }
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            ShadowLooper.idleMainLooper();
        }

        /** The last progress reached the whole length and never went back. */
        /** Started, progress rising to the whole length, and no error. */
        void assertUploaded(long length) {
            assertNull(String.valueOf(error), error);
            assertTrue(started);
            assertProgressTo(length);
        }

        void assertProgressTo(long length) {
            assertTrue("no progress", !sizes.isEmpty());
            long last = -1;
            for (long[] s : sizes) {
                assertTrue("progress went back", s[0] >= last);
                assertEquals(length, s[1]);
                last = s[0];
            }
            assertEquals(length, last);
        }
    }

    @Before
    public void setUp() {
        StandInEnv.store.getClass();
        lib = StandInEnv.startEngine();
        String name = "up" + System.nanoTime();
        StandInEnv.server.addAccount(name, "pw", "Uploader");
        assertEquals(0, lib.userMgr.logon(name, "pw"));
        cloud = new CloudService(lib.appContext);
        cloud.preInit();
    }

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    private File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(lib.appContext.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    private static byte[] read(File f) throws IOException {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    private static UploadInfo info(int resType, File f) {
        UploadInfo u = new UploadInfo();
        u.resType = resType;
        u.localPath = f.getAbsolutePath();
        u.isAllowCompress = false;
        return u;
    }

    /** The key of the object that a remote path (store URL + "/" + bucket + "/" + key) names. */
    private static String keyOf(String remotePath, String bucket) throws Exception {
        String pre = StandInEnv.store.getUrl() + "/" + bucket + "/";
        assertTrue(remotePath + " is not in " + pre, remotePath.startsWith(pre));
        return java.net.URLDecoder.decode(remotePath.substring(pre.length()), "UTF-8");
    }

    @Test
    public void aliyunUploadLandsInDataBucket() throws Exception {
        File f = file("trip.log", 300 * 1024);
        Recorder r = new Recorder();

        cloud.upload2ALiYun(info(5, f), r);
        r.await();

        r.assertUploaded(f.length());
        String key = keyOf(r.finished.remotePath, VCloudALiYunMgr.BUCKET_DATA);
        assertTrue(key, key.startsWith("log/") && key.endsWith("_resType_5_trip.log"));
        assertArrayEquals(read(f), StandInEnv.store.getObject(VCloudALiYunMgr.BUCKET_DATA, key));
    }

    @Test
    public void s3UploadLandsInBucket() throws Exception {
        File f = file("clip.mp4", 200 * 1024);
        Recorder r = new Recorder();

        cloud.upload2S3(info(2, f), r);
        r.await();

        r.assertUploaded(f.length());
        String key = keyOf(r.finished.remotePath, VCloudS3Mgr.BUCKET);
        assertTrue(key, key.startsWith("video/") && key.endsWith("_resType_2_clip.mp4"));
        assertArrayEquals(read(f), StandInEnv.store.getObject(VCloudS3Mgr.BUCKET, key));
    }

    @Test
    public void qiniuUploadLandsUnderUserFolder() throws Exception {
        File f = file("track.gpx", 100 * 1024);
        Recorder r = new Recorder();

        cloud.upload2Qiniu(info(3, f), r);
        r.await();

        r.assertUploaded(f.length());
        String flag = lib.userMgr.getUser().getFlag();
        String key = keyOf(r.finished.remotePath, StandinStore.QINIU_BUCKET);
        assertTrue(key, key.startsWith(flag + "/track/") && key.endsWith("_resType_3_track.gpx"));
        assertArrayEquals(read(f), StandInEnv.store.getObject(StandinStore.QINIU_BUCKET, key));
    }

    @Test
    public void aliyunImageIsCompressedAndGetsAverageColour() throws Exception {
        File f = png("road.png", 2400, 1200, 0x336699);
        UploadInfo u = info(1, f);
        u.isAllowCompress = true;
        Recorder r = new Recorder();

        cloud.upload2ALiYun(u, r);
        r.await();

        assertNull(String.valueOf(r.error), r.error);
        String key = keyOf(r.finished.remotePath, VCloudALiYunMgr.BUCKET_IMG);
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(
                StandInEnv.store.getObject(VCloudALiYunMgr.BUCKET_IMG, key)));
        // Brought down to a longer edge of 1920 before the upload.
        assertEquals(1920, stored.getWidth());
        assertEquals(960, stored.getHeight());
        assertColour(0x336699, Integer.decode(r.finished.imageAve));
    }

    @Test
    public void s3ImageGoesUpInFourSizes() throws Exception {
        File f = png("shot.png", 1600, 900, 0x808080);
        Recorder r = new Recorder();

        cloud.upload2S3(info(1, f), r);
        r.await();

        assertNull(String.valueOf(r.error), r.error);
        String key = keyOf(r.finished.remotePath, VCloudS3Mgr.BUCKET);
        assertTrue(key, key.startsWith("image/") && key.endsWith("_resType_1_shot.png"));
        assertArrayEquals(read(f), StandInEnv.store.getObject(VCloudS3Mgr.BUCKET, key));
        String base = key.substring(0, key.length() - ".png".length());
        assertEquals(1280, width(base + "_h.png"));
        assertEquals(640, width(base + "_m.png"));
        assertEquals(320, width(base + "_l.png"));
    }

    @Test
    public void missingFileReachesErrorCallback() throws Exception {
        File gone = new File(lib.appContext.getFilesDir(), "gone.mp4");
        int puts = StandInEnv.store.getPutCount();

        Recorder ali = new Recorder();
        cloud.upload2ALiYun(info(2, gone), ali);
        ali.await();
        Recorder s3 = new Recorder();
        cloud.upload2S3(info(2, gone), s3);
        s3.await();
        Recorder qiniu = new Recorder();
        cloud.upload2Qiniu(info(2, gone), qiniu);
        qiniu.await();

        assertNotNull(ali.error);
        assertNotNull(s3.error);
        assertNotNull(qiniu.error);
        assertNull(ali.finished);
        assertNull(s3.finished);
        assertNull(qiniu.finished);
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    @Test
    public void refusedUploadReachesErrorCallback() throws Exception {
        File f = file("refused.log", 64 * 1024);
        int puts = StandInEnv.store.getPutCount();
        StandInEnv.store.setRefusing(true);
        try {
            Recorder ali = new Recorder();
            cloud.upload2ALiYun(info(5, f), ali);
            ali.await();
            Recorder s3 = new Recorder();
            cloud.upload2S3(info(5, f), s3);
            s3.await();
            Recorder qiniu = new Recorder();
            cloud.upload2Qiniu(info(5, f), qiniu);
            qiniu.await();

            assertNotNull(ali.error);
            assertNotNull(s3.error);
            assertNotNull(qiniu.error);
            assertNull(ali.finished);
            assertNull(s3.finished);
            assertNull(qiniu.finished);
        } finally {
            StandInEnv.store.setRefusing(false);
        }
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    @Test
    public void withoutLogonAliyunAndQiniuGetNoCredentials() throws Exception {
        File f = file("anon.log", 16 * 1024);
        lib.userMgr.logout();
        int puts = StandInEnv.store.getPutCount();

        Recorder ali = new Recorder();
        cloud.upload2ALiYun(info(5, f), ali);
        ali.await();
        Recorder qiniu = new Recorder();
        cloud.upload2Qiniu(info(5, f), qiniu);
        qiniu.await();

        assertNotNull(ali.error);
        assertNotNull(qiniu.error);
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    private File png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        File f = new File(lib.appContext.getFilesDir(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    private static int width(String s3Key) throws IOException {
        byte[] obj = StandInEnv.store.getObject(VCloudS3Mgr.BUCKET, s3Key);
        assertNotNull(s3Key + " not stored", obj);
        return ImageIO.read(new ByteArrayInputStream(obj)).getWidth();
    }

    /** JPEG may move each channel a little. */
    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff;
            int a = (actual >> shift) & 0xff;
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(e - a) <= 3);
        }
    }
}
