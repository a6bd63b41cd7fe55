/*
 * Plays a camera's live stream from the cloud: onCreate finds the device from the two extras,
 * builds a native player on the surface, builds a media controller over the player and the OSD
 * layout, hands it to the control layouter and then sets the live address. The fields dev,
 * playerLib and mediaCtrller are shared with onDestroy, which tears them down in reverse order and
 * ends the cloud live on a background VRunnable. A null dev is the sign that onCreate stopped
 * before creating the player.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.SurfaceView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.VyRemoteMediaCtrller;
import com.bririrex.app.ui.util.VToast;

/**
 * Remote live view of a camera through the cloud (extras extra_uuid, extra_bssid). The caller has
 * started the cloud live; this page plays the camera's live address and stops the cloud live when
 * it closes.
 */
public class RemoteLiveQiniuPlayerActivity extends AbsActionbarActivity {

    private static final String TAG = "RemoteLiveQiniuPlayerActivity";
    private Device dev;
    private AbsMediaPlayerLib playerLib;
    private VyRemoteMediaCtrller mediaCtrller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_live_qiniu_player_layout);
        dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        // Device not found: a toast, the page closes and dev stays null, which onDestroy checks.
        if (dev == null) {
            VToast.makeLong(R.string.vod_device_not_online_text);
            finish();
            return;
        }
        playerLib = MediaPlayerFactory.getMediaPlayerLib((SurfaceView) findViewById(R.id.remote_surface), this,
                MediaPlayerFactory.TYPE_NATIVE, false);
        // The player is initialised before the controller is built on it and before any media path
        // is set.
        playerLib.init();
        MediaCtrlLineLayouter layouter = (MediaCtrlLineLayouter) findViewById(R.id.control_surface_view);
        mediaCtrller = new VyRemoteMediaCtrller(this, playerLib, findViewById(R.id.remote_osd_layout), dev);
        mediaCtrller.init();
        layouter.setRemtoteMediaCtr(mediaCtrller);
        mediaCtrller.show();
        try {
            // Index 0 selects which of the device's share addresses is played; an
            // UnsupportPlayerException is only logged, so the page stays open without video.
            playerLib.setMediaPath(dev.getShareUrl(0), AbsMediaPlayerLib.PATH_TYPE_NETWORK);
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returned before creating the player and controller, so there is nothing to tear
        // down or stop.
        if (dev == null) return;
        mediaCtrller.destroy();
        playerLib.stop();
        playerLib.destory();
        // Copied into a final local for the anonymous class; the call to end the cloud live runs
        // on its own named thread, off the UI thread.
        final Device device = dev;
        new VRunnable("stoplive_to_cam") {
            @Override
            public void vrun() {
                // Acts on the device's vodRelativeDev, not on dev itself.
                AppLib.getInstance().vodService.controlTopvdnLive(device.vodRelativeDev, true);
            }
        }.start();
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
