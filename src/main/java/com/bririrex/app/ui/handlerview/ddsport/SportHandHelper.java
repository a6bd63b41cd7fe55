package com.bririrex.app.ui.handlerview.ddsport;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.ddsport.model.WaterConstant;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds and reads the sport data of videos: the track files ("normal_" and "sr_" + video name +
 * ".gpx", NMEA RMC lines) in the sport folder, and the camera's GPS tracks covering a recording.
 */
public class SportHandHelper {
    private static final String TAG = "SportHandHelper";
    /** A video with a "normal_" track file. */
    public static final int TYPE_NORMAL = 0;
    /** A video with an "sr_" track file. */
    public static final int TYPE_SR = 1;
    /** A recording whose time the camera's GPS track covers: sport data can be shown. */
    public static final int TYPE_PICTURE_VIDEO = 7;

    /** The sport file of a video, or null. */
    public static File findSportFile(String videoPath) {
        String name = SportUtils.getVideoNameNoExByPath(videoPath);
        for (String prefix : new String[]{SportUtils.NAME_NORMAL, SportUtils.NAME_SR}) {
            File file = new File(StorageMgr.getExtTrackSportDir() + prefix + name + SportUtils.NAME_SUFFIX);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Gives cutPath, the span of videoPath from startMs to endMs, the points of that span (the
     * sport file's first point being the video's start) in a sport file of its own, of the same kind.
     */
    public static void cutSportFile(String videoPath, String cutPath, long startMs, long endMs) {
        File file = findSportFile(videoPath);
        if (file == null) {
            return;
        }
        List<GpsRmcInfo> points = readPoints(file);
        List<GpsRmcInfo> span = new ArrayList<GpsRmcInfo>();
        for (GpsRmcInfo info : points) {
            long t = info.time - points.get(0).time;
            if (t >= startMs && t < endMs) {
                span.add(info);
            }
        }
        String prefix = file.getName().startsWith(SportUtils.NAME_SR) ? SportUtils.NAME_SR : SportUtils.NAME_NORMAL;
        if (!span.isEmpty()) {
            writePoints(StorageMgr.getExtTrackSportDir() + prefix + SportUtils.getVideoNameNoExByPath(cutPath)
                    + SportUtils.NAME_SUFFIX, span);
        }
    }

    /** TYPE_NORMAL or TYPE_SR when the video has a sport file, -1 otherwise. */
    public static int isHasLoclSportData(VVideo video) {
        File file = findSportFile(video.localUrl);
        if (file == null) {
            return -1;
        }
        return file.getName().startsWith(SportUtils.NAME_SR) ? TYPE_SR : TYPE_NORMAL;
    }

    /**
     * TYPE_PICTURE_VIDEO when the video has a sport file or the camera's GPS track has a point at
     * the recording's start time (taken from its name), -1 otherwise.
     */
    public static int isHasPictureVideoData(Device dev, String url) {
        if (findSportFile(url) != null) {
            return TYPE_PICTURE_VIDEO;
        }
        long start = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(url));
        GpsRmcInfo info = AppLib.getInstance().trackMgr.findPointByTime(start);
        VLog.v(TAG, "isHasPictureVideoData " + dev + " " + url + " " + info);
        return info != null ? TYPE_PICTURE_VIDEO : -1;
    }

    /** The file name a network video is saved under; with a sport file it counts as a sport video. */
    public static String getNetWorkVideoPath(String videoPath, String downSportPath) {
        String name = FileUtils.getUrlFileName(videoPath);
        return (downSportPath != null ? WaterConstant.F_SPORT : WaterConstant.F_NETWORK) + name;
    }

    /** Valid points of a sport or track file. */
    public static List<GpsRmcInfo> readPoints(File file) {
        List<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
        for (GpsRmcInfo info : MapUtils.readRmcInfos(file)) {
            if (info.isValid && info.time > 0) {
                points.add(info);
            }
        }
        return points;
    }

    /**
     * Per-second samples of the points from start on, seconds long (0: as long as the points
     * go); each second takes the last point at or before it. Null when no point is in the span.
     */
    public static SR_S_FEATURE_INFO toFeatureInfo(List<GpsRmcInfo> points, long start, int seconds) {
        if (points.isEmpty()) {
            return null;
        }
        if (start <= 0) {
            start = points.get(0).time;
        }
        if (seconds <= 0) {
            seconds = (int) ((points.get(points.size() - 1).time - start) / 1000) + 1;
        }
        if (seconds <= 0) {
            return null;
        }
        SR_S_FEATURE_INFO info = new SR_S_FEATURE_INFO();
        info.startTime = start;
        info.duration = seconds;
        info.speeds = new float[seconds];
        info.latitudes = new double[seconds];
        info.longitudes = new double[seconds];
        info.altitudes = new float[seconds];
        int p = 0;
        int found = 0;
        GpsRmcInfo last = null;
        float sum = 0;
        VLatLng lastLl = null;
        for (int s = 0; s < seconds; s++) {
            long t = start + s * 1000L;
            while (p < points.size() && points.get(p).time <= t) {
                last = points.get(p++);
            }
            if (last == null || t - last.time > 5000) {
                continue;
            }
            found++;
            VLatLng ll = last.getLatLng();
            info.speeds[s] = last.speed;
            info.latitudes[s] = ll.latitude;
            info.longitudes[s] = ll.longitude;
            info.maxSpeed = Math.max(info.maxSpeed, last.speed);
            sum += last.speed;
            if (lastLl != null) {
                float[] d = new float[1];
                android.location.Location.distanceBetween(lastLl.latitude, lastLl.longitude, ll.latitude, ll.longitude, d);
                info.totalMileage += d[0];
            }
            lastLl = ll;
        }
        if (found == 0) {
            return null;
        }
        info.avgSpeed = sum / found;
        return info;
    }

    /** Writes the points' RMC lines to path; false when it cannot be written. */
    public static boolean writePoints(String path, List<GpsRmcInfo> points) {
        FileUtils.createIfNoExists(new File(path).getParent());
        FileWriter writer = null;
        try {
            writer = new FileWriter(path);
            for (GpsRmcInfo info : points) {
                writer.write(info.rmc);
                writer.write('\n');
            }
            return true;
        } catch (IOException e) {
            VLog.e(TAG, e);
            return false;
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
}
