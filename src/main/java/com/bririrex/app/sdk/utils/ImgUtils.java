package com.bririrex.app.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: decoding at a reduced size, thumbnails, compression and saving.
 */
public class ImgUtils {
    private static final String TAG = "ImgUtils";

    /** Decodes the image file, or null when it is missing or not an image. */
    public static Bitmap getImageFromLocal(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        path = FileUtils.toLocalPath(path);
        if (!new File(path).exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            VLog.e(TAG, "decode " + path + " out of memory");
            return null;
        }
    }

    /** The largest power of two that keeps the decoded image at least reqW x reqH. */
    private static int calcSampleSize(int srcW, int srcH, int reqW, int reqH) {
        int sample = 1;
        if (reqW <= 0 || reqH <= 0) {
            return sample;
        }
        while (srcW / (sample * 2) >= reqW && srcH / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeSampled(String path, int reqW, int reqH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = calcSampleSize(opts.outWidth, opts.outHeight, reqW, reqH);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** A thumbnail of exactly width x height, cropped from the centre. */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        return getImageThumbnail(path, width, height, true);
    }

    /**
     * A thumbnail of the image file: with isCrop exactly width x height cropped from the centre,
     * otherwise scaled to fit inside width x height keeping the aspect ratio. Null when the file
     * does not decode.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height, boolean isCrop) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        path = FileUtils.toLocalPath(path);
        Bitmap src = decodeSampled(path, width, height);
        if (src == null) {
            return null;
        }
        if (isCrop) {
            return ThumbnailUtils.extractThumbnail(src, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return scaleToFit(src, width, height);
    }

    private static Bitmap scaleToFit(Bitmap src, int width, int height) {
        if (width <= 0 || height <= 0) {
            return src;
        }
        float scale = Math.min(width / (float) src.getWidth(), height / (float) src.getHeight());
        if (scale >= 1f) {
            return src;
        }
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    /** The image scaled to fit inside width x height, keeping the aspect ratio. */
    public static Bitmap getImageScale(String path, int width, int height) {
        return getImageThumbnail(path, width, height, false);
    }

    /**
     * Compresses an image for upload: the longer edge is brought down to maxEdge and the JPEG
     * quality lowered until the data fits in maxLength bytes (when maxLength > 0). The result is
     * written under the compress cache folder and its path returned; null when the image does
     * not decode or cannot be written.
     */
    public static String compressImageToMaxEdge(String path, int maxEdge, long maxLength) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        path = FileUtils.toLocalPath(path);
        Bitmap bmp = getImageThumbnail(path, maxEdge, maxEdge, false);
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (maxLength > 0 && baos.size() > maxLength && quality > 10) {
            quality -= 10;
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        bmp.recycle();
        String folder = StorageMgr.CACHE_TEMP_COMPRESS;
        if (StringUtils.isEmpty(folder)) {
            folder = new File(path).getParent() + "/";
        }
        FileUtils.createIfNoExists(folder);
        File out = new File(folder, FileUtils.getUrlFileName(path) + "_compress.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            baos.writeTo(fos);
            fos.flush();
            return out.getAbsolutePath();
        } catch (IOException e) {
            VLog.e(TAG, e);
            return null;
        } finally {
            IoUtils.closeSilently(fos);
        }
    }

    /** Saves the bitmap as JPEG (quality 90), creating the folders; true on success. */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        return save(bitmap, path, Bitmap.CompressFormat.JPEG, 90);
    }

    /** Saves the bitmap as PNG, creating the folders; true on success. */
    public static boolean saveBitmapToFilePng(Bitmap bitmap, String path) {
        return save(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(FileUtils.toLocalPath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            boolean ok = bitmap.compress(format, quality, bos);
            bos.flush();
            return ok;
        } catch (IOException e) {
            VLog.e(TAG, e);
            return false;
        } finally {
            IoUtils.closeSilently(bos);
        }
    }
}
