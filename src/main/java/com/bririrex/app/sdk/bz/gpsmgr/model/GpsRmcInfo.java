/*
 * Parses one NMEA RMC sentence into a GPS point: UTC time in milliseconds, a validity flag, signed
 * degree-minute text for latitude and longitude, speed in km/h and heading. parse splits the
 * fields, converts speed from knots and uses parseTime for the timestamp. getLatLng and
 * getSpeedRate then give a map position and a speed in meters per hour.
 */
package com.bririrex.app.sdk.bz.gpsmgr.model;

import com.bririrex.app.sdk.bz.map.modle.VLatLng;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 一个GPS点，来自设备上报或轨迹文件中的一行NMEA RMC语句，例如
 * "$GPRMC,035405.00,A,3954.5244,N,11623.8535,E,30.5,90.0,250820,,,A*6C"。
 * 经纬度保留度分格式的文本("3954.5244"，南纬、西经前加"-")，与VLatLng(String, String, int)一致。
 */
public class GpsRmcInfo {

    /** 1节 = 1.852公里/小时 */
    private static final float KNOT_TO_KMH = 1.852f;

    /** UTC时间，毫秒 */
    public long time;
    /** 是否有效定位(RMC状态为A) */
    public boolean isValid;
    public String latitude;
    public String longitude;
    /** 速度，公里/小时 */
    public float speed;
    /** 航向，度 */
    public float direction;
    /** 原始语句 */
    public String rmc;

    /**
     * Parses one $GPRMC or $GNRMC sentence; the checksum after "*" is not checked. Returns null
     * for any other sentence or a line too short to hold the fields up to the date.
     */
    public static GpsRmcInfo parse(String sentence) {
        if (sentence == null) {
            return null;
        }
        String line = sentence.trim();
        if (!line.startsWith("$GPRMC") && !line.startsWith("$GNRMC")) {
            return null;
        }
        // Cutting at '*' removes the checksum so that the last field parses cleanly.
        int star = line.indexOf('*');
        if (star > 0) {
            line = line.substring(0, star);
        }
        // Limit -1 keeps empty fields, so every value stays at its fixed index when something is
        // missing; ten fields reach the date at index 9.
        String[] f = line.split(",", -1);
        if (f.length < 10) {
            return null;
        }
        GpsRmcInfo info = new GpsRmcInfo();
        info.rmc = sentence.trim();
        info.isValid = "A".equals(f[2]);
        // A southern latitude gets a leading minus: field 3 "3954.5244" with "S" becomes
        // "-3954.5244".
        info.latitude = f[3].isEmpty() ? null : ("S".equals(f[4]) ? "-" + f[3] : f[3]);
        info.longitude = f[5].isEmpty() ? null : ("W".equals(f[6]) ? "-" + f[5] : f[5]);
        try {
            // Knots to km/h: "30.5" gives 30.5 × 1.852 ≈ 56.49.
            info.speed = f[7].isEmpty() ? 0 : Float.parseFloat(f[7]) * KNOT_TO_KMH;
            info.direction = f[8].isEmpty() ? 0 : Float.parseFloat(f[8]);
            info.time = parseTime(f[1], f[9]);
        } catch (NumberFormatException e) {
            return null;
        }
        // A point missing either coordinate is never valid, even when the status says A, so
        // getLatLng returns null for it.
        if (info.latitude == null || info.longitude == null) {
            info.isValid = false;
        }
        return info;
    }

    /**
     * hhmmss(.ss) and ddmmyy in UTC; years are taken as 20yy.
     */
    private static long parseTime(String hms, String dmy) {
        if (hms.length() < 6 || dmy.length() < 6) {
            return 0;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        // The year is 2000 plus yy; the month is reduced by one for Calendar's 0-based months;
        // hhmmss fills hour, minute and second.
        c.set(2000 + Integer.parseInt(dmy.substring(4, 6)), Integer.parseInt(dmy.substring(2, 4)) - 1,
                Integer.parseInt(dmy.substring(0, 2)), Integer.parseInt(hms.substring(0, 2)),
                Integer.parseInt(hms.substring(2, 4)), Integer.parseInt(hms.substring(4, 6)));
        long ms = c.getTimeInMillis();
        // Fractional seconds add milliseconds: "035405.5" adds 0.5 × 1000 = 500 ms, while a bare
        // trailing "." is too short to enter here.
        if (hms.length() > 7 && hms.charAt(6) == '.') {
            ms += Math.round(Double.parseDouble("0" + hms.substring(6)) * 1000);
        }
        return ms;
    }

    /**
     * 经纬度，gpsType 0(WGS84)；无效点返回null
     */
    public VLatLng getLatLng() {
        if (!isValid) {
            return null;
        }
        return new VLatLng(latitude, longitude, 0);
    }

    /** 速度，米/小时，与Device.currentRate同单位 */
    public int getSpeedRate() {
        // 56.49 km/h becomes 56490 m/h.
        return Math.round(speed * 1000);
    }

    @Override
    public String toString() {
        return "GpsRmcInfo [time=" + time + ", isValid=" + isValid + ", latitude=" + latitude + ", longitude="
                + longitude + ", speed=" + speed + ", direction=" + direction + "]";
    }
}
