package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for cameras reached through a car's IOV (internet of vehicles) Wi-Fi: the device's
 * ssid is the car hotspot ("IOV..."), and the camera's own Wi-Fi is kept in the device's
 * thirdDevice* fields, which the camera reports on request.
 */
public class IOVWifiUtils {
    private static final String TAG = "IOVWifiUtils";
    /** SSID prefix of the car hotspots. */
    public static final String IOV_SSID_HEAD = "IOV";

    /** True when the device's SSID is a car (IOV) hotspot. */
    public static boolean isSsidStartsWithIOV(Device dev) {
        return dev != null && dev.ssid != null
                && dev.ssid.toUpperCase(Locale.US).startsWith(IOV_SSID_HEAD);
    }

    /** True for a device reached through a car (IOV) hotspot. */
    public static boolean isIOV(Device dev) {
        return isSsidStartsWithIOV(dev);
    }

    /**
     * For a device behind a car hotspot, asks the camera for its own Wi-Fi (ssid, password,
     * bssid), which the reply handler stores in the thirdDevice* fields. True when the camera
     * answered; false for other devices or on failure.
     */
    public static boolean getThirdPartyWifi(Device dev) {
        if (!isSsidStartsWithIOV(dev)) {
            return false;
        }
        try {
            int faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_SSID_PASSWORD, null).faultNo;
            VLog.v(TAG, "getThirdPartyWifi " + dev.ssid + " faultNo:" + faultNo + " third ssid:" + dev.thirdDeviceSsid);
            return faultNo == 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return false;
        }
    }

    /**
     * True when the device's Wi-Fi (or, behind a car hotspot, the camera's own Wi-Fi) is in the
     * last scan; the device's isOnLine is set to the answer.
     */
    public static boolean wifiIsNearby(Device dev) {
        if (dev == null) {
            return false;
        }
        List<WifiHandler.VWifi> nearby = null;
        try {
            nearby = AppLib.getInstance().phoneMgr.netMgr.wifiHandler.getNearbyWifis();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (nearby == null) {
            return dev.isOnLine;
        }
        boolean found = false;
        for (WifiHandler.VWifi wifi : new ArrayList<WifiHandler.VWifi>(nearby)) {
            if (wifi == null || wifi.BSSID == null) {
                continue;
            }
            if (wifi.BSSID.equalsIgnoreCase(dev.bssid)
                    || (isIOV(dev) && !StringUtils.isEmpty(dev.thirdDeviceBssid) && wifi.BSSID.equalsIgnoreCase(dev.thirdDeviceBssid))) {
                found = true;
                break;
            }
        }
        dev.isOnLine = found;
        return found;
    }

    /** Full-width characters (and the ideographic space) to their half-width forms. */
    public static String ToDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }
}
