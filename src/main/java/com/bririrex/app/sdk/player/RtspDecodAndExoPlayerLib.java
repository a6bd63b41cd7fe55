package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The player of cameras that stream over RTSP, for phones with hardware video decoding: rtsp
 * urls are pulled and decoded by the RTSP decoder, other files play through the hardware
 * (MediaCodec) file player, which here is Android's {@link android.media.MediaPlayer}; a file it
 * cannot decode is reported as unsupported (event 4097).
 */
public class RtspDecodAndExoPlayerLib extends RtspDecodAndIjkPlayerLib {

    public RtspDecodAndExoPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView);
        reportUnsupported = true;
    }
}
