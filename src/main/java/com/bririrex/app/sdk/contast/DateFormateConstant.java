package com.bririrex.app.sdk.contast;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.framework.language.VTimeFormat;

import java.util.Locale;

/**
 * Date and time patterns for display and for the camera's OSD. The full pattern is the app's
 * current time format; the date part is taken from it.
 */
public class DateFormateConstant {
    /** Time of day. */
    public static final String DAY_TIME = "HH:mm:ss";

    /** The full date-time pattern of the app language: year-month-day for Chinese, Japanese, Korean
     *  and Swedish, month/day/year for US English, day/month/year otherwise. */
    public static String getLocaleFull() {
        Locale l = GlobalConfig.curLocale != null ? GlobalConfig.curLocale : Locale.getDefault();
        String lang = l.getLanguage();
        if ("zh".equals(lang) || "ja".equals(lang) || "ko".equals(lang) || "sv".equals(lang)) {
            return "yyyy-MM-dd " + DAY_TIME;
        }
        if ("en".equals(lang) && ("US".equals(l.getCountry()) || l.getCountry().isEmpty())) {
            return "MM/dd/yyyy " + DAY_TIME;
        }
        return "dd/MM/yyyy " + DAY_TIME;
    }

    /** The full date-time pattern in use (VTimeFormat.getCurrent). */
    public static String getFull() {
        return VTimeFormat.getCurrent();
    }

    /** The date part of the full pattern. */
    public static String getDate() {
        String full = getFull().trim();
        int space = full.indexOf(' ');
        return space > 0 ? full.substring(0, space) : full;
    }

    /** The time-of-day pattern. */
    public static String getDayTime() {
        return DAY_TIME;
    }
}
