package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.contast.VideoContast;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;

import java.io.IOException;

/**
 * The player of cameras that stream over RTSP, for phones without hardware video decoding:
 * rtsp urls (live, and recordings the camera streams) are pulled and decoded by an
 * {@link RtspDecoderHandle}, other files play through the software file player, which here is
 * Android's {@link android.media.MediaPlayer} (ijkplayer's native code cannot load here).
 */
public class RtspDecodAndIjkPlayerLib extends LiveAndFilePlayerLib {

    /**
     * Shows an rtsp stream: its frames are pulled and decoded by {@link #decoder} and the pictures
     * drawn on the surface.
     */
    public static class RtspLivePlayer extends AbsMediaPlayerLib {
        private static final String TAG = "RtspLivePlayer";

        public RtspDecoderHandle decoder;
        private volatile Thread receiver;

        public RtspLivePlayer(Context context, SurfaceView surfaceView) {
            super(context, surfaceView, true);
        }

        @Override
        public void init() {
            stopReceiving();
            if (decoder != null) {
                decoder.release();
            }
            decoder = new RtspDecoderHandle(streamEncType, hwDecode, cacheBitmapNum);
            status = PLAYER_STATUS.PLAYER_IDLE;
        }

        @Override
        public void setMediaPath(final String path, int type, boolean showBuffering) throws UnsupportPlayerException {
            if (path == null || !path.startsWith("rtsp://")) {
                throw new UnsupportPlayerException("not an rtsp url: " + path);
            }
            stopReceiving();
            if (decoder != null) {
                decoder.release();
            }
            decoder = new RtspDecoderHandle(streamEncType, hwDecode, cacheBitmapNum);
            final RtspDecoderHandle dec = decoder;
            mediaPath = path;
            pathType = type;
            resetLivePictures();
            status = PLAYER_STATUS.PLAYER_PREPARING;
            if (showBuffering) {
                showCacheView(true);
                postEvent(EVENT_BUFFERING, null);
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(path, dec);
                }
            }, "rtsp_live_" + path);
            receiver = t;
            t.start();
        }

        private void receive(String url, RtspDecoderHandle dec) {
            boolean retried = false;
            while (receiver == Thread.currentThread()) {
                try {
                    dec.open(url, VideoContast.TCP_TIME_OUT);
                    while (receiver == Thread.currentThread()) {
                        CacheBitmap cb = dec.decodeNextFrame();
                        showLivePicture(cb, dec.getDecodeInfo());
                    }
                } catch (IOException e) {
                    if (receiver != Thread.currentThread()) {
                        return;
                    }
                    VLog.w(TAG, "rtsp stream " + url + " failed: " + e);
                    if (reportStreamError || retried) {
                        receiver = null;
                        dec.close();
                        postError(url, 0);
                        return;
                    }
                    retried = true;
                } finally {
                    dec.close();
                }
            }
        }

        private void stopReceiving() {
            Thread t = receiver;
            receiver = null;
            RtspDecoderHandle dec = decoder;
            if (dec != null) {
                dec.close();
            }
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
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
            VLog.v(TAG, "rtsp stream cannot seek");
        }

        @Override
        public void seekToPause(String path, int type, long ms) {
            VLog.w(TAG, "rtsp stream cannot seek: " + path);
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
            RtspDecoderHandle dec = decoder;
            CacheBitmap cb = dec == null ? null : dec.getShowCacheBitmap();
            return cb != null && !cb.isFree && saveJpeg(cb.bitmap, imgPath);
        }

        @Override
        public void destory() {
            stopReceiving();
            if (decoder != null) {
                decoder.release();
            }
            status = PLAYER_STATUS.PLAYER_IDLE;
        }

        @Override
        protected void onSurfaceChanged(SurfaceHolder holder) {
            // pictures are drawn on the surface's holder as they come
        }
    }

    public RtspDecodAndIjkPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView, new RtspLivePlayer(context, surfaceView));
        reportUnsupported = false;
    }

    public RtspLivePlayer getLivePlayer() {
        return (RtspLivePlayer) livePlayer;
    }

    @Override
    protected boolean isLiveSource(String path, int type) {
        return path != null && path.startsWith("rtsp://");
    }
}
