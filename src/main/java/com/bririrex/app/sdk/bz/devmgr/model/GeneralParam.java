package com.bririrex.app.sdk.bz.devmgr.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 通用参数: the camera settings to save in one DEV_GENERAL_SAVE_PARAM request, split into integer
 * and string values by key. Keys keep the order they were put in.
 */
public class GeneralParam {
    public Map<String, Integer> intParam = new LinkedHashMap<String, Integer>();
    public Map<String, String> strParam = new LinkedHashMap<String, String>();

    @Override
    public String toString() {
        return "GeneralParam{intParam=" + intParam + ", strParam=" + strParam + "}";
    }
}
