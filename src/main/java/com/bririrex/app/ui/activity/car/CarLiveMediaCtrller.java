package com.bririrex.app.ui.activity.car;

import android.os.Message;
import android.view.View;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

/**
 * Live controller of the car build: the time bar over the camera's recordings (drag back to play
 * them), recording, snapshot by the camera and the settings page. It has no thumbnail flow; a
 * horizontal swipe shows the bar with its hints instead.
 */
public class CarLiveMediaCtrller extends CamLiveMediaCtrller {

    public CarLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    @Override
    protected void initControllerViewExt() {
        super.initControllerViewExt();
        setTimeData(AppLib.getInstance().liveMgr.getDevPlaybackList(mdev.getCurOprDev()));
    }

    /** A rear camera records and captures through its main camera. */
    @Override
    protected Device recDev() {
        return mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev();
    }

    @Override
    protected void handleExtraMessage(Message msg) {
        super.handleExtraMessage(msg);
        if (msg.what == CMD_PLAYBACK_STATUS_UPDATE) updatePlaybackStatus((ILiveStateListener.PLAYBACK_STATUS) msg.obj, true);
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
}
