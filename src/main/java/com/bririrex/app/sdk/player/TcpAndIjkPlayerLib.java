package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The camera's player for phones without hardware video decoding: live stream from the AV data
 * port, recording files through a software-decoding file player. ijkplayer ships native code that
 * cannot load here, so the files play through Android's {@link android.media.MediaPlayer}; being
 * the software path, it reports a file it cannot play as an error rather than asking for another
 * player.
 */
public class TcpAndIjkPlayerLib extends TcpAndMediaPlayerLib {

    public TcpAndIjkPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView);
        reportUnsupported = false;
    }
}
