package com.bririrex.app.ui.networkvideo;

import android.app.Activity;

import com.bririrex.app.ui.widget.VVideoView;

/**
 * Told by {@link VideoOperateMgr} how the videos of one activity play.
 */
public interface OnVideoOperateListener {
    /** Playback of videoUrl starts; isResumePlay when a paused play goes on. */
    void onPlay(Activity activity, VVideoView videoView, String videoUrl, boolean isResumePlay);

    void onPause(Activity activity, VVideoView videoView, String videoUrl);

    void onStop(Activity activity, VVideoView videoView, String videoUrl);

    /** The user asked to watch the video full screen. */
    void onIntoFullPlay(Activity activity, VVideoView videoView, String videoUrl);
}
