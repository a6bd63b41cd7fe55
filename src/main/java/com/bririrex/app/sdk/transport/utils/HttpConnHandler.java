/*
 * Keeps a process-wide registry of open HTTP connections so other code can take a snapshot of the
 * downloads in flight and read each one's byte counts. Every handler gets a unique sequence number
 * when it is built, and equality rests on that number alone. watch, remove and clean change the
 * shared set under a lock on that set. getConns returns a copy of the set, and
 * HttpDownloader.copyData fills in length and load as the copy runs.
 */
package com.bririrex.app.sdk.transport.utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpConnHandler {
    /**
     * Starts at 1, and getAndIncrement gives each new handler a distinct number even when threads
     * construct handlers at the same time.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger(1);
    /**
     * Lock on this set for every access; membership is decided by equals and hashCode on
     * sequenceFlag.
     */
    private static final HashSet<HttpConnHandler> activeConns  = new HashSet<HttpConnHandler>();

    public final HttpURLConnection conn;
    public final String url;
    public final long time;
    public final int sequenceFlag;

    /**
     * Total expected bytes, written by HttpDownloader.copyData before the copy starts.
     */
    public long length;
    /**
     * Bytes copied so far, updated after each write.
     */
    public long load;

    public HttpConnHandler(String url,HttpURLConnection conn) {
        this.url = url;
        this.conn = conn;
        sequenceFlag = sequenceCounter.getAndIncrement();
        time = System.currentTimeMillis();
    }

    public static void clean() {
        synchronized (activeConns) {
            activeConns.clear();
        }
    }

    public static ArrayList<HttpConnHandler> getConns() {
        synchronized (activeConns) {
            // A copy is returned so callers can iterate it after the lock is released.
            return new ArrayList<HttpConnHandler>(activeConns);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HttpConnHandler other = (HttpConnHandler) obj;
        if (sequenceFlag != other.sequenceFlag)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + sequenceFlag;
        return result;
    }

    public HttpConnHandler remove() {
        synchronized (activeConns) {
            activeConns.remove(this);
        }

        return this;
    }

    /**
     * Returns this so a handler can be built and registered in one expression, as openConnection2
     * does.
     */
    public HttpConnHandler watch() {
        synchronized (activeConns) {
            activeConns.add(this);
        }

        return this;
    }
}
