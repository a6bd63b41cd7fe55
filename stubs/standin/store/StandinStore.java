/*
 * Stand-in, not a cloud vendor's service: an object store on loopback for the app's Aliyun OSS,
 * Amazon S3 and Qiniu uploads. Plain JDK (com.sun.net.httpserver). It really keeps the uploaded
 * bytes (in memory) and serves them back.
 *
 *   PUT  /BUCKET/KEY            store an object (OSS and S3 path-style); answers ETag = "md5",
 *                               x-oss-hash-crc64ecma, x-oss-request-id, x-amz-request-id
 *   GET  /BUCKET/KEY            the object; HEAD the same without body
 *   GET  /BUCKET/KEY@imageAve   {"RGB":"0xRRGGBB"}, the average colour of a stored picture
 *   POST /qiniu/upload          Qiniu form upload (multipart fields token, key, file); stored in
 *                               bucket "qiniu-res"; answers {"key":KEY,"hash":MD5}
 *
 * setRefusing(true) makes it refuse every upload (PUT and form upload) with 403 AccessDenied,
 * as a store does for a request it does not accept; nothing is stored then.
 *
 * The app is pointed at it with the system property standin.store.url=http://127.0.0.1:PORT,
 * read by VCloudALiYunMgr and VCloudS3Mgr (endpoints and CDN bases) and by the stand-in server
 * (Qiniu upload host in the tokens it issues).
 *
 * Run alone: java standin.store.StandinStore [port]
 */
package standin.store;

import standin.LoopbackHttp;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandinStore extends LoopbackHttp<StandinStore> {
    /** The bucket Qiniu form uploads land in. */
    public static final String QINIU_BUCKET = "qiniu-res";

    /** "bucket/key" -> bytes */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger puts = new AtomicInteger();
    private volatile boolean refusing;

    /** @param port a loopback port, or 0 for any free one */
    public StandinStore(int port) {
        super(port);
    }

    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Keys stored in a bucket, sorted. */
    public List<String> listKeys(String bucket) {
        List<String> keys = new ArrayList<String>();
        String prefix = bucket + "/";
        for (String k : objects.keySet()) {
            if (k.startsWith(prefix)) {
                keys.add(k.substring(prefix.length()));
            }
        }
        Collections.sort(keys);
        return keys;
    }

    /** Refuses (403 AccessDenied) or accepts again every upload. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** How many objects were stored so far (PUT and form uploads). */
    public int getPutCount() {
        return puts.get();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (refusing && ("PUT".equals(method) || "POST".equals(method))) {
                readAll(ex.getRequestBody());
                // The error document OSS and S3 both answer with.
                send(ex, 403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
                        + "<Message>Access Denied</Message><RequestId>" + UUID.randomUUID() + "</RequestId>"
                        + "<HostId>127.0.0.1</HostId></Error>", "application/xml");
                return;
            }
            if ("POST".equals(method) && path.equals("qiniu/upload")) {
                qiniuUpload(ex);
                return;
            }
            int slash = path.indexOf('/');
            if (slash <= 0 || slash == path.length() - 1) {
                send(ex, 400, "{\"error\":\"need /bucket/key\"}", "application/json");
                return;
            }
            String bucket = path.substring(0, slash);
            String key = path.substring(slash + 1);
            if ("PUT".equals(method)) {
                byte[] body = readAll(ex.getRequestBody());
                put(bucket, key, body);
                ex.getResponseHeaders().set("ETag", "\"" + md5Hex(body).toUpperCase() + "\"");
                ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64ecma(body)));
                String id = UUID.randomUUID().toString();
                ex.getResponseHeaders().set("x-oss-request-id", id);
                ex.getResponseHeaders().set("x-amz-request-id", id);
                ex.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                if (key.endsWith("@imageAve")) {
                    imageAve(ex, bucket, key.substring(0, key.length() - "@imageAve".length()));
                    return;
                }
                byte[] obj = objects.get(bucket + "/" + key);
                if (obj == null) {
                    send(ex, 404, "{\"error\":\"NoSuchKey\"}", "application/json");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("ETag", "\"" + md5Hex(obj).toUpperCase() + "\"");
                if ("HEAD".equals(method)) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(obj.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, obj.length == 0 ? -1 : obj.length);
                    if (obj.length > 0) {
                        OutputStream out = ex.getResponseBody();
                        out.write(obj);
                        out.close();
                    }
                }
            } else {
                send(ex, 405, "{\"error\":\"method\"}", "application/json");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"" + String.valueOf(e).replace("\"", "'") + "\"}", "application/json");
        } finally {
            ex.close();
        }
    }

    private void put(String bucket, String key, byte[] body) {
        objects.put(bucket + "/" + key, body);
        puts.incrementAndGet();
    }

    private void imageAve(HttpExchange ex, String bucket, String key) throws IOException {
        byte[] obj = objects.get(bucket + "/" + key);
        if (obj == null) {
            send(ex, 404, "{\"error\":\"NoSuchKey\"}", "application/json");
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(obj));
        if (img == null) {
            send(ex, 400, "{\"error\":\"not a picture\"}", "application/json");
            return;
        }
        long r = 0;
        long g = 0;
        long b = 0;
        long n = (long) img.getWidth() * img.getHeight();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        String rgb = String.format("0x%02x%02x%02x", r / n, g / n, b / n);
        send(ex, 200, "{\"RGB\":\"" + rgb + "\"}", "application/json");
    }

    private void qiniuUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = readAll(ex.getRequestBody());
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            send(ex, 400, "{\"error\":\"need multipart/form-data\"}", "application/json");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        String d = "--" + boundary;
        String token = null;
        String key = null;
        byte[] file = null;
        int pos = all.indexOf(d);
        while (pos >= 0) {
            int headEnd = all.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : all.indexOf("\r\n" + d, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = all.substring(pos, headEnd);
            String value = all.substring(headEnd + 4, next);
            if (head.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (head.contains("name=\"token\"")) {
                token = value;
            } else if (head.contains("name=\"key\"")) {
                key = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            pos = next + 2;
        }
        // Tokens are issued by the stand-in web server and start with "qn:".
        if (token == null || !token.startsWith("qn:")) {
            send(ex, 401, "{\"error\":\"bad token\"}", "application/json");
            return;
        }
        if (key == null || key.isEmpty() || file == null) {
            send(ex, 400, "{\"error\":\"need key and file\"}", "application/json");
            return;
        }
        put(QINIU_BUCKET, key, file);
        send(ex, 200, "{\"key\":\"" + key.replace("\"", "\\\"") + "\",\"hash\":\"" + md5Hex(file) + "\"}",
                "application/json");
    }

    /** CRC-64/XZ (ECMA-182 polynomial, reflected), the checksum OSS reports. */
    static long crc64ecma(byte[] data) {
        long poly = 0xC96C5795D7870F42L;
        long crc = -1L;
        for (byte x : data) {
            crc ^= x & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
            }
        }
        return ~crc;
    }

    private static void send(HttpExchange ex, int code, String body, String contentType) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        StandinStore store = new StandinStore(port).start();
        System.out.println("stand-in object store on " + store.getUrl());
    }
}
