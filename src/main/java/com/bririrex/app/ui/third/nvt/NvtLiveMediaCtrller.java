package com.bririrex.app.ui.third.nvt;

import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.car.CamLiveMediaCtrller;
import com.bririrex.app.ui.util.VToast;

/**
 * Live controller for Novatek cameras (devApiType 1), over the engine's Nvt handlers: recording
 * on and off, photo capture (the camera changes to photo mode and back to movie mode), the
 * recordings on the time bar and the settings page.
 */
public class NvtLiveMediaCtrller extends CamLiveMediaCtrller {

    public NvtLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    @Override
    protected void initControllerViewExt() {
        super.initControllerViewExt();
        updateRecordMenuStatus(mdev.recordInfo.isStarted);
        setTimeData(AppLib.getInstance().liveMgr.getDevPlaybackList(mdev));
    }

    @Override
    protected void onRecordDone(int faultNo) {
        if (faultNo != 0) VToast.makeShort(R.string.comm_msg_set_failed);
    }

    /**
     * Photo mode is entered by the capture itself; the live view goes back to movie mode after,
     * and the photo comes down through the capture download (message 8194).
     */
    @Override
    protected boolean afterCapture(Device device) {
        return liveVideoService.playModeSwitch(device, 1);
    }
}
