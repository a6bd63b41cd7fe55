/*
 * Carries a photo's EXIF GPS tags as their raw strings so they can be copied unchanged to another
 * photo; a location counts as present when both latitude and longitude text are set.
 */
package com.bririrex.app.sdk.bz.gpsmgr.model;

/**
 * 照片EXIF中的GPS信息，保留EXIF原文(有理数格式)，以便原样写入另一张照片
 */
public class JpegGpsInfo {

    /** 如 "39/1,54/1,3145/100" */
    public String latitude;
    /** "N" 或 "S" */
    public String latitudeRef;
    public String longitude;
    /** "E" 或 "W" */
    public String longitudeRef;
    public String altitude;
    public String altitudeRef;
    /** UTC时间 "hh/1,mm/1,ss/1" */
    public String timeStamp;
    /** UTC日期 "yyyy:MM:dd" */
    public String dateStamp;
    public String processingMethod;
    /** 拍摄时间 "yyyy:MM:dd HH:mm:ss" */
    public String dateTime;

    /** 是否有位置 */
    public boolean hasLocation() {
        // Only latitude and longitude are checked, so the Ref fields may still be null.
        return latitude != null && longitude != null;
    }

    @Override
    public String toString() {
        return "JpegGpsInfo [latitude=" + latitude + latitudeRef + ", longitude=" + longitude + longitudeRef
                + ", altitude=" + altitude + ", dateTime=" + dateTime + "]";
    }
}
