/*
 * Stand-in, not the maker's code: the maker's web server (account, update, feedback, 4G SIM and
 * remote video, reports, boot screen, statistics, cloud upload tokens, the on-road stories) as a small HTTP server on
 * loopback. Plain JDK (com.sun.net.httpserver); JSON written by hand (Json). It keeps everything in
 * memory and answers the requests that ServerApiPre/ServerApiV1/ServerApiV2 and their callers send,
 * in the form the app's parsers read.
 *
 * Point the app at it with the system property standin.server.url=http://127.0.0.1:PORT (read by
 * ServerApiPre.init). Upload tokens name the object store given to setStoreUrl (or the system
 * property standin.store.url).
 *
 * The ETC trade-failure log service (/login, /device/v1/errorLogs) answers here too.
 *
 * Run alone: java standin.server.StandinServer [port] [loginName:password ...]
 */
package standin.server;

import standin.Json;
import standin.LoopbackHttp;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Answers HTTP on loopback from memory: handle sends paths holding /api/v1/ to api (or to
 * logUpload for feedback/log/upload), /api/v2/ to statistic, /files/ to serveFile with Range and
 * HEAD support, and /login and /device/v1/errorLogs to etcLogService; other paths get 404, and a
 * thrown exception gets a 500 JSON reply. The public set-up methods fill the concurrent maps and
 * lists that the handlers read and change, and several of them also store bytes in files so that
 * replies can link them under getUrl()/files/. A user/logon reply carries a SESSION cookie, which
 * session maps back to the account on later requests. Account, story, feedback and message ids all
 * come from the one ids counter, so they never collide.
 */
public class StandinServer extends LoopbackHttp<StandinServer> {

    /** Error numbers the server answers with (HTTP code != 200, body {"errno":N,"msg":...}). */
    public static final int ERR_NOT_LOGON = 401;
    public static final int ERR_WRONG_PASSWORD = 1001;
    public static final int ERR_NO_ACCOUNT = 1002;
    public static final int ERR_BAD_REQUEST = 400;
    public static final int ERR_NOT_FOUND = 404;
    public static final int ERR_DEV_AUTHORITY_BY_OTHER = 629143;

    /** A user account the server keeps. Fields are public so a test can set up the profile. */
    public static class Account {
        public long id;
        public String loginName;
        public String password;
        public String nickName;
        public String des = "";
        public String coverPath = "";
        public String serverUserId;
        public String cloudName;
        public String cloudPassword;
        public int loginDays;
        public int totalPoints;
        public int curWeekPoints;
        public int curWeekSort;
        public int role;
        public String lockTime = "";
        public long shareTimeSpan;
        public int fans;
        public int follows;
        public int gold;
        public int coupon;
        public final List<Map<String, Object>> cars = new CopyOnWriteArrayList<Map<String, Object>>();
        public final Map<String, List<String>> devAlarmInfos = new ConcurrentHashMap<String, List<String>>();
        /** drive totals for the friends' ranking (track/rank): metres and seconds */
        public double mileage;
        public long driveTime;
        /** messages about its stories (likes), for the on-road plaza's message area */
        public final List<Map<String, Object>> fragMsgs = new CopyOnWriteArrayList<Map<String, Object>>();

        Map<String, Object> toJson() {
            return Json.obj("id", id, "loginName", loginName, "nickName", nickName, "des", des, "coverPath",
                    coverPath, "serverUserId", serverUserId, "cloudName", cloudName, "cloudPassword", cloudPassword,
                    "loginDays", loginDays, "points", totalPoints, "role", role, "lockTime", lockTime,
                    "shareTimeSpan", shareTimeSpan);
        }

        Map<String, Object> brief() {
            return Json.obj("id", id, "loginName", loginName, "nickName", nickName, "coverPath", coverPath);
        }
    }

    /** An update entry: app or firmware of one model. */
    public static class UpdateEntry {
        public String model;
        public String version;
        public String fileName;
        public byte[] content;
        /** md5 announced in the check reply; the file's own md5 unless set otherwise */
        public String md5;
        public String partVersion = "";
        public String partFileName;
        public byte[] partContent;
        public String partMd5 = "";
        public int suggest;
        public String desc = "";
        public String descEn = "";
    }

    /** A 4G SIM card. Flows in MB. */
    public static class Sim {
        public String iccid;
        public String state = "ACTIVATED_NAME";
        public int assistantflag;
        public int category = 1;
        public long date = System.currentTimeMillis() / 1000;
        public double totalFlow;
        public double usedFlow;
        public double usedMonth;
        public double alarmThreshold;
        public int planStatus = 1;
        public final List<Map<String, Object>> curMonthPlans = new CopyOnWriteArrayList<Map<String, Object>>();
        public final List<Map<String, Object>> historyPlans = new CopyOnWriteArrayList<Map<String, Object>>();
    }

    /** A remote (4G) camera as the video cloud sees it. */
    public static class VodDev {
        public String devUuid;
        public String cid;
        /** 0 offline, 1 online, 2 asleep, 3 live */
        public int status;
        public boolean isPublic;
        public boolean isShared;
        public int watched;
        public long shareUsed;
        public long shareSpare;
        public String authUserId = "";
        public String authNickName = "";
        public final List<Map<String, Object>> events = new CopyOnWriteArrayList<Map<String, Object>>();
        public final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    }

