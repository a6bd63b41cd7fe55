/*
 * Stand-in for the app's native (JNI) video frame decoder, which decodes the camera's H.264/H.265
 * live frames into pictures. No package from Maven Central does that here, so this stand-in
 * decodes frames that are still pictures (JPEG or PNG, which is what the stand-in camera streams)
 * with Android's BitmapFactory, and gives no picture for anything else.
 */
package com.bririrex.app.sdk.utils.decoder.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import android.util.Log;

public class NativeVideoDecoder {
    private static final String TAG = "NativeVideoDecoder";
    public static final int ENC_H264 = 0;
    public static final int ENC_H265 = 1;

    private final int encType;
    private boolean closed = false;

    /**
     * @param encType {@link #ENC_H264} or {@link #ENC_H265}, the codec the stream was announced
     *            with
     */
    public NativeVideoDecoder(int encType, boolean hwDecode) {
        this.encType = encType;
        Log.v(TAG, "open decoder enc=" + encType + " hw=" + hwDecode);
    }

    /** Returns the picture in the frame, or null when the frame holds none. */
    public Bitmap decode(byte[] data, int offset, int length) {
        if (closed) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null) {
            Log.w(TAG, "frame of " + length + " bytes is no picture (stream enc " + encType + ")");
        }
        return bitmap;
    }

    public void close() {
        closed = true;
    }
}
