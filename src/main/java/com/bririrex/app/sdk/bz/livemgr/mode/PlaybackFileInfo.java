package com.bririrex.app.sdk.bz.livemgr.mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A continuous stretch of the camera's recordings on the playback time line (times in seconds):
 * files that follow each other without a gap and with the same compression are one stretch, and
 * the start times of the files after the first are its split points.
 */
public class PlaybackFileInfo implements Comparable<PlaybackFileInfo>, Cloneable {
    /**
     * Real seconds per played second of a time-compressed ("S") recording.
     */
    public static final float S_FILE_COMPRESS_RAITO = 2f;
    /**
     * A time-compressed recording carries the code-rate letter S right after its 14-digit stamp,
     * e.g. "N_20200101120000_S_60.MP4". A trailing "_S" before the extension marks the small-stream
     * copy of a file instead and does not count.
     */
    private static final Pattern S_FILE_PATTERN = Pattern.compile(".*[0-9]{14}_S(_.*)\\.[A-Z0-9]+");

    public long startTime;
    public long endTime;
    public long duration;
    public float compressRaito = 1f;
    /** Start times of the files inside the stretch after the first one. */
    public List<Long> splitTimeList = new ArrayList<Long>();
    /** Size as the camera reports it (KB). */
    public long fileSize;
    /** Set on an entry that describes a removal. */
    public boolean isDelete = false;
    public String name;
    /** Event (G-sensor) times inside the stretch, ms. */
    public List<Long> warnTimeList = new ArrayList<Long>();
    /** Range of the stretch on a time seek bar, set by the bar. */
    public int scaleStart;
    public int scaleEnd;
    /** Range of the stretch on a crop bar, set by the bar. */
    public int cropStart;
    public int cropEnd;

    public PlaybackFileInfo(long startTime, long endTime, long duration, float compressRaito) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.compressRaito = compressRaito;
    }

    public PlaybackFileInfo(long startTime, long endTime, long duration, float compressRaito,
            List<Long> splitTimeList, long fileSize) {
        this(startTime, endTime, duration, compressRaito);
        if (splitTimeList != null) {
            this.splitTimeList = splitTimeList;
        }
        this.fileSize = fileSize;
    }

    public static boolean isSFile(String name) {
        if (name == null) {
            return false;
        }
        return S_FILE_PATTERN.matcher(name.toUpperCase(Locale.ENGLISH)).matches();
    }

    /**
     * 1 for a normal recording, {@link #S_FILE_COMPRESS_RAITO} for a time-compressed one.
     */
    public static float getCompressRaitoByName(String name) {
        return isSFile(name) ? S_FILE_COMPRESS_RAITO : 1f;
    }

    /**
     * Joins a stretch that starts where this one ends: its start becomes a split point.
     */
    public void appendFile(PlaybackFileInfo next) {
        splitTimeList.add(next.startTime);
        splitTimeList.addAll(next.splitTimeList);
        endTime = next.endTime;
        duration = endTime - startTime;
        fileSize += next.fileSize;
    }

    /**
     * Cuts [del.startTime, del.endTime) out of this stretch, which must contain it. This stretch
     * keeps the part before the cut (or after it, when the cut starts at the start); the part
     * after a cut in the middle is returned as a new stretch, else null.
     */
    public PlaybackFileInfo delPartFile(PlaybackFileInfo del) {
        PlaybackFileInfo rest = null;
        if (del.startTime == startTime) {
            startTime = del.endTime;
        } else if (del.endTime == endTime) {
            endTime = del.startTime;
        } else {
            rest = new PlaybackFileInfo(del.endTime, endTime, endTime - del.endTime, compressRaito);
            endTime = del.startTime;
            for (Long t : splitTimeList) {
                if (t > rest.startTime && t < rest.endTime) {
                    rest.splitTimeList.add(t);
                }
            }
        }
        List<Long> kept = new ArrayList<Long>();
        for (Long t : splitTimeList) {
            if (t > startTime && t < endTime) {
                kept.add(t);
            }
        }
        splitTimeList = kept;
        duration = endTime - startTime;
        return rest;
    }

    @Override
    public Object clone() {
        try {
            PlaybackFileInfo copy = (PlaybackFileInfo) super.clone();
            copy.splitTimeList = new ArrayList<Long>(splitTimeList);
            copy.warnTimeList = new ArrayList<Long>(warnTimeList);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Orders by start time. */
    @Override
    public int compareTo(PlaybackFileInfo another) {
        return Long.compare(startTime, another.startTime);
    }

    @Override
    public String toString() {
        return "PlaybackFileInfo [startTime=" + startTime + ", endTime=" + endTime + ", duration=" + duration
                + ", compressRaito=" + compressRaito + ", splits=" + splitTimeList.size() + ", fileSize=" + fileSize
                + ", isDelete=" + isDelete + ", name=" + name + "]";
    }
}
