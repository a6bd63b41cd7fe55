package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * One ETC trade failure reported by the camera: its date and error code.
 */
public class ETCFailureInfo {
    private final String time;
    private final int code;

    public ETCFailureInfo(String time, int code) {
        this.time = time;
        this.code = code;
    }

    public String getTime() {
        return time;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ETCFailureInfo{time='" + time + "', code=" + code + "}";
    }
}
