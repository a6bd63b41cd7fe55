package com.bririrex.app.sdk.bz.devmgr.db;

import android.content.Context;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备辅助数据访问: reads what a camera holds in one of its folders. The folder's index is fetched
 * over the device's file transport (GET http://&lt;camera&gt;/&lt;folder&gt;/) and its links are
 * turned into file entries; a link ending in "/" is a sub-folder.
 */
public class DeviceAssistNao {
    private static final String TAG = "DeviceAssistNao";
    private static final Pattern HREF_PATTERN = Pattern.compile("href\\s*=\\s*[\"']([^\"'#?]+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE_PATTERN = Pattern.compile(".*\\.(jpg|jpeg|png|bmp)$", Pattern.CASE_INSENSITIVE);
    private final Context context;

    public DeviceAssistNao(Context context) {
        this.context = context;
    }

    /**
     * Lists the camera's folder. Each entry has name, remoteUrl "folder/name" (what the file
     * transport downloads) and localUrl under StorageMgr.CACHE_PATH_TEMP_EQUIP_LOG/&lt;bssid&gt;/folder/.
     * Images become VImage, everything else VVideo; folders carry VBaseFile.FILE_ATTR_DIR. Returns null when
     * the index cannot be fetched, an empty list for an empty folder.
     */
    public List<VBaseFile> queryCameraDevFileSet(Device dev, String folder) {
        String remoteDir = trimSlashes(folder);
        File indexFile = new File(context.getCacheDir(), "dev_index_" + FileUtils.forceTrimFileName(dev.bssid) + ".tmp");
        if (indexFile.exists()) {
            indexFile.delete();
        }
        try {
            dev.getTransportLayer(Device.FILE_TP).download(remoteDir + "/", indexFile, null, dev.isUnLimitBrandWidth());
        } catch (Exception e) {
            VLog.e(TAG, "query folder " + remoteDir + " failed", e);
            return null;
        }
        if (!indexFile.exists()) {
            VLog.w(TAG, "query folder " + remoteDir + ": no index received");
            return null;
        }
        Set<String> names = parseIndex(indexFile, remoteDir);
        indexFile.delete();

        String localDir = StorageMgr.CACHE_PATH_TEMP_EQUIP_LOG + FileUtils.forceTrimFileName(dev.bssid) + "/" + remoteDir + "/";
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        for (String name : names) {
            boolean isDir = name.endsWith("/");
            String fileName = isDir ? name.substring(0, name.length() - 1) : name;
            VBaseFile file = IMAGE_PATTERN.matcher(fileName).matches()
                    ? new VImage(fileName, localDir) : new VVideo(fileName, localDir);
            file.remoteUrl = remoteDir + "/" + fileName;
            if (isDir) {
                file.fileAttr |= VBaseFile.FILE_ATTR_DIR;
            }
            files.add(file);
        }
        VLog.v(TAG, "query folder " + remoteDir + ": " + files.size() + " entries");
        return files;
    }

    /**
     * Collects the link targets of the index that name an entry of this folder: relative names, or
     * absolute paths inside "/folder/". Parent links and links elsewhere are left out.
     */
    private static Set<String> parseIndex(File indexFile, String remoteDir) {
        Set<String> names = new LinkedHashSet<String>();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            VLog.e(TAG, "read index", e);
            return names;
        }
        String prefix = "/" + remoteDir + "/";
        Matcher m = HREF_PATTERN.matcher(sb);
        while (m.find()) {
            String href = m.group(1).trim();
            try {
                href = URLDecoder.decode(href, "UTF-8");
            } catch (Exception e) {
                VLog.w(TAG, "undecodable link " + href);
            }
            if (href.startsWith(prefix)) {
                href = href.substring(prefix.length());
            } else if (href.startsWith("/") || href.contains("://")) {
                continue;
            }
            if (StringUtils.isEmpty(href) || href.startsWith(".")) {
                continue;
            }
            // Only direct children: "a.log" or "sub/", not "sub/a.log".
            int slash = href.indexOf('/');
            if (slash >= 0 && slash != href.length() - 1) {
                continue;
            }
            names.add(href);
        }
        return names;
    }

    private static String trimSlashes(String folder) {
        String s = folder == null ? "" : folder.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