    private volatile String storeUrl = System.getProperty("standin.store.url", "");
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    private final Map<String, UpdateEntry> updates = new ConcurrentHashMap<String, UpdateEntry>();
    /** served files: name -> bytes */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Boolean> brokenFiles = new ConcurrentHashMap<String, Boolean>();
    private final List<Map<String, Object>> feedbacks = new CopyOnWriteArrayList<Map<String, Object>>();
    /** ETC trade-failure logs sent to the log service (/login, /device/v1/errorLogs), and its tokens. */
    private final List<Map<String, Object>> etcErrorLogs = new CopyOnWriteArrayList<Map<String, Object>>();
    private final Set<String> etcTokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> feedbackMsgs = new CopyOnWriteArrayList<Map<String, Object>>();
    private final List<byte[]> uploadedLogs = new CopyOnWriteArrayList<byte[]>();
    private final Map<String, Sim> sims = new ConcurrentHashMap<String, Sim>();
    private final Map<String, VodDev> vodDevs = new ConcurrentHashMap<String, VodDev>();
    private final Map<String, String> cloudTokens = new ConcurrentHashMap<String, String>();
    private final List<Map<String, Object>> callResponses = new CopyOnWriteArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> bootScreens = new CopyOnWriteArrayList<Map<String, Object>>();
    private final List<Object> subtitles = new CopyOnWriteArrayList<Object>();
    /** Told of each live share the app starts (true) or stops on a device (its uuid), as the cloud tells the camera. */
    private volatile BiConsumer<String, Boolean> liveControl = (uuid, on) -> { };
    private final List<Map<String, Object>> carBrands = new CopyOnWriteArrayList<Map<String, Object>>();
    private final Map<String, List<Map<String, Object>>> citys = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private final Map<String, Integer> phoneAbility = new ConcurrentHashMap<String, Integer>();
    private final List<Map<String, Object>> statistics = new CopyOnWriteArrayList<Map<String, Object>>();
    private final List<Long> deletedFrags = new CopyOnWriteArrayList<Long>();
    /** The on-road plaza: categories and stories (the app's field names; "_" keys stay here). */
    private final List<Map<String, Object>> categories = new CopyOnWriteArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> stories = new CopyOnWriteArrayList<Map<String, Object>>();
    /** account id -> ids of the accounts it follows */
    private final Map<Long, Set<Long>> followings = new ConcurrentHashMap<Long, Set<Long>>();

