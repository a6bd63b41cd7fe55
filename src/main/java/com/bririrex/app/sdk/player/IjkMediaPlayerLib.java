package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The software-decoding file player that pages fall back to when Android's player reports a
 * file as unsupported. ijkplayer ships native code that cannot load here, so this plays through
 * Android's {@link android.media.MediaPlayer} as well; being the fallback, it reports every
 * failure as an error and never asks for another player.
 */
public class IjkMediaPlayerLib extends NativeMediaPlayerLib {

    public IjkMediaPlayerLib(Context context, SurfaceView surfaceView, boolean isLive) {
        super(context, surfaceView, isLive);
        reportUnsupported = false;
    }
}
