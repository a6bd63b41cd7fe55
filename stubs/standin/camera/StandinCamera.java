/*
 * Stand-in for the dash camera, a device that is not rebuilt here: a plain HTTP server on
 * loopback (JDK only: com.sun.net.httpserver, javax.imageio) that answers the requests the app
 * sends, in the forms the app's parsers read. It keeps its settings, serves real files from a
 * folder (sample recordings, event clips and photos made at start), takes firmware uploads,
 * refuses a wrong login and pushes event messages over the long connection.
 *
 * Point the app at it with -Dcamera.addr=127.0.0.1:<port> (read by NetworkContast) or
 * NetworkContast.setCameraAddr("127.0.0.1:" + camera.getPort()); requests for 192.168.1.254 then
 * reach it as proxy requests.
 *
 * Wire format (what the app's transport sends, and what this answers):
 *  - JSON family: POST /vcam/cmd.cgi?cmd=<cmdName> with a JSON body (or a plain text body for a
 *    few setters), header "Cookie: SessionID=<id>" once a session exists. Reply (HTTP 200):
 *    {"errcode":<0 or fault>,"data":{...}}. Every command but API_GetDeviceType,
 *    API_GetRouterAuth (asked beside the type) and API_RequestSessionID needs a session from
 *    API_RequestSessionID.
 *  - Event push: GET /vcam/cmd.cgi?cmd=API_GetMailMsg with the session; the reply stays open and
 *    carries one line per message: {"msgid":"MSG_...","info":{...}}, the first MSG_GpsState
 *    {"state":1,"satellites":0}; API_Logout ends it
 *    (recordEvent() makes an event on the card and pushes its MSG_EventOccured).
 *  - "/?" family: GET /?custom=1&cmd=<code>[&par=<n>][&str=<text>]. Reply
 *    <Function><Cmd>code</Cmd><Status>0 or negative</Status>[<Value>|<String>|<File>|<Item>...]</Function>;
 *    the file list (3015) is <LIST><ALLFile><File>...</File></ALLFile>...</LIST>.
 *  - Files: GET /<name>, the "/?" family's at their FPATH (/CARDV/MOVIE/<name>, /CARDV/PHOTO/<name>)
 *    (Range supported; paced by setTransferRate), folder index GET /<folder>/ as HTML links,
 *    thumbnails GET /<GMT yyyyMMddHHmmss of a recording's start>.tar and /<name>_T.jpg,
 *    snapshots GET /A_<yyyyMMddHHmmss>.jpg are taken on request, clips GET
 *    /L_<GMT yyyyMMddHHmmss>_<seconds>[_S].mp4 are cut from the recordings for that span.
 *  - Live picture: frames on the AV data port and the RTSP port (getLivePort(), getRtspPort();
 *    see LiveStream for their form).
 *  - Loop recording: finishRecording(seconds) and deleteOldestRecording() change the card and
 *    push MSG_PlaybackListUpdate {"action":"add"|"delete","name","starttime","endtime","matchval"}.
 *  - Photos: capturePhoto() (the camera's own capture key) takes a photo and pushes
 *    MSG_CameraCaptureDone {"imgname":...}; the "/?" family takes one with 1001.
 *  - Firmware: multipart POST (field "file") to /UploadFile or /?overwrite=1.
 *  - ETC toll unit (attached; setEtcAttached): the API_*Etc* commands, see EtcUnit; etcTrade()
 *    pays a toll.
 *  - 4G module and SIM card: API_GetSimState, API_SetSimState / API_PauseSimState (the card's
 *    life state, kept), API_Get4GCameraStatus, API_GetNetDataInfo (KB) and API_GetSimFlowInfo (MB)
 *    (the data use it keeps; useSimData(mb) spends some); setSimPlugged() pushes MSG_4GPlugStatus.
 *    Its live share over 4G (none until setSharing(true), which the video cloud calls when the app
 *    starts one there): camstatues 1 while it goes, else 0; MSG_TopvdnStatus {"livestatus",
 *    "livetime","livetraffic"} tells of each start and stop.
 *  - Rear camera (none until attachRearCamera(), which pushes MSG_RearCamStateChanged state 1;
 *    detachRearCamera() state 0): API_GetRearCamState, API_GetRearCamBaseInfo, its settings
 *    (REAR_SETTINGS) among the general parameters, its live picture on getRearLivePort() and RTSP
 *    av5; switchPreview("rear"|"front") is the camera's own screen, pushed as MSG_CameraPreview and
 *    read with API_GetCameraPreview.
 *  - Second SD card (none until setSecondCard(true); its files in the card folder's "sd2"):
 *    ext_sdcapacity / ext_sdspare in API_GetBaseInfo and API_GetStorageInfo,
 *    API_GetFirstStorageFileList, API_CopyFileToSecondStorage {"file":[names]} (copied one by one,
 *    MSG_CopyFileStatus {"status" 1 copying, 0 done, 2 failed,"success_num","total_num"} after each,
 *    the same from API_GetCopyFileStatus), API_FormatSecondSDCard.
 * Add a command with registerJson(cmdName, handler) / registerNvt(code, handler).
 */
package standin.camera;

import static standin.LoopbackHttp.md5Hex;
import static standin.LoopbackHttp.readAll;

