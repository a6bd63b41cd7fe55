package com.bririrex.app.ui.activity.car;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.player.LiveMediaCtrller;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.TimeSeekbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Live controller shared by the car build and Novatek cameras: the camera's recordings on the
 * time bar, recording on and off, snapshot by the camera and the settings page. Subclasses pick
 * the device that records and what follows a capture.
 */
public abstract class CamLiveMediaCtrller extends LiveMediaCtrller {

    public CamLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    /** The device that records and takes the pictures. */
    protected Device recDev() {
        return mdev;
    }

    /** Runs on the main thread with the record command's fault number. */
    protected void onRecordDone(int faultNo) {
    }

    /** Runs on the worker after the capture was asked for; false tells the user the snapshot failed. */
    protected boolean afterCapture(Device device) {
        return true;
    }

    /** The bar can be dragged only while the camera has recordings. */
    protected void setTimeData(List<PlaybackFileInfo> list) {
        ((TimeSeekbar) seekBar).setDataSource(new ArrayList<VVideo>(), list);
        seekBar.setEnabled(list != null && !list.isEmpty());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleExtraMessage(Message msg) {
        super.handleExtraMessage(msg);
        if (msg.what == CMD_PLAYBACK_LIST_CHANGED) setTimeData((List<PlaybackFileInfo>) msg.obj);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.player_menu_rec) {
            final Device device = recDev();
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return liveVideoService.recordOperate(device, device.recordInfo.isStarted ? 0 : 1).faultNo;
                }

                @Override
                protected void onPostExecute(Integer rst) {
                    onRecordDone(rst);
                    updateRecordMenuStatus(device.recordInfo.isStarted);
                }
            });
        }
    }

    /** The camera takes the picture; the reply goes to the capture download (message 8194). */
    @Override
    public void snapshot() {
        final Device device = recDev();
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                liveVideoService.captureImg(device, new VCallBack() {
                    @Override
                    public Object callBack(Object obj) {
                        handler.sendMessage(handler.obtainMessage(8194, obj));
                        return obj;
                    }
                });
                return afterCapture(device);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (!ok) VToast.makeShort(R.string.snapshot_failed);
            }
        });
    }

    @Override
    public void updateRecordMenuStatus(boolean isRecording) {
        recordButton.setImageResource(isRecording ? R.drawable.player_sel_rec_stop : R.drawable.player_sel_rec);
    }

    @Override
    protected void showPlayerSettingMenu(Device dev) {
        Intent intent = new Intent(activity, DeviceSettingActivity.class);
        intent.putExtra("extra_uuid", dev.devUuid);
        intent.putExtra("extra_bssid", dev.bssid);
        activity.startActivity(intent);
    }
}
