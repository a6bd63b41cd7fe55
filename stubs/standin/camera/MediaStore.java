/*
 * Part of the stand-in dash camera (see StandinCamera): the camera's "SD card", a folder of real
 * files. It makes the sample recordings, event clips and photos at start (JPEGs drawn with
 * javax.imageio, videos of some bytes behind an MP4 header), lists them the way the camera's
 * list commands report them, and builds the thumbnail packages (.tar of JPEGs, single _T.jpg)
 * and snapshots the app asks for.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class MediaStore {

    /** Loop recording: "20240101120000_60.MP4" (local time stamp, seconds). */
    static final Pattern RECORDING = Pattern.compile("([0-9]{14})_([0-9]+)\\.MP4");
    /** Event clip: big "G_20240101120000_30.MP4", small "G_20240101120000_S_30.MP4". */
    static final Pattern EVENT_VIDEO = Pattern.compile("G_([0-9]{14})_(S_)?([0-9]+)\\.MP4");
    /** Event photo: "G_20240101120000.JPG". */
    static final Pattern EVENT_IMAGE = Pattern.compile("G_([0-9]{14})\\.JPG");
    /** Snapshot the app names itself: "A_20240101120000.jpg" (front) or "B_..." (rear). */
    static final Pattern SNAPSHOT = Pattern.compile("[AB]_([0-9]{14})\\.(jpg|JPG)");
    /** Thumbnail package of a recording: GMT start stamp, rear camera with "_A". */
    static final Pattern THUMB_TAR = Pattern.compile("([0-9]{14})(_A)?\\.tar");
    /** Single thumbnail of a recording: name without extension + "_T.jpg". */
    static final Pattern THUMB_ONE = Pattern.compile("(.+)_T\\.jpg");

    /**
     * A clip the app cuts from the recordings: "L_20240101120000_60.mp4", its start as a GMT stamp
     * (as the app writes its times) and length in seconds; "_S" cuts it from the small copies.
     */
    static final Pattern CLIP = Pattern.compile("L_([0-9]{14})_([0-9]+)(_S)?\\.(mp4|MP4|flv)");
    /** Length of the MP4 header in front of a sample video's data. */
    static final int VIDEO_HEAD = 24;

    /** One thumbnail every this many seconds of a recording. */
    static final int THUMB_INTERVAL = 10;
    /** GPS track: "GPS_20240101120000_180.txt", one NMEA RMC sentence per second. */
    static final Pattern TRACK = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?\\.txt");
    static final String EQUIP_LOG_DIR = "equiplog";
    static final String FIRMWARE_DIR = "firmware";
    /** The second SD card's files. */
    static final String SECOND_CARD_DIR = "sd2";

    static final class Recording {
        String name;
        long start;
        int duration;
        File file;
        File small;
    }

    static final class Event {
        long start;
        int duration;
        File image;
        File small;
        File big;
    }

    final File folder;

    MediaStore(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    static SimpleDateFormat localStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss");
    }

    static SimpleDateFormat gmtStamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return f;
    }

    /** Recordings, events, photos and logs of the last hour. */
    void createSamples() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        long t0 = (now - 3600) / 60 * 60;
        // Three recordings back to back, then a gap, then two more.
        long[] starts = {t0, t0 + 60, t0 + 120, t0 + 600, t0 + 660};
        for (int i = 0; i < starts.length; i++) {
            String stamp = localStamp().format(new Date(starts[i] * 1000));
            writeVideo(new File(folder, stamp + "_60.MP4"), 200 * 1024, i);
            writeVideo(new File(folder, stamp + "_60_S.MP4"), 50 * 1024, 100 + i);
        }
        long[] events = {t0 + 30, t0 + 630};
        for (int i = 0; i < events.length; i++) {
            writeEvent(events[i], i);
        }
        writeFile(new File(folder, "GPS_" + localStamp().format(new Date(t0 * 1000)) + "_180.txt"), track(t0, 180));
        File logs = new File(folder, EQUIP_LOG_DIR);
        logs.mkdirs();
        for (int i = 1; i <= 2; i++) {
            writeFile(new File(logs, "equip_000" + i + ".log"),
                    ("equip log " + i + "\nboot ok\nrecord start\n").getBytes(StandardCharsets.UTF_8));
        }
        writeFile(new File(folder, "record.log"),
                ("record log\n" + localStamp().format(new Date()) + " recording\n").getBytes(StandardCharsets.UTF_8));
        new File(folder, FIRMWARE_DIR).mkdirs();
    }

    /** An event of 30 s from start (local seconds): big and small clip and a photo. */
    void writeEvent(long start, int seed) throws IOException {
        String stamp = localStamp().format(new Date(start * 1000));
        writeVideo(new File(folder, "G_" + stamp + "_30.MP4"), 120 * 1024, 200 + seed);
        writeVideo(new File(folder, "G_" + stamp + "_S_30.MP4"), 30 * 1024, 300 + seed);
        writeFile(new File(folder, "G_" + stamp + ".JPG"), jpeg(640, 360, 400 + seed));
    }

    List<Recording> recordings() {
        List<Recording> list = new ArrayList<Recording>();
        for (File f : sortedFiles()) {
            Matcher m = RECORDING.matcher(f.getName());
            if (m.matches()) {
                Recording r = new Recording();
                r.name = f.getName();
                r.start = parseLocal(m.group(1));
                r.duration = Integer.parseInt(m.group(2));
                r.file = f;
                File small = new File(folder, f.getName().replace(".MP4", "_S.MP4"));
                r.small = small.exists() ? small : null;
                list.add(r);
            }
        }
        return list;
    }

    List<Event> events() {
        List<Event> list = new ArrayList<Event>();
        for (File f : sortedFiles()) {
            Matcher m = EVENT_IMAGE.matcher(f.getName());
            Matcher v = EVENT_VIDEO.matcher(f.getName());
            String stamp;
            if (m.matches()) {
                stamp = m.group(1);
            } else if (v.matches()) {
                stamp = v.group(1);
            } else {
                continue;
            }
            long start = parseLocal(stamp);
            Event e = null;
            for (Event o : list) {
                if (o.start == start) {
                    e = o;
                }
            }
            if (e == null) {
                e = new Event();
                e.start = start;
                list.add(e);
            }
            if (m.matches()) {
                e.image = f;
            } else if (v.group(2) != null) {
                e.small = f;
                e.duration = Integer.parseInt(v.group(3));
            } else {
                e.big = f;
                e.duration = Integer.parseInt(v.group(3));
            }
        }
        return list;
    }

    List<File> tracks() {
        List<File> list = new ArrayList<File>();
        for (File f : sortedFiles()) {
            if (TRACK.matcher(f.getName()).matches()) {
                list.add(f);
            }
        }
        return list;
    }

    /** A drive heading north-east at about 36 km/h, one RMC sentence per second (UTC). */
    static byte[] track(long start, int seconds) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < seconds; i++) {
            Date d = new Date((start + i) * 1000);
            double lat = 22.5400 + i * 0.00007;
            double lng = 113.9300 + i * 0.00007;
            String body = String.format(java.util.Locale.US, "GPRMC,%s.00,A,%02d%07.4f,N,%03d%07.4f,E,19.4,45.0,%s,,,A",
                    time.format(d), (int) lat, (lat - (int) lat) * 60, (int) lng, (lng - (int) lng) * 60, date.format(d));
            int cs = 0;
            for (char c : body.toCharArray()) {
                cs ^= c;
            }
            sb.append('$').append(body).append('*').append(String.format("%02X", cs)).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Every media file: recordings, event clips and photos, snapshots. */
    List<File> mediaFiles() {
        List<File> list = new ArrayList<File>();
        for (File f : sortedFiles()) {
            String n = f.getName();
            if (RECORDING.matcher(n).matches() || n.endsWith("_S.MP4") || EVENT_VIDEO.matcher(n).matches()
                    || EVENT_IMAGE.matcher(n).matches() || SNAPSHOT.matcher(n).matches()) {
                list.add(f);
            }
        }
        return list;
    }

    long usedBytes() {
        long sum = 0;
        for (File f : mediaFiles()) {
            sum += f.length();
        }
        return sum;
    }

    /**
     * The file for a request path: a file of the folder (sub-folders allowed), else a media file
     * found by its last path segment (the "/?" family's "CARDV/MOVIE/x" paths). Null if none.
     */
    File find(String path) {
        File f = new File(folder, path);
        try {
            if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if (f.isFile()) {
            return f;
        }
        File byName = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        return byName.isFile() ? byName : null;
    }

    /** A snapshot taken now under the name the app chose. */
    File takeSnapshot(String name) throws IOException {
        File f = new File(folder, name);
        writeFile(f, jpeg(640, 360, name.hashCode()));
        return f;
    }

    /** The recording that starts at the given GMT stamp, or null. */
    Recording recordingAtGmt(String gmtStampText) {
        long start;
        try {
            start = gmtStamp().parse(gmtStampText).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
        for (Recording r : recordings()) {
            if (r.start == start) {
                return r;
            }
        }
        return null;
    }

    /**
     * Thumbnail package of a recording: a folder named by its GMT start stamp holding one JPEG per
     * {@link #THUMB_INTERVAL} seconds, each named by its own GMT stamp.
     */
    byte[] thumbTar(Recording r) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleDateFormat gmt = gmtStamp();
        String dir = gmt.format(new Date(r.start * 1000));
        writeTarEntry(out, dir + "/", null);
        for (int s = 0; s < Math.max(r.duration, 1); s += THUMB_INTERVAL) {
            String name = gmt.format(new Date((r.start + s) * 1000)) + ".jpg";
            writeTarEntry(out, dir + "/" + name, jpeg(160, 90, (int) (r.start + s)));
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    /**
     * The clip of a span: the header of the first recording it meets, then of each recording the
     * part of its data that lies in the span (data spread evenly over its seconds). Null when no
     * recording lies in the span.
     */
    byte[] clip(String gmtStampText, int seconds, boolean small) throws IOException {
        long start;
        try {
            start = gmtStamp().parse(gmtStampText).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Recording r : recordings()) {
            long from = Math.max(start, r.start);
            long to = Math.min(start + seconds, r.start + r.duration);
            if (to <= from) {
                continue;
            }
            byte[] data = java.nio.file.Files.readAllBytes((small && r.small != null ? r.small : r.file).toPath());
            long body = data.length - VIDEO_HEAD;
            if (out.size() == 0) {
                out.write(data, 0, VIDEO_HEAD);
            }
            int a = VIDEO_HEAD + (int) ((from - r.start) * body / r.duration);
            int b = VIDEO_HEAD + (int) ((to - r.start) * body / r.duration);
            out.write(data, a, b - a);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    /** JPEG of a "frame": a gradient with stripes whose colours follow the seed. */
    static byte[] jpeg(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random rnd = new Random(seed);
        Color a = new Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        Color b = new Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        for (int x = 0; x < w; x++) {
            float t = x / (float) w;
            g.setColor(new Color((int) (a.getRed() * (1 - t) + b.getRed() * t),
                    (int) (a.getGreen() * (1 - t) + b.getGreen() * t), (int) (a.getBlue() * (1 - t) + b.getBlue() * t)));
            g.drawLine(x, 0, x, h);
        }
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
            g.fillRect(rnd.nextInt(w), rnd.nextInt(h), 4 + rnd.nextInt(w / 4), 4 + rnd.nextInt(h / 4));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void writeVideo(File f, int size, int seed) throws IOException {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        System.arraycopy(head, 0, data, 0, head.length);
        writeFile(f, data);
    }

    static void writeFile(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private List<File> sortedFiles() {
        File[] files = folder.listFiles();
        if (files == null) {
            return new ArrayList<File>();
        }
        Arrays.sort(files);
        List<File> list = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile()) {
                list.add(f);
            }
        }
        return list;
    }

    private static long parseLocal(String stamp) {
        try {
            return localStamp().parse(stamp).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(stamp);
        }
    }

    /** One ustar entry: a folder when data is null. */
    private static void writeTarEntry(ByteArrayOutputStream out, String name, byte[] data) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name, 100);
        put(h, 100, data == null ? "0000755" : "0000644", 8);
        put(h, 108, "0000000", 8);
        put(h, 116, "0000000", 8);
        put(h, 124, String.format("%011o", data == null ? 0 : data.length), 12);
        put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000), 12);
        h[156] = (byte) (data == null ? '5' : '0');
        put(h, 257, "ustar", 6);
        put(h, 263, "00", 2);
        Arrays.fill(h, 148, 156, (byte) ' ');
        int sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        put(h, 148, String.format("%06o", sum), 7);
        h[155] = ' ';
        out.write(h);
        if (data != null) {
            out.write(data);
            int pad = (512 - data.length % 512) % 512;
            out.write(new byte[pad]);
        }
    }

    private static void put(byte[] h, int off, String s, int len) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, off, Math.min(b.length, len));
    }
}
