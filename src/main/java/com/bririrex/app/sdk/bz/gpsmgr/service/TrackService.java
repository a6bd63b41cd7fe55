package com.bririrex.app.sdk.bz.gpsmgr.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsLiveCacheTrack;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.map.util.PositionUtil;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocTrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.service.LocalStoryService;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 轨迹管理：设备GPS状态与实时GPS点，设备轨迹文件(GPS_*.txt，每行一条NMEA RMC)的下载与读取，
 * 以及轨迹记录(LocTrackDao的MotionTrack、TrackPointDao的事件点)的保存。
 * <p>
 * Live points are also written by the phone into a track file of the device's track folder; a gap
 * longer than the split time closes that track and opens a new one. Messages sent: 720897 GPS
 * state changed (GpsStateInfo), 720898 a live point (GpsRmcInfo), 721153 a track was saved or
 * refreshed (GpsTrack), 721154 a point joined the live cache (GpsLiveCacheTrack), 721155 the live
 * cache was cleared, 721157 a live event point (TrackPointData).
 */
public class TrackService extends AbsService implements IMsgObserver {
    private static final String TAG = "TrackService";
    /** 轨迹分段的默认间隔，秒 */
    public static final int DFT_TRACK_SPLIT_TIME = 60;
    private static final String KEY_TRACK_SPLIT_TIME = "track_split_time_tagint";
    /** 按时间找点时允许的最大偏差，毫秒 */
    private static final long MAX_POINT_GAP = 5000;

    /** 当前设备的GPS状态 */
    public final GpsStateInfo gpsStateInfo = new GpsStateInfo(GpsStateInfo.STATE_UNKNOWN);
    private final GpsLiveCacheTrack liveCacheTrack = new GpsLiveCacheTrack();
    /** 当前设备已有的轨迹，按开始时间排序 */
    private final List<GpsTrack> tracks = new ArrayList<GpsTrack>();
    /** 正在记录的实时轨迹 */
    private GpsTrack liveTrack;
    /** 实时GPS数据来自的设备 */
    private volatile Device gpsDev;
    private int trackSplitTime = DFT_TRACK_SPLIT_TIME;
    private LocTrackDao trackDao;
    private TrackPointDao pointDao;
    /** findPointByTime最近读取的轨迹及其点 */
    private GpsTrack pointsTrack;
    private List<GpsRmcInfo> trackPoints;