import standin.Json;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class StandinCamera {

    public static final String MAIL_CMD = "API_GetMailMsg";

    /** JSON family faults, as the app's codes read them. */
    public static final int ERR_UNSUPPORTED = 0x77000002;
    public static final int ERR_BAD_PARAM = 0x77000003;
    public static final int ERR_NO_FILE = 0x77000004;
    /** Too many users logged in. */
    public static final int ERR_TOO_MANY_USERS = 0x7700004F;
    /** Wrong user name or password (the app then stops reconnecting by itself). */
    public static final int ERR_WRONG_PASSWORD = 0x77000050;
    /** No session, or an unknown one. */
    public static final int ERR_NO_SESSION = 0x77000051;
    /** "/?" family faults. */
    public static final int NVT_ERR_FAIL = -1;
    public static final int NVT_ERR_UNSUPPORTED = -256;

    /** SD card size reported, KB. */
    public static final long SD_CAPACITY_KB = 32L * 1024 * 1024;
    /** Second SD card size, KB. */
    public static final long SD2_CAPACITY_KB = 16L * 1024 * 1024;
    /** General parameters of the rear camera, reported while one is attached. */
    public static final Set<String> REAR_SETTINGS = new HashSet<String>(Arrays.asList("scam_vertical_mirror",
            "scam_horizontal_mirror", "rear_warning_switch"));
    /** Users logged in at once. */
    public static final int MAX_USERS = 4;
    /** Time to copy one file to the second card, ms. */
    static final int COPY_MS = 200;

    /** A JSON-family command: body is the request's JSON object (a plain text body comes as "text"). */
    public interface JsonCommand {
        Map<String, Object> handle(Map<String, Object> body, String session) throws CameraError;
    }

    /** A "/?" command: returns the whole XML reply. */
    public interface NvtCommand {
        String handle(int code, String par, String str) throws CameraError;
    }

    /** A refused command, with the fault the reply carries. */
    public static class CameraError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;

        public CameraError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final MediaStore store;
    private final LiveStream live = new LiveStream(this);
    private final EtcUnit etc = new EtcUnit();
    private final long bootTime = System.currentTimeMillis();
    private final Map<String, JsonCommand> jsonCommands = new ConcurrentHashMap<String, JsonCommand>();
    private final Set<String> openCommands = new HashSet<String>(Arrays.asList("API_GetDeviceType", "API_RequestSessionID", "API_GetRouterAuth"));
    private final Map<Integer, NvtCommand> nvtCommands = new ConcurrentHashMap<Integer, NvtCommand>();
    /** General parameters (int or String values), as API_GetGeneralParams reports them. */
    private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
    /** Device facts: maker, model, version, names, Wi-Fi, trip figures. */
    private final Map<String, Object> info = new ConcurrentHashMap<String, Object>();
    /** "/?" family settings by command code. */
    private final Map<Integer, String> nvtSettings = new ConcurrentHashMap<Integer, String>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> logonInfos = new CopyOnWriteArrayList<Map<String, Object>>();
    private final Set<String> lockedFiles = ConcurrentHashMap.newKeySet();
    /** Parking events noted while the phone was away, until the app clears them. */
    private final List<Map<String, Object>> parkingEvents = new CopyOnWriteArrayList<Map<String, Object>>();
    private final Map<String, String> announcedMd5 = new ConcurrentHashMap<String, String>();
    private final List<MailStream> mailStreams = new CopyOnWriteArrayList<MailStream>();
    private volatile long recordStart = System.currentTimeMillis();
    private volatile boolean rearAttached;
    private volatile boolean secondCard;
    /** The copy to the second card: status (1 copying, 0 done, 2 failed), files copied, files asked. */
    private volatile int copyStatus;
    private volatile int copyDone;
    private volatile int copyTotal;
    private volatile boolean silent;
    private volatile boolean verbose;
    /** Wi-Fi throughput for file bodies, bytes per second; 0 sends them at once. */
    private volatile int transferRate;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * A camera whose card is the given folder; sample files are made there when it has none.
     */
    public StandinCamera(File folder) throws IOException {
        store = new MediaStore(folder);
        if (store.mediaFiles().isEmpty()) {
            store.createSamples();
        }
        resetSettings();
        registerJsonCommands();
        etc.register(this);
        registerNvtCommands();
    }

    /** A camera on a new temporary folder. */
    public static StandinCamera createInTempFolder() throws IOException {
        return new StandinCamera(Files.createTempDirectory("standin-camera").toFile());
    }

    // ====================================================================== API for tests

    /** Starts on 127.0.0.1:port (0 for any free port), live streams on free ports; returns the port. */
    public synchronized int start(int port) throws IOException {
        return start(port, 0, 0);
    }

    /** Starts on 127.0.0.1:port, with the live AV data and RTSP streams on these ports (0: any free). */
    public synchronized int start(int port, int avPort, int rtspPort) throws IOException {
        return start(port, avPort, rtspPort, 0);
    }

    /** As start(port, avPort, rtspPort), the rear camera's AV data stream on rearAvPort (6202 for the app). */
    public synchronized int start(int port, int avPort, int rtspPort, int rearAvPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        live.start(avPort, rtspPort, rearAvPort);
        log("camera on 127.0.0.1:" + getPort() + ", card " + store.folder + ", live on " + live.getAvPort()
                + ", rtsp on " + live.getRtspPort());
        return getPort();
    }

    public synchronized void stop() {
        for (MailStream s : mailStreams) {
            s.close();
        }
        live.stop();
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value for camera.addr. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** Port of the live AV data stream (the app's avDataPort). */
    public int getLivePort() {
        return live.getAvPort();
    }

    /** Port of the live RTSP stream (554 on the real camera). */
    public int getRtspPort() {
        return live.getRtspPort();
    }

    /** Port of the rear camera's live AV data stream (the app's 6202). */
    public int getRearLivePort() {
        return live.getRearAvPort();
    }

    /** Live stream clients now, AV data and RTSP together. */
    public int getLiveClientCount() {
        return live.getClientCount();
    }

    /**
     * The camera's own capture key: takes a photo ("A_<local yyyyMMddHHmmss>.JPG") and pushes
     * MSG_CameraCaptureDone with its name. Returns the name.
     */
    public String capturePhoto() throws IOException {
        String name = "A_" + MediaStore.localStamp().format(new Date()) + ".JPG";
        store.takeSnapshot(name);
        pushEvent("MSG_CameraCaptureDone", Json.write(Json.obj("imgname", name)));
        return name;
    }

    /**
     * Loop recording: the camera closes a recording of the given length that starts where its last
     * one ends (now, when it has none), with its small copy, and pushes MSG_PlaybackListUpdate
     * "add". Returns the recording's name.
     */
    public String finishRecording(int seconds) throws IOException {
        List<MediaStore.Recording> recordings = store.recordings();
        long start = recordings.isEmpty() ? System.currentTimeMillis() / 1000
                : recordings.get(recordings.size() - 1).start + recordings.get(recordings.size() - 1).duration;
        String stamp = MediaStore.localStamp().format(new Date(start * 1000));
        String name = stamp + "_" + seconds + ".MP4";
        MediaStore.writeVideo(new File(store.folder, name), 200 * 1024, (int) start);
        MediaStore.writeVideo(new File(store.folder, stamp + "_" + seconds + "_S.MP4"), 50 * 1024, (int) start + 1);
        pushRecordingChange("add", name, start, seconds);
        return name;
    }

    /**
     * Loop recording makes room: the oldest recording (and its small copy) goes, with
     * MSG_PlaybackListUpdate "delete". Returns its name, null when the card holds none.
     */
    public String deleteOldestRecording() {
        List<MediaStore.Recording> all = store.recordings();
        if (all.isEmpty()) {
            return null;
        }
        MediaStore.Recording r = all.get(0);
        r.file.delete();
        if (r.small != null) {
            r.small.delete();
        }
        pushRecordingChange("delete", r.name, r.start, r.duration);
        return r.name;
    }

    private void pushRecordingChange(String action, String name, long start, int seconds) {
        pushEvent("MSG_PlaybackListUpdate", Json.write(Json.obj("action", action, "name", name,
                "starttime", String.valueOf(start), "endtime", String.valueOf(start + seconds), "matchval", 3)));
    }

    public File getFolder() {
        return store.folder;
    }

    /** Pushes an event to every open long connection; infoJson is a JSON object text. */
    public void pushEvent(String msgId, String infoJson) {
        Object parsed = Json.parse(infoJson == null ? "{}" : infoJson);
        String line = Json.write(Json.obj("msgid", msgId, "info", parsed)) + "\n";
        for (MailStream s : mailStreams) {
            s.send(line);
        }
        log("push " + line.trim() + " to " + mailStreams.size());
    }

    /**
     * The G-sensor fires now: the event's clips and photo join the card and MSG_EventOccured
     * reports them on the long connections. Returns the event's photo name.
     */
    public String recordEvent() throws IOException {
        long start = System.currentTimeMillis() / 1000;
        store.writeEvent(start, (int) start);
        for (MediaStore.Event e : store.events()) {
            if (e.start == start) {
                pushEvent("MSG_EventOccured", Json.write(eventInfo(e)));
                return e.image.getName();
            }
        }
        throw new IOException("event at " + start + " not on the card");
    }

    /** Open long connections. */
    public int getMailConnectionCount() {
        return mailStreams.size();
    }

    /** While silent, requests are taken but never answered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Sends file bodies at about this many bytes per second, as over the camera's Wi-Fi; 0 for full speed. */
    public void setTransferRate(int bytesPerSecond) {
        this.transferRate = bytesPerSecond;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public Object getSetting(String key) {
        return settings.get(key);
    }

    /** Sets a general parameter (Integer or String). */
    public void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    public Object getInfo(String key) {
        return info.get(key);
    }

    /** Sets a device fact, e.g. "model", "version", "mfr", "user", "password". */
    public void setInfo(String key, Object value) {
        info.put(key, value);
    }

    /**
     * Notes a parking event: type 0x0E a parking record, 0x0D a parking picture (name of the
     * photo); time is the camera's local yyyyMMddHHmmss.
     */
    public void addParkingEvent(int type, String time, String name) {
        parkingEvents.add(Json.obj("type", type, "time", time, "name", name, "latitude", 22.54, "longitude", 114.06));
    }

    public int getParkingEventCount() {
        return parkingEvents.size();
    }

    /** Plugs the ETC unit in or out (without it the ETC commands are refused). */
    public void setEtcAttached(boolean attached) {
        etc.setAttached(attached);
    }

    /** The ETC unit pays a toll now at this station (cost in fen) from its card. */
    public void etcTrade(int station, long costFen) {
        etc.trade(System.currentTimeMillis(), station, costFen);
    }

    /** The 4G module uses this much data (MB), counted against the SIM's general traffic. */
    public void useSimData(long mb) {
        info.put("sim_free_used", mb("sim_free_used") + mb);
        info.put("sim_month_used", mb("sim_month_used") + mb);
    }

    /** The 4G module is plugged in or out: MSG_4GPlugStatus. */
    public void setSimPlugged(boolean plugged) {
        info.put("sim_plugged", plugged ? 1 : 0);
        pushEvent("MSG_4GPlugStatus", Json.write(Json.obj("plugstatus", plugged ? 1 : 0)));
    }

    /** The video cloud starts or stops the camera's live share: camstatues and MSG_TopvdnStatus. */
    public void setSharing(boolean on) {
        info.put("cam_status", on ? 1 : 0);
        pushEvent("MSG_TopvdnStatus", Json.write(Json.obj("livestatus", on ? 1 : 0, "livetime", 0, "livetraffic", 0)));
    }

    /** A rear camera is plugged in: MSG_RearCamStateChanged state 1. */
    public void attachRearCamera() {
        rearAttached = true;
        pushEvent("MSG_RearCamStateChanged", "{\"state\":1}");
    }

    /** The rear camera is unplugged (the screen goes back to the front): MSG_RearCamStateChanged state 0. */
    public void detachRearCamera() {
        if (!rearAttached) {
            return;
        }
        rearAttached = false;
        switchPreview("front");
        pushEvent("MSG_RearCamStateChanged", "{\"state\":0}");
    }

    public boolean isRearAttached() {
        return rearAttached;
    }

    /** The camera's screen shows this lens ("front" or "rear"): MSG_CameraPreview. */
    public void switchPreview(String lens) {
        if (!"front".equals(lens) && !("rear".equals(lens) && rearAttached)) {
            throw new IllegalArgumentException("no " + lens + " lens");
        }
        info.put("preview", lens);
        pushEvent("MSG_CameraPreview", Json.write(Json.obj("cameraPreview", lens)));
    }

    /** Puts the second SD card in, or takes it out (its files stay in the folder). */
    public void setSecondCard(boolean inserted) {
        secondCard = inserted;
        if (inserted) {
            new File(store.folder, MediaStore.SECOND_CARD_DIR).mkdirs();
        }
    }

    public String getNvtSetting(int code) {
        return nvtSettings.get(code);
    }

    public void registerJson(String cmdName, JsonCommand command) {
        jsonCommands.put(cmdName, command);
    }

    public void registerNvt(int code, NvtCommand command) {
        nvtCommands.put(code, command);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18254;
        StandinCamera camera = args.length > 1 ? new StandinCamera(new File(args[1])) : createInTempFolder();
        camera.setVerbose(true);
        camera.start(port, 6200, 18554, 6202);
        System.out.println("stand-in camera running; start the app with -Dcamera.addr=" + camera.getAddress()
                + " -Dcamera.rtsp.port=" + camera.getRtspPort());
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
    }

    // ====================================================================== settings

    private void resetSettings() {
        settings.clear();
        settings.put("record_status", "on");
        settings.put("ifcan_set_eventTime", 1);
        settings.put("continuous_recording", "on");
        settings.put("image_quality", "high");
        // The resolutions of its image_quality levels (high, middle, low), in their order.
        settings.put("record_resolution", "1080P_720P_480P");
        settings.put("tar_download_mode", "na");
        settings.put("video_codec", "h264");
        settings.put("osd_speedUnit", 0);
        settings.put("osd_switch", "on");
        settings.put("osd_speedswitch", "on");
        settings.put("display_mode", 0);
        settings.put("mic_switch", "on");
        settings.put("start_sound_switch", "on");
        settings.put("event_before_time", 10);
        settings.put("event_after_time", 10);
        // The loop length as the app reads and sends it: an index into its lengths (0: 1 min, 1: 3 min, 2: 5 min).
        settings.put("record_split_time", 1);
        settings.put("parking_power_mgr", 0);
        settings.put("parking_mode_switch", "off");
        settings.put("gsensor_mode", 2);
        settings.put("speaker_turn", 5);
        settings.put("default_user", "");
        settings.put("wifi_relationship", "na");
        settings.put("wifi_location", "na");
        settings.put("scam_vertical_mirror", "off");
        settings.put("scam_horizontal_mirror", "off");
        settings.put("rear_warning_switch", "off");

        info.put("mfr", "vyou");
        info.put("type", 1);
        info.put("model", "BelteTix M6Plus");
        info.put("version", "v3.2.0.5");
        info.put("nickname", "M6Plus");
        info.put("uuid", "20240101-ab12-cd34-ef56-7890abcdef12");
        info.put("sn", "SN20240101001");
        info.put("cid", "");
        info.put("ssid", "vYou_M6Plus_3456");
        info.put("bssid", "02:00:00:12:34:56");
        info.put("wifi_password", "1234567890");
        info.put("user", "admin");
        info.put("password", "admin");
        info.put("update_source", "");
        info.put("avg_speed", 12);
        info.put("total_time", 5400);
        info.put("total_mileage", 64800);
        info.put("test_date", "2023-06-01 10:00");
        // The 4G card in the camera: its ICCID, the life state the app last set (date in seconds),
        // the network it is on (type 4: 4G) and its data use, MB (general and directed traffic).
        info.put("sim_ccid", "89860123456789012345");
        info.put("sim_state", "ACTIVATED_NAME");
        info.put("sim_date", "0");
        info.put("sim_assistantflag", 0L);
        info.put("sim_plugged", 1);
        info.put("sim_network", 1);
        info.put("net_type", 4);
        info.put("cam_status", 0);
        info.put("sim_free_total", 2048L);
        info.put("sim_free_used", 0L);
        info.put("sim_dir_total", 1024L);
        info.put("sim_dir_used", 0L);
        info.put("sim_month_used", 0L);
        // The rear camera, when one is attached; the lens the camera's screen shows.
        info.put("rear_nickname", "M6Plus Rear");
        info.put("rear_model", "BelteTix R1");
        info.put("rear_version", "v1.0.2.0");
        info.put("rear_uuid", "20240101-ab12-cd34-ef56-7890abcdef13");
        info.put("preview", "front");

        nvtSettings.clear();
        nvtSettings.put(1002, "1");
        nvtSettings.put(2002, "0");
        nvtSettings.put(2003, "1");
        nvtSettings.put(2004, "1");
        nvtSettings.put(2006, "0");
        nvtSettings.put(2007, "1");
        nvtSettings.put(2008, "1");
        nvtSettings.put(2010, "0");
        nvtSettings.put(2011, "2");
        nvtSettings.put(2012, "1");
        nvtSettings.put(3009, "0");
        nvtSettings.put(3001, "1");
    }

    private boolean isRecording() {
        return "on".equals(settings.get("record_status"));
    }

    private void setRecording(boolean on) {
        if (on != isRecording()) {
            recordStart = System.currentTimeMillis();
        }
        settings.put("record_status", on ? "on" : "off");
    }

    // ====================================================================== JSON family

    private void registerJsonCommands() {
        registerJson("API_GetDeviceType", (b, s) -> Json.obj("mfr", info.get("mfr"), "type", info.get("type"),
                "model", info.get("model"), "p2p_uuid", ""));
        registerJson("API_RequestSessionID", (b, s) -> {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.add(sid);
            return Json.obj("acSessionId", sid);
        });
        registerJson("API_RequestCertificate", (b, s) -> {
            if (!info.get("user").equals(b.get("user")) || !info.get("password").equals(b.get("password"))) {
                // A refused login costs the session.
                sessions.remove(s);
                throw new CameraError(ERR_WRONG_PASSWORD, "wrong user or password");
            }
            if (!loggedIn.contains(s) && loggedIn.size() >= MAX_USERS) {
                throw new CameraError(ERR_TOO_MANY_USERS, "too many users");
            }
            loggedIn.add(s);
            return Json.obj();
        });
        registerJson("API_Logout", (b, s) -> {
            loggedIn.remove(s);
            sessions.remove(s);
            // The session's long connection ends with it.
            for (MailStream m : mailStreams) {
                if (m.session.equals(s)) {
                    m.close();
                }
            }
            return Json.obj();
        });
        registerJson("API_Heartbeat", (b, s) -> Json.obj());
        registerJson("API_GetVersion", (b, s) -> Json.obj("version", info.get("version")));
        registerJson("API_GetUpdateSource", (b, s) -> Json.obj("source", info.get("update_source")));
        registerJson("API_SyncDate", (b, s) -> {
            info.put("date", str(b, "date"));
            info.put("time_zone", num(b, "time_zone", 0));
            // The camera asks the app to tell the user when it does not record continuously.
            return Json.obj("tip_discontinuous_recording", "off".equals(settings.get("continuous_recording")) ? 1 : 0);
        });
        registerJson("API_SyncTime", (b, s) -> Json.obj());
        registerJson("API_GetBaseInfo", (b, s) -> {
            long used = store.usedBytes() / 1024;
            return Json.obj("nickname", info.get("nickname"), "model", info.get("model"), "version", info.get("version"),
                    "btnver", 1, "ordernum", "", "edog_model", "e-dog_vYou_e1", "edog_version", "v0.0.0.0", "edog_status", 0,
                    "sn", info.get("sn"), "uuid", info.get("uuid"), "cid", info.get("cid"),
                    "default_user", settings.get("default_user"), "totalruntime", runSeconds(), "is_neeed_update", 0,
                    "button_battery", 0, "sdcapacity", SD_CAPACITY_KB, "sdspare", SD_CAPACITY_KB - used,
                    "ext_sdcapacity", secondCard ? SD2_CAPACITY_KB : 0, "ext_sdspare", secondCardSpareKb(),
                    "hbbitrate", 8192, "hsbitrate", 1024, "mbbitrate", 4096, "msbitrate", 768, "lbbitrate", 2048,
                    "lsbitrate", 512, "rbbitrate", rearAttached ? 4096 : 0, "rsbitrate", rearAttached ? 768 : 0,
                    "preview_enc_type", 0);
        });
        registerJson("API_GetAuthQuery", (b, s) -> Json.obj("username", info.get("ssid"),
                "password", info.get("wifi_password"), "bssid", info.get("bssid")));
        // The Wi-Fi account: {"username","password"} (the settings' account page), or the name as plain text.
        registerJson("API_SetWifiSsid", (b, s) -> {
            if (b.containsKey("username")) {
                if (str(b, "username").isEmpty() || str(b, "password").length() < 8) {
                    throw new CameraError(ERR_BAD_PARAM, "wifi account " + b);
                }
                info.put("ssid", str(b, "username"));
                info.put("wifi_password", str(b, "password"));
                return Json.obj();
            }
            info.put("ssid", text(b));
            return Json.obj();
        });
        registerJson("API_SetWifiPassword", (b, s) -> {
            info.put("wifi_password", text(b));
            return Json.obj();
        });
        registerJson("API_GetGeneralParams", (b, s) -> {
            List<Object> ints = new ArrayList<Object>();
            List<Object> strs = new ArrayList<Object>();
            for (Object k : list(b, "keys")) {
                String key = String.valueOf(((Map<?, ?>) k).get("key"));
                Object value = "system_run_time".equals(key) ? (Object) runSeconds()
                        : REAR_SETTINGS.contains(key) && !rearAttached ? null : settings.get(key);
                if (value instanceof String) {
                    strs.add(Json.obj("key", key, "value", value));
                } else if (value != null) {
                    ints.add(Json.obj("key", key, "value", value));
                }
            }
            return Json.obj("int_params", ints, "string_params", strs);
        });
        registerJson("API_SetGeneralParams", (b, s) -> {
            for (Object o : list(b, "int_params")) {
                Map<?, ?> p = (Map<?, ?>) o;
                settings.put(String.valueOf(p.get("key")), ((Number) p.get("value")).intValue());
            }
            for (Object o : list(b, "string_params")) {
                Map<?, ?> p = (Map<?, ?>) o;
                settings.put(String.valueOf(p.get("key")), String.valueOf(p.get("value")));
            }
            return Json.obj();
        });
        registerJson("API_GetStorageInfo", (b, s) -> {
            long used = store.usedBytes() / 1024;
            long playback = 0;
            for (MediaStore.Recording r : store.recordings()) {
                playback += r.file.length() / 1024;
            }
            return Json.obj("sdcapacity", SD_CAPACITY_KB, "sdspare", SD_CAPACITY_KB - used,
                    "ext_sdcapacity", secondCard ? SD2_CAPACITY_KB : 0, "ext_sdspare", secondCardSpareKb(),
                    "n_num", store.recordings().size(), "g_num", store.events().size(),
                    "stmsize", playback, "playback_size", playback, "cycle_record_space", SD_CAPACITY_KB - used);
        });
        registerJson("API_GetEachFileSize", (b, s) -> {
            long video = 0, videos = 0, photo = 0, photos = 0;
            for (File f : store.mediaFiles()) {
                if (f.getName().toUpperCase().endsWith(".MP4")) {
                    video += f.length();
                    videos++;
                } else {
                    photo += f.length();
                    photos++;
                }
            }
            return Json.obj("video", videos == 0 ? 0 : video / videos / 1024, "photo", photos == 0 ? 0 : photo / photos / 1024);
        });
        registerJson("API_GetEventNum", (b, s) -> {
            int n = 0;
            for (MediaStore.Event e : store.events()) {
                if (e.image != null) {
                    n++;
                }
            }
            return Json.obj("num", n);
        });
        registerJson("API_SetLogonInfo", (b, s) -> {
            logonInfos.add(0, Json.obj("device_name", str(b, "device_name"), "imei", str(b, "imei"),
                    "logon_time", str(b, "logon_time"), "postion", str(b, "postion")));
            while (logonInfos.size() > 6) {
                logonInfos.remove(logonInfos.size() - 1);
            }
            return Json.obj();
        });
        registerJson("API_GetLogonInfo", (b, s) -> {
            int num = (int) num(b, "num", 6);
            return Json.obj("info", new ArrayList<Object>(logonInfos.subList(0, Math.min(num, logonInfos.size()))));
        });
        registerJson("API_GetVideoCap", (b, s) -> Json.obj("aud_pt", "AAC", "bs_bitrat", 4096, "bs_frmrate", 30,
                "bs_pixel", "1920x1080", "aud_samplerate", 16000));
        registerJson("API_SetVideoCap", (b, s) -> {
            info.put("stream_type", num(b, "stream_type", 0));
            info.put("frmrate", num(b, "frmrate", 30));
            return Json.obj();
        });
        registerJson("API_GetLiveMode", (b, s) -> Json.obj("playmode", info.getOrDefault("playmode", "live"),
                "stream_type", info.getOrDefault("stream_type", 0L), "frmrate", info.getOrDefault("frmrate", 30L)));
        registerJson("API_PlaybackLiveSwitch", (b, s) -> {
            String sw = str(b, "switch");
            if (!"live".equals(sw) && !"playback".equals(sw)) {
                throw new CameraError(ERR_BAD_PARAM, "switch " + sw);
            }
            info.put("playmode", sw);
            return Json.obj();
        });
        registerJson("API_GetPlaybackList", (b, s) -> {
            List<Object> files = recordingList();
            return Json.obj("num", files.size(), "file", files);
        });
        registerJson("API_GetRearPlaybackList", (b, s) -> Json.obj("num", 0, "file", new ArrayList<Object>()));
        registerJson("API_GetEventList", (b, s) -> {
            List<Object> events = new ArrayList<Object>();
            for (MediaStore.Event e : store.events()) {
                events.add(eventInfo(e));
            }
            return Json.obj("event", events);
        });
        registerJson("API_GetRearEventList", (b, s) -> Json.obj("event", new ArrayList<Object>()));
        registerJson("API_DeleteEvent", (b, s) -> {
            int deleted = 0;
            for (Object name : list(b, "file")) {
                File f = store.find(String.valueOf(name));
                if (f != null && f.delete()) {
                    deleted++;
                }
            }
            if (deleted == 0) {
                throw new CameraError(ERR_NO_FILE, "no such file");
            }
            return Json.obj("num", deleted);
        });
        registerJson("API_GetVideoLockList", (b, s) -> {
            List<Object> files = new ArrayList<Object>();
            for (String name : lockedFiles) {
                files.add(Json.obj("filename", name));
            }
            return Json.obj("file", files);
        });
        registerJson("API_SetVideoLock", (b, s) -> {
            String name = str(b, "filename");
            if (store.find(name) == null) {
                throw new CameraError(ERR_NO_FILE, name);
            }
            if ("lock".equals(str(b, "switch"))) {
                lockedFiles.add(name);
            } else {
                lockedFiles.remove(name);
            }
            return Json.obj();
        });
        registerJson("API_RecordSwitch", (b, s) -> {
            boolean on = "on".equals(str(b, "record_status"));
            setRecording(on);
            pushEvent("MSG_RecordStatusChanged", Json.write(Json.obj("record_status", on ? "on" : "off")));
            return Json.obj();
        });
        registerJson("API_SetPreviewBitRate", (b, s) -> {
            info.put("preview_bitrate", num(b, "BitRate", 0));
            return Json.obj();
        });
        registerJson("API_GetClipRegion", (b, s) -> Json.obj("px", info.getOrDefault("clip_px", 0L),
                "py", info.getOrDefault("clip_py", 0L), "w", info.getOrDefault("clip_w", 1920L), "h", info.getOrDefault("clip_h", 1080L)));
        registerJson("API_SetClipRegion", (b, s) -> {
            info.put("clip_px", num(b, "px", 0));
            info.put("clip_py", num(b, "py", 0));
            info.put("clip_w", num(b, "w", 1920));
            info.put("clip_h", num(b, "h", 1080));
            return Json.obj();
        });
        registerJson("API_GetWifiCapacity", (b, s) -> Json.obj("wifi", "na"));
        registerJson("API_GetWifiNetworkInfo", (b, s) -> Json.obj("own", Json.obj("relationship", "na"),
                "other", new ArrayList<Object>()));
        // Without a rear camera the reply has no "state", which the app reads as nothing attached.
        registerJson("API_GetRearCamState", (b, s) -> rearAttached ? Json.obj("state", 1) : Json.obj());
        registerJson("API_GetRearCamBaseInfo", (b, s) -> {
            if (!rearAttached) {
                throw new CameraError(ERR_UNSUPPORTED, "no rear camera");
            }
            // The app names the rear lens after the camera's own address.
            return Json.obj("nickname", info.get("rear_nickname"), "model", info.get("rear_model"),
                    "version", info.get("rear_version"), "ordernum", "", "macaddr", info.get("bssid") + "_ddp_rear",
                    "uuid", info.get("rear_uuid"), "hbbitrate", 4096, "hsbitrate", 768, "mbbitrate", 2048,
                    "msbitrate", 512, "lbbitrate", 1024, "lsbitrate", 384, "rbbitrate", 4096, "rsbitrate", 768);
        });
        registerJson("API_GetCameraPreview", (b, s) -> Json.obj("cameraPreview", info.get("preview")));
        registerJson("API_GetTrackInfo", (b, s) -> Json.obj("avg_speed", info.get("avg_speed"),
                "total_time", info.get("total_time"), "total_mileage", info.get("total_mileage")));
        registerJson("API_GetModuleState", (b, s) -> Json.obj("gps", "on", "edog", "na",
                "4g", Integer.valueOf(1).equals(info.get("sim_plugged")) ? "on" : "off"));
        registerJson("API_GetTestDate", (b, s) -> Json.obj("date", info.get("test_date")));
        registerJson("API_GetSimState", (b, s) -> Json.obj("supportsimcard", 1, "plugstatus", info.get("sim_plugged"),
                "simccid", info.get("sim_ccid"), "state", info.get("sim_state"), "date", info.get("sim_date"),
                "assistantflag", info.get("sim_assistantflag"), "category", 1, "simnetwork", info.get("sim_network")));
        // The app sets the card's life state (a pause is the user stopping it: DEACTIVATED_NAME, 4).
        JsonCommand simState = (b, s) -> {
            if (str(b, "state").isEmpty()) {
                throw new CameraError(ERR_BAD_PARAM, "no state");
            }
            info.put("sim_state", str(b, "state"));
            info.put("sim_date", str(b, "date"));
            info.put("sim_assistantflag", num(b, "assistantflag", 0));
            return Json.obj();
        };
        registerJson("API_SetSimState", simState);
        registerJson("API_PauseSimState", simState);
        registerJson("API_Get4GCameraStatus", (b, s) -> Json.obj("camstatues", info.get("cam_status"), "mqttstatus", 1));
        // In KB, where the flow info is in MB.
        registerJson("API_GetNetDataInfo", (b, s) -> Json.obj("nettype", info.get("net_type"),
                "totalfreetraffic", mb("sim_free_total") * 1024, "usedfreetraffic", mb("sim_free_used") * 1024,
                "totaldirtraffic", mb("sim_dir_total") * 1024, "useddirtraffic", mb("sim_dir_used") * 1024));
        registerJson("API_GetSimFlowInfo", (b, s) -> {
            long total = mb("sim_free_total") + mb("sim_dir_total");
            long used = mb("sim_free_used") + mb("sim_dir_used");
            return Json.obj("totalFlow", total, "usedFlow", used, "remainFlow", Math.max(total - used, 0),
                    "usedMonth", (double) mb("sim_month_used"), "planStatus", used < total ? 2 : 3);
        });
        registerJson("API_GetGpsGsensorRefresh", (b, s) -> Json.obj("gpsrefresh", 1, "gsensorrefresh", 1));
        registerJson("API_GetParkingEventList", (b, s) -> Json.obj("event", new ArrayList<Object>(parkingEvents)));
        registerJson("API_ClearParkingEventList", (b, s) -> {
            parkingEvents.clear();
            return Json.obj();
        });
        registerJson("API_GetGpsStarAlmanac", (b, s) -> Json.obj("GpsStarAlmanac", "NA"));
        registerJson("API_GetTrackList", (b, s) -> {
            List<Object> files = new ArrayList<Object>();
            for (File f : store.tracks()) {
                files.add(Json.obj("name", f.getName(), "size", f.length()));
            }
            return Json.obj("file", files);
        });
        registerJson("API_ButtonMatch", (b, s) -> Json.obj("waittime", 30));
        registerJson("API_SetSuperDownload", (b, s) -> {
            info.put("super_download", str(b, "switch"));
            return Json.obj();
        });
        registerJson("API_GetRouterAuth", (b, s) -> Json.obj("isauth_valid", info.containsKey("router_ssid") ? 1 : 0));
        registerJson("API_SetRouterAuth", (b, s) -> {
            info.put("router_ssid", str(b, "name"));
            info.put("router_password", str(b, "passwd"));
            pushEvent("MSG_SetRouterAuth", "{\"ret\":0}");
            return Json.obj();
        });
        registerJson("API_GetS3Auth", (b, s) -> Json.obj("bucket", info.getOrDefault("s3_bucket", ""),
                "access_key", info.getOrDefault("s3_access_key", ""), "secret_access_key", info.getOrDefault("s3_secret", ""),
                "sync_time", info.getOrDefault("s3_sync_time", "0"), "time_zone", info.getOrDefault("s3_time_zone", 0L),
                "time_zone_id", info.getOrDefault("s3_time_zone_id", "")));
        registerJson("API_SetS3Auth", (b, s) -> {
            info.put("s3_bucket", str(b, "bucket"));
            info.put("s3_access_key", str(b, "access_key"));
            info.put("s3_secret", str(b, "secret_access_key"));
            info.put("s3_sync_time", str(b, "sync_time"));
            info.put("s3_time_zone", num(b, "time_zone", 0));
            info.put("s3_time_zone_id", str(b, "time_zone_id"));
            return Json.obj();
        });
        registerJson("API_FormatSDCard", (b, s) -> {
            pushEvent("MSG_MMCWarning", "{\"error\":7}");
            for (File f : store.mediaFiles()) {
                f.delete();
            }
            lockedFiles.clear();
            pushEvent("MSG_MMCWarning", "{\"error\":5}");
            return Json.obj();
        });
        registerJson("API_FormatSecondSDCard", (b, s) -> {
            for (File f : secondCardFiles()) {
                f.delete();
            }
            return Json.obj();
        });
        registerJson("API_GetFirstStorageFileList", (b, s) -> Json.obj("file", recordingList()));
        registerJson("API_CopyFileToSecondStorage", (b, s) -> {
            List<File> files = new ArrayList<File>();
            long size = 0;
            for (Object name : list(b, "file")) {
                File f = store.find(String.valueOf(name));
                if (f == null) {
                    throw new CameraError(ERR_NO_FILE, String.valueOf(name));
                }
                files.add(f);
                size += f.length() / 1024 + 1;
            }
            secondCardFiles(); // refused without the card
            if (files.isEmpty() || copyStatus == 1 || size > secondCardSpareKb()) {
                throw new CameraError(ERR_BAD_PARAM, "no files, a copy running or no room");
            }
            copyFiles(files);
            return Json.obj();
        });
        registerJson("API_GetCopyFileStatus", (b, s) -> copyInfo());
        registerJson("API_Reboot", (b, s) -> {
            reboot();
            return Json.obj();
        });
        registerJson("API_RebootWifi", (b, s) -> {
            reboot();
            return Json.obj();
        });
        registerJson("API_ResetFactory", (b, s) -> {
            resetSettings();
            return Json.obj();
        });
        registerJson("API_SetUpdateMd5", (b, s) -> {
            announcedMd5.put(str(b, "filename"), str(b, "md5"));
            return Json.obj();
        });
        registerJson("API_SetUpdatePartMd5", (b, s) -> {
            announcedMd5.put(str(b, "filename"), str(b, "md5"));
            return Json.obj();
        });
        registerJson("API_StartUpdate", (b, s) -> {
            for (Map.Entry<String, String> e : announcedMd5.entrySet()) {
                File fw = new File(new File(store.folder, MediaStore.FIRMWARE_DIR), e.getKey());
                if (fw.isFile() && md5Hex(readFile(fw)).equalsIgnoreCase(e.getValue())) {
                    return Json.obj("filename", e.getKey());
                }
            }
            throw new CameraError(ERR_NO_FILE, "no verified firmware uploaded");
        });
    }

    /** A data figure of the SIM card, MB. */
    private long mb(String key) {
        return ((Number) info.get(key)).longValue();
    }

    /** The recordings as the playback and first-storage lists report them. */
    private List<Object> recordingList() {
        List<Object> files = new ArrayList<Object>();
        for (MediaStore.Recording r : store.recordings()) {
            files.add(Json.obj("name", r.name, "starttime", String.valueOf(r.start),
                    "endtime", String.valueOf(r.start + r.duration), "matchval", r.small != null ? 3 : 1,
                    "size", r.file.length() / 1024));
        }
        return files;
    }

    /** The second card's files; refused without the card. */
    private List<File> secondCardFiles() throws CameraError {
        if (!secondCard) {
            throw new CameraError(ERR_NO_FILE, "no second card");
        }
        File[] files = new File(store.folder, MediaStore.SECOND_CARD_DIR).listFiles();
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    /** Room left on the second card, KB (0 without one). */
    private long secondCardSpareKb() throws CameraError {
        if (!secondCard) {
            return 0;
        }
        long used = 0;
        for (File f : secondCardFiles()) {
            used += f.length() / 1024 + 1;
        }
        return SD2_CAPACITY_KB - used;
    }

    /** Copies the files to the second card one by one (about COPY_MS each), telling the progress. */
    private void copyFiles(final List<File> files) {
        copyStatus = 1;
        copyDone = 0;
        copyTotal = files.size();
        Thread t = new Thread(() -> {
            try {
                for (File f : files) {
                    Thread.sleep(COPY_MS);
                    Files.copy(f.toPath(), new File(new File(store.folder, MediaStore.SECOND_CARD_DIR), f.getName()).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    copyDone++;
                    if (copyDone < copyTotal) {
                        pushEvent("MSG_CopyFileStatus", Json.write(copyInfo()));
                    }
                }
                copyStatus = 0;
            } catch (IOException | InterruptedException e) {
                log("copy to the second card failed: " + e);
                copyStatus = 2;
            }
            pushEvent("MSG_CopyFileStatus", Json.write(copyInfo()));
        }, "standin-copy");
        t.setDaemon(true);
        t.start();
    }

    private Map<String, Object> copyInfo() {
        return Json.obj("status", copyStatus, "success_num", copyDone, "total_num", copyTotal);
    }

    /** One event as the event list and MSG_EventOccured report it. */
    private static Map<String, Object> eventInfo(MediaStore.Event e) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("imgname", e.image == null ? "" : e.image.getName());
        o.put("imgsize", e.image == null ? 0 : e.image.length());
        o.put("svideoname", e.small == null ? "" : e.small.getName());
        o.put("sstarttime", e.start);
        o.put("sendtime", e.start + e.duration);
        o.put("svideosize", e.small == null ? 0 : e.small.length());
        o.put("bvideoname", e.big == null ? "" : e.big.getName());
        o.put("bstarttime", e.start);
        o.put("bendtime", e.start + e.duration);
        o.put("bvideosize", e.big == null ? 0 : e.big.length());
        return o;
    }

    private void reboot() {
        for (MailStream s : mailStreams) {
            s.close();
        }
        sessions.clear();
        loggedIn.clear();
    }

    private long runSeconds() {
        return (System.currentTimeMillis() - bootTime) / 1000;
    }

    private void handleJson(HttpExchange ex, String cmd) throws IOException {
        String bodyText = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        String session = cookie(ex.getRequestHeaders(), "SessionID");
        if (MAIL_CMD.equals(cmd)) {
            openMailStream(ex, session);
            return;
        }
        int errcode = 0;
        Object data = Json.obj();
        JsonCommand command = cmd == null ? null : jsonCommands.get(cmd);
        try {
            if (command == null) {
                throw new CameraError(ERR_UNSUPPORTED, "unknown command " + cmd);
            }
            if (!openCommands.contains(cmd) && (session == null || !sessions.contains(session))) {
                throw new CameraError(ERR_NO_SESSION, "no session");
            }
            Map<String, Object> body;
            if (bodyText.startsWith("{")) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> parsed = (Map<String, Object>) Json.parse(bodyText);
                    body = parsed;
                } catch (IllegalArgumentException e) {
                    throw new CameraError(ERR_BAD_PARAM, e.getMessage());
                }
            } else {
                body = Json.obj("text", bodyText);
            }
            data = command.handle(body, session);
        } catch (CameraError e) {
            errcode = e.code;
            log(cmd + " refused: " + e.getMessage());
        } catch (RuntimeException e) {
            errcode = ERR_BAD_PARAM;
            log(cmd + " bad request: " + e);
        }
        String reply = Json.write(Json.obj("errcode", errcode, "data", data));
        log(cmd + " " + bodyText + " -> " + reply);
        send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void openMailStream(HttpExchange ex, String session) throws IOException {
        if (session == null || !sessions.contains(session)) {
            send(ex, 403, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        MailStream stream = new MailStream(ex, session);
        mailStreams.add(stream);
        // The GPS module (on, see API_GetModuleState) tells a new listener its state: searching, as indoors.
        stream.send(Json.write(Json.obj("msgid", "MSG_GpsState", "info", Json.obj("state", 1, "satellites", 0))) + "\n");
        log("mail connection opened (" + mailStreams.size() + ")");
        stream.awaitClose();
        mailStreams.remove(stream);
        log("mail connection closed (" + mailStreams.size() + ")");
    }

    /** One open long connection. */
    private static final class MailStream {
        private final HttpExchange ex;
        private final String session;
        private final CountDownLatch closed = new CountDownLatch(1);

        MailStream(HttpExchange ex, String session) {
            this.ex = ex;
            this.session = session;
        }

        synchronized void send(String line) {
            try {
                OutputStream out = ex.getResponseBody();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            ex.close();
            closed.countDown();
        }

        void awaitClose() {
            try {
                closed.await();
            } catch (InterruptedException e) {
                ex.close();
            }
        }
    }

    // ====================================================================== "/?" family

    private void registerNvtCommands() {
        for (int code : new int[] {1002, 2002, 2003, 2004, 2006, 2007, 2008, 2010, 2011, 2012, 3009, 3001}) {
            registerNvt(code, (c, par, str) -> {
                if (par == null || !par.matches("-?[0-9]+")) {
                    throw new CameraError(NVT_ERR_FAIL, "par " + par);
                }
                nvtSettings.put(c, par);
                return nvtReply(c, 0, "");
            });
        }
        registerNvt(3016, (c, par, str) -> nvtReply(c, 0, ""));
        registerNvt(3012, (c, par, str) -> nvtReply(c, 0, "<String>" + info.get("version") + "</String>"));
        registerNvt(3005, (c, par, str) -> {
            if (str == null || !str.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                throw new CameraError(NVT_ERR_FAIL, "date " + str);
            }
            info.put("date", str);
            return nvtReply(c, 0, "");
        });
        registerNvt(3006, (c, par, str) -> {
            if (str == null || !str.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}")) {
                throw new CameraError(NVT_ERR_FAIL, "time " + str);
            }
            info.put("time", str);
            return nvtReply(c, 0, "");
        });
        registerNvt(3014, (c, par, str) -> {
            StringBuilder items = new StringBuilder();
            for (Map.Entry<Integer, String> e : nvtSettings.entrySet()) {
                items.append("<Item><Cmd>").append(e.getKey()).append("</Cmd><Value>").append(e.getValue()).append("</Value></Item>");
            }
            return nvtReply(c, 0, items.toString());
        });
        registerNvt(3017, (c, par, str) -> nvtReply(c, 0, "<Value>" + (SD_CAPACITY_KB * 1024 - store.usedBytes()) + "</Value>"));
        registerNvt(2016, (c, par, str) -> nvtReply(c, 0,
                "<Value>" + (isRecording() ? (System.currentTimeMillis() - recordStart) / 1000 + 1 : 0) + "</Value>"));
        registerNvt(2001, (c, par, str) -> {
            setRecording("1".equals(par));
            return nvtReply(c, 0, "");
        });
        registerNvt(2015, (c, par, str) -> {
            info.put("liveview", par);
            return nvtReply(c, 0, "");
        });
        registerNvt(3003, (c, par, str) -> {
            info.put("ssid", str);
            return nvtReply(c, 0, "");
        });
        registerNvt(3004, (c, par, str) -> {
            info.put("wifi_password", str);
            return nvtReply(c, 0, "");
        });
        registerNvt(3010, (c, par, str) -> {
            for (File f : store.mediaFiles()) {
                f.delete();
            }
            return nvtReply(c, 0, "");
        });
        registerNvt(3011, (c, par, str) -> {
            resetSettings();
            return nvtReply(c, 0, "");
        });
        registerNvt(3018, (c, par, str) -> nvtReply(c, 0, ""));
        registerNvt(3019, (c, par, str) -> nvtReply(c, 0, "<Value>0</Value>"));
        registerNvt(3024, (c, par, str) -> nvtReply(c, 0, "<Value>1</Value>"));
        registerNvt(3026, (c, par, str) -> nvtReply(c, 0, "<String>A:\\FW96658A.bin</String>"));
        registerNvt(3013, (c, par, str) -> {
            if (!new File(new File(store.folder, MediaStore.FIRMWARE_DIR), "FW96658A.bin").isFile()) {
                throw new CameraError(NVT_ERR_FAIL, "no firmware uploaded");
            }
            return nvtReply(c, 0, "");
        });
        registerNvt(1001, (c, par, str) -> {
            String name = "A_" + MediaStore.localStamp().format(new Date()) + ".JPG";
            try {
                store.takeSnapshot(name);
            } catch (IOException e) {
                throw new CameraError(NVT_ERR_FAIL, e.toString());
            }
            return nvtReply(c, 0, "<File><NAME>" + name + "</NAME><FPATH>A:\\CARDV\\PHOTO\\" + name + "</FPATH></File>");
        });
        registerNvt(3015, (c, par, str) -> {
            SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
            for (File f : store.mediaFiles()) {
                boolean video = f.getName().toUpperCase().endsWith(".MP4");
                sb.append("<ALLFile><File><NAME>").append(f.getName()).append("</NAME><FPATH>A:\\CARDV\\")
                        .append(video ? "MOVIE" : "PHOTO").append('\\').append(f.getName()).append("</FPATH><SIZE>")
                        .append(f.length()).append("</SIZE><TIMECODE>").append(f.lastModified() / 1000)
                        .append("</TIMECODE><TIME>").append(time.format(new Date(fileTime(f) * 1000)))
                        .append("</TIME><ATTR>32</ATTR></File></ALLFile>\n");
            }
            return sb.append("</LIST>\n").toString();
        });
        registerNvt(4003, (c, par, str) -> {
            File f = str == null ? null : store.find(str.replace('\\', '/').replaceFirst("^[A-Za-z]:/", ""));
            if (f == null || !f.delete()) {
                throw new CameraError(NVT_ERR_FAIL, "no file " + str);
            }
            return nvtReply(c, 0, "");
        });
    }

    /** The time a media file stands for: its name's stamp, else its modification time. */
    private long fileTime(File f) {
        Matcher m = java.util.regex.Pattern.compile("([0-9]{14})").matcher(f.getName());
        if (m.find()) {
            try {
                return MediaStore.localStamp().parse(m.group(1)).getTime() / 1000;
            } catch (java.text.ParseException e) {
                log("bad stamp in " + f.getName());
            }
        }
        return f.lastModified() / 1000;
    }

    static String nvtReply(int code, int status, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + code + "</Cmd>\n<Status>" + status
                + "</Status>\n" + inner + "</Function>\n";
    }

    private void handleNvt(HttpExchange ex, Map<String, String> q) throws IOException {
        int code;
        try {
            code = Integer.parseInt(q.get("cmd"));
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "bad cmd".getBytes(StandardCharsets.UTF_8));
            return;
        }
        NvtCommand command = nvtCommands.get(code);
        String reply;
        try {
            if (command == null) {
                throw new CameraError(NVT_ERR_UNSUPPORTED, "unknown command " + code);
            }
            reply = command.handle(code, q.get("par"), q.get("str"));
        } catch (CameraError e) {
            log(code + " refused: " + e.getMessage());
            reply = nvtReply(code, e.code, "");
        }
        log("/?" + q + " -> " + reply.replace("\n", ""));
        send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ====================================================================== files

    private void handleFile(HttpExchange ex, String path) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (name.isEmpty() || name.endsWith("/")) {
            File dir = new File(store.folder, name);
            if (!dir.isDirectory()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder html = new StringBuilder("<html><body>\n");
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    String link = f.getName() + (f.isDirectory() ? "/" : "");
                    html.append("<a href=\"").append(link).append("\">").append(link).append("</a><br>\n");
                }
            }
            send(ex, 200, "text/html", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = store.find(name);
        String last = name.substring(name.lastIndexOf('/') + 1);
        if (f == null) {
            Matcher tar = MediaStore.THUMB_TAR.matcher(last);
            Matcher one = MediaStore.THUMB_ONE.matcher(last);
            if (tar.matches()) {
                MediaStore.Recording r = store.recordingAtGmt(tar.group(1));
                if (r != null && tar.group(2) == null) {
                    sendRange(ex, "application/x-tar", store.thumbTar(r));
                    return;
                }
            } else if (one.matches()) {
                for (MediaStore.Recording r : store.recordings()) {
                    if (r.name.substring(0, r.name.lastIndexOf('.')).equals(one.group(1))) {
                        sendRange(ex, "image/jpeg", MediaStore.jpeg(320, 180, (int) r.start));
                        return;
                    }
                }
            } else if (MediaStore.SNAPSHOT.matcher(last).matches()) {
                f = store.takeSnapshot(last);
            } else if (MediaStore.CLIP.matcher(last).matches()) {
                Matcher clip = MediaStore.CLIP.matcher(last);
                clip.matches();
                byte[] data = store.clip(clip.group(1), Integer.parseInt(clip.group(2)), clip.group(3) != null);
                if (data != null) {
                    sendRange(ex, "video/mp4", data);
                    return;
                }
            }
        }
        if (f == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = f.getName().toLowerCase();
        String type = lower.endsWith(".jpg") ? "image/jpeg" : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".log") ? "text/plain" : "application/octet-stream";
        sendRange(ex, type, Files.readAllBytes(f.toPath()));
    }

    /** Sends data, or the part a Range header asks for. */
    private void sendRange(HttpExchange ex, String type, byte[] data) throws IOException {
        long len = data.length;
        long start = 0;
        long end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            if (se[0].trim().length() > 0) {
                start = Long.parseLong(se[0].trim());
                if (se.length > 1 && se[1].trim().length() > 0) {
                    end = Math.min(end, Long.parseLong(se[1].trim()));
                }
            } else if (se.length > 1 && se[1].trim().length() > 0) {
                start = Math.max(0, len - Long.parseLong(se[1].trim()));
            }
            partial = true;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        if (start > end) {
            h.set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        if (partial) {
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        byte[] body = Arrays.copyOfRange(data, (int) start, (int) end + 1);
        int rate = transferRate;
        if (rate <= 0 || body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            send(ex, partial ? 206 : 200, type, body);
            return;
        }
        // Paced: a chunk every tenth of a second; a client that hangs up ends the transfer.
        h.set("Content-Type", type);
        ex.sendResponseHeaders(partial ? 206 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        int chunk = Math.max(1, rate / 10);
        for (int off = 0; off < body.length; off += chunk) {
            out.write(body, off, Math.min(chunk, body.length - off));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException("transfer interrupted", e);
            }
        }
        out.close();
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type.indexOf("boundary=");
        byte[] body = readAll(ex.getRequestBody());
        if (b < 0) {
            send(ex, 400, "text/plain", "no boundary".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int partStart = text.indexOf(boundary);
        int headEnd = partStart < 0 ? -1 : text.indexOf("\r\n\r\n", partStart);
        int dataEnd = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd);
        Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : text.substring(partStart, headEnd));
        if (dataEnd < 0 || !fn.find() || fn.group(1).isEmpty()) {
            send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fileName = new File(fn.group(1)).getName();
        byte[] data = Arrays.copyOfRange(body, headEnd + 4, dataEnd);
        String md5 = md5Hex(data);
        String expected = announcedMd5.get(fileName);
        if (expected != null && !expected.equalsIgnoreCase(md5)) {
            log("upload " + fileName + " md5 " + md5 + " does not match " + expected);
            send(ex, 400, "text/plain", ("md5 mismatch: " + md5).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = new File(store.folder, MediaStore.FIRMWARE_DIR);
        dir.mkdirs();
        MediaStore.writeFile(new File(dir, fileName), data);
        log("upload " + fileName + " " + data.length + " bytes, md5 " + md5);
        String reply = Json.write(Json.obj("errcode", 0, "data",
                Json.obj("filename", fileName, "size", data.length, "md5", md5)));
        send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ====================================================================== plumbing

    private void handle(HttpExchange ex) {
        try {
            if (silent) {
                // A camera that does not answer: hold the request until it is no longer silent.
                while (silent && server != null) {
                    Thread.sleep(100);
                }
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("/vcam/cmd.cgi".equals(path)) {
                handleJson(ex, q.get("cmd"));
            } else if ("/".equals(path) && "1".equals(q.get("custom"))) {
                handleNvt(ex, q);
            } else if ("POST".equals(method) && type != null && type.startsWith("multipart/form-data")) {
                handleUpload(ex);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                handleFile(ex, path);
            } else {
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The client went away.
            log("request ended: " + e);
        } catch (Exception e) {
            log("request failed: " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException io) {
                log("reply failed: " + io);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readFile(File f) throws CameraError {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new CameraError(ERR_NO_FILE, e.toString());
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.put(k, v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static String cookie(Headers headers, String name) {
        List<String> values = headers.get("Cookie");
        if (values == null) {
            return null;
        }
        for (String v : values) {
            for (String part : v.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String str(Map<String, Object> b, String key) {
        Object v = b.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static long num(Map<String, Object> b, String key, long dft) {
        Object v = b.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? dft : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return dft;
        }
    }

    /** A plain text body (the setters that send a bare value). */
    private static String text(Map<String, Object> b) throws CameraError {
        String t = str(b, "text");
        if (t.isEmpty()) {
            throw new CameraError(ERR_BAD_PARAM, "empty value");
        }
        return t;
    }

    private static List<Object> list(Map<String, Object> b, String key) throws CameraError {
        Object v = b.get(key);
        if (v == null) {
            return new ArrayList<Object>();
        }
        if (!(v instanceof List)) {
            throw new CameraError(ERR_BAD_PARAM, key + " is not a list");
        }
        @SuppressWarnings("unchecked")
        List<Object> l = (List<Object>) v;
        return l;
    }

    void log(String msg) {
        if (verbose) {
            System.out.println("[camera] " + msg);
        }
    }
}
