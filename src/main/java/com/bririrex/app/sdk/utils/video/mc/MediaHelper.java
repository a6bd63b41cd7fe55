package com.bririrex.app.sdk.utils.video.mc;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;

/**
 * Reads what a media file holds with Android's MediaExtractor.
 */
public class MediaHelper {
    private static final String TAG = "MediaHelper";

    /**
     * The mime type of the file's first video track ("video/avc", "video/hevc", ...), or null when
     * the file cannot be read or has no video.
     */
    public static String GetFrameMine(Uri uri) {
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int index = findTrack(extractor, "video/");
            return index < 0 ? null : extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
        } catch (IOException | RuntimeException e) {
            VLog.w(TAG, "cannot read " + path + ": " + e);
            return null;
        } finally {
            extractor.release();
        }
    }

    /** Index of the first track whose mime starts with mimePrefix ("video/", "audio/"), or -1. */
    public static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
