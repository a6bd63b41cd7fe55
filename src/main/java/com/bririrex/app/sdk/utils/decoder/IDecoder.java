package com.bririrex.app.sdk.utils.decoder;

/**
 * Decodes the frames of a live video stream into pictures, keeping the last few.
 */
public interface IDecoder {
    /**
     * Decodes one frame. Returns the cache slot holding the picture, or null when the frame gave
     * none.
     */
    CacheBitmap decodeFrame(byte[] data, int offset, int length, long pts);

    /** The latest picture, or null before the first. */
    CacheBitmap getShowCacheBitmap();

    DecodeInfo getDecodeInfo();

    void release();
}
