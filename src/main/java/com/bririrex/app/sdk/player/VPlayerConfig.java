package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.utils.FileUtils;

/**
 * Process-wide player settings: what the phone is known to support and where players keep
 * their temporary and cached files.
 */
public class VPlayerConfig {
    /** Android's own player plays the camera's files: -1 unknown, 0 no, 1 yes. */
    public static int isSupportNativePlay = -1;
    /** The phone decodes video in hardware (MediaCodec): 1 yes, -1 no, 0 not known yet. */
    public static int isSupportMdCodec = 0;
    /** Log the count of live frames dropped because decoding fell behind. */
    public static boolean isShowDropFrameNum = false;

    /** Folder for files a player writes while working (snapshots in progress, partial caches). */
    private static String tempPath;
    /** Folder where finished copies of network videos are kept, named by the md5 of their url. */
    private static String tempCachePath;

    public static void updateTemPath(String path) {
        FileUtils.createIfNoExists(path);
        tempPath = path;
    }

    public static String getTemPath() {
        return tempPath;
    }

    public static void setTempCachePath(String path) {
        tempCachePath = path;
    }

    public static String getTempCachePath() {
        return tempCachePath;
    }
}
