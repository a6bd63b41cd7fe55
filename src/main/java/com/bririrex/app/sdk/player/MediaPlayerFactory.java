package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VLog;

/**
 * Makes the player library a page asks for, choosing by what {@link VPlayerConfig} knows of the
 * phone.
 */
public class MediaPlayerFactory {
    private static final String TAG = "MediaPlayerFactory";

    /** The software (custom) file player. */
    public static final int TYPE_CUSTOM = 1;
    /**
     * Android's own file player; the software one once Android's is known not to play the camera's
     * files (VPlayerConfig.isSupportNativePlay 0), which is how the file page swaps players.
     */
    public static final int TYPE_NATIVE = 2;
    /** The software file player, when Android's player failed more than once. */
    public static final int TYPE_SOFT = 4;
    /** A file player: Android's own unless it is known not to play here. */
    public static final int TYPE_AUTO = 16;
    /** The camera's live stream over TCP (and its recording files). */
    public static final int TYPE_LIVE_TCP = 17;
    /** The camera's live stream over RTSP (and its recording files). */
    public static final int TYPE_LIVE_RTSP = 18;

    /**
     * @param surfaceView where the picture goes; may be null and be given later
     * @param type one of the TYPE_ values
     * @param isLive the source is a live stream: it cannot be sought, and its end is a loss of the
     *            stream (the camera players treat their files as files whatever this says)
     */
    public static AbsMediaPlayerLib getMediaPlayerLib(SurfaceView surfaceView, Context context, int type, boolean isLive) {
        AbsMediaPlayerLib lib;
        switch (type) {
            case TYPE_CUSTOM:
            case TYPE_SOFT:
                lib = new IjkMediaPlayerLib(context, surfaceView, isLive);
                break;
            case TYPE_AUTO:
            case TYPE_NATIVE:
                lib = VPlayerConfig.isSupportNativePlay == 0 ? new IjkMediaPlayerLib(context, surfaceView, isLive)
                        : new NativeMediaPlayerLib(context, surfaceView, isLive);
                break;
            case TYPE_LIVE_TCP:
                if (VPlayerConfig.isSupportMdCodec == 1) {
                    lib = new TcpAndExoPlayerLib(context, surfaceView);
                } else if (VPlayerConfig.isSupportMdCodec == -1) {
                    lib = new TcpAndIjkPlayerLib(context, surfaceView);
                } else {
                    lib = new TcpAndMediaPlayerLib(context, surfaceView);
                }
                break;
            case TYPE_LIVE_RTSP:
                lib = VPlayerConfig.isSupportMdCodec == 1 ? new RtspDecodAndExoPlayerLib(context, surfaceView)
                        : new RtspDecodAndIjkPlayerLib(context, surfaceView);
                break;
            default:
                lib = new NativeMediaPlayerLib(context, surfaceView, isLive);
                break;
        }
        VLog.v(TAG, "type " + type + " -> " + lib.getClass().getSimpleName());
        return lib;
    }
}
