/*
 * Serves sport screens through two volatile results. queryWatermark rebuilds the template list in
 * the background, and updateMotionTrack recomputes the newest sport file's curve on the calling
 * thread. Each result is built in a local variable and assigned once, so readers see either the
 * previous complete object or the new one. watermarkResList is null until the first query
 * finishes, and curveValue starts as an empty holder. getWatermarkModel and readText load one
 * description file for WatermarkModel.parse.
 */
package com.bririrex.app.sdk.bz.ddsport.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.ddsport.model.WaterConstant;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运动数据服务：水印模板列表，以及运动轨迹文件(视频附带的GPS点文件)的曲线数据。
 * <p>
 * Templates are folders holding a WaterConstant.WATERMARK_FILENAME description: the default one in
 * StorageMgr.CACHE_PATH_WATER and the unpacked ones (SportUtils.downFile) under
 * StorageMgr.CACHE_PATH_SPORT. Sport files are the ".gpx"-named files of
 * StorageMgr.getExtTrackSportDir(), one NMEA RMC sentence per line like a track file.
 */
public class SportsTrackService extends AbsService {
    private static final String TAG = "SportsTrackService";

    /** 可用的水印模板 */
    public volatile ArrayList<WatermarkModel> watermarkResList;
    /** 最新运动轨迹的曲线数据 */
    public volatile ValueHodler curveValue = new ValueHodler();

    /**
     * 一条运动轨迹的曲线数据
     */
    public static class ValueHodler {
        /** 各点速度，公里/小时 */
        public final List<Float> speeds = new ArrayList<Float>();
        /**
         * Both are km/h like speeds, and both are 0 when the file has no valid point.
         */
        public float maxSpeed;
        public float avgSpeed;
        /** 里程，米 */
        public double mileage;
        /** 时长，毫秒 */
        public long duration;
        /** 所属运动文件 */
        public String sportPath;
    }

    public SportsTrackService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * Reloads the template list in the background: the default template first, then every
     * unpacked template folder in name order.
     */
    public void queryWatermark() {
        // The list is built inside vrun and assigned only at the end, so readers keep the previous
        // list until the new one is complete.
        new VRunnable("query_watermark") {
            @Override
            public void vrun() {
                ArrayList<WatermarkModel> list = new ArrayList<WatermarkModel>();
                // The default path is joined by plain concatenation, so CACHE_PATH_WATER has to
                // end with a separator.
                WatermarkModel def = getWatermarkModel(StorageMgr.CACHE_PATH_WATER + WaterConstant.WATERMARK_FILENAME, true);
                if (def != null) {
                    list.add(def);
                }
                // listFiles returns null for a missing or unreadable folder; then only the default
                // template is listed.
                File[] dirs = new File(StorageMgr.CACHE_PATH_SPORT).listFiles();
                if (dirs != null) {
                    // Arrays.sort orders File objects by path name, which keeps the unpacked
                    // templates in the same order on every run.
                    Arrays.sort(dirs);
                    for (File dir : dirs) {
                        File desc = new File(dir, WaterConstant.WATERMARK_FILENAME);
                        // Plain files, and folders without a description file, are skipped.
                        if (dir.isDirectory() && desc.isFile()) {
                            WatermarkModel model = getWatermarkModel(desc.getAbsolutePath(), false);
                            if (model != null) {
                                list.add(model);
                            }
                        }
                    }
                }
                watermarkResList = list;
                VLog.i(TAG, "watermark templates " + list.size());
            }
        }.start();
    }

    /**
     * The template described by the file at jsonPath; null when it is missing or unreadable.
     */
    public WatermarkModel getWatermarkModel(String jsonPath, boolean isDefault) {
        File file = new File(jsonPath);
        if (!file.isFile()) {
            return null;
        }
        String text = readText(file);
        if (text == null) {
            return null;
        }
        // The folder is passed with a trailing "/", as the dirPath field of WatermarkModel
        // expects.
        return WatermarkModel.parse(text, file.getParentFile().getAbsolutePath() + "/", isDefault);
    }

    /**
     * Recomputes curveValue from the newest sport file: the speed of every valid point, their
     * maximum and mean, the distance along the points and the time they span.
     */
    public void updateMotionTrack() {
        // Only files ending in SportUtils.NAME_SUFFIX count. Because the comparison is strict, a
        // tie on lastModified keeps the file listed first.
        File[] files = new File(StorageMgr.getExtTrackSportDir()).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(SportUtils.NAME_SUFFIX)
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        // A new holder is always built, so with no sport file curveValue becomes an empty holder
        // with sportPath null.
        ValueHodler vh = new ValueHodler();
        if (newest != null) {
            vh.sportPath = newest.getAbsolutePath();
            List<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
            for (GpsRmcInfo info : MapUtils.readRmcInfos(newest)) {
                // Invalid fixes are dropped before any math, so they add neither speed nor
                // distance, and the next segment is measured from the last valid point.
                if (info.isValid) {
                    points.add(info);
                }
            }
            float sum = 0;
            for (int i = 0; i < points.size(); i++) {
                GpsRmcInfo info = points.get(i);
                vh.speeds.add(info.speed);
                vh.maxSpeed = Math.max(vh.maxSpeed, info.speed);
                sum += info.speed;
                if (i > 0) {
                    float[] d = new float[1];
                    // distanceBetween writes metres into d[0]; for valid points A, B and C the
                    // mileage is |AB| + |BC|.
                    android.location.Location.distanceBetween(points.get(i - 1).getLatLng().latitude,
                            points.get(i - 1).getLatLng().longitude, info.getLatLng().latitude, info.getLatLng().longitude, d);
                    vh.mileage += d[0];
                }
            }
            if (!points.isEmpty()) {
                // avgSpeed is the mean of the point speeds, not distance over time; speeds 10, 20
                // and 30 give 20.
                vh.avgSpeed = sum / points.size();
                // Difference of the time fields of the last and first valid points; a single point
                // gives 0.
                vh.duration = points.get(points.size() - 1).time - points.get(0).time;
            }
        }
        curveValue = vh;
    }

    /**
     * Returns the whole file with each line ending in "\n", or null after an IOException; the
     * reader is closed on both paths.
     */
    private static String readText(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            VLog.e(TAG, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    VLog.e(TAG, e);
                }
            }
        }
        return null;
    }
}
