package com.bririrex.app.sdk.player;

import android.content.Context;
import android.view.SurfaceView;

import com.bririrex.app.sdk.contast.VideoContast;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Shows the camera's live stream straight from its AV data port: it connects to
 * camera-ip:avDataPort over TCP and reads frames, each a 4-byte big-endian length, an 8-byte
 * big-endian time stamp (ms) and the encoded frame, decodes them with {@link #decoder} and draws
 * the pictures on the surface.
 */
public class TcpDirectMediaPlayer extends LiveStreamPlayer {
    private static final String TAG = "TcpDirectMediaPlayer";
    /** Largest frame accepted, so a broken stream cannot ask for any amount of memory. */
    private static final int MAX_FRAME_SIZE = 8 * 1024 * 1024;

    public IDecoder decoder;
    private volatile Socket socket;

    public TcpDirectMediaPlayer(Context context, SurfaceView surfaceView, boolean isLive) {
        super(context, surfaceView, isLive);
    }

    @Override
    public void init() {
        decoder = newDecoder(decoder);
        status = PLAYER_STATUS.PLAYER_IDLE;
    }

    /**
     * @param path the camera's ip address; only live sources are played
     */
    @Override
    public void setMediaPath(final String path, int type, boolean showBuffering) throws UnsupportPlayerException {
        if (type != PATH_TYPE_LIVE) {
            throw new UnsupportPlayerException("only the live stream plays directly: " + path);
        }
        decoder = newDecoder(decoder);
        final int port = avDataPort;
        final IDecoder dec = decoder;
        startReceiving(path, type, showBuffering, "tcp_live_" + path + ":" + port, new Runnable() {
            @Override
            public void run() {
                receive(path, port, dec);
            }
        });
    }

    private void receive(String ip, int port, IDecoder dec) {
        boolean retried = false;
        while (receiver == Thread.currentThread()) {
            try {
                readStream(ip, port, dec);
                throw new EOFException("camera closed the stream");
            } catch (IOException e) {
                if (receiver != Thread.currentThread()) {
                    return;
                }
                VLog.w(TAG, "live stream " + ip + ":" + port + " failed: " + e);
                if (reportStreamError || retried) {
                    receiver = null;
                    postError(ip, port);
                    return;
                }
                retried = true;
            }
        }
    }

    private void readStream(String ip, int port, IDecoder dec) throws IOException {
        Socket s = new Socket();
        socket = s;
        try {
            s.connect(streamAddress(ip, port), VideoContast.TCP_TIME_OUT);
            s.setSoTimeout(VideoContast.TCP_TIME_OUT);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(),
                    VideoContast.VIDEO_DIRECT_DATA_BUF_SIZE));
            byte[] buf = new byte[VideoContast.VIDEO_DATA_DECODER_BUF_SIZE];
            while (receiver == Thread.currentThread()) {
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME_SIZE) {
                    throw new IOException("bad frame length " + length);
                }
                long pts = in.readLong();
                if (buf.length < length) {
                    buf = new byte[length];
                }
                in.readFully(buf, 0, length);
                CacheBitmap cb = dec.decodeFrame(buf, 0, length, pts);
                showLivePicture(cb, dec.getDecodeInfo());
            }
        } finally {
            s.close();
        }
    }

    /**
     * The camera's address for the stream: with the camera address redirected (NetworkContast),
     * the camera's fixed ip goes to the redirect's host, on the same port.
     */
    private static InetSocketAddress streamAddress(String ip, int port) {
        InetSocketAddress redirect = NetworkContast.getCameraAddr();
        if (redirect != null && NetworkContast.VYOU_DFT_IPADDR.equals(ip)) {
            return new InetSocketAddress(redirect.getHostString(), port);
        }
        return new InetSocketAddress(ip, port);
    }

    @Override
    protected IDecoder liveDecoder() {
        return decoder;
    }

    @Override
    protected void closeStream() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                VLog.e(TAG, e);
            }
        }
    }

    @Override
    public void destory() {
        stopReceiving();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        status = PLAYER_STATUS.PLAYER_IDLE;
    }
}
