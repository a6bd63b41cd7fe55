package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.fennera.peksunny.R;

/**
 * Shares on-road stories to other apps: checks with the server that the story still exists,
 * then hands the story's share link to the system share sheet.
 */
public class ShareThirdPlatformHandler {
    private static final String TAG = "ShareThirdPlatformHandler";

    /** Told whether a share was handed on. */
    public interface OnShareListener {
        void onShareResult(boolean success);
    }

    private final Activity activity;
    private final OnShareListener listener;

    public ShareThirdPlatformHandler(Activity activity, OnShareListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Shares the story's link; callback gets false when the server no longer has the story (the
     * share button v is off while asking).
     */
    public void doShareFrag(final Resfrag frag, final View v, final VCallBack callback) {
        v.setEnabled(false);
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    return AppLib.getInstance().userMgr.storageMgr.fragDao.queryTravelFrag(frag.id) != null;
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean exists) {
                v.setEnabled(true);
                if (exists) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, frag.title);
                    intent.putExtra(Intent.EXTRA_TEXT, frag.title + " " + ServerApiPre.SERVER_URL_SHARE + frag.id);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.activity_title_share)));
                }
                if (listener != null) {
                    listener.onShareResult(exists);
                }
                callback.callBack(exists);
            }
        });
    }
}
