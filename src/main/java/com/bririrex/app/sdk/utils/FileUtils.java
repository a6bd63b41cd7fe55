package com.bririrex.app.sdk.utils;

import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and path helpers. Paths are plain file paths ("/a/b/c.mp4"); a leading "file://" is
 * accepted where a local file is opened.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** The plain file path of a path that may start with "file://". */
    static String toLocalPath(String path) {
        if (path != null && path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path;
    }

    /** Creates the folder and its parents when missing; true when it exists afterwards. */
    public static boolean createIfNoExists(String dir) {
        if (StringUtils.isEmpty(dir)) {
            return false;
        }
        File f = new File(toLocalPath(dir));
        if (f.exists()) {
            return f.isDirectory();
        }
        return f.mkdirs() || f.isDirectory();
    }

    public static boolean isFileExist(String path) {
        return !StringUtils.isEmpty(path) && new File(toLocalPath(path)).exists();
    }

    /** Deletes a file (or an empty folder); true when it is gone afterwards. */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(toLocalPath(path));
        return !f.exists() || f.delete();
    }

    /**
     * Deletes everything inside the folder except the direct children whose names are in
     * keepNames. With no names to keep the folder itself is deleted too. A plain file path is
     * simply deleted.
     */
    public static boolean DeleteFolder(String path, String[] keepNames) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(toLocalPath(path));
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return dir.delete();
        }
        Set<String> keep = keepNames == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(keepNames));
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (keep.contains(child.getName())) {
                    continue;
                }
                ok &= deleteRecursive(child);
            }
        }
        if (keep.isEmpty()) {
            ok &= dir.delete();
        }
        return ok;
    }

    private static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        return f.delete() || !f.exists();
    }

    /** Copies src to dest, replacing dest; parent folders are created. */
    public static boolean copyFile(String src, String dest) {
        return copyFile(src, dest, true);
    }

    /**
     * Copies src to dest and creates dest's folders. When dest exists it is replaced only if
     * isCover is true; otherwise nothing is copied and false is returned.
     */
    public static boolean copyFile(String src, String dest, boolean isCover) {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(dest)) {
            return false;
        }
        File srcFile = new File(toLocalPath(src));
        File destFile = new File(toLocalPath(dest));
        if (!srcFile.isFile()) {
            return false;
        }
        if (destFile.exists() && !isCover) {
            return false;
        }
        if (srcFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            return true;
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            IoUtils.copy(in, out);
            out.flush();
            return true;
        } catch (IOException e) {
            VLog.e(TAG, "copy " + src + " to " + dest + " failed", e);
            return false;
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    /** The name after the last "/", with its extension. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    /** The path without the extension of its last name ("/a/b.c.mp4" gives "/a/b.c"). */
    public static String getFileNameNoEx(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        if (dot > slash) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    /** The name after the last "/" without its extension ("/a/b_A.tar" gives "b_A"). */
    public static String getUrlFileName(String url) {
        return getFileNameNoEx(getFileName(url));
    }

    /** The extension of the last name without the dot, or "" when it has none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** The folder part of the path without the trailing "/" ("/a/b/c.mp4" gives "/a/b"). */
    public static String getFileUrlNoName(String path) {
        if (path == null) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(0, idx) : "";
    }

    /** Drops a leading drive letter ("A:/DCIM/x.jpg" gives "/DCIM/x.jpg"). */
    public static String getFilePathNoDriver(String path) {
        if (path == null) {
            return null;
        }
        int colon = path.indexOf(':');
        if (colon > 0 && colon <= 2 && path.indexOf('/') > colon) {
            path = path.substring(colon + 1);
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /** Removes the characters a file name may not hold (\ / : * ? " < > | and blanks). */
    public static String forceTrimFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
    }

    /** MIME type from the extension ("image/jpeg"), or "" when unknown. */
    public static String getMimeType(String path) {
        String ext = getFileExtension(path).toLowerCase(Locale.US);
        String type = null;
        if (!ext.isEmpty()) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type == null ? "" : type;
    }

    /** Total size in bytes of a file, or of everything inside a folder. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                total += getFileSize(c);
            }
        }
        return total;
    }

    /** A size in bytes as "512B", "1.50KB", "2.25MB", "1.02GB". */
    public static String showFileSize(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024f * 1024f));
    }

    /** A storage size in bytes with one decimal, "M" below 1 GB else "G" ("12.5G"). */
    public static String showFileSizeForStorage(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024f * 1024f));
    }

    /**
     * Saves the bitmap to path (format 0: JPEG, otherwise PNG), creating the folders; true on
     * success.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, int format, String path) {
        if (bitmap == null || StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(toLocalPath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            boolean ok = bitmap.compress(format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            return ok;
        } catch (IOException e) {
            VLog.e(TAG, e);
            return false;
        } finally {
            IoUtils.closeSilently(bos);
        }
    }

    /**
     * Zips the files into zipFile; folders are added with their content. Entry names start with
     * rootPath (may be "").
     */
    public static boolean zipFiles(Collection<File> files, File zipFile, String rootPath) {
        if (files == null || zipFile == null) {
            return false;
        }
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String base = rootPath == null ? "" : rootPath;
        if (!base.isEmpty() && !base.endsWith("/")) {
            base = base + "/";
        }
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (File f : files) {
                zipEntry(zos, f, base);
            }
            zos.finish();
            return true;
        } catch (IOException e) {
            VLog.e(TAG, "zip to " + zipFile + " failed", e);
            return false;
        } finally {
            IoUtils.closeSilently(zos);
        }
    }

    private static void zipEntry(ZipOutputStream zos, File f, String base) throws IOException {
        if (!f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            String dirName = base + f.getName() + "/";
            zos.putNextEntry(new ZipEntry(dirName));
            zos.closeEntry();
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    zipEntry(zos, c, dirName);
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(base + f.getName());
        entry.setTime(f.lastModified());
        zos.putNextEntry(entry);
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            IoUtils.copy(in, zos);
        } finally {
            IoUtils.closeSilently(in);
        }
        zos.closeEntry();
    }
}
