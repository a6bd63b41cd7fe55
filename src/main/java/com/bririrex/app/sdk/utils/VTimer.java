package com.bririrex.app.sdk.utils;

import java.util.Timer;

/**
 * A {@link Timer} whose thread carries the given name (some tasks check the thread name) and
 * does not keep the process alive.
 */
public class VTimer extends Timer {
    private final String name;

    public VTimer(String name) {
        super(name, true);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
