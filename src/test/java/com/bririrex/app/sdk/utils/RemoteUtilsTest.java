package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The addresses the screens load cloud images from, sized for the view: the S3 size variant
 * whose width is nearest, the Aliyun resize suffix, or the Qiniu resize query.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteUtilsTest {
    private static final String S3 = "https://bucket.s3.amazonaws.com/image/2024/abc.jpg";

    @Test
    public void s3PicksTheNearestSizeVariant() {
        assertEquals(S3, RemoteUtils.getImgDownUrls(S3, 1281, 720));
        assertEquals("https://bucket.s3.amazonaws.com/image/2024/abc_h.jpg", RemoteUtils.getImgDownUrls(S3, 961, 540));
        assertEquals("https://bucket.s3.amazonaws.com/image/2024/abc_m.jpg", RemoteUtils.getImgDownUrls(S3, 960, 540));
        assertEquals("https://bucket.s3.amazonaws.com/image/2024/abc_m.jpg", RemoteUtils.getImgDownUrls(S3, 481, 270));
        assertEquals("https://bucket.s3.amazonaws.com/image/2024/abc_l.jpg", RemoteUtils.getImgDownUrls(S3, 480, 270));
        // Originals are never resized.
        String original = "https://bucket.s3.amazonaws.com/original/abc.jpg";
        assertEquals(original, RemoteUtils.getImgDownUrls(original, 100, 50));
    }

    @Test
    public void otherStoresGetTheirResizeForms() {
        String aliyun = "https://b.oss.storage.host.example/image/abc.jpg";
        assertEquals(aliyun + "@100h_200w_1e_0c_1l", RemoteUtils.getImgDownUrls(aliyun, 200, 100));
        String qiniu = "https://cdn.example.com/abc.jpg";
        assertEquals(qiniu + "?imageView2/0/w/200/h/100", RemoteUtils.getImgDownUrls(qiniu, 200, 100));
        assertEquals(aliyun + "?imageView2/0/w/100/h/50", RemoteUtils.getImgSub2DownUrls(aliyun, 200, 100));
        assertNull(RemoteUtils.getImgDownUrls("", 200, 100));
        assertNull(RemoteUtils.getImgSub2DownUrls(null, 200, 100));
    }
}
