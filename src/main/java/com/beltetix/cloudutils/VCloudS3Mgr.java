package com.beltetix.cloudutils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.beltetix.cloudutils.s3.S3UploadMgr;
import com.beltetix.cloudutils.s3.VPupObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 亚马逊S3上传管理
 * <p>
 * Credentials come from the Cognito identity pool. When the system property
 * {@value VCloudALiYunMgr#PROP_STORE_URL} is set at start, the client talks to that object store
 * instead, path-style and unsigned. Uploads run one at a time on a worker thread and the listener
 * is called on that thread.
 */
public class VCloudS3Mgr {
    private static final String TAG = "VCloudS3Mgr";
    /** 上传的bucket */
    public static String BUCKET = "cloud-s3-res";

    private final AmazonS3Client s3Client;
    private final S3UploadMgr uploadMgr;

    /**
     * @param isAccelerate 是否使用S3传输加速
     */
    public VCloudS3Mgr(Context context, String cognitoPoolId, String region, boolean isAccelerate) {
        String storeUrl = System.getProperty(VCloudALiYunMgr.PROP_STORE_URL);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxErrorRetry(0);
        if (!TextUtils.isEmpty(storeUrl)) {
            Log.v(TAG, "endpoint -> " + storeUrl);
            s3Client = new AmazonS3Client(new AnonymousAWSCredentials(), conf);
            s3Client.setEndpoint(storeUrl);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        } else {
            Regions regions = Regions.fromName(region);
            CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(context, cognitoPoolId, regions);
            s3Client = new AmazonS3Client(provider, Region.getRegion(regions), conf);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(isAccelerate).build());
        }
        uploadMgr = new S3UploadMgr(s3Client);
    }

    /**
     * 上传一个文件到key
     */
    public void uploadSingle(String key, File file, OnLoadListener listener) {
        List<VPupObjectRequest> requests = new ArrayList<VPupObjectRequest>();
        requests.add(VPupObjectRequest.getRequest(key, file));
        uploadMulti(requests, listener);
    }

    /**
     * 依次上传多个对象，第一个对象的loadInfo代表整体进度。每个对象的remotePath为其访问地址
     */
    public void uploadMulti(final List<VPupObjectRequest> requests, final OnLoadListener listener) {
        for (VPupObjectRequest request : requests) {
            request.loadInfo.remotePath = s3Client.getResourceUrl(request.objectRequest.getBucketName(),
                    request.objectRequest.getKey());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = uploadMgr.upload(requests, listener);
                Log.v(TAG, "uploadMulti " + requests.size() + " objects, ok = " + ok);
            }
        }, "s3_upload").start();
    }
}
