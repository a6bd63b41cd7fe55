/*
 * Checks which AbsMediaPlayerLib class MediaPlayerFactory returns for each player type under
 * different VPlayerConfig flags. The flags are static fields, so tearDown sets them back to -1 and
 * 0 after each test, keeping one test's setting from reaching the next.
 */
package com.bririrex.app.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player MediaPlayerFactory makes for each page, after what VPlayerConfig knows of the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        VPlayerConfig.isSupportNativePlay = -1;
        VPlayerConfig.isSupportMdCodec = 0;
    }

    /**
     * Creates a player, releases it at once with destory and returns only its class. The first
     * argument is passed as null.
     */
    private Class<?> made(int type) {
        AbsMediaPlayerLib lib = MediaPlayerFactory.getMediaPlayerLib(null, context, type, false);
        lib.destory();
        return lib.getClass();
    }

    @Test
    public void filePlayersAreAndroidsUntilItIsKnownNotToPlay() {
        // The file pages: 2 (camera files), 16 (phone files), 4 (the last fallback), 1 (custom).
        assertEquals(NativeMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_NATIVE));
        assertEquals(NativeMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_AUTO));
        assertEquals(IjkMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_SOFT));
        assertEquals(IjkMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_CUSTOM));
        // DevFilePlayerForActivity marks Android's player unfit, then asks for type 2 again.
        VPlayerConfig.isSupportNativePlay = 0;
        assertEquals(IjkMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_NATIVE));
        assertEquals(IjkMediaPlayerLib.class, made(MediaPlayerFactory.TYPE_AUTO));
    }

    @Test
    public void livePlayersFollowTheHardwareDecoding() {
        // With 1 the live types give the Exo-based players; with -1 they give the Ijk-based ones.
        VPlayerConfig.isSupportMdCodec = 1;
        assertEquals(TcpAndExoPlayerLib.class, made(MediaPlayerFactory.TYPE_LIVE_TCP));
        assertEquals(RtspDecodAndExoPlayerLib.class, made(MediaPlayerFactory.TYPE_LIVE_RTSP));
        VPlayerConfig.isSupportMdCodec = -1;
        assertEquals(TcpAndIjkPlayerLib.class, made(MediaPlayerFactory.TYPE_LIVE_TCP));
        assertEquals(RtspDecodAndIjkPlayerLib.class, made(MediaPlayerFactory.TYPE_LIVE_RTSP));
        // PlaybackSwitcher plays camera files through the TCP players only, by file list.
        assertTrue(PlayerSpecialOprateInterface.class.isAssignableFrom(made(MediaPlayerFactory.TYPE_LIVE_TCP)));
        assertFalse(PlayerSpecialOprateInterface.class.isAssignableFrom(made(MediaPlayerFactory.TYPE_LIVE_RTSP)));
    }
}
