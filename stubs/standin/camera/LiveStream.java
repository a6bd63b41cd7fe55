/*
 * Part of the stand-in dash camera (see StandinCamera): its live picture. The camera streams what
 * its lenses see on sockets of its own, each on a free loopback port:
 *  - the AV data port (the app's NetworkContast.avDataPort, 6200 on the real camera): a client
 *    connects and at once gets frames;
 *  - the rear AV data port (6202 on the real camera): the same for the rear lens, while a rear
 *    camera is attached (else the connection is closed at once);
 *  - the RTSP port (554 on the real camera): "PLAY rtsp://host/liveRTSP/av4 RTSP/1.0" with a CSeq
 *    is answered "RTSP/1.0 200 OK" (av5, the rear lens: 404 while none is attached), then
 *    frames follow until TEARDOWN or the client goes.
 * A frame is a 4-byte big-endian length, an 8-byte big-endian time stamp (ms since the stream
 * began) and a JPEG of the lens's scene (drawn with javax.imageio; it changes every second, the
 * rear's differs from the front's), FRAME_RATE frames a second in real time.
 */
package standin.camera;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LiveStream {
    static final int FRAME_RATE = 15;
    static final int WIDTH = 320;
    static final int HEIGHT = 180;
    /** Added to the rear lens's scene seeds. */
    static final int REAR_SEED = 0x40000000;

    private final StandinCamera camera;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket avServer;
    private ServerSocket rtspServer;
    private ServerSocket rearServer;
    private ExecutorService executor;
    /** Scene second and picture, front [0] and rear [1]. */
    private final long[] sceneSecond = {-1, -1};
    private final byte[][] scene = new byte[2][];

    LiveStream(StandinCamera camera) {
        this.camera = camera;
    }

    /** Starts on these ports (0 for any free port). */
    synchronized void start(int avPort, int rtspPort, int rearAvPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        avServer = new ServerSocket(avPort, 10, loopback);
        rtspServer = new ServerSocket(rtspPort, 10, loopback);
        rearServer = new ServerSocket(rearAvPort, 10, loopback);
        executor = Executors.newCachedThreadPool();
        final ServerSocket av = avServer;
        final ServerSocket rtsp = rtspServer;
        final ServerSocket rear = rearServer;
        executor.execute(() -> accept(av, false, false));
        executor.execute(() -> accept(rtsp, true, false));
        executor.execute(() -> accept(rear, false, true));
    }

    synchronized void stop() {
        close(avServer);
        close(rtspServer);
        close(rearServer);
        for (Socket s : clients) {
            close(s);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    int getAvPort() {
        return avServer.getLocalPort();
    }

    int getRtspPort() {
        return rtspServer.getLocalPort();
    }

    int getRearAvPort() {
        return rearServer.getLocalPort();
    }

    /** Clients being streamed to now, on both sockets. */
    int getClientCount() {
        return clients.size();
    }

    private void accept(ServerSocket server, boolean rtsp, boolean rear) {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                executor.execute(() -> serve(s, rtsp, rear));
            } catch (IOException e) {
                // closed by stop()
                return;
            }
        }
    }

    private void serve(Socket s, boolean rtsp, boolean rear) {
        try {
            if (rtsp) {
                String lens = playRequested(s);
                if (lens == null) {
                    return;
                }
                rear = "av5".equals(lens);
            } else if (rear && !camera.isRearAttached()) {
                return;
            }
            camera.log((rtsp ? "rtsp" : "av data") + (rear ? " rear" : "") + " stream to " + s.getRemoteSocketAddress());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            long begin = System.currentTimeMillis();
            for (long n = 0; !s.isClosed(); n++) {
                long pts = n * 1000 / FRAME_RATE;
                long wait = begin + pts - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                byte[] jpeg = scene(System.currentTimeMillis() / 1000, rear);
                out.writeInt(jpeg.length);
                out.writeLong(pts);
                out.write(jpeg);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            camera.log("stream to " + s.getRemoteSocketAddress() + " ended: " + e);
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    /**
     * Reads the RTSP PLAY request and answers it; on success a thread watches for TEARDOWN (or
     * the client going) and then closes the socket. Returns the lens played (av4, av5), or null.
     */
    private String playRequested(final Socket s) throws IOException {
        final InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String request = readLine(in);
        String cseq = "0";
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if (line.regionMatches(true, 0, "CSeq:", 0, 5)) {
                cseq = line.substring(5).trim();
            }
        }
        String[] parts = request == null ? new String[0] : request.split(" ");
        String status;
        if (parts.length != 3 || !"PLAY".equals(parts[0]) || !"RTSP/1.0".equals(parts[2])) {
            status = "400 Bad Request";
        } else if (!parts[1].endsWith("/liveRTSP/av4") && !(parts[1].endsWith("/liveRTSP/av5") && camera.isRearAttached())) {
            status = "404 Not Found";
        } else {
            status = "200 OK";
        }
        out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        camera.log("rtsp " + request + " -> " + status);
        if (!status.startsWith("200")) {
            return null;
        }
        executor.execute(() -> {
            try {
                String l;
                while ((l = readLine(in)) != null && !l.startsWith("TEARDOWN")) {
                    // other requests (and their headers) change nothing here
                }
            } catch (IOException e) {
                // the client went
            }
            close(s);
        });
        return parts[1].substring(parts[1].length() - 3);
    }

    /** The lens's scene at the given second, drawn once per second. */
    private synchronized byte[] scene(long second, boolean rear) throws IOException {
        int lens = rear ? 1 : 0;
        if (second != sceneSecond[lens]) {
            scene[lens] = MediaStore.jpeg(WIDTH, HEIGHT, (int) second + (rear ? REAR_SEED : 0));
            sceneSecond[lens] = second;
        }
        return scene[lens];
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void close(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
