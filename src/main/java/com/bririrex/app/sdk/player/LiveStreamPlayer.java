package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoder;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;

/**
 * A live stream shown on the surface: its frames are received on a thread of their own
 * ({@link #receiver}), decoded and drawn as they come. The stream can't seek; pausing keeps it
 * coming and only stops showing it.
 */
abstract class LiveStreamPlayer extends AbsMediaPlayerLib {
    private static final String TAG = "LiveStreamPlayer";

    protected volatile Thread receiver;

    LiveStreamPlayer(Context context, SurfaceView surfaceView, boolean isLive) {
        super(context, surfaceView, isLive);
    }

    /** The decoder of the stream's frames, or null. */
    protected abstract IDecoder liveDecoder();

    /** Closes what the receiving thread reads from, so that it ends. */
    protected abstract void closeStream();

    protected void stopReceiving() {
        Thread t = receiver;
        receiver = null;
        closeStream();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops receiving, releases the old decoder (may be null) and gives a new one for the stream. */
    protected RtspDecoderHandle newDecoder(IDecoder old) {
        stopReceiving();
        if (old != null) {
            old.release();
        }
        return new RtspDecoderHandle(streamEncType, hwDecode, cacheBitmapNum);
    }

    /**
     * Takes path as the stream shown and starts the receiving thread (named name) that runs body;
     * the buffering view shows meanwhile if showBuffering.
     */
    protected void startReceiving(String path, int type, boolean showBuffering, String name, Runnable body) {
        mediaPath = path;
        pathType = type;
        resetLivePictures();
        status = PLAYER_STATUS.PLAYER_PREPARING;
        if (showBuffering) {
            showCacheView(true);
            postEvent(EVENT_BUFFERING, null);
        }
        Thread t = new Thread(body, name);
        receiver = t;
        t.start();
    }

    @Override
    public void play() {
        if (status == PLAYER_STATUS.PLAYER_PAUSE) {
            status = PLAYER_STATUS.PLAYER_PLAYING;
            postEvent(EVENT_PLAYING, null);
        } else if ((status == PLAYER_STATUS.PLAYER_STOP || status == PLAYER_STATUS.PLAYER_END
                || status == PLAYER_STATUS.PLAYER_ERR) && mediaPath != null) {
            try {
                setMediaPath(mediaPath, pathType, true);
            } catch (UnsupportPlayerException e) {
                VLog.e(TAG, e);
            }
        }
    }

    /** The stream keeps coming; pictures are not shown until play(). */
    @Override
    public void pause() {
        if (status == PLAYER_STATUS.PLAYER_PLAYING) {
            status = PLAYER_STATUS.PLAYER_PAUSE;
            postEvent(EVENT_PAUSED, null);
        }
    }

    @Override
    public void stop() {
        boolean running = receiver != null;
        stopReceiving();
        if (running || status == PLAYER_STATUS.PLAYER_PLAYING || status == PLAYER_STATUS.PLAYER_PAUSE) {
            status = PLAYER_STATUS.PLAYER_STOP;
            postEvent(EVENT_STOPPED, null);
        }
    }

    @Override
    public void seekTo(long ms) {
        VLog.v(TAG, "live stream cannot seek");
    }

    @Override
    public void seekToPause(String path, int type, long ms) {
        VLog.w(TAG, "live stream cannot seek: " + path);
    }

    @Override
    public long getCurTime() {
        return livePlayMs;
    }

    @Override
    public long getTotalTime() {
        return 0;
    }

    /** Saves the latest picture of the stream. */
    @Override
    public boolean snapshot(String imgPath, long curTime) {
        IDecoder dec = liveDecoder();
        CacheBitmap cb = dec == null ? null : dec.getShowCacheBitmap();
        return cb != null && !cb.isFree && saveJpeg(cb.bitmap, imgPath);
    }

    @Override
    protected void onSurfaceChanged(SurfaceHolder holder) {
        // pictures are drawn on the surface's holder as they come
    }
}
