package com.bririrex.app.sdk.bz.devmgr.model;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备模块状态: the enable state of each camera module, as reported by DEV_GET_MODULE_STATE and the
 * MSG_ModuleState push. toString() gives the JSON that updateState reads, so the state can be
 * stored and restored.
 */
public class DeviceModuleState {
    private static final String TAG = "DeviceModuleState";
    private final Map<String, Object> states = new LinkedHashMap<String, Object>();

    /**
     * Merges the modules in the JSON object into the known states; a module reported again takes
     * the new value. Empty or malformed text changes nothing.
     */
    public synchronized void updateState(String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                states.put(key, obj.get(key));
            }
        } catch (JSONException e) {
            VLog.e(TAG, "updateState " + json, e);
        }
    }

    @Override
    public synchronized String toString() {
        return new JSONObject(states).toString();
    }
}
