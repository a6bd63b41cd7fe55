package com.bririrex.app.sdk.utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects request statistics (dev builds time every server and camera request). Each record is
 * kept in memory (the newest {@link #MAX_CACHE}) and appended as one JSON line to
 * "statistical.log" in the log folder.
 */
public class Statistical {
    private static final String TAG = "Statistical";
    public static final String FILE_NAME = "statistical.log";
    public static final int MAX_CACHE = 200;

    private static final List<CollectInfo> records = new ArrayList<CollectInfo>();

    /** One timed request. */
    public static class CollectInfo {
        /** 0: server request, 1: camera request. */
        public int collectType;
        /** 1 when the network the request needs was up, else 0. */
        public int isNetMatch;
        /** 1 when the response code was 200, else 0. */
        public int isSuccess;
        public String requestUrl;
        /** When the request was created, in ms since the epoch. */
        public long requestStart;
        /** Time until the response code arrived, in ms. */
        public long requestTime;
        public int requestCode;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("collectType", collectType);
                json.put("isNetMatch", isNetMatch);
                json.put("isSuccess", isSuccess);
                json.put("requestUrl", requestUrl);
                json.put("requestStart", requestStart);
                json.put("requestTime", requestTime);
                json.put("requestCode", requestCode);
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** Records one request. */
    public static void collect(CollectInfo info) {
        if (info == null) {
            return;
        }
        synchronized (records) {
            records.add(info);
            while (records.size() > MAX_CACHE) {
                records.remove(0);
            }
        }
        VLog.v(TAG, "collect " + info);
        String folder = VLog.FolderPath;
        if (folder == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(folder, FILE_NAME), true);
            fos.write((info.toJson().toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            VLog.e(TAG, e);
        } finally {
            IoUtils.closeSilently(fos);
        }
    }

    /** A copy of the records kept in memory, oldest first. */
    public static List<CollectInfo> getRecords() {
        synchronized (records) {
            return new ArrayList<CollectInfo>(records);
        }
    }
}
