package com.bririrex.app.ui.activity.car;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.player.LiveMediaCtrller;
import com.bririrex.app.ui.widget.TimeSeekbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Live controller of the car build: the time bar over the camera's recordings (drag back to play
 * them), recording, snapshot by the camera and the settings page. It has no thumbnail flow; a
 * horizontal swipe shows the bar with its hints instead.
 */
public class CarLiveMediaCtrller extends LiveMediaCtrller {

    public CarLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    @Override
    protected void initControllerViewExt() {
        super.initControllerViewExt();
        setTimeData(AppLib.getInstance().liveMgr.getDevPlaybackList(mdev.getCurOprDev()));
    }

    /** The bar can be dragged only while the camera has recordings. */
    private void setTimeData(List<PlaybackFileInfo> list) {
        ((TimeSeekbar) seekBar).setDataSource(new ArrayList<VVideo>(), list);
        seekBar.setEnabled(list != null && !list.isEmpty());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleExtraMessage(Message msg) {
        super.handleExtraMessage(msg);
        if (msg.what == CMD_PLAYBACK_LIST_CHANGED) setTimeData((List<PlaybackFileInfo>) msg.obj);
        else if (msg.what == CMD_PLAYBACK_STATUS_UPDATE) updatePlaybackStatus((ILiveStateListener.PLAYBACK_STATUS) msg.obj, true);
    }

    /** Shows the OSD with the time bar hints when playback can start; otherwise closes the hints. */
    public void showThumbPlayback(boolean isStartSeek, boolean onlyGprsOrSdThumb) {
        if (isStartSeek && seekBar.isEnabled()) {
            if (!isShowing()) show();
            sendMsgToShowPop();
        } else {
            dismissPopView();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.player_menu_rec) {
            final Device device = mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev();
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return liveVideoService.recordOperate(device, device.recordInfo.isStarted ? 0 : 1).faultNo;
                }

                @Override
                protected void onPostExecute(Integer rst) {
                    updateRecordMenuStatus(device.recordInfo.isStarted);
                }
            });
        }
    }

    /** The camera takes the picture; the reply goes to the capture download (message 8194). */
    @Override
    public void snapshot() {
        final Device device = mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev();
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                liveVideoService.captureImg(device, new VCallBack() {
                    @Override
                    public Object callBack(Object obj) {
                        handler.sendMessage(handler.obtainMessage(8194, obj));
                        return obj;
                    }
                });
                return null;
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
