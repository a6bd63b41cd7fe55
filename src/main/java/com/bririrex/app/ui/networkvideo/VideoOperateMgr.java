package com.bririrex.app.ui.networkvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.VVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the in-page video players ({@link VVideoView}) of all screens: one video plays at a time.
 * Screens register their views and listeners; the base activity hands over create and destroy,
 * screens their pause and resume. The mix settings of the share screens (music, mute) travel here
 * from one screen to the next and are applied when their video plays.
 */
public class VideoOperateMgr {
    private static final String TAG = "VideoOperateMgr";
    /** Hides the cover and the loading view of the video now playing. */
    public static final int MSG_HIDE_COVER = 4068;
    /** Refreshes the progress of the video now playing. */
    public static final int MSG_PROGRESS = 4069;
    private static final long PROGRESS_TIME = 200;

    private static VideoOperateMgr instance;

    private final Map<Activity, List<VVideoView>> activityViews = new HashMap<Activity, List<VVideoView>>();
    private final Map<Activity, List<OnVideoOperateListener>> activityListeners = new HashMap<Activity, List<OnVideoOperateListener>>();
    private VideoOperateBean curOperate;

    /** Mix settings handed over by setAudioMixInfo. */
    private String mixVideoUrl;
    private String mixAudioPath;
    private boolean mixMute;
    public boolean mixKeepQuality;
    public String mixResolution;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            VideoOperateBean cur = curOperate;
            if (cur == null) {
                return;
            }
            if (msg.what == MSG_HIDE_COVER) {
                cur.videoView.coverImg.setVisibility(VVideoView.GONE);
                cur.videoView.updatePlayCacheView(false, 0);
            } else if (msg.what == MSG_PROGRESS) {
                AbsMediaPlayerLib player = cur.videoView.getPlayer();
                long pos = player.getCurTime();
                if (player.isPlaying() && cur.videoView.coverImg.getVisibility() == VVideoView.VISIBLE) {
                    sendEmptyMessage(MSG_HIDE_COVER);
                }
                cur.videoView.updateProgress(pos, player.getTotalTime());
                if (cur.endMs >= 0 && pos >= cur.endMs) {
                    forceStopVideoPlay(cur.videoView, true);
                    return;
                }
                sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_TIME);
            }
        }
    };

    public static synchronized void init() {
        if (instance == null) {
            instance = new VideoOperateMgr();
        }
    }

    public static VideoOperateMgr getInstance() {
        init();
        return instance;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public VideoOperateBean getCurOperate() {
        return curOperate;
    }

    /** The player of the video now playing; null when none plays. */
    public AbsMediaPlayerLib getMediaPlayer() {
        return curOperate == null ? null : curOperate.videoView.getPlayer();
    }

    public void onActivityCreate(Activity activity) {
        activityViews.put(activity, new ArrayList<VVideoView>());
        activityListeners.put(activity, new ArrayList<OnVideoOperateListener>());
    }

    public void onActivityDestroy(Activity activity) {
        if (curOperate != null && curOperate.activity == activity) {
            forceStopVideoPlay(curOperate.videoView, true);
        }
        List<VVideoView> views = activityViews.remove(activity);
        if (views != null) {
            for (VVideoView view : views) {
                view.onDestry();
            }
        }
        activityListeners.remove(activity);
    }

    public void registerVideoView(Activity activity, VVideoView videoView) {
        List<VVideoView> views = activityViews.get(activity);
        if (views == null) {
            onActivityCreate(activity);
            views = activityViews.get(activity);
        }
        if (!views.contains(videoView)) {
            views.add(videoView);
        }
        videoView.bindActivity(activity);
    }

    public void registerVideoOperateListener(Activity activity, OnVideoOperateListener listener) {
        List<OnVideoOperateListener> listeners = activityListeners.get(activity);
        if (listeners == null) {
            onActivityCreate(activity);
            listeners = activityListeners.get(activity);
        }
        listeners.add(listener);
    }

    public void reInitVideoView(VVideoView videoView, String videoUrl, int quality, boolean isCompressed, long duration,
            String coverPath, String averageColor, int width, int height) {
        reInitVideoView(videoView, videoUrl, null, quality, isCompressed, duration, coverPath, averageColor, width, height);
    }

    /**
     * Gives the view a new video: stops it if it was playing and shows the cover, resolution and
     * length of the new one.
     */
    public void reInitVideoView(VVideoView videoView, String videoUrl, String remoteUrl, int quality, boolean isCompressed,
            long duration, String coverPath, String averageColor, int width, int height) {
        if (curOperate != null && curOperate.videoView == videoView) {
            forceStopVideoPlay(videoView, true);
        }
        videoView.setVideoInfo(videoUrl, remoteUrl, quality, duration, coverPath, averageColor, width, height);
    }

    /**
     * Plays path in the view from startMs up to endMs (-1: to the end). A video playing elsewhere
     * is stopped first.
     */
    public void seekPlay(VVideoView videoView, String path, long startMs, long endMs) {
        if (curOperate != null) {
            forceStopVideoPlay(curOperate.videoView, true);
        }
        Activity activity = videoView.getActivity();
        String url = path.startsWith("/") ? "file://" + path : path;
        VideoOperateBean bean = new VideoOperateBean(activity, videoView, url);
        bean.endMs = endMs;
        AbsMediaPlayerLib player = videoView.getPlayer();
        try {
            player.setMediaPath(url, url.startsWith("http") ? AbsMediaPlayerLib.PATH_TYPE_NETWORK : AbsMediaPlayerLib.PATH_TYPE_LOCAL, true);
            if (startMs > 0) {
                player.seekTo(startMs);
            }
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
            return;
        }
        curOperate = bean;
        if (url.equals(mixVideoUrl)) {
            bean.setMute(mixMute);
            bean.setAudioUrl(mixAudioPath);
        }
        videoView.updatePlayCacheView(true, 1);
        uiHandler.sendEmptyMessage(MSG_PROGRESS);
        notifyPlay(bean, false);
    }

    /** Stops the view's play; showCover puts its cover back in front. */
    public void forceStopVideoPlay(VVideoView videoView, boolean showCover) {
        VideoOperateBean cur = curOperate;
        if (cur == null || cur.videoView != videoView) {
            return;
        }
        curOperate = null;
        uiHandler.removeMessages(MSG_PROGRESS);
        videoView.getPlayer().stop();
        cur.releaseAudio();
        videoView.updatePlayCacheView(false, 0);
        if (showCover) {
            videoView.coverImg.setVisibility(VVideoView.VISIBLE);
        }
        for (OnVideoOperateListener l : listenersOf(cur.activity)) {
            l.onStop(cur.activity, videoView, cur.videoUrl);
        }
    }

    /** Pauses the video of the activity, if it plays one. */
    public void onPause(Activity activity) {
        VideoOperateBean cur = curOperate;
        if (cur == null || cur.activity != activity || cur.isPaused) {
            return;
        }
        cur.isPaused = true;
        cur.videoView.getPlayer().pause();
        cur.pauseAudio(true);
        uiHandler.removeMessages(MSG_PROGRESS);
        for (OnVideoOperateListener l : listenersOf(activity)) {
            l.onPause(activity, cur.videoView, cur.videoUrl);
        }
    }

    /** Goes on with the activity's paused video. */
    public void onResume(Activity activity) {
        VideoOperateBean cur = curOperate;
        if (cur == null || cur.activity != activity || !cur.isPaused) {
            return;
        }
        cur.isPaused = false;
        cur.videoView.getPlayer().play();
        cur.pauseAudio(false);
        uiHandler.sendEmptyMessage(MSG_PROGRESS);
        notifyPlay(cur, true);
    }

    /** A tap on a view: pauses or goes on with its play, or starts it. */
    public void onVideoClick(VVideoView videoView) {
        VideoOperateBean cur = curOperate;
        if (cur != null && cur.videoView == videoView) {
            if (!videoView.isSupportPause()) {
                return;
            }
            if (cur.isPaused) {
                onResume(cur.activity);
            } else {
                onPause(cur.activity);
            }
        } else if (videoView.getVideoUrl() != null) {
            seekPlay(videoView, videoView.getVideoUrl(), 0, -1);
        }
    }

    /** The view asks for full screen play. */
    public void onIntoFullPlay(VVideoView videoView) {
        for (OnVideoOperateListener l : listenersOf(videoView.getActivity())) {
            l.onIntoFullPlay(videoView.getActivity(), videoView, videoView.getVideoUrl());
        }
    }

    /**
     * Keeps the sound settings chosen for videoUrl; they apply whenever it plays from now on.
     */
    public void setAudioMixInfo(String videoUrl, String audioPath, boolean mute, boolean isKeepQuality, String resolution) {
        mixVideoUrl = videoUrl;
        mixAudioPath = audioPath;
        mixMute = mute;
        mixKeepQuality = isKeepQuality;
        mixResolution = resolution;
    }

    private void notifyPlay(VideoOperateBean bean, boolean isResume) {
        for (OnVideoOperateListener l : listenersOf(bean.activity)) {
            l.onPlay(bean.activity, bean.videoView, bean.videoUrl, isResume);
        }
    }

    private List<OnVideoOperateListener> listenersOf(Activity activity) {
        List<OnVideoOperateListener> list = activityListeners.get(activity);
        return list == null ? new ArrayList<OnVideoOperateListener>() : new ArrayList<OnVideoOperateListener>(list);
    }
}
