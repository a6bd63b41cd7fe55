/*
 * Receives the OkHttp result of the image-average request and delivers the upload's final
 * onSuccess on the main thread, with info.imageAve filled when the response parses; the listener
 * gets onSuccess on both paths and never onError.
 */
package com.beltetix.cloudutils.aliyun;

import android.util.Log;

import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ImageAveCallback implements Callback {
    final LoadInfo info;
    final OnLoadListener listener;
    final ALiYunUploadMgr uploadMgr;

    ImageAveCallback(final ALiYunUploadMgr uploadMgr, final LoadInfo info, final OnLoadListener listener) {
        this.uploadMgr = uploadMgr;
        this.info = info;
        this.listener = listener;
    }

    class ImageAveParseRunnable implements Runnable {
        private final ImageAveCallback owner;
        private final String responseBody;

        ImageAveParseRunnable(final ImageAveCallback owner, final String body) {
            this.owner = owner;
            this.responseBody = body;
        }

        /**
         * Runs on the main thread. A body that is not JSON or lacks a string RGB field is only
         * logged; imageAve stays as it was and success is still reported.
         */
        public void run() {
            try {
                JSONObject jo = new JSONObject(responseBody);
                owner.info.imageAve = jo.getString("RGB");
            } catch (JSONException e) {
                Log.e("ALiYunUploadMgr", e.toString());
            }
            if (owner.listener != null) {
                owner.listener.onSuccess(owner.info);
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ALiYunUploadMgr", e.toString());
        // The upload itself succeeded; report it with imageAve left unset.
        uploadMgr.mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onSuccess(info);
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Runs on an OkHttp worker thread; the body is read here whatever the HTTP status, and
        // only parsing moves to the main thread.
        String str = response.body().string();
        Log.v("ALiYunUploadMgr", "onResponse ave = " + str);
        uploadMgr.mainHandler.post(new ImageAveParseRunnable(this, str));
    }
}
