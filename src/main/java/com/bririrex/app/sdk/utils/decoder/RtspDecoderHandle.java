package com.bririrex.app.sdk.utils.decoder;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.jni.NativeRtspSession;
import com.bririrex.app.sdk.utils.decoder.jni.NativeVideoDecoder;

import java.io.IOException;

/**
 * Handle on the native decoder: decodes live frames into a small ring of pictures, and, once
 * opened on an rtsp url, pulls the frames from the camera's RTSP stream itself.
 */
public class RtspDecoderHandle implements IDecoder {
    private static final String TAG = "RtspDecoderHandle";

    private final NativeVideoDecoder nativeDecoder;
    private final CacheBitmap[] cache;
    private final DecodeInfo decodeInfo = new DecodeInfo();
    private int nextSlot = 0;
    private volatile CacheBitmap showBitmap;
    private NativeRtspSession session;

    public RtspDecoderHandle(int encType, boolean hwDecode, int cacheNum) {
        nativeDecoder = new NativeVideoDecoder(encType, hwDecode);
        cache = new CacheBitmap[Math.max(1, cacheNum)];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = new CacheBitmap();
        }
    }

    /** Starts pulling the stream at url; timeoutMs bounds the connect and each read. */
    public void open(String url, int timeoutMs) throws IOException {
        close();
        VLog.v(TAG, "open " + url);
        session = new NativeRtspSession(url, timeoutMs);
    }

    /**
     * Reads and decodes the next frame of the opened stream. Returns the picture's slot, or null
     * when the frame gave none; throws at the end of the stream.
     */
    public CacheBitmap decodeNextFrame() throws IOException {
        NativeRtspSession s = session;
        if (s == null) {
            throw new IOException("rtsp stream not open");
        }
        NativeRtspSession.Frame frame = s.readFrame();
        if (frame == null) {
            throw new IOException("rtsp stream ended");
        }
        return decodeFrame(frame.data, 0, frame.data.length, frame.pts);
    }

    @Override
    public synchronized CacheBitmap decodeFrame(byte[] data, int offset, int length, long pts) {
        android.graphics.Bitmap bitmap = nativeDecoder.decode(data, offset, length);
        if (bitmap == null) {
            return null;
        }
        CacheBitmap slot = cache[nextSlot];
        nextSlot = (nextSlot + 1) % cache.length;
        slot.set(bitmap, pts);
        showBitmap = slot;
        decodeInfo.decodedNum++;
        return slot;
    }

    @Override
    public CacheBitmap getShowCacheBitmap() {
        return showBitmap;
    }

    @Override
    public DecodeInfo getDecodeInfo() {
        return decodeInfo;
    }

    /** Ends the rtsp stream; the decoder stays usable. */
    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    @Override
    public synchronized void release() {
        close();
        nativeDecoder.close();
        for (CacheBitmap cb : cache) {
            cb.free();
        }
        showBitmap = null;
    }
}
