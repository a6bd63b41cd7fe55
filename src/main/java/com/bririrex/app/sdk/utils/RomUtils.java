package com.bririrex.app.sdk.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Phone maker checks.
 */
public class RomUtils {

    /** True on phones made by OPPO, vivo, OnePlus or realme (the OPPO family). */
    public static boolean isOppoAndVivoAndOnePlus() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return maker.contains("oppo") || maker.contains("vivo") || maker.contains("oneplus")
                || maker.contains("realme");
    }
}
