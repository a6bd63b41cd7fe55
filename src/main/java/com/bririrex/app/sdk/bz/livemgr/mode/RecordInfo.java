package com.bririrex.app.sdk.bz.livemgr.mode;

/**
 * Recording state of a camera, as last reported by the camera or set by a record command.
 */
public class RecordInfo {
    public boolean isStarted = false;

    public void started() {
        isStarted = true;
    }

    public void stoped() {
        isStarted = false;
    }

    @Override
    public String toString() {
        return "RecordInfo [isStarted=" + isStarted + "]";
    }
}
