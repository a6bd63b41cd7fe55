/*
 * Routes each playback call either to the wrapped live player or to the MediaPlayer file code
 * inherited from NativeMediaPlayerLib, with the liveMode flag as the only switch. setMediaPath
 * picks the mode through the subclass's isLiveSource and stops the side being left, so only one
 * side plays at a time; seekToPause always goes back to file mode. Status, time, size and snapshot
 * queries follow liveMode. init, destory, the surface and every configuration setter go to both
 * sides, so either one is set up when the mode flips. init must run before a file path is given,
 * since the file side throws when it has no MediaPlayer.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * A player of the camera's live stream and of video files: live sources go to the live player
 * given, files are played by Android's {@link android.media.MediaPlayer}; the calls go to
 * whichever of the two plays now.
 */
abstract class LiveAndFilePlayerLib extends NativeMediaPlayerLib {
    /**
     * Live player that receives the calls while liveMode is true; it gets init, destory and all
     * settings alongside the file side.
     */
    protected final AbsMediaPlayerLib livePlayer;
    /**
     * Starts false, so calls made before the first setMediaPath go to the file side.
     */
    protected boolean liveMode = false;

    LiveAndFilePlayerLib(Context context, SurfaceView surfaceView, AbsMediaPlayerLib livePlayer) {
        // isLive is false for the file side: NativeMediaPlayerLib then allows seeking, reports a
        // total time, and treats a file's completion as EVENT_END_REACHED rather than as an error.
        super(context, surfaceView, false);
        this.livePlayer = livePlayer;
        // With this false, getCacheFile returns null, so network files played here are neither
        // read from nor copied into the cache folder.
        cacheNetworkFile = false;
    }

    /** Whether the source goes to the live player. */
    protected abstract boolean isLiveSource(String path, int type);

    @Override
    public void init() {
        super.init();
        livePlayer.init();
    }

    @Override
    public void setMediaPath(String path, int type, boolean showBuffering) throws UnsupportPlayerException {
        if (isLiveSource(path, type)) {
            // The MediaPlayer is stopped only when switching from file to live; if the player is
            // already live, the file side is left alone.
            if (!liveMode) {
                super.stop();
            }
            liveMode = true;
            // Recorded on this object too, so its own mediaPath and pathType name the live source
            // and not the last file played.
            mediaPath = path;
            pathType = type;
            livePlayer.setMediaPath(path, type, showBuffering);
        } else {
            // The live player is stopped and liveMode cleared before the file is opened; if
            // super.setMediaPath throws, the object is still in file mode.
            livePlayer.stop();
            liveMode = false;
            super.setMediaPath(path, type, showBuffering);
        }
    }

    @Override
    public void seekToPause(String path, int type, long ms) {
        // Always switches to file mode, because the live player cannot seek.
        livePlayer.stop();
        liveMode = false;
        super.seekToPause(path, type, ms);
    }

    @Override
    public PLAYER_STATUS getStatus() {
        return liveMode ? livePlayer.getStatus() : super.getStatus();
    }

    @Override
    public void setStatus(PLAYER_STATUS status) {
        if (liveMode) {
            livePlayer.setStatus(status);
        } else {
            super.setStatus(status);
        }
    }

    @Override
    public boolean isPlaying() {
        return liveMode ? livePlayer.isPlaying() : super.isPlaying();
    }

    @Override
    public boolean isPause() {
        return liveMode ? livePlayer.isPause() : super.isPause();
    }

    @Override
    public void play() {
        if (liveMode) {
            livePlayer.play();
        } else {
            super.play();
        }
    }

    @Override
    public void pause() {
        if (liveMode) {
            livePlayer.pause();
        } else {
            super.pause();
        }
    }

    @Override
    public void stop() {
        if (liveMode) {
            livePlayer.stop();
        } else {
            super.stop();
        }
    }

    @Override
    public void seekTo(long ms) {
        // Seeks made in live mode are dropped.
        if (!liveMode) {
            super.seekTo(ms);
        }
    }

    @Override
    public long getCurTime() {
        return liveMode ? livePlayer.getCurTime() : super.getCurTime();
    }

    @Override
    public long getTotalTime() {
        // A live stream has no length, so its total time is 0 and is never taken from the live
        // player.
        return liveMode ? 0 : super.getTotalTime();
    }

    @Override
    public int getVideoWidth() {
        return liveMode ? livePlayer.getVideoWidth() : super.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return liveMode ? livePlayer.getVideoHeight() : super.getVideoHeight();
    }

    @Override
    public boolean snapshot(String imgPath, long curTime) {
        return liveMode ? livePlayer.snapshot(imgPath, curTime) : super.snapshot(imgPath, curTime);
    }

    @Override
    public void destory() {
        // Both players are torn down, the live one first.
        livePlayer.destory();
        super.destory();
    }

    @Override
    public void updateSurfaceView(SurfaceView surfaceView) {
        super.updateSurfaceView(surfaceView);
        // The null check lets this run even when livePlayer is not set.
        if (livePlayer != null) {
            livePlayer.updateSurfaceView(surfaceView);
        }
    }

    @Override
    public void updateZoomMode() {
        if (liveMode) {
            livePlayer.updateZoomMode();
        } else {
            super.updateZoomMode();
        }
    }

    @Override
    public void setAvDataPort(int port) {
        // From here on, each setter goes to both players, so a setting made in one mode still
        // holds after setMediaPath switches to the other.
        super.setAvDataPort(port);
        livePlayer.setAvDataPort(port);
    }

    @Override
    public void setHwDecodeMode(boolean hwDecode) {
        super.setHwDecodeMode(hwDecode);
        livePlayer.setHwDecodeMode(hwDecode);
    }

    @Override
    public void setStreamEncType(int encType) {
        super.setStreamEncType(encType);
        livePlayer.setStreamEncType(encType);
    }

    @Override
    public void setPreViewFrameRate(int frameRate) {
        super.setPreViewFrameRate(frameRate);
        livePlayer.setPreViewFrameRate(frameRate);
    }

    @Override
    public void setDropFrameType(int type) {
        super.setDropFrameType(type);
        livePlayer.setDropFrameType(type);
    }

    @Override
    public void setNeedLowCoderate(boolean need) {
        super.setNeedLowCoderate(need);
        livePlayer.setNeedLowCoderate(need);
    }

    @Override
    public void setCachaBtimapFrame(int cacheNum, int preBufferNum) {
        super.setCachaBtimapFrame(cacheNum, preBufferNum);
        livePlayer.setCachaBtimapFrame(cacheNum, preBufferNum);
    }

    @Override
    public void setPreviewCodeStreamExToCallBack(boolean report) {
        super.setPreviewCodeStreamExToCallBack(report);
        livePlayer.setPreviewCodeStreamExToCallBack(report);
    }

    @Override
    public void setCacheView(View view) {
        super.setCacheView(view);
        livePlayer.setCacheView(view);
    }

    @Override
    public void setCurAspectRatio(int aspectRatio) {
        super.setCurAspectRatio(aspectRatio);
        livePlayer.setCurAspectRatio(aspectRatio);
    }

    @Override
    public void setMargin(int left, int top, int right, int bottom) {
        super.setMargin(left, top, right, bottom);
        livePlayer.setMargin(left, top, right, bottom);
    }

    @Override
    public void setSurfaceParentWidth(int width) {
        super.setSurfaceParentWidth(width);
        livePlayer.setSurfaceParentWidth(width);
    }

    @Override
    public void setSurfaceParentHeight(int height) {
        super.setSurfaceParentHeight(height);
        livePlayer.setSurfaceParentHeight(height);
    }
}
