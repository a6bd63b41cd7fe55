package com.bririrex.app.ui.networkvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.bririrex.app.sdk.player.NativeMediaPlayerLib;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.VVideoView;

/**
 * One video play run by {@link VideoOperateMgr}: the view, the file, its player, and the sound
 * settings of the play (mute, and a music track played along with the picture).
 */
public class VideoOperateBean {
    private static final String TAG = "VideoOperateBean";

    public final Activity activity;
    public final VVideoView videoView;
    public final String videoUrl;
    /** Play position where the play ends, ms; -1 plays to the end. */
    public long endMs = -1;
    public boolean isPaused;
    private boolean mute;
    private String audioUrl;
    private MediaPlayer audioPlayer;

    public VideoOperateBean(Activity activity, VVideoView videoView, String videoUrl) {
        this.activity = activity;
        this.videoView = videoView;
        this.videoUrl = videoUrl;
    }

    public boolean isMute() {
        return mute;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /** Turns the video's own sound off or on. */
    public void setMute(boolean mute) {
        this.mute = mute;
        VideoPlayer player = videoView.getPlayer();
        if (player != null) {
            player.setMute(mute);
        }
    }

    /** Plays the audio file along with the video, from the start; null plays none. */
    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
        releaseAudio();
        if (StringUtils.isEmpty(audioUrl)) {
            return;
        }
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(audioUrl);
            audioPlayer.setLooping(true);
            audioPlayer.prepare();
            if (!isPaused) {
                audioPlayer.start();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            releaseAudio();
        }
    }

    void pauseAudio(boolean pause) {
        if (audioPlayer == null) {
            return;
        }
        if (pause) {
            audioPlayer.pause();
        } else {
            audioPlayer.start();
        }
    }

    void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /** The player of a video view: Android's player, with the sound switch the beans use. */
    public static class VideoPlayer extends NativeMediaPlayerLib {
        public VideoPlayer(Context context, SurfaceView surfaceView) {
            super(context, surfaceView, false);
        }

        public void setMute(boolean mute) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(mute ? 0 : 1, mute ? 0 : 1);
            }
        }
    }
}
