/*
 * Searches the MediaCodec list for a hardware H.264 decoder. The brand and model arguments only go
 * into the log.
 */
package com.bririrex.app.sdk.bz.phone.model;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.bririrex.app.sdk.utils.VLog;

/**
 * 手机品牌相关的能力判断.
 */
public class VPhoneBrand {
    private static final String TAG = "VPhoneBrand";

    /**
     * Whether this phone decodes H.264 video in hardware through MediaCodec: some decoder for
     * "video/avc" that is not one of Android's software codecs (OMX.google.*, c2.android.*).
     */
    public static boolean isSupportMdCodec(String brand, String model) {
        boolean support = false;
        try {
            // REGULAR_CODECS lists the codecs for normal playback. Any failure while reading the
            // list is logged and leaves the answer false.
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (info.isEncoder() || isSoftwareCodec(info.getName())) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        support = true;
                        break;
                    }
                }
                // The flag stops the outer loop as soon as one decoder matches.
                if (support) {
                    break;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "isSupportMdCodec", e);
        }
        VLog.i(TAG, "isSupportMdCodec brand:" + brand + " model:" + model + " -> " + support);
        return support;
    }

    private static boolean isSoftwareCodec(String name) {
        // The name is lowercased so that names such as OMX.Google.x still count as software
        // codecs.
        String lower = name.toLowerCase();
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.");
    }
}
