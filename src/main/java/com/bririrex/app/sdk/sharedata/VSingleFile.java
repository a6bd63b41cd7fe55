package com.bririrex.app.sdk.sharedata;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Values kept one per file in the app's private folder (for larger texts than VParams holds);
 * a value survives a restart. {@link #checkFolder()} makes sure the folder exists (the storage
 * manager calls it after creating or clearing its folders).
 */
public class VSingleFile {
    private static final String TAG = "VSingleFile";
    public static final String FOLDER_NAME = "single/";

    /** The folder of the value files, ending with "/". */
    public static String getFolder() {
        return StorageMgr.CACHE_PATH_OWNER + FOLDER_NAME;
    }

    /** Creates the folder when missing; true when it exists afterwards. */
    public static boolean checkFolder() {
        return FileUtils.createIfNoExists(getFolder());
    }

    private static File fileOf(String key) {
        return new File(getFolder(), FileUtils.forceTrimFileName(key));
    }

    /** Writes the value of key (null deletes it); true on success. */
    public static boolean put(String key, String value) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        checkFolder();
        File f = fileOf(key);
        if (value == null) {
            return !f.exists() || f.delete();
        }
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(value.getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        } catch (IOException e) {
            VLog.e(TAG, e);
            return false;
        } finally {
            IoUtils.closeSilently(fos);
        }
        return tmp.renameTo(f);
    }

    /** The value of key, or def when there is none. */
    public static String get(String key, String def) {
        if (StringUtils.isEmpty(key)) {
            return def;
        }
        File f = fileOf(key);
        if (!f.isFile()) {
            return def;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            return new String(IoUtils.readAll(fis), StandardCharsets.UTF_8);
        } catch (IOException e) {
            VLog.e(TAG, e);
            return def;
        } finally {
            IoUtils.closeSilently(fis);
        }
    }
}
