/*
 * Turns the OSS SDK's put completion into listener calls on the main thread. On success it marks
 * info as fully loaded. Image-bucket uploads then continue to asyncGetImageAve, so their onSuccess
 * comes from ImageAveCallback, while other buckets post UploadSuccessRunnable. Failures post
 * ClientErrorRunnable or ServiceErrorRunnable, both reporting code 0.
 */
package com.beltetix.cloudutils.aliyun;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;
import com.beltetix.cloudutils.VCloudALiYunMgr;

class UploadCompletedCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    final ALiYunUploadMgr uploadMgr;
    final LoadInfo info;
    final String bucket;
    final String fileDesc;
    final OnLoadListener listener;

    UploadCompletedCallback(final ALiYunUploadMgr uploadMgr, final LoadInfo info, final String bucket, final String fileDesc, final OnLoadListener listener) {
        this.uploadMgr = uploadMgr;
        this.info = info;
        this.bucket = bucket;
        this.fileDesc = fileDesc;
        this.listener = listener;
    }

    /**
     * No null check here: onSuccess posts this only when listener is non-null.
     */
    class UploadSuccessRunnable implements Runnable {
        private final UploadCompletedCallback owner;

        UploadSuccessRunnable(final UploadCompletedCallback owner) {
            this.owner = owner;
        }

        public void run() {
            owner.listener.onSuccess(owner.info);
        }
    }

    /**
     * Like the other runnables here, this is posted only with a non-null listener.
     */
    class ClientErrorRunnable implements Runnable {
        private final UploadCompletedCallback owner;
        private final ClientException clientError;

        ClientErrorRunnable(final UploadCompletedCallback owner, final ClientException e) {
            this.owner = owner;
            this.clientError = e;
        }

        public void run() {
            owner.listener.onError(0, this.clientError);
        }
    }

    class ServiceErrorRunnable implements Runnable {
        private final UploadCompletedCallback owner;
        private final ServiceException serviceError;

        ServiceErrorRunnable(final UploadCompletedCallback owner, final ServiceException e) {
            this.owner = owner;
            this.serviceError = e;
        }

        public void run() {
            owner.listener.onError(0, this.serviceError);
        }
    }

    @Override
    public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult result) {
        Log.d("ALiYunUploadMgr", "[" + Thread.currentThread().getName() + "]UploadSuccess");
        LoadInfo info = this.info;
        // Sets loadSize to the full length so a listener reading info sees the upload as complete,
        // even if the last progress event reported less.
        info.loadSize = info.length;
        if (VCloudALiYunMgr.BUCKET_IMG.equalsIgnoreCase(this.bucket)) {
            // Image uploads defer success: the listener is handed on and receives onSuccess only
            // after the average request finishes or fails.
            uploadMgr.asyncGetImageAve(uploadMgr.buildImageAveUrl(this.bucket, this.fileDesc, this.info), this.listener, this.info);
        } else if (this.listener != null) {
            uploadMgr.mainHandler.post(new UploadSuccessRunnable(this));
        }
    }

    @Override
    public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        // A client exception takes precedence when both are present; if both are null, nothing is
        // reported.
        if (clientException != null) {
            if (this.listener != null) {
                uploadMgr.mainHandler.post(new ClientErrorRunnable(this, clientException));
            }
        } else if (serviceException != null && this.listener != null) {
            uploadMgr.mainHandler.post(new ServiceErrorRunnable(this, serviceException));
        }
    }
}
