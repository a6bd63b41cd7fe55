package com.bririrex.app.sdk.bz.gpsmgr.service;

import android.content.Context;
import android.location.LocationManager;

/**
 * 手机定位服务
 */
public class GpsService {

    /**
     * Whether the phone's location service is on, by satellite or by network. Android needs it
     * on to scan for the camera's Wi-Fi.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
