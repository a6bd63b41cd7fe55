/*
 * Uploads local files to object storage through the OSS Android SDK and reports to an
 * OnLoadListener. upload checks the file, fills a LoadInfo with its CDN remote path and calls
 * onStart. It then sends a put request to the image or the other OSS client, with progress and
 * completion callbacks attached. Those callbacks post listener calls to mainHandler; an
 * image-bucket upload first runs asyncGetImageAve, whose callback delivers the final onSuccess.
 */
package com.beltetix.cloudutils.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.utils.HttpUtil;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;
import com.beltetix.cloudutils.VCloudALiYunMgr;

import java.io.File;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ALiYunUploadMgr {
    /**
     * Static, so updateCdnUrl on any instance changes the CDN base that every instance uses.
     */
    private static String fileCdnUrl = "http://cdn.file.cloud.example";
    private static String videoCdnUrl = "http://cdn.video.cloud.example";
    private static String dataCdnUrl = "http://cdn.data.cloud.example";
    /**
     * When non-null, each later upload attaches a server callback to this URL.
     */
    private String callbackAddress;
    private Context context;
    private String endpoint;

    private OSS imageOss;
    private OSS otherOss;
    /**
     * Package-visible so the callback classes can post listener calls to the main thread.
     */
    Handler mainHandler;
    private FederationTokenCallback tokenCallback;

    /**
     * tokenCallback is stored before initOSS runs because each client's STSGetter is built from
     * it; imageEndpoint serves the image bucket and otherEndpoint every other bucket.
     */
    public ALiYunUploadMgr(Context context, String imageEndpoint, String otherEndpoint, FederationTokenCallback tokenCb) {
        this.context = context;
        this.endpoint = imageEndpoint;
        this.tokenCallback = tokenCb;
        this.imageOss = initOSS(this.endpoint);
        this.otherOss = initOSS(otherEndpoint);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Example: the image bucket and key photo.jpg give fileCdnUrl + "/photo.jpg"; an unknown
     * bucket has no base, so the result is just "/photo.jpg".
     */
    private void fillRemotePath(String bucket, String fileDescTmp, LoadInfo info) {
        String remotePath = getCdnUrl(bucket);
        if (remotePath == null || remotePath.length() <= 0) {
            remotePath = "";
        }
        if (fileDescTmp != null) {
            Log.v("ALiYunUploadMgr", "getInfoRemotePath fileDesc = " + fileDescTmp + ", HttpUtil.urlEncode(fileDesc, utf-8) = " + HttpUtil.urlEncode(fileDescTmp, "utf-8"));
            remotePath = remotePath + "/" + HttpUtil.urlEncode(fileDescTmp, "utf-8");
        }
        info.remotePath = remotePath;
        Log.v("ALiYunUploadMgr", "info.remotePath = " + info.remotePath);
    }

    /**
     * Case-insensitive match; any other name, including null, returns null.
     */
    public static String getCdnUrl(String bucket) {
        if (VCloudALiYunMgr.BUCKET_IMG.equalsIgnoreCase(bucket)) {
            return fileCdnUrl;
        } else if (VCloudALiYunMgr.BUCKET_VIDEO.equalsIgnoreCase(bucket)) {
            return videoCdnUrl;
        } else if (VCloudALiYunMgr.BUCKET_DATA.equalsIgnoreCase(bucket)) {
            return dataCdnUrl;
        }
        return null;
    }

    final String buildImageAveUrl(String bucket, String fileDescTmp, LoadInfo info) {
        String url = getCdnUrl(bucket);
        if (url == null || url.length() <= 0) {
            url = "";
        }
        if (fileDescTmp != null) {
            url = url + "/" + HttpUtil.urlEncode(fileDescTmp, "utf-8") + "@imageAve";
        }
        Log.v("ALiYunUploadMgr", "getImgAvea url = " + url);
        return url;
    }

    /**
     * A null or empty URL returns without calling the listener; otherwise ImageAveCallback
     * finishes the flow on an OkHttp thread.
     */
    public void asyncGetImageAve(String imgAveUrl, OnLoadListener listener, LoadInfo info) {
        Log.v("ALiYunUploadMgr", "[" + Thread.currentThread().getName() + "]asyncGetImageAve");
        if (imgAveUrl == null || imgAveUrl.equals("")) {
            Log.w("ALiYunUploadMgr", "imgAveUrl empty");
            return;
        }
        new OkHttpClient().newCall(new Request.Builder().url(imgAveUrl).build()).enqueue(new ImageAveCallback(this, info, listener));
    }

    /**
     * Keeps object keys non-empty: null or "" becomes "desc_empty_" plus the current epoch
     * milliseconds.
     */
    private String defaultFileDesc(String fileDesc) {
        return TextUtils.isEmpty(fileDesc) ? "desc_empty_" + System.currentTimeMillis() : fileDesc;
    }

    /**
     * 15 s connect and socket timeouts, one request at a time and no automatic retries, so a
     * failed put goes straight to onFailure.
     */
    public OSS initOSS(String endpoint) {
        STSGetter credentialProvider = new STSGetter(this.tokenCallback);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxConcurrentRequest(1);
        conf.setMaxErrorRetry(0);
        return new OSSClient(this.context, endpoint, credentialProvider, conf);
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    /**
     * Null or empty arguments keep the current value, so one URL can be changed alone.
     */
    public void updateCdnUrl(String fileCdnUrl, String videoCdnUrl, String dataCdnUrl) {
        if (!TextUtils.isEmpty(fileCdnUrl)) {
            ALiYunUploadMgr.fileCdnUrl = fileCdnUrl;
        }
        if (!TextUtils.isEmpty(videoCdnUrl)) {
            ALiYunUploadMgr.videoCdnUrl = videoCdnUrl;
        }
        if (!TextUtils.isEmpty(dataCdnUrl)) {
            ALiYunUploadMgr.dataCdnUrl = dataCdnUrl;
        }
        Log.v("ALiYunUploadMgr", "ALI_OSS_IMG_CDNURL = " + ALiYunUploadMgr.fileCdnUrl + ", ALI_OSS_VIDEO_CDNURL = " + ALiYunUploadMgr.videoCdnUrl + ", ALI_OSS_DATA_CDNURL = " + ALiYunUploadMgr.dataCdnUrl);
    }

    /**
     * A missing file gets onError(256, ...) synchronously on the caller's thread and no request is
     * sent; onStart also runs on the caller's thread, while later listener calls come on the main
     * thread.
     */
    public void upload(final String bucket, String fileDescTmp, File localFile, OnLoadListener listener) {
        fileDescTmp = defaultFileDesc(fileDescTmp);
        if (localFile == null || !localFile.exists()) {
            String localPath = localFile != null ? localFile.getAbsolutePath() : null;
            Log.w("ALiYunUploadMgr", "FileNotExist");
            Log.w("ALiYunUploadMgr", String.valueOf(localPath));
            if (listener != null) {
                listener.onError(256, new IllegalArgumentException("file not exists:" + localPath));
                return;
            }
            return;
        }
        LoadInfo info = new LoadInfo();
        info.length = localFile.length();
        info.locaPath = localFile.getAbsolutePath();
        fillRemotePath(bucket, fileDescTmp, info);
        Log.v("ALiYunUploadMgr", "info = " + info);
        if (listener != null) {
            listener.onStart(info);
        }

        // Image files are uploaded to imageOss, and other files are uploaded to the regular OSS
        PutObjectRequest put = new PutObjectRequest(bucket, fileDescTmp, localFile.getAbsolutePath());
        Log.v("ALiYunUploadMgr", "put = bucket : " + bucket + ", fileDescTmp : " + fileDescTmp + ", localFile : " + localFile.getAbsolutePath());
        // The service replaces ${object} in the callback body with the uploaded object key.
        if (this.callbackAddress != null) {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", ALiYunUploadMgr.this.callbackAddress);
                    put("callbackBody", "filename=${object}");
                }
            });
        }
        // Progress and completion callbacks share this info, and progress events overwrite its
        // length and loadSize.
        put.setProgressCallback(new UploadProgressCallback(this, info, listener));

        OSS selectedOSS = VCloudALiYunMgr.BUCKET_IMG.equalsIgnoreCase(bucket) ? this.imageOss : this.otherOss;
        selectedOSS.asyncPutObject(put, new UploadCompletedCallback(this, info, bucket, fileDescTmp, listener));
    }
}