    /** @param port a loopback port, or 0 for any free one */
    public StandinServer(int port) {
        super(port);
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /************************************* set-up for tests ***************************************/

    public Account addAccount(String loginName, String password, String nickName) {
        Account a = new Account();
        a.id = ids.incrementAndGet();
        a.loginName = loginName;
        a.password = password;
        a.nickName = nickName;
        a.serverUserId = "u" + a.id;
        a.cloudName = "cloud_" + loginName;
        a.cloudPassword = token(8);
        accounts.put(loginName, a);
        return a;
    }

    public Account getAccount(String loginName) {
        return accounts.get(loginName);
    }

    /** Offers an update of model to version; the file is served at /files/fw/fileName. */
    public UpdateEntry addUpdate(String model, String version, String fileName, byte[] content) {
        UpdateEntry e = new UpdateEntry();
        e.model = model;
        e.version = version;
        e.fileName = fileName;
        e.content = content;
        e.md5 = md5Hex(content);
        files.put("fw/" + fileName, content);
        updates.put(model.toLowerCase(Locale.US), e);
        return e;
    }

    /** Adds an incremental (small) package to an update entry. */
    public void addPartUpdate(UpdateEntry e, String partVersion, String fileName, byte[] content) {
        e.partVersion = partVersion;
        e.partFileName = fileName;
        e.partContent = content;
        e.partMd5 = md5Hex(content);
        files.put("fw/" + fileName, content);
    }

    /** Makes downloads of /files/NAME break off after the first bytes (or work again). */
    public void setFileBroken(String name, boolean broken) {
        if (broken) {
            brokenFiles.put(name, Boolean.TRUE);
        } else {
            brokenFiles.remove(name);
        }
    }

    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    public byte[] getFile(String name) {
        return files.get(name);
    }

    public List<Map<String, Object>> getFeedbacks() {
        return Collections.unmodifiableList(feedbacks);
    }

    /** The ETC trade-failure logs received, oldest first. */
    public List<Map<String, Object>> getEtcErrorLogs() {
        return Collections.unmodifiableList(etcErrorLogs);
    }

    public List<Map<String, Object>> getFeedbackMsgs() {
        return Collections.unmodifiableList(feedbackMsgs);
    }

    public List<byte[]> getUploadedLogs() {
        return Collections.unmodifiableList(uploadedLogs);
    }

    /** The support side answers a feedback theme; the message is new for the theme's author. */
    public Map<String, Object> replyFeedback(long feedbackId, String text) {
        Map<String, Object> fb = findById(feedbacks, feedbackId);
        if (fb == null) {
            throw new IllegalArgumentException("no feedback " + feedbackId);
        }
        Map<String, Object> msg = Json.obj("id", ids.incrementAndGet(), "feedbackId", feedbackId, "msg", text,
                "commitDate", System.currentTimeMillis(), "isNew", true,
                "user", Json.obj("id", 0L, "loginName", "support", "nickName", "support", "coverPath", ""),
                "replyToUser", fb.get("user"));
        feedbackMsgs.add(msg);
        return msg;
    }

    public Sim addSim(String iccid) {
        Sim s = new Sim();
        s.iccid = iccid;
        sims.put(iccid, s);
        return s;
    }

    public Sim getSim(String iccid) {
        return sims.get(iccid);
    }

    /**
     * A bought rate plan of a SIM card: type 0 gift, 1 main, 2 add-on, 3 activation; flow in MB,
     * price in yuan; dates in ms.
     */
    public Map<String, Object> addBoughtPlan(String iccid, boolean curMonth, long planId, String name, int type,
                                             double flowMb, double price, long startDate, long endDate) {
        Sim s = sims.get(iccid);
        if (s == null) {
            throw new IllegalArgumentException("no sim " + iccid);
        }
        Map<String, Object> plan = Json.obj("ratePlanId", planId, "ratePlanName", name, "ratePlanType", type,
                "ratePlanFlow", String.valueOf(flowMb), "ratePlanPrice", price, "ratePlanDiscount", price);
        Map<String, Object> bought = Json.obj("orderId", "order" + ids.incrementAndGet(), "iccid", iccid, "buyDate",
                System.currentTimeMillis(), "startDate", startDate, "endDate", endDate, "ratePlan", plan);
        (curMonth ? s.curMonthPlans : s.historyPlans).add(bought);
        return bought;
    }

    public VodDev addVodDev(String devUuid, String cid, int status) {
        VodDev d = new VodDev();
        d.devUuid = devUuid;
        d.cid = cid;
        d.status = status;
        vodDevs.put(devUuid, d);
        return d;
    }

    public void setLiveControl(BiConsumer<String, Boolean> liveControl) {
        this.liveControl = liveControl;
    }

    public VodDev getVodDev(String devUuid) {
        return vodDevs.get(devUuid);
    }

    public List<Map<String, Object>> getCallResponses() {
        return Collections.unmodifiableList(callResponses);
    }

    /** A boot screen picture shown between startTime and endTime (ms); served at /files/boot/NAME. */
    public Map<String, Object> addBootScreen(String name, byte[] image, long startTime, long endTime, String link,
                                             int durationSec) {
        files.put("boot/" + name, image);
        Map<String, Object> b = Json.obj("id", ids.incrementAndGet(), "name", name, "startTime", startTime,
                "endTime", endTime, "link", link, "duration", durationSec);
        bootScreens.add(b);
        return b;
    }

    /** A suggested photo caption, in Chinese and English; served a page at a time. */
    public void addSubtitle(String cn, String en) {
        subtitles.add(Json.obj("cn", cn, "en", en));
    }

    /** A car brand with its series names; a logo, when given, is served at /files/logo/ID.png. */
    public Map<String, Object> addCarBrand(String name, String preName, byte[] logo, String... series) {
        long id = ids.incrementAndGet();
        List<Object> s = new ArrayList<Object>();
        for (String n : series) {
            s.add(Json.obj("id", ids.incrementAndGet(), "name", n));
        }
        if (logo != null) {
            files.put("logo/" + id + ".png", logo);
        }
        Map<String, Object> b = Json.obj("id", id, "name", name, "preName", preName, "logo", logo != null, "series", s);
        carBrands.add(b);
        return b;
    }

    public void addCity(String province, String cityname, String citycode, int engineno, int classno) {
        citys.computeIfAbsent(province, k -> new CopyOnWriteArrayList<Map<String, Object>>())
                .add(Json.obj("cityname", cityname, "citycode", citycode, "engineno", engineno, "classno", classno));
    }

    public void setPhoneAbility(String phoneModel, String phoneSystem, int hardDecodeLevel) {
        phoneAbility.put(phoneModel + "|" + phoneSystem, hardDecodeLevel);
    }

    public List<Map<String, Object>> getStatistics() {
        return Collections.unmodifiableList(statistics);
    }

    public List<Long> getDeletedFrags() {
        return Collections.unmodifiableList(deletedFrags);
    }

    /** A category of the on-road plaza; type 1 is the banner's. */
    public Map<String, Object> addCategory(int type, String title, String des, int sortIndex) {
        Map<String, Object> c = Json.obj("type", type, "title", title, "des", des, "sortIndex", sortIndex);
        categories.add(c);
        return c;
    }

    /**
     * A story of author in a category (top: shown in the category's head on the plaza). Each
     * picture is served at /files/frag/ID_N.jpg; contentType 1 (video) takes the first as cover.
     * storyShowType 2 is a travel note.
     */
    public Map<String, Object> addStory(int categoryType, boolean top, Account author, String title, int contentType,
                                        int storyShowType, byte[]... pictures) {
        long id = ids.incrementAndGet();
        List<Object> res = new ArrayList<Object>();
        for (int i = 0; i < pictures.length; i++) {
            files.put("frag/" + id + "_" + i + ".jpg", pictures[i]);
            res.add(Json.obj("id", ids.incrementAndGet(), "type", 1, "name", id + "_" + i + ".jpg",
                    "remotePath", getUrl() + "/files/frag/" + id + "_" + i + ".jpg"));
        }
        Map<String, Object> s = Json.obj("id", id, "title", title, "des", title, "contentType", contentType,
                "storyShowType", storyShowType, "commitDate", System.currentTimeMillis(), "favCount", 0L,
                "enshrineCount", 0L, "commentCount", 0L, "showViewedCount", 0L, "weight", 0,
                "coverPath", contentType == 1 && !res.isEmpty() ? ((Map<?, ?>) res.get(0)).get("remotePath") : "",
                "user", author.brief(), "resobjs", res, "_type", categoryType, "_top", top,
                "_favBy", ConcurrentHashMap.newKeySet(), "_enshrineBy", ConcurrentHashMap.newKeySet(),
                "_author", author);
        stories.add(s);
        return s;
    }

    /** The story as the server keeps it; "_favBy"/"_enshrineBy" hold the ids of who liked/collected it. */
    public Map<String, Object> getStory(long id) {
        return findById(stories, id);
    }

    public void follow(Account fan, Account author) {
        followings.computeIfAbsent(fan.id, k -> ConcurrentHashMap.newKeySet()).add(author.id);
    }

    /************************************* HTTP ***************************************/

    private static final class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply err(int httpCode, int errno, String msg) {
        return new Reply(httpCode, Json.obj("errno", errno, "msg", msg));
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int v1 = path.indexOf("/api/v1/");
            int v2 = path.indexOf("/api/v2/");
            int fl = path.indexOf("/files/");
            if (v1 >= 0 || v2 >= 0) {
                byte[] raw = readAll(ex.getRequestBody());
                String body = new String(raw, StandardCharsets.UTF_8);
                Reply r;
                if (v1 >= 0) {
                    String name = path.substring(v1 + "/api/v1/".length());
                    r = name.equals("feedback/log/upload") ? logUpload(ex, raw) : api(name, body, session(ex));
                } else {
                    r = statistic(path.substring(v2 + "/api/v2/".length()), body);
                }
                send(ex, r.code, Json.write(r.body).getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (fl >= 0) {
                serveFile(ex, path.substring(fl + "/files/".length()));
            } else if (path.equals("/login") || path.equals("/device/v1/errorLogs")) {
                Map<String, Object> r = etcLogService(path, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                        ex.getRequestHeaders().getFirst("Authorization"));
                send(ex, 200, Json.write(r).getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                send(ex, 404, Json.write(Json.obj("errno", ERR_NOT_FOUND, "msg", "no such path")).getBytes(
                        StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            byte[] b = Json.write(Json.obj("errno", 500, "msg", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
            send(ex, 500, b, "application/json");
        } finally {
            ex.close();
        }
    }

    /**
     * The ETC trade-failure log service: /login gives a token for a user name and password,
     * /device/v1/errorLogs takes a log with that token. Replies {"success":bool,"data":...}.
     */
    private Map<String, Object> etcLogService(String path, String body, String auth) {
        Map<String, Object> p = Json.parseObject(body);
        if (path.equals("/login")) {
            if (Json.str(p, "username").isEmpty() || Json.str(p, "password").isEmpty()) {
                return Json.obj("success", false, "msg", "user name and password needed");
            }
            String token = Long.toHexString(random.nextLong());
            etcTokens.add(token);
            return Json.obj("success", true, "data", token);
        }
        if (auth == null || !etcTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return Json.obj("success", false, "msg", "not logged in");
        }
        if (!(p.get("errorLogs") instanceof List) || ((List<?>) p.get("errorLogs")).isEmpty()) {
            return Json.obj("success", false, "msg", "no error logs");
        }
        etcErrorLogs.add(p);
        return Json.obj("success", true);
    }

    private Account session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String line : cookies) {
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith("SESSION=")) {
                    Account a = sessions.get(p.substring("SESSION=".length()));
                    if (a != null) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Reply api(String name, String body, Account user) {
        Map<String, Object> p;
        try {
            p = Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            return err(400, ERR_BAD_REQUEST, "bad json: " + e.getMessage());
        }
        if (name.startsWith("resfrag/") && !name.equals("resfrag/delete")) {
            return resfrag(name.substring("resfrag/".length()), p, user);
        }
        // Requests that need no logon.
        switch (name) {
            case "user/logon":
                return logon(p);
            case "update/check":
                return updateCheck(p);
            case "phone/ability":
                return phoneAbility(p);
            case "vod/cloud/logon":
                return cloudLogon(p);
            case "vod/dev/pic":
                return remotePic(p);
            case "report/car/brands":
                return carBrands();
            case "report/citys":
                return ok(Json.obj("citys", citys.getOrDefault(Json.str(p, "province"), Collections.emptyList())));
            case "app/bootscreen":
                return bootScreen();
            case "subtitles/query":
                return ok(Json.obj("subtitles", page(subtitles, p)));
            default:
                break;
        }
        if (user == null) {
            return err(401, ERR_NOT_LOGON, "not logged on");
        }
        switch (name) {
            case "user/logout":
                sessions.values().removeIf(a -> a == user);
                return ok(Json.obj("errno", 0));
            case "user/query": {
                Account a = byId(Json.num(p, "id", user.id));
                return a == null ? err(404, ERR_NO_ACCOUNT, "no such user") : ok(Json.obj("user", a.toJson()));
            }
            case "user/update":
                if (Json.num(p, "id", user.id) != user.id) {
                    return err(403, 403, "not your account");
                }
                if (p.containsKey("nickName")) {
                    user.nickName = Json.str(p, "nickName");
                }
                if (p.containsKey("des")) {
                    user.des = Json.str(p, "des");
                }
                if (p.containsKey("coverPath")) {
                    user.coverPath = Json.str(p, "coverPath");
                }
                return ok(Json.obj("errno", 0));
            case "user/points": {
                Account a = byId(Json.num(p, "id", user.id));
                if (a == null) {
                    return err(404, ERR_NO_ACCOUNT, "no such user");
                }
                return ok(Json.obj("totalPoints", a.totalPoints, "curWeekPoints", a.curWeekPoints, "curWeekSort",
                        a.curWeekSort));
            }
            case "user/attention/nums": {
                Account a = byId(Json.num(p, "id", user.id));
                return a == null ? err(404, ERR_NO_ACCOUNT, "no such user") : ok(Json.obj("fans", a.fans, "follows", a.follows));
            }
            case "user/gold/nums":
                return ok(Json.obj("gold", user.gold, "coupon", user.coupon));
            case "resfrag/delete":
                deletedFrags.add(Json.num(p, "id", -1));
                return ok(Json.obj("errno", 0));
            case "sto/uptoken/aliyun":
                return ok(stsToken());
            case "sto/uptoken/qiniu":
                return ok(Json.obj("token", "qn:" + user.id + ":" + token(16), "upHost", storeUrl + "/qiniu/upload",
                        "downPrePath", storeUrl + "/qiniu-res/", "expire", 3600));
            case "report/user/cars":
                return ok(Json.obj("cars", user.cars));
            case "track/rank":
                return trackRank(user);
            default:
                break;
        }
        if (name.startsWith("feedback/")) {
            return feedback(name.substring("feedback/".length()), p, user);
        }
        if (name.startsWith("vod/")) {
            return vod(name.substring("vod/".length()), p, user);
        }
        return err(404, ERR_NOT_FOUND, "unknown api " + name);
    }

    /**
     * The friends' ranking of user (its friends: the accounts it follows) by mileage and by drive
     * time: user's own entry first, then all of them best first; equal totals share a rank.
     */
    private Reply trackRank(Account user) {
        List<Account> all = new ArrayList<Account>();
        all.add(user);
        for (long id : followings.getOrDefault(user.id, Collections.<Long>emptySet())) {
            Account a = byId(id);
            if (a != null && a != user) {
                all.add(a);
            }
        }
        return ok(Json.obj("mileageRank", ranking(all, user, "mileage", a -> a.mileage),
                "timeRank", ranking(all, user, "time", a -> a.driveTime), "isNoFriend", all.size() == 1));
    }

    private static List<Object> ranking(List<Account> all, Account user, String key,
                                        java.util.function.Function<Account, Number> total) {
        List<Account> sorted = new ArrayList<Account>(all);
        sorted.sort((a, b) -> Double.compare(total.apply(b).doubleValue(), total.apply(a).doubleValue()));
        List<Object> out = new ArrayList<Object>();
        for (Account a : sorted) {
            int rank = 1;
            for (Account o : sorted) {
                rank += total.apply(o).doubleValue() > total.apply(a).doubleValue() ? 1 : 0;
            }
            Map<String, Object> e = Json.obj("rank", rank, "userId", a.id, "nickName", a.nickName,
                    "coverPath", a.coverPath, key, total.apply(a));
            out.add(e);
            if (a == user) {
                out.add(0, e);
            }
        }
        return out;
    }

    /************************************* on-road stories ***************************************/

    /** The plaza's lists, a story's views, likes and collections, and the messages they leave. */
    @SuppressWarnings("unchecked")
    private Reply resfrag(String op, Map<String, Object> p, Account user) {
        long lastId = Json.num(p, "lastId", -1);
        int size = (int) Json.num(p, "size", 20);
        switch (op) {
            case "category/list": {
                List<Object> out = new ArrayList<Object>();
                for (Map<String, Object> c : categories) {
                    Map<String, Object> jc = new LinkedHashMap<String, Object>(c);
                    jc.put("topResFrag", storyList(s -> s.get("_type").equals(c.get("type")) && (Boolean) s.get("_top"),
                            -1, Integer.MAX_VALUE, user));
                    out.add(jc);
                }
                return ok(Json.obj("data", out));
            }
            case "category/frags": {
                Object type = (int) Json.num(p, "type", 0);
                return ok(Json.obj("data", storyList(s -> s.get("_type").equals(type), lastId, size, user)));
            }
            case "hot":
                return ok(Json.obj("data", storyList(s -> true, lastId, size, user)));
            case "attention": {
                Set<Long> follows = user == null ? Collections.<Long>emptySet()
                        : followings.getOrDefault(user.id, Collections.<Long>emptySet());
                return ok(Json.obj("data", storyList(s -> follows.contains(((Account) s.get("_author")).id), lastId, size, user)));
            }
            default:
                break;
        }
        Map<String, Object> s = findById(stories, Json.num(p, "id", -1));
        if (op.equals("view") || op.equals("get")) {
            if (s == null) {
                return err(404, ERR_NOT_FOUND, "no such story");
            }
            if (op.equals("get")) {
                return ok(Json.obj("data", storyJson(s, user)));
            }
            s.put("showViewedCount", (Long) s.get("showViewedCount") + 1);
            return ok(Json.obj("viewCount", s.get("showViewedCount")));
        }
        if (user == null) {
            return err(401, ERR_NOT_LOGON, "not logged on");
        }
        Account author = s == null ? null : (Account) s.get("_author");
        switch (op) {
            case "fav":
            case "enshrine": {
                if (s == null) {
                    return err(404, ERR_NOT_FOUND, "no such story");
                }
                boolean on = Json.bool(p, op, true);
                Set<Long> by = (Set<Long>) s.get(op.equals("fav") ? "_favBy" : "_enshrineBy");
                if (on ? by.add(user.id) : by.remove(user.id)) {
                    s.put(op + "Count", (long) by.size());
                    if (on && op.equals("fav") && author != user) {
                        author.fragMsgs.add(Json.obj("id", ids.incrementAndGet(), "fragId", s.get("id"), "type", 1,
                                "content", Json.str(p, "comment"), "occurTime", System.currentTimeMillis(),
                                "occurUser", user.brief(), "isNew", true));
                    }
                }
                return ok(Json.obj("errno", 0));
            }
            case "msg/count": {
                int n = 0;
                for (Map<String, Object> m : user.fragMsgs) {
                    n += Boolean.TRUE.equals(m.get("isNew")) ? 1 : 0;
                }
                return ok(Json.obj("count", n));
            }
            case "msg/query": {
                List<Object> out = new ArrayList<Object>();
                for (int i = user.fragMsgs.size() - 1; i >= 0 && out.size() < size; i--) {
                    Map<String, Object> m = user.fragMsgs.get(i);
                    if (lastId == -1 || (Long) m.get("id") < lastId) {
                        out.add(new LinkedHashMap<String, Object>(m));
                        m.put("isNew", false);
                    }
                }
                return ok(Json.obj("data", out));
            }
            default:
                return err(404, ERR_NOT_FOUND, "unknown api resfrag/" + op);
        }
    }

    /** Stories that match, newest first, older than lastId (-1: from the newest), at most size. */
    private List<Object> storyList(java.util.function.Predicate<Map<String, Object>> match, long lastId, int size,
                                   Account user) {
        List<Object> out = new ArrayList<Object>();
        for (int i = stories.size() - 1; i >= 0 && out.size() < size; i--) {
            Map<String, Object> s = stories.get(i);
            if (!deletedFrags.contains(s.get("id")) && (lastId == -1 || (Long) s.get("id") < lastId) && match.test(s)) {
                out.add(storyJson(s, user));
            }
        }
        return out;
    }

    /** A story as the app reads it, with favByMe/enshrineByMe for the signed-in user. */
    private static Map<String, Object> storyJson(Map<String, Object> s, Account user) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : s.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                j.put(e.getKey(), e.getValue());
            }
        }
        j.put("favByMe", user != null && ((Set<?>) s.get("_favBy")).contains(user.id));
        j.put("enshrineByMe", user != null && ((Set<?>) s.get("_enshrineBy")).contains(user.id));
        return j;
    }

    private Account byId(long id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /************************************* account ***************************************/

    private Reply logon(Map<String, Object> p) {
        Account a = accounts.get(Json.str(p, "loginName"));
        if (a == null) {
            return err(404, ERR_NO_ACCOUNT, "no such account");
        }
        if (!a.password.equals(Json.str(p, "password"))) {
            return err(401, ERR_WRONG_PASSWORD, "wrong password");
        }
        a.loginDays++;
        String session = token(24);
        sessions.put(session, a);
        return ok(Json.obj("errno", 0, "cookie", "SESSION=" + session, "user", a.toJson(), "devAlarmInfos",
                new LinkedHashMap<String, Object>(a.devAlarmInfos)));
    }

    private Map<String, Object> stsToken() {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Json.obj("AccessKeyId", "STS." + token(12), "AccessKeySecret", token(20), "SecurityToken", token(32),
                "Expiration", gmt.format(new Date(System.currentTimeMillis() + 3600_000L)));
    }

    private Reply phoneAbility(Map<String, Object> p) {
        String model = Json.str(p, "phoneModel");
        String system = Json.str(p, "phoneSystem");
        Integer level = phoneAbility.get(model + "|" + system);
        List<Object> ability = new ArrayList<Object>();
        // A phone the server has no record of is answered with level 2, "unknown".
        ability.add(Json.obj("abilityType", 1, "abilityLevel", level == null ? 2 : level));
        return ok(Json.obj("phoneModel", model, "phoneSystem", system, "ability", ability));
    }

    /************************************* update ***************************************/

    /**
     * The first request entry is the app's own (model = package name) and is answered in "app";
     * "data" holds one entry per following request entry, in request order, with empty fields for
     * a model the server has no update for.
     */
    @SuppressWarnings("unchecked")
    private Reply updateCheck(Map<String, Object> p) {
        Object d = p.get("data");
        if (!(d instanceof List)) {
            return err(400, ERR_BAD_REQUEST, "no data");
        }
        List<Object> items = (List<Object>) d;
        List<Object> data = new ArrayList<Object>();
        Map<String, Object> app = Json.obj();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = (Map<String, Object>) items.get(i);
            String model = Json.str(item, "model");
            Map<String, Object> entry = updateEntryJson(model, Json.str(item, "version"));
            if (i == 0) {
                app = entry;
            } else {
                data.add(entry);
            }
        }
        return ok(Json.obj("app", app, "data", data));
    }

    private Map<String, Object> updateEntryJson(String model, String curVersion) {
        UpdateEntry e = updates.get(model.toLowerCase(Locale.US));
        if (e == null) {
            return Json.obj("model", model, "version", "", "downloadPath", "");
        }
        Map<String, Object> m = Json.obj("model", model, "version", e.version, "downloadPath",
                getUrl() + "/files/fw/" + e.fileName, "size", e.content.length, "md5", e.md5, "installTime", 120,
                "suggest", e.suggest, "extend", "", "desc", e.desc, "descEn", e.descEn);
        if (e.partContent != null) {
            m.put("bigSmallSplit", e.partVersion);
            m.put("smallPath", getUrl() + "/files/fw/" + e.partFileName);
            m.put("smallSize", e.partContent.length);
            m.put("smallMd5", e.partMd5);
            m.put("smallTime", 60);
        }
        return m;
    }

    /************************************* files ***************************************/

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] content = files.get(name);
        if (content == null) {
            send(ex, 404, new byte[0], "application/octet-stream");
            return;
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        long start = 0;
        long end = content.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            if (!se[0].isEmpty()) {
                start = Long.parseLong(se[0].trim());
            }
            if (se.length > 1 && !se[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(se[1].trim()));
            }
            if (start > end || start >= content.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                send(ex, 416, new byte[0], "application/octet-stream");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        }
        long len = end - start + 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        if (head) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        OutputStream out = ex.getResponseBody();
        if (brokenFiles.containsKey(name)) {
            // The transfer breaks off: part of the body, then the connection closes.
            out.write(content, (int) start, (int) Math.min(len, 16));
            out.flush();
            throw new IOException("download of " + name + " broken on purpose");
        }
        out.write(content, (int) start, (int) len);
        out.close();
    }

    /************************************* feedback ***************************************/

    private static Map<String, Object> findById(List<Map<String, Object>> list, long id) {
        for (Map<String, Object> m : list) {
            if (Json.num(m, "id", -1) == id) {
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Reply feedback(String op, Map<String, Object> p, Account user) {
        switch (op) {
            case "submit": {
                String des = Json.str(p, "des");
                if (des.isEmpty()) {
                    return err(400, ERR_BAD_REQUEST, "empty feedback");
                }
                long id = ids.incrementAndGet();
                Map<String, Object> fb = Json.obj("id", id, "des", des, "date",
                        Json.num(p, "date", System.currentTimeMillis()), "user", user.brief(),
                        "terminalClient", p.get("terminalClient"), "terminalDev", p.get("terminalDev"));
                feedbacks.add(fb);
                return ok(Json.obj("errno", 0, "id", id));
            }
            case "query": {
                long uid = Json.num(p, "userId", -1);
                List<Object> mine = new ArrayList<Object>();
                for (Map<String, Object> fb : feedbacks) {
                    if (Json.num((Map<String, Object>) fb.get("user"), "id", -1) == (uid == -1 ? user.id : uid)) {
                        mine.add(fb);
                    }
                }
                Collections.reverse(mine);
                return ok(Json.obj("feedbacks", page(mine, p)));
            }
            case "get": {
                Map<String, Object> fb = findById(feedbacks, Json.num(p, "id", -1));
                return fb == null ? err(404, ERR_NOT_FOUND, "no such feedback") : ok(Json.obj("feedback", fb));
            }
            case "msg/query": {
                long theme = Json.num(p, "feedbackId", -1);
                List<Object> msgs = new ArrayList<Object>();
                for (Map<String, Object> m : feedbackMsgs) {
                    if (Json.num(m, "feedbackId", -1) == theme) {
                        msgs.add(m);
                    }
                }
                Collections.reverse(msgs);
                return ok(Json.obj("msgs", page(msgs, p)));
            }
            case "msg/add": {
                long theme = Json.num(p, "feedbackId", -1);
                Map<String, Object> fb = findById(feedbacks, theme);
                if (fb == null) {
                    return err(404, ERR_NOT_FOUND, "no such feedback");
                }
                long id = ids.incrementAndGet();
                long now = System.currentTimeMillis();
                Account to = byId(Json.num(p, "replyToUserId", -1));
                feedbackMsgs.add(Json.obj("id", id, "feedbackId", theme, "msg", Json.str(p, "msg"), "commitDate",
                        now, "isNew", to != null, "user", user.brief(), "replyToUser", to == null ? null : to.brief()));
                return ok(Json.obj("errno", 0, "id", id, "commitDate", now));
            }
            case "msg/new": {
                List<Object> msgs = new ArrayList<Object>();
                for (Map<String, Object> m : feedbackMsgs) {
                    Object to = m.get("replyToUser");
                    if (Json.bool(m, "isNew", false) && to instanceof Map
                            && Json.num((Map<String, Object>) to, "id", -1) == user.id) {
                        msgs.add(m);
                    }
                }
                return ok(Json.obj("msgs", msgs));
            }
            case "msg/status": {
                Map<String, Object> m = findById(feedbackMsgs, Json.num(p, "id", -1));
                if (m == null) {
                    return err(404, ERR_NOT_FOUND, "no such message");
                }
                m.put("isNew", Json.bool(p, "isNew", false));
                return ok(Json.obj("errno", 0));
            }
            default:
                return err(404, ERR_NOT_FOUND, "unknown feedback api " + op);
        }
    }

    private static List<Object> page(List<Object> all, Map<String, Object> p) {
        int index = (int) Math.max(1, Json.num(p, "pageIndex", 1));
        int size = (int) Math.max(1, Json.num(p, "pageSize", 10));
        int from = Math.min(all.size(), (index - 1) * size);
        return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /**
     * The log archive arrives as the raw body or as a multipart form (the first part that has a
     * file name); its bytes are kept.
     */
    private Reply logUpload(HttpExchange ex, byte[] raw) {
        if (session(ex) == null) {
            return err(401, ERR_NOT_LOGON, "not logged on");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = raw;
        if (type != null && type.startsWith("multipart/form-data")) {
            file = multipartFile(raw, type);
            if (file == null) {
                return err(400, ERR_BAD_REQUEST, "no file part");
            }
        }
        if (file.length == 0) {
            return err(400, ERR_BAD_REQUEST, "empty log");
        }
        uploadedLogs.add(file);
        return ok(Json.obj("errno", 0, "size", file.length));
    }

    /** The content of the first part with a filename in a multipart/form-data body, or null. */
    static byte[] multipartFile(byte[] raw, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        String d = new String(delim, StandardCharsets.ISO_8859_1);
        int pos = all.indexOf(d);
        while (pos >= 0) {
            int headEnd = all.indexOf("\r\n\r\n", pos);
            if (headEnd < 0) {
                return null;
            }
            String head = all.substring(pos, headEnd);
            int next = all.indexOf("\r\n" + d, headEnd + 4);
            if (next < 0) {
                return null;
            }
            if (head.contains("filename=")) {
                return all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            pos = next + 2;
        }
        return null;
    }

    /************************************* vod and sim ***************************************/

    private Reply cloudLogon(Map<String, Object> p) {
        String name = Json.str(p, "cloudName");
        if (!name.isEmpty()) {
            boolean found = false;
            for (Account a : accounts.values()) {
                if (name.equals(a.cloudName) && a.cloudPassword.equals(Json.str(p, "cloudPassword"))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return err(401, ERR_WRONG_PASSWORD, "wrong cloud account");
            }
        }
        String t = token(16);
        cloudTokens.put(t, name);
        return ok(Json.obj("online", true, "token", t));
    }

    private Reply remotePic(Map<String, Object> p) {
        if (!cloudTokens.containsKey(Json.str(p, "token"))) {
            return err(401, ERR_NOT_LOGON, "cloud not logged on");
        }
        VodDev d = vodDevs.get(Json.str(p, "devUuid"));
        if (d == null) {
            return err(404, ERR_NOT_FOUND, "no such device");
        }
        String fileName = Json.str(p, "fileName");
        byte[] pic = d.pictures.get(fileName);
        if (pic == null) {
            return err(404, ERR_NOT_FOUND, "no such picture");
        }
        String served = "pic/" + d.devUuid + "/" + fileName;
        files.put(served, pic);
        return ok(Json.obj("url", getUrl() + "/files/" + served));
    }

    @SuppressWarnings("unchecked")
    private Reply vod(String op, Map<String, Object> p, Account user) {
        VodDev d = vodDevs.get(Json.str(p, "devUuid"));
        if (d == null && p.containsKey("cid")) {
            for (VodDev v : vodDevs.values()) {
                if (v.cid != null && v.cid.equals(Json.str(p, "cid"))) {
                    d = v;
                }
            }
        }
        switch (op) {
            case "dev/authority/query":
                if (d == null) {
                    return ok(Json.obj("serverUserId", "", "nickName", ""));
                }
                return ok(Json.obj("serverUserId", d.authUserId, "nickName", d.authNickName));
            case "dev/authority/set": {
                if (d == null) {
                    d = addVodDev(Json.str(p, "devUuid"), null, 0);
                }
                String uid = Json.str(p, "serverUserId");
                if (!uid.equals(user.serverUserId)) {
                    return err(403, 403, "not your account");
                }
                if (Json.num(p, "opt", 0) == 1) {
                    if (!d.authUserId.isEmpty() && !d.authUserId.equals(uid)) {
                        return err(409, ERR_DEV_AUTHORITY_BY_OTHER, "authorized by another user");
                    }
                    d.authUserId = uid;
                    d.authNickName = user.nickName;
                } else if (d.authUserId.equals(uid)) {
                    d.authUserId = "";
                    d.authNickName = "";
                }
                return ok(Json.obj("errno", 0));
            }
            case "dev/authority/list": {
                List<Object> auths = new ArrayList<Object>();
                for (VodDev v : vodDevs.values()) {
                    auths.add(Json.obj("devUuid", v.devUuid, "serverUserId", v.authUserId, "nickName", v.authNickName));
                }
                return ok(Json.obj("auths", auths));
            }
            case "dev/unbind": {
                Object cids = p.get("cids");
                if (cids instanceof List) {
                    for (Object cid : (List<Object>) cids) {
                        for (VodDev v : vodDevs.values()) {
                            if (String.valueOf(cid).equals(v.cid)) {
                                v.cid = null;
                            }
                        }
                    }
                }
                return ok(Json.obj("errno", 0));
            }
            case "dev/delete": {
                Object uuids = p.get("devUuids");
                if (uuids instanceof List) {
                    for (Object u : (List<Object>) uuids) {
                        vodDevs.remove(String.valueOf(u));
                    }
                }
                return ok(Json.obj("errno", 0));
            }
            case "sim/state":
            case "sim/flow":
            case "sim/rateplan":
                return sim(op, p);
            default:
                break;
        }
        if (d == null) {
            return err(404, ERR_NOT_FOUND, "no such device");
        }
        switch (op) {
            case "dev/state":
                return ok(Json.obj("status", d.status, "cid", d.cid));
            case "dev/wakeup":
                if (d.status == 2) {
                    d.status = 1;
                }
                return ok(Json.obj("errno", 0, "status", d.status));
            case "dev/events": {
                List<Object> events = new ArrayList<Object>(d.events);
                return ok(Json.obj("events", events));
            }
            case "live/control":
                if (d.status == 0 || d.status == 2) {
                    return err(409, 409, "device not online");
                }
                d.status = Json.bool(p, "stop", false) ? 1 : 3;
                liveControl.accept(d.devUuid, d.status == 3);
                return ok(Json.obj("errno", 0, "status", d.status == 3 ? 1 : 0));
            case "share/query":
                return ok(Json.obj("isPublic", d.isPublic, "isShared", d.isShared, "shareUrl",
                        getUrl() + "/share/live?cid=" + d.cid));
            case "share/watched":
                return ok(Json.obj("num", d.watched));
            case "share/state":
                return ok(Json.obj("used", d.shareUsed, "spare", d.shareSpare, "status", d.status == 3 ? 1 : 0));
            case "call/response":
                callResponses.add(p);
                return ok(Json.obj("errno", 0));
            default:
                return err(404, ERR_NOT_FOUND, "unknown vod api " + op);
        }
    }

    private Reply sim(String op, Map<String, Object> p) {
        Sim s = sims.get(Json.str(p, "iccid"));
        if (s == null) {
            return err(404, ERR_NOT_FOUND, "no such sim card");
        }
        switch (op) {
            case "sim/state":
                return ok(Json.obj("state", s.state, "assistantflag", s.assistantflag, "category", s.category, "date",
                        s.date));
            case "sim/flow":
                return ok(Json.obj("totalFlow", s.totalFlow, "usedFlow", s.usedFlow, "remainFlow",
                        s.totalFlow - s.usedFlow, "usedMonth", s.usedMonth, "alarmThreshold", s.alarmThreshold,
                        "planStatus", s.planStatus));
            default:
                return ok(Json.obj("curMonth", new ArrayList<Object>(s.curMonthPlans), "history",
                        new ArrayList<Object>(s.historyPlans)));
        }
    }

    /************************************* reports, boot screen ***************************************/

    private Reply carBrands() {
        List<Object> brands = new ArrayList<Object>();
        for (Map<String, Object> b : carBrands) {
            Map<String, Object> m = new LinkedHashMap<String, Object>(b);
            boolean logo = Boolean.TRUE.equals(m.remove("logo"));
            m.put("logoUrl", logo ? getUrl() + "/files/logo/" + b.get("id") + ".png" : "");
            brands.add(m);
        }
        return ok(Json.obj("brands", brands));
    }

    private Reply bootScreen() {
        List<Object> data = new ArrayList<Object>();
        long now = System.currentTimeMillis();
        for (Map<String, Object> b : bootScreens) {
            if (Json.num(b, "endTime", 0) < now) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>(b);
            m.put("imgUrl", getUrl() + "/files/boot/" + m.remove("name"));
            data.add(m);
        }
        return ok(Json.obj("data", data));
    }

    /************************************* statistics (v2) ***************************************/

    private Reply statistic(String name, String body) {
        if (!name.equals("app/config") && !name.equals("device/config") && !name.equals("app/count")) {
            return err(404, ERR_NOT_FOUND, "unknown api " + name);
        }
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            return err(400, ERR_BAD_REQUEST, "bad json");
        }
        statistics.add(Json.obj("api", name, "body", parsed));
        return ok(Json.obj("errno", 0));
    }

    /************************************* helpers ***************************************/

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, byte[] body, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandinServer server = new StandinServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] np = args[i].split(":", 2);
            if (np.length == 2) {
                server.addAccount(np[0], np[1], np[0]);
            }
        }
        server.start();
        System.out.println("stand-in server on " + server.getUrl() + " (accounts: " + server.accounts.keySet() + ")");
    }
}
