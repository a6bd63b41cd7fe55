package com.bririrex.app.sdk.framework;

import java.util.Locale;

/**
 * Camera makers and the device API family each one speaks (the "mfr" a camera reports): API
 * type 0 is the vyou API, 1 the Novatek (Nvt) API. A maker that is not listed is treated as a
 * vyou Wi-Fi camera.
 */
public enum ManufacturerEnum {
    /** Standard vyou Wi-Fi camera (the default). */
    VYOU_WIFI_NOR("vyou", "vyou", 0),
    /** Cameras on Novatek firmware. */
    NVT_WIFI("novatek", "novatek", 1);

    public final String mfgr;
    public final String model;
    public final int apitType;

    ManufacturerEnum(String mfgr, String model, int apitType) {
        this.mfgr = mfgr;
        this.model = model;
        this.apitType = apitType;
    }

    /** The entry for the maker (case ignored), else the one whose model starts the model; else VYOU_WIFI_NOR. */
    public static ManufacturerEnum getInfo(String mfgr, String model) {
        if (mfgr != null) {
            for (ManufacturerEnum e : values()) {
                if (e.mfgr.equalsIgnoreCase(mfgr.trim())) {
                    return e;
                }
            }
        }
        if (model != null) {
            String lower = model.trim().toLowerCase(Locale.US);
            for (ManufacturerEnum e : values()) {
                if (lower.startsWith(e.model)) {
                    return e;
                }
            }
        }
        return VYOU_WIFI_NOR;
    }
}
