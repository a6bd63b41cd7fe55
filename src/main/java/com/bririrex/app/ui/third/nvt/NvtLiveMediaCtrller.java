package com.bririrex.app.ui.third.nvt;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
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
 * Live controller for Novatek cameras (devApiType 1), over the engine's Nvt handlers: recording
 * on and off, photo capture (the camera changes to photo mode and back to movie mode), the
 * recordings on the time bar and the settings page.
 */
public class NvtLiveMediaCtrller extends LiveMediaCtrller {

    public NvtLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    @Override
    protected void initControllerViewExt() {
        super.initControllerViewExt();
        updateRecordMenuStatus(mdev.recordInfo.isStarted);
        setTimeData(AppLib.getInstance().liveMgr.getDevPlaybackList(mdev));
    }

    private void setTimeData(List<PlaybackFileInfo> list) {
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
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return liveVideoService.recordOperate(mdev, mdev.recordInfo.isStarted ? 0 : 1).faultNo;
                }

                @Override
                protected void onPostExecute(Integer rst) {
                    if (rst != 0) VToast.makeShort(R.string.comm_msg_set_failed);
                    updateRecordMenuStatus(mdev.recordInfo.isStarted);
                }
            });
        }
    }

    /**
     * Photo mode is entered by the capture itself; the live view goes back to movie mode after,
     * and the photo comes down through the capture download (message 8194).
     */
    @Override
    public void snapshot() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                liveVideoService.captureImg(mdev, new VCallBack() {
                    @Override
                    public Object callBack(Object obj) {
                        handler.sendMessage(handler.obtainMessage(8194, obj));
                        return obj;
                    }
                });
                return liveVideoService.playModeSwitch(mdev, 1);
            }

            @Override
            protected void onPostExecute(Boolean backToLive) {
                if (!backToLive) VToast.makeShort(R.string.snapshot_failed);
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
