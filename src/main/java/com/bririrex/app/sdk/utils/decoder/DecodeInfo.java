package com.bririrex.app.sdk.utils.decoder;

/**
 * How a live decoder keeps up: pictures decoded and pictures dropped because decoding fell
 * behind.
 */
public class DecodeInfo {
    /**
     * How many times the app may ask the camera for a lower bit rate because the phone drops
     * frames; a page may change it for slow phones.
     */
    public static int POORNUM = 3;

    public int decodedNum;
    public int dropNum;

    public void reset() {
        decodedNum = 0;
        dropNum = 0;
    }

    @Override
    public String toString() {
        return "DecodeInfo [decodedNum=" + decodedNum + ", dropNum=" + dropNum + "]";
    }
}
