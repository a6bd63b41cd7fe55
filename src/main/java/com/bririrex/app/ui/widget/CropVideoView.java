package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.player.proxy.HttpServer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.CropVideoDownHanler;
import com.fennera.peksunny.R;

import java.io.IOException;

/**
 * The player of the clip screen. It plays a recording of the camera or a saved clip; when given
 * a download listener it plays the recording through the local download proxy, so the part
 * played is also saved to a temporary file (the clip). A tap pauses or goes on.
 */
public class CropVideoView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "CropVideoView";

    public AbsMediaPlayerLib mediaPlayer;
    /** Shown while the player waits for data. */
    public final ProgressBar playCacheWait;
    /** The button that goes on with a stopped download. */
    public final ImageView playCacheBtn;
    private final ImageView playStateImg;
    private final SurfaceView surfaceView;
    private CropVideoDownHanler cropVideoDownHanler;
    private HttpServer proxy;
    private HttpServer.ProxyDownListener proxyDownListener;
    private String playingUrl;
    private boolean pauseByUser;
    private Device device;

    public CropVideoView(Context context) {
        this(context, null);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        playStateImg = new ImageView(context);
        playStateImg.setImageResource(R.drawable.player_sel_play);
        playStateImg.setVisibility(GONE);
        addView(playStateImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playCacheBtn = new ImageView(context);
        playCacheBtn.setImageResource(R.drawable.player_sel_play);
        playCacheBtn.setVisibility(GONE);
        addView(playCacheBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playCacheWait = new ProgressBar(context);
        playCacheWait.setVisibility(GONE);
        addView(playCacheWait, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mediaPlayer = MediaPlayerFactory.getMediaPlayerLib(surfaceView, context, MediaPlayerFactory.TYPE_NATIVE, false);
        mediaPlayer.init();
        mediaPlayer.setCacheView(playCacheWait);
        setOnClickListener(this);
    }

    public void setCropVideoDownHanler(CropVideoDownHanler hanler) {
        this.cropVideoDownHanler = hanler;
    }

    /** The camera the recordings come from; its downloads go to its own temporary folder. */
    public void setcurrentDev(Device device) {
        this.device = device;
    }

    /**
     * Plays url from offset ms. With a listener the recording is downloaded through the proxy
     * while it plays, and the listener is told how the download goes.
     */
    public void playVideo(String url, long offset, HttpServer.ProxyDownListener listener) {
        stop();
        playingUrl = url;
        proxyDownListener = listener;
        pauseByUser = false;
        String playUrl = url;
        if (listener != null) {
            String dir = StorageMgr.CACHE_PATH_TEMP_PLAYBACK + (device == null ? "" : FileUtils.forceTrimFileName(device.bssid) + "/");
            FileUtils.createIfNoExists(dir);
            proxy = new HttpServer(url, dir + FileUtils.getFileNameNoEx(FileUtils.getUrlFileName(url)) + "_temp", listener);
            try {
                playUrl = proxy.start();
            } catch (IOException e) {
                VLog.e(TAG, e);
                proxy = null;
                listener.onDownError(url);
                return;
            }
        }
        try {
            mediaPlayer.setMediaPath(playUrl, playUrl.startsWith("http") ? AbsMediaPlayerLib.PATH_TYPE_NETWORK
                    : AbsMediaPlayerLib.PATH_TYPE_LOCAL, true);
            if (offset > 0) {
                mediaPlayer.seekTo(offset);
            }
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
        }
    }

    /** Stops the play; a download still running is given up. */
    public void stop() {
        mediaPlayer.stop();
        HttpServer p = proxy;
        proxy = null;
        if (p != null) {
            p.cancel();
        }
        playStateImg.setVisibility(GONE);
    }

    /** Ends the download where it is, keeping what has been downloaded as the clip. */
    public void stopDownFile(long playedMs) {
        VLog.v(TAG, "stopDownFile at " + playedMs);
        if (proxy != null) {
            proxy.stopDown();
        }
    }

    public HttpServer getProxy() {
        return proxy;
    }

    public HttpServer.ProxyDownListener getProxyDownListener() {
        return proxyDownListener;
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    public boolean isPauseByUser() {
        return pauseByUser;
    }

    public void updateZoomMode() {
        mediaPlayer.updateZoomMode();
    }

    /** Shows the pause mark while paused and hides the wait wheel once the picture plays. */
    public void updateViewPlayStatus(AbsMediaPlayerLib.PLAYER_STATUS status) {
        playStateImg.setVisibility(status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE ? VISIBLE : GONE);
        if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
            playCacheWait.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (mediaPlayer.isPlaying()) {
            pauseByUser = true;
            mediaPlayer.pause();
        } else if (mediaPlayer.isPause()) {
            pauseByUser = false;
            mediaPlayer.play();
            if (cropVideoDownHanler != null) {
                cropVideoDownHanler.updaLocalPlaySeekbar();
            }
        }
        updateViewPlayStatus(mediaPlayer.getStatus());
    }

    public void destory() {
        stop();
        mediaPlayer.destory();
    }
}
