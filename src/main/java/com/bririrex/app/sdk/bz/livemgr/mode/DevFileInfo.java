package com.bririrex.app.sdk.bz.livemgr.mode;

import com.bririrex.app.sdk.player.VPlayerFile;

/**
 * One recording file on the camera, as listed by the playback file list query: its name, its
 * span in seconds, its time compression and its size.
 */
public class DevFileInfo extends VPlayerFile {
    /** matchval: the file exists in both the main stream and the small stream. */
    public static final int MATCHVAL_ALL = 3;

    /** Real seconds per played second, see {@link PlaybackFileInfo#getCompressRaitoByName}. */
    public float compressRaito = 1f;
    /** Which streams hold the file, as the camera reports it ({@link #MATCHVAL_ALL} for both). */
    public int matchval;
    public long fileSize;

    /**
     * Two entries are the same file when name and span agree.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DevFileInfo)) return false;
        DevFileInfo other = (DevFileInfo) obj;
        if (startTime != other.startTime || endTime != other.endTime) return false;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "DevFileInfo [name=" + name + ", startTime=" + startTime + ", endTime=" + endTime
                + ", compressRaito=" + compressRaito + ", matchval=" + matchval + ", fileSize=" + fileSize + "]";
    }
}
