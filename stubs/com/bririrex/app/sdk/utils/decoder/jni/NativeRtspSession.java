/*
 * Stand-in for the app's native (JNI) RTSP client, which pulls the camera's live RTSP stream.
 * No package from Maven Central does that here. This stand-in speaks a minimal RTSP/1.0 over TCP
 * to the url's host (port 554 unless the url names one or the setting "camera.rtsp.port" says
 * otherwise; the camera's fixed address follows the app's camera address redirect): it sends
 * "PLAY <url> RTSP/1.0" with a CSeq, expects "RTSP/1.0 200", then reads frames, each as a 4-byte
 * big-endian length, an 8-byte big-endian time stamp (ms) and the frame bytes; close() sends
 * TEARDOWN.
 */
package com.bririrex.app.sdk.utils.decoder.jni;

import com.bririrex.app.sdk.transport.constant.NetworkContast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class NativeRtspSession {
    /** Largest frame accepted, so a broken stream cannot ask for any amount of memory. */
    private static final int MAX_FRAME_SIZE = 8 * 1024 * 1024;

    public static class Frame {
        public byte[] data;
        public long pts;
    }

    private final String url;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int cseq = 1;

    public NativeRtspSession(String url, int timeoutMs) throws IOException {
        this.url = url;
        URI uri = URI.create(url);
        int port = uri.getPort() > 0 ? uri.getPort() : Integer.getInteger("camera.rtsp.port", 554);
        InetSocketAddress redirect = NetworkContast.getCameraAddr();
        String host = redirect != null && NetworkContast.VYOU_DFT_IPADDR.equals(uri.getHost())
                ? redirect.getHostString() : uri.getHost();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        sendRequest("PLAY");
        String status = readLine();
        if (status == null || !status.startsWith("RTSP/1.0 200")) {
            socket.close();
            throw new IOException("rtsp PLAY refused: " + status);
        }
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            // reply headers are not needed
        }
    }

    /** The next frame, or null when the camera ended the stream. */
    public Frame readFrame() throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 0 || length > MAX_FRAME_SIZE) {
            throw new IOException("bad frame length " + length);
        }
        Frame frame = new Frame();
        frame.pts = in.readLong();
        frame.data = new byte[length];
        in.readFully(frame.data);
        return frame;
    }

    public void close() {
        try {
            sendRequest("TEARDOWN");
        } catch (IOException e) {
            // the camera may have gone already
        }
        try {
            socket.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    private void sendRequest(String method) throws IOException {
        String req = method + " " + url + " RTSP/1.0\r\nCSeq: " + (cseq++) + "\r\n\r\n";
        out.write(req.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
