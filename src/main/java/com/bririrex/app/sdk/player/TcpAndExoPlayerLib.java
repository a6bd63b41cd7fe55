package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The camera's player for phones with hardware video decoding: live stream from the AV data port,
 * recording files through the hardware (MediaCodec) file player, which here is Android's
 * {@link android.media.MediaPlayer}; a file it cannot decode is reported as unsupported
 * (event 4097).
 */
public class TcpAndExoPlayerLib extends TcpAndIjkPlayerLib {

    public TcpAndExoPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView);
        reportUnsupported = true;
    }
}