    public TrackService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        trackDao = new LocTrackDao(context);
        pointDao = new TrackPointDao(context);
        trackSplitTime = (Integer) VParams.getParam(KEY_TRACK_SPLIT_TIME, DFT_TRACK_SPLIT_TIME);
    }

    @Override
    public void init() {
        AppLib.getInstance().devMgr.register(262145, this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void destroy() {
        AppLib.getInstance().devMgr.unRegister(this);
        finishLiveTrack();
        super.destroy();
    }

    /**
     * A disconnected GPS device closes its live track and leaves the state unknown.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (msgId == 262145 && obj instanceof Device && obj.equals(gpsDev)) {
            finishLiveTrack();
            updateState(GpsStateInfo.STATE_UNKNOWN, 0);
        }
        return false;
    }

    /**
     * 轨迹分段间隔，秒；保存后下次启动仍有效
     */
    public void setTrackSplitTime(int time) {
        trackSplitTime = time;
        VParams.putParam(KEY_TRACK_SPLIT_TIME, time);
    }

    public GpsLiveCacheTrack getLiveCacheTrack() {
        return liveCacheTrack;
    }

    /**
     * 实时的最后一个GPS点，没有时为null
     */
    public GpsRmcInfo getCurrLastLocation() {
        return liveCacheTrack.getLast();
    }

    /**
     * The track covering time (ms). A time of Integer.MAX_VALUE seconds or more marks live video
     * and gives the live track. Null when no track covers it.
     */
    public GpsTrack findTrackByTime(long time) {
        synchronized (tracks) {
            if (time / 1000 >= Integer.MAX_VALUE) {
                return liveTrack;
            }
            if (liveTrack != null && liveTrack.start <= time && time <= liveTrack.start + liveTrack.duration) {
                return liveTrack;
            }
            for (GpsTrack track : tracks) {
                if (track.start <= time && time <= track.start + track.duration) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * The last valid point at or before time within 5 s, from the track covering it; the live
     * marker gives the newest live point. Null when there is none.
     */
    public GpsRmcInfo findPointByTime(long time) {
        if (time / 1000 >= Integer.MAX_VALUE) {
            return liveCacheTrack.getLast();
        }
        GpsTrack track = findTrackByTime(time);
        if (track == null) {
            return null;
        }
        List<GpsRmcInfo> points = getTrackPoints(track);
        int low = 0;
        int high = points.size() - 1;
        GpsRmcInfo found = null;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (points.get(mid).time <= time) {
                found = points.get(mid);
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        if (found == null || time - found.time > MAX_POINT_GAP) {
            return null;
        }
        return found;
    }

    /**
     * Valid points of a track, oldest first. The last stored track read is kept, so playback
     * lookups do not reread its file.
     */
    private List<GpsRmcInfo> getTrackPoints(GpsTrack track) {
        if (track.isLive) {
            return validPoints(liveCacheTrack.getCache());
        }
        synchronized (this) {
            if (!track.equals(pointsTrack)) {
                trackPoints = validPoints(MapUtils.readRmcInfos(new File(track.getTrackFilePath())));
                pointsTrack = track;
            }
            return trackPoints;
        }
    }

    private static List<GpsRmcInfo> validPoints(List<GpsRmcInfo> all) {
        List<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
        for (GpsRmcInfo info : all) {
            if (info.isValid && info.time > 0) {
                points.add(info);
            }
        }
        Collections.sort(points, new Comparator<GpsRmcInfo>() {
            @Override
            public int compare(GpsRmcInfo a, GpsRmcInfo b) {
                return Long.compare(a.time, b.time);
            }
        });
        return points;
    }

    /**
     * Called when a device has connected: its stored tracks are loaded, and for a GPS device the
     * camera's track list is queried and every file that is new or has grown is downloaded. Runs
     * in the background.
     */
    public void queryTrackTarList() {
        final Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev == null) {
            return;
        }
        if (!dev.equals(gpsDev)) {
            finishLiveTrack();
            gpsDev = dev;
        }
        new VRunnable("query_track_list") {
            @Override
            public void vrun() {
                loadLocalTracks(dev);
                if (!FeatureSupportChecker.isSuporGps(dev)) {
                    return;
                }
                RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.GPS_TRACK_LIST_QUERY, null);
                if (rsp == null || rsp.faultNo != 0 || !(rsp.cusObj instanceof Map)) {
                    VLog.w(TAG, "query track list fail " + rsp);
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Long> files = (Map<String, Long>) rsp.cusObj;
                for (Map.Entry<String, Long> entry : files.entrySet()) {
                    File local = new File(StorageMgr.getTrunkPath(dev, 2) + entry.getKey());
                    if (local.isFile() && local.length() >= entry.getValue()) {
                        continue;
                    }
                    downloadTrack(dev, entry.getKey());
                }
            }
        }.start();
    }

    /**
     * 读取设备轨迹目录下的轨迹文件
     */
    private void loadLocalTracks(Device dev) {
        List<GpsTrack> loaded = new ArrayList<GpsTrack>();
        String dir = StorageMgr.getTrunkPath(dev, 2);
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !GpsTrack.NAME_PATTERN.matcher(file.getName()).matches()) {
                    continue;
                }
                if (liveTrack != null && liveTrack.getTrackFilePath().equals(file.getAbsolutePath())) {
                    continue;
                }
                GpsTrack track = new GpsTrack(dir, file.getName());
                updateTrackInfo(track, validPoints(MapUtils.readRmcInfos(file)));
                MotionTrack motionTrack = findMotionTrack(track.getTrackFilePath());
                if (motionTrack != null) {
                    track.motionTrackId = motionTrack.id;
                }
                loaded.add(track);
            }
        }
        sortTracks(loaded);
        synchronized (tracks) {
            tracks.clear();
            tracks.addAll(loaded);
        }
    }

    /**
     * Fetches one track file from the camera into the device's track folder, then saves it.
     */
    private void downloadTrack(Device dev, String name) {
        String dir = StorageMgr.getTrunkPath(dev, 2);
        FileUtils.createIfNoExists(dir);
        File target = new File(dir + name);
        File tmp = new File(dir + name + ".downloading");
        try {
            new HttpDownloader().downloadFile("http://" + dev.ipAddrStr + "/" + name, tmp, null, false);
            if ((target.delete() || !target.exists()) && tmp.renameTo(target)) {
                saveTrack(dev, new GpsTrack(dir, name));
            }
        } catch (IOException e) {
            VLog.e(TAG, "download track " + name + " failed", e);
        } finally {
            tmp.delete();
        }
    }

    /**
     * 设备上一个轨迹文件就绪，在后台下载并保存
     */
    public void onTrackFileReady(final Device dev, final String fileName, long size) {
        if (dev == null || StringUtils.isEmpty(fileName) || !GpsTrack.NAME_PATTERN.matcher(fileName).matches()) {
            return;
        }
        // Inside the task "name" would be the task's own name, hence fileName.
        new VRunnable("download_track") {
            @Override
            public void vrun() {
                downloadTrack(dev, fileName);
            }
        }.start();
    }

    /**
     * 设备GPS状态变化
     */
    public void onGpsState(Device dev, int state, int satellites) {
        if (dev == null || !dev.equals(gpsDev)) {
            finishLiveTrack();
        }
        gpsDev = dev;
        updateState(state, satellites);
    }

    private void updateState(int state, int satellites) {
        if (gpsStateInfo.state != state || gpsStateInfo.satellites != satellites) {
            gpsStateInfo.state = state;
            gpsStateInfo.satellites = satellites;
            notifyMessage(720897, gpsStateInfo);
        }
    }

    /**
     * Live GPS data: one or more RMC sentences, one per line. Each sentence becomes the device's
     * last position and speed; valid ones join the live cache and the live track file.
     */
    public void onGpsData(Device dev, String rmcText) {
        if (dev == null || StringUtils.isEmpty(rmcText)) {
            return;
        }
        if (!dev.equals(gpsDev)) {
            finishLiveTrack();
            gpsDev = dev;
        }
        for (String line : rmcText.split("\r?\n")) {
            GpsRmcInfo info = GpsRmcInfo.parse(line);
            if (info == null) {
                continue;
            }
            dev.lastGpsRmc = info.rmc;
            dev.currentRate = info.isValid ? info.getSpeedRate() : 0;
            updateState(info.isValid ? GpsStateInfo.STATE_LOCATED : GpsStateInfo.STATE_SEARCHING, gpsStateInfo.satellites);
            if (info.isValid) {
                addLivePoint(dev, info);
            }
            notifyMessage(720898, info);
        }
    }

    /**
     * An event point reported by the device (a collision, a snapshot) on the live track:
     * {"time":ms,"rmc":"$GPRMC...","type":n,"file":"name"}. It is kept with the live cache and
     * saved with the track when the track closes.
     */
    public void onSportPoint(Device dev, JSONObject detail) {
        if (dev == null || detail == null) {
            return;
        }
        TrackPointData data = new TrackPointData();
        data.type = detail.optInt("type");
        data.time = detail.optLong("time");
        GpsRmcInfo info = GpsRmcInfo.parse(detail.optString("rmc"));
        VLatLng latLng = info == null ? null : info.getLatLng();
        if (latLng == null) {
            info = liveCacheTrack.getLast();
            latLng = info == null ? null : info.getLatLng();
        }
        if (latLng != null) {
            data.latitude = latLng.latitude;
            data.longitude = latLng.longitude;
            data.speed = info.speed;
            if (data.time <= 0) {
                data.time = info.time;
            }
        }
        String file = detail.optString("file");
        if (!StringUtils.isEmpty(file)) {
            boolean isImage = file.toUpperCase().endsWith(".JPG");
            data.filePath = StorageMgr.getTrunkPath(dev, isImage ? 0 : 1) + file;
        }
        liveCacheTrack.addEventData(data);
        notifyMessage(721157, data);
    }

    /**
     * Appends a point to the live track, closing the current one first when the point comes more
     * than the split time after its last point.
     */
    private void addLivePoint(Device dev, GpsRmcInfo info) {
        GpsRmcInfo last = liveCacheTrack.getLast();
        if (liveTrack != null && last != null && info.time - last.time > trackSplitTime * 1000L) {
            finishLiveTrack();
        }
        synchronized (tracks) {
            if (liveTrack == null) {
                String dir = StorageMgr.getTrunkPath(dev, 2);
                FileUtils.createIfNoExists(dir);
                liveTrack = new GpsTrack(dir, GpsTrack.buildName(info.time, 0, dev.gpsRefreshTime, GpsStateInfo.STATE_LOCATED));
                liveTrack.start = info.time;
                liveTrack.isLive = true;
            }
            liveTrack.duration = info.time - liveTrack.start + 1000;
            liveTrack.alreadyTime = liveTrack.duration;
            appendLine(liveTrack.getTrackFilePath(), info.rmc);
        }
        if (!liveCacheTrack.add(info)) {
            notifyMessage(721155, null);
        }
        notifyMessage(721154, liveCacheTrack);
    }

    /**
     * Closes the live track: its file takes its final name (with the duration), it is saved with
     * its event points, and the live cache is emptied.
     */
    public void finishLiveTrack() {
        GpsTrack track;
        List<TrackPointData> events;
        synchronized (tracks) {
            track = liveTrack;
            liveTrack = null;
            if (track == null) {
                return;
            }
            events = liveCacheTrack.getEventDatas();
            liveCacheTrack.clear();
        }
        notifyMessage(721155, null);
        File file = new File(track.getTrackFilePath());
        String finalName = GpsTrack.buildName(track.start, track.duration, 1, GpsStateInfo.STATE_LOCATED);
        File finalFile = new File(track.trackDir + finalName);
        if (file.renameTo(finalFile)) {
            track = new GpsTrack(track.trackDir, finalName);
        }
        track.isLive = false;
        Device dev = gpsDev;
        saveTrack(dev, track);
        for (TrackPointData data : events) {
            data.trackId = track.motionTrackId;
            pointDao.insert(data);
        }
    }

    /**
     * Reads a stored track file, records its statistics as a MotionTrack (a new one also becomes
     * a local story), lists the track and sends 721153.
     */
    private void saveTrack(Device dev, GpsTrack track) {
        List<GpsRmcInfo> points = validPoints(MapUtils.readRmcInfos(new File(track.getTrackFilePath())));
        updateTrackInfo(track, points);
        MotionTrack motionTrack = findMotionTrack(track.getTrackFilePath());
        boolean isNew = motionTrack == null;
        if (isNew) {
            motionTrack = new MotionTrack();
            motionTrack.gpsDataPath = track.getTrackFilePath();
        }
        fillMotionTrack(motionTrack, track, points);
        if (isNew) {
            trackDao.insert(motionTrack);
        } else {
            trackDao.update(motionTrack);
        }
        track.motionTrackId = motionTrack.id;
        synchronized (tracks) {
            tracks.remove(track);
            tracks.add(track);
            sortTracks(tracks);
        }
        synchronized (this) {
            if (track.equals(pointsTrack)) {
                pointsTrack = null;
            }
        }
        if (isNew && !points.isEmpty()) {
            LocalStoryService.instance().addTrackStory(dev, motionTrack);
        }
        VLog.i(TAG, "track saved " + track + " " + motionTrack);
        notifyMessage(721153, track);
    }

    /**
     * Start, duration and covered time from the points: a track without a valid name takes its
     * times from its first and last points.
     */
    private static void updateTrackInfo(GpsTrack track, List<GpsRmcInfo> points) {
        if (points.isEmpty()) {
            track.alreadyTime = 0;
            return;
        }
        long first = points.get(0).time;
        long last = points.get(points.size() - 1).time;
        if (track.start <= 0) {
            track.start = first;
        }
        track.alreadyTime = last - first + 1000;
        if (track.duration < track.alreadyTime) {
            track.duration = Math.max(track.duration, last - track.start + 1000);
        }
    }

    /**
     * Statistics of a track: time in seconds between first and last point, distance in meters
     * along the points, mean speed in km/h, and the start and end positions as text.
     */
    static void fillMotionTrack(MotionTrack motionTrack, GpsTrack track, List<GpsRmcInfo> points) {
        motionTrack.createTime = track.start;
        if (points.isEmpty()) {
            return;
        }
        double mileage = 0;
        for (int i = 1; i < points.size(); i++) {
            VLatLng a = points.get(i - 1).getLatLng();
            VLatLng b = points.get(i).getLatLng();
            float[] d = new float[1];
            android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
            mileage += d[0];
        }
        long seconds = (points.get(points.size() - 1).time - points.get(0).time) / 1000;
        motionTrack.totalTime = seconds;
        motionTrack.totalMileage = Math.round(mileage);
        motionTrack.avgSpeed = seconds > 0 ? Math.round(mileage / 1000 / (seconds / 3600.0)) : 0;
        motionTrack.startLocation = PositionUtil.format(points.get(0).getLatLng());
        motionTrack.endLocation = PositionUtil.format(points.get(points.size() - 1).getLatLng());
    }

    private MotionTrack findMotionTrack(String gpsDataPath) {
        for (MotionTrack motionTrack : trackDao.queryAll()) {
            if (gpsDataPath.equals(motionTrack.gpsDataPath)) {
                return motionTrack;
            }
        }
        return null;
    }

    private static void sortTracks(List<GpsTrack> list) {
        Collections.sort(list, new Comparator<GpsTrack>() {
            @Override
            public int compare(GpsTrack a, GpsTrack b) {
                return Long.compare(a.start, b.start);
            }
        });
    }

    private static void appendLine(String path, String line) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(path, true);
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            VLog.e(TAG, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    VLog.e(TAG, e);
                }
            }
        }
    }

    /**
     * The GPS state of a device as text for the device list: live devices show their state and
     * satellite count, others show "GPS: --".
     */
    public static String getGpsStatus(Device dev) {
        TrackService mgr = AppLib.getInstance().trackMgr;
        if (dev == null || !dev.isConnected || mgr == null || !dev.equals(mgr.gpsDev)) {
            return "GPS: --";
        }
        switch (mgr.gpsStateInfo.state) {
            case GpsStateInfo.STATE_NONE:
                return "GPS: no signal";
            case GpsStateInfo.STATE_SEARCHING:
                return "GPS: searching (" + mgr.gpsStateInfo.satellites + ")";
            case GpsStateInfo.STATE_LOCATED:
                return "GPS: located (" + mgr.gpsStateInfo.satellites + ")";
            default:
                return "GPS: --";
        }
    }
}
