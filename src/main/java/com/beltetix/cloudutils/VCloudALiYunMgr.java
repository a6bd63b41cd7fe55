package com.beltetix.cloudutils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beltetix.cloudutils.aliyun.ALiYunUploadMgr;
import com.beltetix.cloudutils.aliyun.FederationTokenCallback;

import java.io.File;

/**
 * 阿里云OSS上传管理：图片、视频、数据三个bucket
 * <p>
 * When the system property {@value #PROP_STORE_URL} is set at start (for example
 * "http://127.0.0.1:18081"), both endpoints and the three CDN bases point at that object store
 * instead of the addresses the caller passes: the endpoint becomes the store itself and each CDN
 * base becomes store + "/" + bucket.
 */
public class VCloudALiYunMgr {
    private static final String TAG = "VCloudALiYunMgr";
    /** 指向本机对象存储替身的设置 */
    public static final String PROP_STORE_URL = "standin.store.url";

    /** 图片bucket */
    public static String BUCKET_IMG   = "cloud-img";
    /** 视频bucket */
    public static String BUCKET_VIDEO = "cloud-video";
    /** 数据bucket */
    public static String BUCKET_DATA  = "cloud-data";

    private final ALiYunUploadMgr uploadMgr;
    private final String storeUrl;

    public VCloudALiYunMgr(Context context, String imageEndpoint, String otherEndpoint, FederationTokenCallback tokenCb) {
        storeUrl = System.getProperty(PROP_STORE_URL);
        if (!TextUtils.isEmpty(storeUrl)) {
            Log.v(TAG, "endpoints -> " + storeUrl);
            imageEndpoint = storeUrl;
            otherEndpoint = storeUrl;
        }
        uploadMgr = new ALiYunUploadMgr(context, imageEndpoint, otherEndpoint, tokenCb);
    }

    /**
     * 设置三个bucket的名字，空值保持原名
     */
    public void updateBucketName(String imgBucket, String videoBucket, String dataBucket) {
        if (!TextUtils.isEmpty(imgBucket)) {
            BUCKET_IMG = imgBucket;
        }
        if (!TextUtils.isEmpty(videoBucket)) {
            BUCKET_VIDEO = videoBucket;
        }
        if (!TextUtils.isEmpty(dataBucket)) {
            BUCKET_DATA = dataBucket;
        }
    }

    /**
     * 设置三个bucket的CDN访问地址，空值保持原地址
     */
    public void updateCdnUrl(String imgCdnUrl, String videoCdnUrl, String dataCdnUrl) {
        if (!TextUtils.isEmpty(storeUrl)) {
            imgCdnUrl = storeUrl + "/" + BUCKET_IMG;
            videoCdnUrl = storeUrl + "/" + BUCKET_VIDEO;
            dataCdnUrl = storeUrl + "/" + BUCKET_DATA;
        }
        uploadMgr.updateCdnUrl(imgCdnUrl, videoCdnUrl, dataCdnUrl);
    }

    public void setCallbackAddress(String callbackAddress) {
        uploadMgr.setCallbackAddress(callbackAddress);
    }

    /**
     * 上传文件
     *
     * @param bucket   BUCKET_IMG、BUCKET_VIDEO或BUCKET_DATA
     * @param fileDesc 对象名
     */
    public void upload(String bucket, String fileDesc, File localFile, OnLoadListener listener) {
        uploadMgr.upload(bucket, fileDesc, localFile, listener);
    }
}
