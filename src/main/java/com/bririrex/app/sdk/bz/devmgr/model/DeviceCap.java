package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * 设备能力集: what the camera reported about its stream (audio, bitrate, frame rate, resolution),
 * the stream and live mode currently chosen, and its network and Wi-Fi abilities.
 */
public class DeviceCap {
    /** 音频类型 (aud_pt) */
    public String audioType = "";
    /** 码率 (bs_bitrat) */
    public int bitRate;
    /** 帧率 (bs_frmrate) */
    public int frameRate;
    /** 分辨率 (bs_pixel) */
    public String resolutionRatio = "";
    /** 音频采样率 (aud_samplerate) */
    public int audioSampleRate;
    /** 当前模式: 1 直播, 2 回放, -1 未知 */
    public int curLiveMode = -1;
    /** 当前码流类型, 0 主码流 */
    public int curStreamType;
    /** 当前帧率 */
    public int curFrameRate;
    /** 是否支持小码流 */
    public boolean isSuportSmallStream;
    /** 是否支持缩略子码流 */
    public boolean isSupportThumb;
    /** 网络类型: 2 为 2G 设备 */
    public int networkType;
    /** wifi模式: 0 na, 1 sta, 2 ap&sta */
    public int wifiMode;

    @Override
    public String toString() {
        return "DeviceCap [audioType=" + audioType + ", bitRate=" + bitRate + ", frameRate=" + frameRate
                + ", resolutionRatio=" + resolutionRatio + ", audioSampleRate=" + audioSampleRate
                + ", curLiveMode=" + curLiveMode + ", curStreamType=" + curStreamType + ", curFrameRate=" + curFrameRate
                + ", isSuportSmallStream=" + isSuportSmallStream + ", isSupportThumb=" + isSupportThumb
                + ", networkType=" + networkType + ", wifiMode=" + wifiMode + "]";
    }
}
