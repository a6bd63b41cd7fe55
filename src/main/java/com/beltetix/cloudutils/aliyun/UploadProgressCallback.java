/*
 * Mirrors OSS SDK upload progress into the shared LoadInfo and forwards each event to the listener
 * on the main thread.
 */
package com.beltetix.cloudutils.aliyun;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;

class UploadProgressCallback implements OSSProgressCallback<PutObjectRequest> {
    final LoadInfo info;
    final OnLoadListener listener;
    final ALiYunUploadMgr uploadMgr;

    UploadProgressCallback(final ALiYunUploadMgr uploadMgr, final LoadInfo info, final OnLoadListener listener) {
        this.uploadMgr = uploadMgr;
        this.info = info;
        this.listener = listener;
    }

    public class ProgressRunnable implements Runnable {
        private final UploadProgressCallback owner;
        private final long total;
        private final long loaded;

        /**
         * total and loaded are copied when the runnable is posted, so the listener sees this
         * event's values even after a later event has overwritten info.
         */
        public ProgressRunnable(final UploadProgressCallback owner, final long total, final long loaded) {
            this.owner = owner;
            this.total = total;
            this.loaded = loaded;
        }

        @Override
        public void run() {
            if(owner.listener != null) {
                // Argument order is total then loaded, the reverse of onProgress's current, total.
                owner.listener.onLoad(owner.info, total, loaded);
            }
        }
    }

    @Override
    public void onProgress(PutObjectRequest request, long current, long total) {
        LoadInfo info = this.info;
        info.length = total;
        info.loadSize = current;
        // Posted even with no listener; ProgressRunnable checks for null on the main thread.
        uploadMgr.mainHandler.post(new ProgressRunnable(this, total, current));
    }
}
