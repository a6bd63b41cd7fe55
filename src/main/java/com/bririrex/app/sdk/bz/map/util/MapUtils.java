package com.bririrex.app.sdk.bz.map.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 地图数据工具：轨迹文件读取、坐标列表转换、照片GPS信息读写、里程速度格式化
 */
public class MapUtils {

    private static final String TAG = "MapUtils";

    /**
     * Reads every line of a track file and keeps the valid RMC points as WGS84 coordinates, in
     * file order. A missing or unreadable file gives an empty list.
     */
    public static List<VLatLng> getLatlngs(File gpsFile) {
        return getLatlngs(readRmcInfos(gpsFile));
    }

    /**
     * Invalid fixes are skipped, so the result can be shorter than the input.
     */
    public static List<VLatLng> getLatlngs(List<GpsRmcInfo> gpsRmcInfos) {
        List<VLatLng> latLngs = new ArrayList<VLatLng>();
        if (gpsRmcInfos == null) {
            return latLngs;
        }
        for (GpsRmcInfo info : gpsRmcInfos) {
            VLatLng latLng = info == null ? null : info.getLatLng();
            if (latLng != null && latLng.isValid()) {
                latLngs.add(latLng);
            }
        }
        return latLngs;
    }

    /**
     * 读取轨迹文件中的全部RMC点(含无效点)
     */
    public static List<GpsRmcInfo> readRmcInfos(File gpsFile) {
        List<GpsRmcInfo> infos = new ArrayList<GpsRmcInfo>();
        if (gpsFile == null || !gpsFile.isFile()) {
            return infos;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(gpsFile));
            String line;
            while ((line = reader.readLine()) != null) {
                GpsRmcInfo info = GpsRmcInfo.parse(line);
                if (info != null) {
                    infos.add(info);
                }
            }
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
        return infos;
    }

    /**
     * Google地图坐标，境内点转为GCJ02
     */
    public static List<LatLng> getGGLatlng(List<VLatLng> latLngs) {
        List<LatLng> result = new ArrayList<LatLng>();
        if (latLngs == null) {
            return result;
        }
        for (VLatLng latLng : latLngs) {
            result.add(latLng.getGoogle());
        }
        return result;
    }

    /**
     * Lays the view out at its own measured size and draws it into a new ARGB bitmap. A view
     * that measures to zero gets a 1x1 bitmap.
     */
    public static Bitmap makeBitmapFromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * speed is in km/h, as MotionTrack.avgSpeed; 36 gives "36.0km/h".
     */
    public static String formatSpeed(double speed) {
        return String.format(Locale.ENGLISH, "%.1fkm/h", speed);
    }

    /**
     * mileage is in meters; 12345 gives "12.35km".
     */
    public static String formatMileage(double mileage) {
        return String.format(Locale.ENGLISH, "%.2fkm", mileage / 1000);
    }

    /**
     * Reads the EXIF GPS tags of a JPEG. A file that cannot be read gives null; a photo without
     * GPS tags gives an object whose fields are null.
     */
    public static JpegGpsInfo readGpsByJpegFile(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            JpegGpsInfo info = new JpegGpsInfo();
            info.latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            info.latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            info.longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            info.longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            info.altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            info.altitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            info.timeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            info.dateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            info.processingMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            info.dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            return info;
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Writes the tags that gpsInfo holds into the JPEG at path; null fields are left as they are
     * in the file. Returns false when gpsInfo is null or the file cannot be rewritten.
     */
    public static boolean writeGpsInfoToJpeg(Context context, String path, JpegGpsInfo gpsInfo) {
        if (gpsInfo == null) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            setAttr(exif, ExifInterface.TAG_GPS_LATITUDE, gpsInfo.latitude);
            setAttr(exif, ExifInterface.TAG_GPS_LATITUDE_REF, gpsInfo.latitudeRef);
            setAttr(exif, ExifInterface.TAG_GPS_LONGITUDE, gpsInfo.longitude);
            setAttr(exif, ExifInterface.TAG_GPS_LONGITUDE_REF, gpsInfo.longitudeRef);
            setAttr(exif, ExifInterface.TAG_GPS_ALTITUDE, gpsInfo.altitude);
            setAttr(exif, ExifInterface.TAG_GPS_ALTITUDE_REF, gpsInfo.altitudeRef);
            setAttr(exif, ExifInterface.TAG_GPS_TIMESTAMP, gpsInfo.timeStamp);
            setAttr(exif, ExifInterface.TAG_GPS_DATESTAMP, gpsInfo.dateStamp);
            setAttr(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD, gpsInfo.processingMethod);
            setAttr(exif, ExifInterface.TAG_DATETIME, gpsInfo.dateTime);
            exif.saveAttributes();
            return true;
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return false;
    }

    private static void setAttr(ExifInterface exif, String tag, String value) {
        if (value != null) {
            exif.setAttribute(tag, value);
        }
    }
}
