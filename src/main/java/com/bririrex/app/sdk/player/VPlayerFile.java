package com.bririrex.app.sdk.player;

/**
 * A file the player can play, placed on the camera's time line: name and the recorded span, in
 * seconds since the epoch.
 */
public class VPlayerFile {
    public String name;
    public long startTime;
    public long endTime;
}
