package com.bririrex.app.sdk.bz.gpsmgr.model;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一段GPS轨迹，对应设备轨迹目录下的一个轨迹文件 "GPS_开始时间_时长秒[_间隔秒_状态].txt"，
 * 文件内每行一条NMEA RMC语句。开始时间为设备本地时间yyyyMMddHHmmss(ASCII数字，与手机语言无关)。
 */
public class GpsTrack {

    /** 与界面判断轨迹状态所用的文件名格式相同 */
    public static final Pattern NAME_PATTERN = Pattern
            .compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");

    /** 轨迹文件名 */
    public String trackFileName;
    /** 轨迹文件所在目录，以"/"结尾 */
    public String trackDir;
    /** 开始时间，毫秒 */
    public long start;
    /** 时长，毫秒 */
    public long duration;
    /** 已有GPS点覆盖的时长，毫秒；没有有效点时为0 */
    public long alreadyTime;
    /** 对应的轨迹记录(MotionTrack.id)，未保存时为-1 */
    public int motionTrackId = -1;
    /** 是否为正在记录的实时轨迹 */
    public boolean isLive;

    /**
     * Start and duration come from the name; a name outside the pattern leaves both 0.
     */
    public GpsTrack(String trackDir, String trackFileName) {
        this.trackDir = trackDir;
        this.trackFileName = trackFileName;
        Matcher m = NAME_PATTERN.matcher(trackFileName);
        if (m.matches()) {
            try {
                start = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(m.group(1)).getTime();
            } catch (ParseException e) {
                start = 0;
            }
            duration = Long.parseLong(m.group(2)) * 1000;
        }
    }

    /**
     * 轨迹文件名："GPS_" + 开始时间 + "_" + 时长秒 + "_" + 间隔秒 + "_" + 状态 + ".txt"
     */
    public static String buildName(long start, long durationMs, int interval, int state) {
        return "GPS_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(start) + "_"
                + (durationMs / 1000) + "_" + interval + "_" + state + ".txt";
    }

    public String getTrackFilePath() {
        return trackDir + trackFileName;
    }

    public boolean isLive() {
        return isLive;
    }

    /**
     * The saved event points of this track, oldest first; empty before the track is saved. dev is
     * the device the track came from; a track holds only its own device's points.
     */
    public List<TrackPointData> getEventDatas(Device dev) {
        if (motionTrackId < 0 || dev == null) {
            return new ArrayList<TrackPointData>();
        }
        return new TrackPointDao(AppLib.getInstance().appContext).queryByTrackId(motionTrackId);
    }

    /**
     * 同一轨迹文件即同一轨迹
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GpsTrack)) {
            return false;
        }
        return getTrackFilePath().equals(((GpsTrack) obj).getTrackFilePath());
    }

    @Override
    public int hashCode() {
        return getTrackFilePath().hashCode();
    }

    @Override
    public String toString() {
        return "GpsTrack [trackFileName=" + trackFileName + ", start=" + start + ", duration=" + duration
                + ", alreadyTime=" + alreadyTime + ", isLive=" + isLive + "]";
    }
}
