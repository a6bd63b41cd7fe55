/*
 * Provides static helpers that check storage and camera support, compare dotted version strings
 * and unpack zip or plain ustar tar archives into a folder. Both extractors resolve each entry
 * against the destination's canonical path and skip entries that would land outside it. They write
 * file data through writeEntry and delete the source archive only after at least one file was
 * written without error. The tar reader walks 512-byte headers with readFully, cString, parseOctal
 * and skip until a zero block or the end of the stream.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.bririrex.app.sdk.contast.VerConstant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Assorted helpers: storage and camera checks, version compare, zip and tar extraction.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /** True when the phone has a camera. */
    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** True when the external storage is mounted read/write. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the external storage is mounted and its folder can be written. */
    public static boolean sdCardIsAvailable() {
        if (!isExternalStorageAvailable()) {
            return false;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir != null && dir.canWrite();
    }

    /** True when this app talks to the cameras through the vyou device API. */
    public static boolean isVYouApp() {
        return VerConstant.isVyApiDevApp();
    }

    /**
     * Compares dotted versions part by part as numbers ("3.0.10" is above "3.0.9"); non-digits in
     * a part are ignored, missing parts count as 0. Returns -1, 0 or 1.
     */
    public static int versionCompare(String v1, String v2) {
        // A null version has no parts, so it compares equal to "0" or any all-zero version.
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        // Example: "3.0.10" against "3.0.9" matches on 3 and 0, then 10 > 9 gives 1; "1.2" against
        // "1.2.0" gives 0 because the missing part counts as 0.
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            long x = i < a.length ? partValue(a[i]) : 0;
            long y = i < b.length ? partValue(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long partValue(String part) {
        // Example: "9b" gives 9 and "rc" gives 0.
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        // Eighteen digits always fit in a long, so cutting longer parts to their first 18 digits
        // keeps parseLong from overflowing.
        if (digits.length() > 18) {
            digits = digits.substring(0, 18);
        }
        return Long.parseLong(digits);
    }

    /**
     * Extracts the zip archive into destDir; the archive is deleted afterwards when
     * isDeleteSrc. False when the archive cannot be read.
     */
    public static boolean unZip(String zipPath, String destDir, boolean isDeleteSrc) {
        File zipFile = new File(zipPath);
        if (!zipFile.isFile()) {
            return false;
        }
        File dest = new File(destDir);
        dest.mkdirs();
        ZipInputStream zis = null;
        try {
            // The trailing separator makes the prefix test reject a sibling folder whose name
            // merely begins with the destination's name.
            String destCanonical = dest.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            int count = 0;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" is skipped
                // instead of being written outside destDir.
                if (!out.getCanonicalPath().startsWith(destCanonical)) {
                    VLog.w(TAG, "skip entry outside the folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // -1 makes writeEntry copy until the stream reports the end of this entry's
                    // data.
                    writeEntry(zis, out, -1);
                    count++;
                }
                zis.closeEntry();
            }
            // Only files are counted, so an archive holding only folders returns false and is
            // kept.
            if (count == 0) {
                VLog.w(TAG, zipPath + " holds no file");
                return false;
            }
        } catch (IOException e) {
            VLog.e(TAG, "unzip " + zipPath + " failed", e);
            return false;
        } finally {
            IoUtils.closeSilently(zis);
        }
        if (isDeleteSrc) {
            zipFile.delete();
        }
        return true;
    }

    /**
     * Extracts a tar archive (ustar, no compression) into destDir; the archive is deleted
     * afterwards when isDeleteSrc. False when the archive is damaged or holds nothing.
     */
    public static boolean unTar(String tarPath, String destDir, boolean isDeleteSrc) {
        File tarFile = new File(tarPath);
        if (!tarFile.isFile()) {
            return false;
        }
        File dest = new File(destDir);
        dest.mkdirs();
        InputStream in = null;
        int count = 0;
        try {
            String destCanonical = dest.getCanonicalPath() + File.separator;
            in = new BufferedInputStream(new FileInputStream(tarFile));
            byte[] header = new byte[512];
            while (true) {
                if (!readFully(in, header)) {
                    break;
                }
                // An all-zero header block marks the end of the archive.
                if (isZeroBlock(header)) {
                    break;
                }
                String name = cString(header, 0, 100);
                String prefix = cString(header, 345, 155);
                // In a ustar header, whose magic starts at byte 257, the 155-byte prefix holds the
                // leading folders of long names.
                if (!prefix.isEmpty() && header[257] == 'u') {
                    name = prefix + "/" + name;
                }
                // The size field is octal text, e.g. "00000001274" gives 700.
                long size = parseOctal(header, 124, 12);
                byte type = header[156];
                File out = new File(dest, name);
                // The second test accepts an entry that resolves to destDir itself, such as "./".
                boolean inside = out.getCanonicalPath().startsWith(destCanonical)
                        || (out.getCanonicalPath() + File.separator).equals(destCanonical);
                // Type '5' is a folder and '0' or NUL a regular file; any other type, and any file
                // outside destDir, has its data skipped unread.
                if (type == '5') {
                    if (inside) {
                        out.mkdirs();
                    }
                } else if ((type == '0' || type == 0) && inside) {
                    writeEntry(in, out, size);
                    count++;
                    // After a file only the padding to the next 512-byte boundary is left, e.g.
                    // 700 bytes leave (512 - 188) % 512 = 324 to skip.
                    skip(in, (512 - size % 512) % 512);
                    continue;
                }
                // Skips the data rounded up to whole blocks, e.g. size 700 skips 1024 bytes;
                // folders have size 0 and skip nothing.
                skip(in, ((size + 511) / 512) * 512);
            }
        } catch (IOException | NumberFormatException e) {
            VLog.e(TAG, "untar " + tarPath + " failed", e);
            return false;
        } finally {
            IoUtils.closeSilently(in);
        }
        if (count == 0) {
            return false;
        }
        if (isDeleteSrc) {
            tarFile.delete();
        }
        return true;
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                // End of stream exactly at a header boundary is a normal end; inside a header it
                // means a cut archive.
                if (off == 0) {
                    return false;
                }
                throw new IOException("truncated tar header");
            }
            off += n;
        }
        return true;
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String cString(byte[] buf, int off, int len) {
        int end = off;
        // The field ends at its first NUL or after len bytes, whichever comes first.
        while (end < off + len && buf[end] != 0) {
            end++;
        }
        return new String(buf, off, end - off, StandardCharsets.UTF_8).trim();
    }

    private static long parseOctal(byte[] buf, int off, int len) {
        String s = cString(buf, off, len).trim();
        return s.isEmpty() ? 0 : Long.parseLong(s, 8);
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end of the stream, so one byte is read to tell a stall
            // from the end, which ends the skip quietly.
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= s;
        }
    }

    /** Writes size bytes (all remaining when size < 0) of the stream to out. */
    private static void writeEntry(InputStream in, File out, long size) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            long left = size;
            // With a non-negative size each read is capped at what is left, so the bytes after the
            // entry stay in the stream for the next header.
            while (size < 0 || left > 0) {
                int want = size < 0 ? buf.length : (int) Math.min(buf.length, left);
                int n = in.read(buf, 0, want);
                if (n < 0) {
                    // With a known size an early end is an error; with size < 0 the end simply
                    // finishes the copy.
                    if (size >= 0) {
                        throw new IOException("truncated entry " + out.getName());
                    }
                    break;
                }
                os.write(buf, 0, n);
                left -= n;
            }
        } finally {
            IoUtils.closeSilently(os);
        }
    }
}
