/*
 * Describes one phone or camera as a flat record that converts to and from JSON under the same
 * seven keys. toJson writes every field, and fromJson reads them back with a camera type and null
 * strings as defaults; a round trip therefore keeps the values, null fields included.
 */
package com.bririrex.app.sdk.bz.usermgr.model.device;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 终端设备信息：手机客户端或摄像头，随反馈一起提交到服务器
 */
public class TerminalDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 手机客户端 */
    public static final int TYPE_PHONE  = 0;
    /** 摄像头 */
    public static final int TYPE_CAMERA = 1;

    public int    type = TYPE_CAMERA;
    /** 型号 */
    public String model;
    /** 软件/固件版本 */
    public String version;
    /** 设备名称 */
    public String name;
    /** 设备唯一标识（摄像头uuid或手机标识） */
    public String uuid;
    /** 序列号 */
    public String sn;
    /** 系统版本（手机） */
    public String osVersion;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        // JSONObject.put with a null value removes the key instead of storing null, so a null
        // model is simply absent from the JSON.
        json.put("model", model);
        json.put("version", version);
        json.put("name", name);
        json.put("uuid", uuid);
        json.put("sn", sn);
        json.put("osVersion", osVersion);
        return json;
    }

    public static TerminalDevice fromJson(JSONObject json) {
        if (json == null) {
            // A null object gives null rather than an empty device.
            return null;
        }
        TerminalDevice dev = new TerminalDevice();
        // When the key is missing, type falls back to TYPE_CAMERA, matching the field's own
        // default.
        dev.type = json.optInt("type", TYPE_CAMERA);
        dev.model = json.optString("model", null);
        dev.version = json.optString("version", null);
        dev.name = json.optString("name", null);
        dev.uuid = json.optString("uuid", null);
        dev.sn = json.optString("sn", null);
        dev.osVersion = json.optString("osVersion", null);
        return dev;
    }

    @Override
    public String toString() {
        return "TerminalDevice{type=" + type + ", model='" + model + "', version='" + version + "', name='" + name
                + "', uuid='" + uuid + "', sn='" + sn + "', osVersion='" + osVersion + "'}";
    }
}
