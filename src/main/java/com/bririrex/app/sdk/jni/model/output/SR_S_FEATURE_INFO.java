package com.bririrex.app.sdk.jni.model.output;

import java.io.Serializable;

/**
 * Sport-record (SR) feature data parsed from a recording: the clip's start and length and the
 * per-second samples of speed, position and altitude.
 */
public class SR_S_FEATURE_INFO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Start of the data, ms since the epoch. */
    public long startTime;
    /** Length of the data in seconds (the number of samples). */
    public int duration;
    /** Speed per second, km/h. */
    public float[] speeds;
    /** Latitude per second. */
    public double[] latitudes;
    /** Longitude per second. */
    public double[] longitudes;
    /** Altitude per second, metres. */
    public float[] altitudes;
    public float maxSpeed;
    public float avgSpeed;
    /** Distance covered, metres. */
    public double totalMileage;
}
