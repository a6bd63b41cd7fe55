package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;

/**
 * Live and playback events of one camera, registered with
 * {@link LiveVideoService#registeLiveListener}.
 */
public interface ILiveStateListener {

    /**
     * Play state the camera reports after a live/playback switch. The constant carries the
     * device and the playback time (seconds) of the last report.
     */
    enum PLAYBACK_STATUS {
        live, playback, unknown;

        public Device dev;
        public long playtime;

        /**
         * Maps the camera's "switch" value ("live", "playback") to a status and records the
         * device and play time on it. A play time that is not a number is kept as 0.
         */
        public static PLAYBACK_STATUS getPlaybackStatus(String status, String playtime, Device dev) {
            PLAYBACK_STATUS result;
            if ("live".equals(status)) {
                result = live;
            } else if ("playback".equals(status)) {
                result = playback;
            } else {
                result = unknown;
            }
            result.dev = dev;
            try {
                result.playtime = Long.parseLong(playtime);
            } catch (NumberFormatException e) {
                result.playtime = 0;
            }
            return result;
        }
    }

    /** The camera accepted the live video request. */
    void liveVideoStarted(int status, int cmd);

    void liveVideoEnd(int status, int cmd);

    /** A decoded live frame. */
    void recFrameData(int id, CacheBitmap cacheBmp);

    /**
     * 0: playback list changed (list or null); 1: playback file switched (PlaybackFileInfo);
     * 2: play state (PLAYBACK_STATUS); 3: play position changed by the camera (play time string).
     */
    void playbackListUpdate(int type, Object val);
}
