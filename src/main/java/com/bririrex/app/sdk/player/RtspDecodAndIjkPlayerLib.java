package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

import com.bririrex.app.sdk.contast.VideoContast;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoder;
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
    public static class RtspLivePlayer extends LiveStreamPlayer {
        private static final String TAG = "RtspLivePlayer";

        public RtspDecoderHandle decoder;

        public RtspLivePlayer(Context context, SurfaceView surfaceView) {
            super(context, surfaceView, true);
        }

        @Override
        public void init() {
            decoder = newDecoder(decoder);
            status = PLAYER_STATUS.PLAYER_IDLE;
        }

        @Override
        public void setMediaPath(final String path, int type, boolean showBuffering) throws UnsupportPlayerException {
            if (path == null || !path.startsWith("rtsp://")) {
                throw new UnsupportPlayerException("not an rtsp url: " + path);
            }
            decoder = newDecoder(decoder);
            // The thread keeps the decoder it started with in dec, because a later setMediaPath
            // replaces the decoder field.
            final RtspDecoderHandle dec = decoder;
            startReceiving(path, type, showBuffering, "rtsp_live_" + path, new Runnable() {
                @Override
                public void run() {
                    receive(path, dec);
                }
            });
        }

        private void receive(String url, RtspDecoderHandle dec) {
            boolean retried = false;
            // Both loops run only while this thread is the one held in receiver. Once it is
            // replaced or cleared, the inner loop stops, finally closes the decoder and the outer
            // loop ends.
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
                    // On the first failure, retried is set, finally closes the decoder and the
                    // outer loop reopens the url. A second failure, or any failure when
                    // reportStreamError is set, clears receiver and posts the error.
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

        @Override
        protected IDecoder liveDecoder() {
            return decoder;
        }

        @Override
        protected void closeStream() {
            // The field is read once, so the null check and the close act on the same decoder.
            RtspDecoderHandle dec = decoder;
            if (dec != null) {
                dec.close();
            }
        }

        @Override
        public void destory() {
            stopReceiving();
            if (decoder != null) {
                decoder.release();
            }
            status = PLAYER_STATUS.PLAYER_IDLE;
        }
    }

    public RtspDecodAndIjkPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView, new RtspLivePlayer(context, surfaceView));
        // RtspDecodAndExoPlayerLib sets this back to true after this constructor runs.
        reportUnsupported = false;
    }

    public RtspLivePlayer getLivePlayer() {
        return (RtspLivePlayer) livePlayer;
    }

    @Override
    protected boolean isLiveSource(String path, int type) {
        // The type is ignored, so every rtsp url, whether live or a recording, goes to the live
        // player.
        return path != null && path.startsWith("rtsp://");
    }
}
