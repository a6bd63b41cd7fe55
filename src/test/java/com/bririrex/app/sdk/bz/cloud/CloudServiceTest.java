/*
 * Drives CloudService's three upload methods, one per cloud manager, against StandInEnv.store and
 * checks what lands there. setUp logs on a fresh account so the managers can get upload
 * credentials. upload() hands an UploadInfo and a Recorder to a manager and blocks until a finish
 * or an error callback has arrived. assertStored then checks the start, the rising progress up to
 * the file length, the key shape and the stored bytes. The failure tests compare the store's put
 * count before and after, to show that no object was put.
 */
package com.bririrex.app.sdk.bz.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        /**
         * Callbacks can arrive on a thread other than the test's. The flags are therefore
         * volatile, and the progress list is a CopyOnWriteArrayList that the test thread can
         * iterate while the upload adds to it.
         */
        volatile boolean started;
        /**
         * Each entry is a {current, total} pair copied when the callback runs, so later changes to
         * the UploadInfo do not alter the recorded history.
         */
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
        void await() throws InterruptedException {
            // The condition is checked through StandInEnv.waitFor with a 30000 ms limit. The main
            // looper is idled afterwards so that callbacks posted to it run before the fields are
            // read.
            assertTrue("upload neither finished nor failed", StandInEnv.waitFor(() -> finished != null || error != null, 30000));
            ShadowLooper.idleMainLooper();
        }

        /** Started, progress rising to the whole length, and no error. */
        void assertUploaded(long length) {
            assertNull(String.valueOf(error), error);
            assertTrue(started);
            assertProgressTo(length);
        }

        /** The last progress reached the whole length and never went back. */
        void assertProgressTo(long length) {
            assertTrue("no progress", !sizes.isEmpty());
            // last starts at -1 so the first report, even at 0 bytes, passes the never-back check,
            // and every report must carry the whole length as its total. Example: reports (0,300),
            // (150,300), (300,300) pass for length 300, while a run ending at (150,300) fails the
            // final check.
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
        lib = StandInEnv.startEngine();
        // System.nanoTime gives each test a new account name for addAccount.
        String name = "up" + System.nanoTime();
        StandInEnv.server.addAccount(name, "pw", "Uploader");
        // Logon must succeed (0) before any upload, because the no-logon test shows that Aliyun
        // and Qiniu fail without it.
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
        // Seeding Random with the size fixes the content for a given size, so a rerun writes the
        // same bytes.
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
        // Compression is off by default so the stored object must equal the file byte for byte;
        // the Aliyun image test turns it on.
        u.isAllowCompress = false;
        return u;
    }

    /** The key of the object that a remote path (store URL + "/" + bucket + "/" + key) names. */
    private static String keyOf(String remotePath, String bucket) throws Exception {
        // Example: for store URL U, bucket b and remote path U/b/log/x%20y, the key is "log/x y"
        // after URL decoding. A path outside U/b/ fails with both strings in the message.
        String pre = StandInEnv.store.getUrl() + "/" + bucket + "/";
        assertTrue(remotePath + " is not in " + pre, remotePath.startsWith(pre));
        return java.net.URLDecoder.decode(remotePath.substring(pre.length()), "UTF-8");
    }

    /** A cloud manager's upload, as CloudService offers it. */
    private interface Upload {
        /**
         * Has the shape of cloud::upload2ALiYun, upload2S3 and upload2Qiniu, so each test can pass
         * any of them as a method reference.
         */
        void to(UploadInfo u, ISvrUploadListener listener) throws IOException;
    }

    /** Uploads by the manager and waits until the upload finished or failed. */
    private static Recorder upload(Upload how, UploadInfo u) throws Exception {
        Recorder r = new Recorder();
        // The result is taken from the Recorder's callbacks, not from this call, so await must run
        // before any field is read.
        how.to(u, r);
        r.await();
        return r;
    }

    /**
     * Uploads the file by the manager: it goes up with progress to its length and the store holds
     * it under a key of the prefix, the resType and the name.
     */
    private static void assertStored(Upload how, int resType, File f, String bucket, String prefix) throws Exception {
        Recorder r = upload(how, info(resType, f));
        r.assertUploaded(f.length());
        String key = keyOf(r.finished.remotePath, bucket);
        assertTrue(key, key.startsWith(prefix) && key.endsWith("_resType_" + resType + "_" + f.getName()));
        assertArrayEquals(read(f), StandInEnv.store.getObject(bucket, key));
    }

    @Test
    public void aliyunUploadLandsInDataBucket() throws Exception {
        // resType 5 is expected under log/ in the Aliyun data bucket.
        assertStored(cloud::upload2ALiYun, 5, file("trip.log", 300 * 1024), VCloudALiYunMgr.BUCKET_DATA, "log/");
    }

    @Test
    public void s3UploadLandsInBucket() throws Exception {
        // resType 2 is expected under video/ in the S3 bucket.
        assertStored(cloud::upload2S3, 2, file("clip.mp4", 200 * 1024), VCloudS3Mgr.BUCKET, "video/");
    }

    @Test
    public void qiniuUploadLandsUnderUserFolder() throws Exception {
        // Qiniu keys start with the logged-on user's flag and then track/ for resType 3, so the
        // expected key depends on the account from setUp.
        assertStored(cloud::upload2Qiniu, 3, file("track.gpx", 100 * 1024), StandinStore.QINIU_BUCKET,
                lib.userMgr.getUser().getFlag() + "/track/");
    }

    @Test
    public void aliyunImageIsCompressedAndGetsAverageColour() throws Exception {
        // The picture is 2400x1200 in one colour. Its 2:1 ratio means a longer edge of 1920 leaves
        // a height of 960, and any average colour must be the fill colour.
        File f = png("road.png", 2400, 1200, 0x336699);
        UploadInfo u = info(1, f);
        u.isAllowCompress = true;
        Recorder r = upload(cloud::upload2ALiYun, u);

        assertNull(String.valueOf(r.error), r.error);
        // A compressed resType 1 image goes to the Aliyun image bucket, not the data bucket.
        String key = keyOf(r.finished.remotePath, VCloudALiYunMgr.BUCKET_IMG);
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(
                StandInEnv.store.getObject(VCloudALiYunMgr.BUCKET_IMG, key)));
        // Brought down to a longer edge of 1920 before the upload.
        assertEquals(1920, stored.getWidth());
        assertEquals(960, stored.getHeight());
        // imageAve is text that Integer.decode reads, so it may be written as hex with a 0x or #
        // prefix, or in decimal. assertColour allows a small difference in each channel.
        assertColour(0x336699, Integer.decode(r.finished.imageAve));
    }

    @Test
    public void s3ImageGoesUpInFourSizes() throws Exception {
        // Compression stays off, so the upload itself is stored unchanged. Three smaller copies
        // are expected beside it at widths 1280, 640 and 320.
        File f = png("shot.png", 1600, 900, 0x808080);
        Recorder r = upload(cloud::upload2S3, info(1, f));

        assertNull(String.valueOf(r.error), r.error);
        String key = keyOf(r.finished.remotePath, VCloudS3Mgr.BUCKET);
        assertTrue(key, key.startsWith("image/") && key.endsWith("_resType_1_shot.png"));
        assertArrayEquals(read(f), StandInEnv.store.getObject(VCloudS3Mgr.BUCKET, key));
        // Example: image/abc_resType_1_shot.png gives the base image/abc_resType_1_shot, so the
        // copies are ..._shot_h.png, ..._shot_m.png and ..._shot_l.png.
        String base = key.substring(0, key.length() - ".png".length());
        assertEquals(1280, width(base + "_h.png"));
        assertEquals(640, width(base + "_m.png"));
        assertEquals(320, width(base + "_l.png"));
    }

    @Test
    public void missingFileReachesErrorCallback() throws Exception {
        File gone = new File(lib.appContext.getFilesDir(), "gone.mp4");
        // The put count before and after shows that none of the three managers stored anything for
        // a file that does not exist.
        int puts = StandInEnv.store.getPutCount();
        assertEachFails(2, gone);
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    @Test
    public void refusedUploadReachesErrorCallback() throws Exception {
        File f = file("refused.log", 64 * 1024);
        int puts = StandInEnv.store.getPutCount();
        // While the store refuses, each manager must report an error. The finally block turns
        // refusing off even when an assertion fails, so later tests get a store that accepts.
        StandInEnv.store.setRefusing(true);
        try {
            assertEachFails(5, f);
        } finally {
            StandInEnv.store.setRefusing(false);
        }
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    @Test
    public void withoutLogonAliyunAndQiniuGetNoCredentials() throws Exception {
        File f = file("anon.log", 16 * 1024);
        lib.userMgr.logout();
        // After logout, Aliyun and Qiniu must both report an error and leave the put count as it
        // was; S3 is not part of this check.
        int puts = StandInEnv.store.getPutCount();
        assertNotNull(upload(cloud::upload2ALiYun, info(5, f)).error);
        assertNotNull(upload(cloud::upload2Qiniu, info(5, f)).error);
        assertEquals(puts, StandInEnv.store.getPutCount());
    }

    /** Each of the three managers reports an error for the file, and no finish. */
    private void assertEachFails(int resType, File f) throws Exception {
        // Each manager gets its own Recorder through upload, so an error recorded for one cannot
        // make another pass.
        for (Upload how : new Upload[] {cloud::upload2ALiYun, cloud::upload2S3, cloud::upload2Qiniu}) {
            Recorder r = upload(how, info(resType, f));
            assertNotNull(r.error);
            assertNull(r.finished);
        }
    }

    private File png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha and PNG is lossless, so every pixel of the written file holds
        // exactly rgb.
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
        // Shifts 0, 8 and 16 pick blue, green and red, and each channel may differ by at most 3.
        // Example: 0x336699 against 0x34659a passes (1, 1, 1), but against 0x3a6699 it fails on
        // red (7).
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff;
            int a = (actual >> shift) & 0xff;
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(e - a) <= 3);
        }
    }
}
