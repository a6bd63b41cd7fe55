/*
 * Syncs boot pictures from the server to local storage. queryBootScreen posts an empty request and
 * walks the returned data array. It matches each entry to a stored row by imgUrl, refreshes the
 * row's link, times and duration, fetches the picture when no local file exists, then inserts or
 * updates the row. download copies one URL into a file and removes a partial file when the copy
 * fails. preInit must run first because it creates the DAO, and the method is synchronized, so two
 * syncs on one instance do not interleave.
 */
package com.bririrex.app.sdk.bz.bootscreenmgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.bootscreenmgr.db.AppBootScreenDao;
import com.bririrex.app.sdk.bz.bootscreenmgr.model.AppBootScreen;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 开机画面服务：从服务器查询开机画面，下载图片并保存到本地
 * <p>
 * The server answers {"data":[{"imgUrl","startTime","endTime","link","duration"}]}; each entry is
 * kept in AppBootScreenDao (matched by imgUrl) with its picture under files/bootscreen/.
 */
public class AppBootScreenService extends AbsService {
    private static final String TAG = "AppBootScreenService";

    private AppBootScreenDao bootScreenDao;

    public AppBootScreenService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        bootScreenDao = new AppBootScreenDao(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * 查询开机画面并保存，返回0为成功
     */
    public synchronized int queryBootScreen() {
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.APP_BOOT_SCREEN, new JSONObject());
        // A nonzero server fault is returned as the result before any stored row is touched.
        if (rst.faultNo != 0) {
            return rst.faultNo;
        }
        JSONArray data = rst.obj.optJSONArray("data");
        // Stored rows are read once before the loop, so rows inserted in this pass are not
        // matched: two entries with the same imgUrl in one response each become a new row.
        List<AppBootScreen> stored = bootScreenDao.queryAll();
        // A missing data array means no passes, and the method still returns 0.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            // Entries that are not objects, or that have no imgUrl, are skipped, because imgUrl is
            // both the match key and the download source.
            if (o == null || StringUtils.isEmpty(o.optString("imgUrl"))) {
                continue;
            }
            String imgUrl = o.optString("imgUrl");
            AppBootScreen screen = null;
            for (AppBootScreen s : stored) {
                if (imgUrl.equals(s.imgUrl)) {
                    screen = s;
                    break;
                }
            }
            boolean isNew = screen == null;
            if (isNew) {
                screen = new AppBootScreen();
                screen.imgUrl = imgUrl;
            }
            // Server values overwrite the stored ones on every sync; a missing key gives "" or 0
            // through the opt getters.
            screen.linkUrl = o.optString("link");
            screen.startTime = o.optLong("startTime");
            screen.endTime = o.optLong("endTime");
            screen.showSeconds = o.optInt("duration");
            // A picture is fetched only when no path is recorded or the recorded file is gone, so
            // a changed time range does not trigger a new download.
            if (StringUtils.isEmpty(screen.localPath) || !new File(screen.localPath).exists()) {
                // The file name is the hex of imgUrl.hashCode() plus ".img"; for example imgUrl
                // "a" hashes to 97, giving "61.img" under files/bootscreen.
                File local = new File(new File(context.getFilesDir(), "bootscreen"),
                        Integer.toHexString(imgUrl.hashCode()) + ".img");
                // After a failed download, localPath keeps its old value and the row is still
                // saved, so the next sync tries again.
                if (download(imgUrl, local)) {
                    screen.localPath = local.getAbsolutePath();
                }
            }
            if (isNew) {
                // insert also sets screen.id, so later updates of this row can find it.
                bootScreenDao.insert(screen);
            } else {
                bootScreenDao.update(screen);
            }
        }
        return 0;
    }

    /**
     * 下载url到target（建好上级目录），成功返回true
     */
    public static boolean download(String url, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // getResponseCode sends the request; any code other than 200 is logged and nothing is
            // written.
            if (conn.getResponseCode() != 200) {
                VLog.w(TAG, "download " + url + " rsp " + conn.getResponseCode());
                return false;
            }
            // The folder is created before the output stream opens, because FileOutputStream
            // cannot create a missing parent.
            target.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            boolean done = false;
            try {
                out = new FileOutputStream(target);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // Closing inside the try means a failure while flushing is caught before done is
                // set, so done marks a complete copy.
                out.close();
                done = true;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                    if (!done) {
                        target.delete();
                    }
                }
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            // Reached only when the whole body was copied; read or write errors go to the outer
            // catch and give false.
            return true;
        } catch (Exception e) {
            VLog.e(TAG, "download " + url, e);
            return false;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early non-200 return.
                conn.disconnect();
            }
        }
    }
}
