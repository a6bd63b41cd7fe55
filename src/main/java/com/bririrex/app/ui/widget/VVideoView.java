/*
 * Shows one video in a page as stacked children: the picture surface, the sport overlay, the
 * cover, a play icon, a loading wheel, a length and resolution label and a progress bar. Taps,
 * long presses and teardown go to the VideoOperateMgr singleton, which calls back
 * updatePlayCacheView and updateProgress. setVideoInfo resets the view for a new video and, for
 * local files, starts a SportHandlerMgr. The player is made once, released by onDestry and
 * initialised again by getPlayer.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.networkvideo.VideoOperateBean;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bumptech.glide.Glide;
import com.fennera.peksunny.R;

/**
 * A video inside a page: its cover, and once tapped its picture, played by
 * {@link VideoOperateMgr}. Shows the length and resolution over the cover, a loading wheel while
 * the player buffers and, where supported, the play progress and the sport data of the video.
 */
public class VVideoView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    public final ImageView coverImg;
    private final SurfaceView surfaceView;
    private final ProgressBar cacheView;
    private final ProgressBar progressBar;
    private final ImageView playImg;
    private final TextView infoText;
    private final SportHandlerView sportView;
    /**
     * Made and initialised in the constructor and bound to surfaceView; onDestry destroys it and
     * sets playerReleased, and getPlayer initialises it again on next use.
     */
    private final VideoOperateBean.VideoPlayer player;
    private boolean playerReleased;
    private SportHandlerMgr sportHandlerMgr;
    /**
     * Taken from the context when that is an Activity, otherwise null until bindActivity is
     * called.
     */
    private Activity activity;
    private String videoUrl;

    /**
     * Feature switches, all on by default; supportPause is only stored here and read back through
     * isSupportPause.
     */
    private boolean supportPause = true;
    private boolean supportFullPlay = true;
    private boolean supportSeekBar = true;
    private boolean supportShowOsd = true;
    private boolean supportSport = true;

    public VVideoView(Context context) {
        this(context, null);
    }

    public VVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        setBackgroundColor(Color.BLACK);
        // Children are added bottom to top, so later ones draw over earlier ones: picture, sport
        // overlay, cover, play icon, loading wheel, label, progress bar.
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        sportView = new SportHandlerView(context);
        sportView.setVisibility(GONE);
        addView(sportView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        coverImg = new ImageView(context);
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverImg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playImg = new ImageView(context);
        playImg.setImageResource(R.drawable.player_sel_play);
        addView(playImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cacheView = new ProgressBar(context);
        cacheView.setVisibility(GONE);
        addView(cacheView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        addView(infoText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The player draws into surfaceView and is handed the loading wheel to show while it
        // buffers.
        player = new VideoOperateBean.VideoPlayer(context, surfaceView);
        player.init();
        player.setCacheView(cacheView);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The view's player, made again when onDestry released it. */
    public VideoOperateBean.VideoPlayer getPlayer() {
        // Because the flag is cleared before init, only the first call after a release initialises
        // the player again.
        if (playerReleased) {
            playerReleased = false;
            player.init();
        }
        return player;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isSupportPause() {
        return supportPause;
    }

    /** Shows a new video: cover, length and resolution; the play starts on a tap. */
    public void setVideoInfo(String videoUrl, String remoteUrl, int quality, long duration, String coverPath,
            String averageColor, int width, int height) {
        // The local path is used when it is not empty, otherwise remoteUrl as given.
        this.videoUrl = StringUtils.isEmpty(videoUrl) ? remoteUrl : videoUrl;
        if (!StringUtils.isEmpty(averageColor)) {
            // A colour string parseColor cannot read makes it throw, and the cover background
            // falls back to black; an empty string leaves the old background.
            try {
                coverImg.setBackgroundColor(Color.parseColor(averageColor));
            } catch (IllegalArgumentException e) {
                coverImg.setBackgroundColor(Color.BLACK);
            }
        }
        if (!StringUtils.isEmpty(coverPath)) {
            Glide.with(getContext()).load(coverPath).into(coverImg);
        }
        coverImg.setVisibility(VISIBLE);
        infoText.setText(VideoOperateService.getResolutionString(quality) + " " + TimeUtils.formatDurationTime(duration));
        // Goes through getPlayer so a released player is initialised again before it is sized.
        getPlayer().setSurfaceParentWidth(width);
        getPlayer().setSurfaceParentHeight(height);
        progressBar.setProgress(0);
        sportView.setVisibility(GONE);
        // The previous video's sport reader is torn down before a new one may start, so two never
        // run for one view.
        if (sportHandlerMgr != null) {
            sportHandlerMgr.onDestry();
            sportHandlerMgr = null;
        }
        if (supportSport && this.videoUrl != null && !this.videoUrl.startsWith("http")) {
            sportHandlerMgr = new SportHandlerMgr(sportView, null, player);
            // The callback hands the result back unchanged.
            sportHandlerMgr.startAnlyData(this.videoUrl.replace("file://", ""), null, duration, new VCallBack() {
                @Override
                public Object callBack(Object result) {
                    return result;
                }
            });
        }
    }

    public void setCoverImage(int resId) {
        coverImg.setImageResource(resId);
    }

    public void setSupportPause(boolean supportPause) {
        this.supportPause = supportPause;
    }

    public void setSupportFullPlay(boolean supportFullPlay) {
        this.supportFullPlay = supportFullPlay;
    }

    public void setSurfaceViewEnable(boolean enable) {
        surfaceView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setIsSupportSeekBar(boolean support) {
        this.supportSeekBar = support;
        // Turning support on keeps the bar's current visibility, so it shows again only at the
        // next updateProgress with a positive total; turning it off hides it at once.
        progressBar.setVisibility(support ? progressBar.getVisibility() : GONE);
    }

    public void setSupportShowOsd(boolean support) {
        this.supportShowOsd = support;
        // The play icon is shown here whether or not a video plays; updatePlayCacheView and
        // updateProgress set it right on their next call.
        playImg.setVisibility(support ? VISIBLE : GONE);
        infoText.setVisibility(support ? VISIBLE : GONE);
    }

    public void setSupportSport(boolean support) {
        this.supportSport = support;
        if (!support) {
            sportView.setVisibility(GONE);
        }
    }

    /** Size of the sport data drawn over the picture. */
    public void setSportViewLayout(int width, int height) {
        sportView.setViewWidthAndHight(width, height);
    }

    public void setvideoInfoLayoutVisiable(boolean visible) {
        infoText.setVisibility(visible && supportShowOsd ? VISIBLE : GONE);
    }

    /** Shows or hides the loading wheel (type 1: waiting for the picture). */
    public void updatePlayCacheView(boolean show, int type) {
        cacheView.setVisibility(show ? VISIBLE : GONE);
        // The play icon shows only when the wheel is being hidden, OSD is on and the player is not
        // playing.
        playImg.setVisibility(!show && supportShowOsd && !player.isPlaying() ? VISIBLE : GONE);
    }

    /** Play position of the video now playing, ms. */
    public void updateProgress(long pos, long total) {
        // The bar appears only when seek bars are supported and total is above zero; values are
        // narrowed to int, so 90000 of 300000 ms fills it 30 percent.
        progressBar.setVisibility(supportSeekBar && total > 0 ? VISIBLE : GONE);
        progressBar.setMax((int) total);
        progressBar.setProgress((int) pos);
        playImg.setVisibility(supportShowOsd && !player.isPlaying() && cacheView.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        VideoOperateMgr.getInstance().onVideoClick(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so it falls through to normal
        // handling.
        if (!supportFullPlay) {
            return false;
        }
        VideoOperateMgr.getInstance().onIntoFullPlay(this);
        return true;
    }

    public void onDestry() {
        // Playback is stopped through the manager before the sport reader and then the player are
        // torn down; playerReleased lets a reused view get a fresh player from getPlayer.
        VideoOperateMgr.getInstance().forceStopVideoPlay(this, true);
        if (sportHandlerMgr != null) {
            sportHandlerMgr.onDestry();
            sportHandlerMgr = null;
        }
        player.destory();
        playerReleased = true;
    }
}
