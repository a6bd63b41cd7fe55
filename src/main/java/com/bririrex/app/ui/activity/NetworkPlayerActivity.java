package com.bririrex.app.ui.activity;

import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.NetworkMediaCtrller;
import com.bririrex.app.ui.util.VViewInflate;
import com.midevel.network.proxy.HttpProxyServer;
import com.midevel.network.proxy.ProxyTask;

/**
 * Plays a video from the network (the Intent's data), through the local HTTP proxy so that it is
 * cached while it plays; the controller can download it.
 */
public class NetworkPlayerActivity extends AbsPlayerActivity {

    @Override
    protected void createPlayerLib() {
        videoPath = getIntent().getDataString();
        mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, MediaPlayerFactory.TYPE_AUTO, false);
        mediaPlayerLib.init();
    }

    @Override
    protected void initLayout() {
        layoutContainer = findViewById(R.id.control_surface_view);
        layoutContainer.removeAllViews();
        View osd = VViewInflate.inflate(this, R.layout.player_network_osd, null);
        layoutContainer.addView(osd);
        mediaController = new NetworkMediaCtrller(this, mediaPlayerLib, layoutContainer);
        mediaController.init();
        ((MediaCtrlLineLayouter) layoutContainer).setMediaCtrl(mediaController);
        mediaController.setMediaPath(getPlayIngVideoPath(), StringUtils.isNetworkUrl(videoPath) ? 1 : 2);
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** The address the player opens: the proxy's for a network video, else the path itself. */
    public String getPlayIngVideoPath() {
        if (!StringUtils.isNetworkUrl(videoPath)) return videoPath;
        HttpProxyServer.startProxy(StorageMgr.CACHE_PATH_TEMP_PLAYBACK, 5);
        ProxyTask task = HttpProxyServer.obtainProxyTask(videoPath);
        return task == null ? videoPath : task.proxyUrl;
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
