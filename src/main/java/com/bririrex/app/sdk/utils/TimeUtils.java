package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.bririrex.app.sdk.GlobalConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. The boolean of the format methods chooses the zone: true formats in the phone's
 * zone (for real times such as System.currentTimeMillis()), false in GMT+0 (for camera times,
 * which carry the camera's wall-clock time as if it were GMT).
 */
public class TimeUtils {
    private static final String TAG = "TimeUtils";

    /** Sleeps the current thread; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleep(long millis) {
        VThreadUtil.sleep(millis);
    }

    /**
     * Formats millis with the pattern, in the phone's zone (isLocalZone) or in GMT+0. Patterns
     * with month or day names or am/pm use the app language; purely numeric ones always use ASCII
     * digits (they also name files).
     */
    public static String format(long millis, String pattern, boolean isLocalZone) {
        Locale locale = Locale.US;
        if (pattern.contains("MMM") || pattern.contains("E") || pattern.contains("a")) {
            locale = GlobalConfig.curLocale != null ? GlobalConfig.curLocale : Locale.getDefault();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        if (!isLocalZone) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return sdf.format(new Date(millis));
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatFull(long millis, boolean isLocalZone) {
        return format(millis, "yyyy-MM-dd HH:mm:ss", isLocalZone);
    }

    /** "yyyy-MM-dd". */
    public static String formatDate(long millis, boolean isLocalZone) {
        return format(millis, "yyyy-MM-dd", isLocalZone);
    }

    /** "HH:mm:ss". */
    public static String formatTime(long millis, boolean isLocalZone) {
        return format(millis, "HH:mm:ss", isLocalZone);
    }

    /** "HH:mm". */
    public static String formatTimeShort(long millis, boolean isLocalZone) {
        return format(millis, "HH:mm", isLocalZone);
    }

    /** A duration in ms as "mm:ss", or "H:mm:ss" from one hour on. */
    public static String generateTime(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /** A duration in ms as total minutes and seconds, "mm:ss" (e.g. 75 min gives "75:00"). */
    public static String generateTimeMinSec(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /** A duration in ms as "HH:mm:ss", with a day count in front from one day on ("2d 01:00:00"). */
    public static String formatDurationTime(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String hms = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        return days > 0 ? days + "d " + hms : hms;
    }

    /**
     * A past time for social lists: relative ("5 minutes ago") within a day, else the date, in
     * the phone's language.
     */
    public static String formatSocailDateTime(Context context, long time) {
        long now = System.currentTimeMillis();
        if (time <= 0) {
            return "";
        }
        if (now - time >= 0 && now - time < DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        if (!isSameYear(time, now)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    private static boolean isSameYear(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
    }

    /** Parses the text with the pattern in the phone's zone; 0 when it does not parse. */
    public static long getComeTimeFromStr(String str, String pattern) {
        if (StringUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(str).getTime();
        } catch (ParseException e) {
            VLog.e(TAG, "parse time failed: " + str + " with " + pattern);
            return 0;
        }
    }

    /**
     * The start (flag 0: 00:00:00.000) or the end (flag 1: 23:59:59.999) of the day of date, in
     * the phone's zone.
     */
    public static Date weeHours(Date date, int flag) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (flag == 0) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }
        return cal.getTime();
    }
}
