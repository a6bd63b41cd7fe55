/*
 * Copies media files into a per-app folder under the public DCIM directory and turns file paths
 * into content or file Uris. On API levels above 28 the copy goes through MediaStore: a row is
 * inserted with a display name, a relative path under DCIM and a MIME type looked up from a suffix
 * table, and the bytes are then streamed into the returned Uri. On older levels the file is copied
 * on disk and a media-scan broadcast is sent. copyToDCIMSpecified falls back to copyMediaToDCIM
 * when its Uri stays null. getContentUri looks up a MediaStore row by its DATA path, inserts one
 * when the file exists, and otherwise falls back to getUriForFile.
 */
package com.bririrex.app.sdk.utils.file;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件兼容工具类
 *
 */
public class FileCompatUtils {

    /**
     * Log tag shared by every VLog call in the class.
     */
    private static final String TAG = "FileCompatUtils";

    /**
     * DCIM 下的应用目录名称
     */
    private static final String MEDIA_STORE_ROOT = "beltetix";

    /**
     * 后缀与 MIME 类型的映射表，在类加载时填充
     */
    private static List<String[]> SUFFIX_MIME_TABLE = new ArrayList<>();

    static {
        // Fills the suffix table when the class loads, so getMIMEType has data before any static
        // method runs.
        initSuffixData();
    }

    /**
     * The static block has already filled the table by the time this runs, so the call here
     * returns at once through the empty check in initSuffixData.
     */
    public FileCompatUtils() {
        initSuffixData();
    }

    /**
     * 复制指定的媒体文件（视频、图片）到 DCIM/beltetix 目录下</br>
     * Android 10 以上通过 MediaStore 写入，以下直接复制文件并通知媒体扫描</br>
     *
     * @param file 源文件
     * @return 始终返回 null
     */
    public static Uri copyMediaToDCIM(File file) {
        // The destination keeps the source's file name, as returned by FileUtils.getFileName, on
        // both branches.
        String fileName = FileUtils.getFileName(file.getName());
        // Both path getters create their folder with mkdirs as a side effect, so the on-disk
        // folder exists before either branch runs; dcimNewPath is only logged.
        String dcimPath = FileCompatUtils.getDCIMBeltetixPath();
        String dcimNewPath = FileCompatUtils.getDCIMBeltetixPathNew();
        VLog.d(TAG, "copyMediaToDCIM，srcPath =  + " + file.getPath() + ", dcimPath = " + dcimPath + "，dcimNewPath = " + dcimNewPath);
        // SDK_INT above 28 means API 29 and later, the level that createFileUri and saveFile are
        // annotated for and that has the RELATIVE_PATH column.
        if (Build.VERSION.SDK_INT > 28) {
            // The Uri is null when the name is empty or the insert fails; saveFile then returns
            // false without writing, and its result is not checked here.
            Uri uri = createDCIMFileUri(AppLib.getInstance().appContext, fileName);
            VLog.d(TAG, "copyMediaToDCIM，高版本复制，uri = $uri");
            saveFile(AppLib.getInstance().appContext, file, uri);
            VLog.d(TAG, "copyMediaToDCIM，高版本复制完成");
        } else {
            // On API 28 and below the file is written straight under external storage, and the
            // copy runs only if the folder exists or can be created.
            if (FileUtils.createIfNoExists(dcimPath)) {
                File destFile = new File(dcimPath, fileName);
                FileUtils.copyFile(file.getAbsolutePath(), destFile.getAbsolutePath());
                // The scan is requested only when the copy produced a file, so the gallery is
                // never pointed at a missing path.
                if (destFile.exists()) {
                    Uri uri = Uri.fromFile(destFile);
                    galleryAddPic(AppLib.getInstance().appContext, uri);
                }
                VLog.d(TAG, "copyMediaToDCIM，低版本复制完成，uri = $uri");
            } else {
                VLog.d(TAG, "copyMediaToDCIM，低版本复制失败");
            }
        }
        VLog.d(TAG, "copyMediaToDCIM，创建父目录失败");
        return null;
    }

    /**
     * 复制文件到指定的目标路径，失败时改为复制到 DCIM/beltetix 目录下
     */
    public static Uri copyToDCIMSpecified(String srcPath, String targetPath){
        File file = new File(srcPath);
        // A missing source returns null at once, without reaching the DCIM fallback at the end.
        if (!file.exists()){
            VLog.d(TAG,"copyToDCIMSpecified，文件不存在，srcPath = " + srcPath);
            return null;
        }
        File targetFile = new File(targetPath);
        // parentPath is used only on the direct-copy branch, where it must exist before the copy.
        String parentPath = targetFile.getParent();
        String dcimPath = FileCompatUtils.getDCIMBeltetixPath();
        String dcimNewPath = FileCompatUtils.getDCIMBeltetixPathNew();
        // The target's own file name, not the source's, becomes the display name on the MediaStore
        // branch and the file name on disk.
        String targetFileName = FileUtils.getFileName(targetPath);
        VLog.d(TAG,"copyToDCIMSpecified，targetPath = " + targetPath + "，targetFileName = " + targetFileName + "，dcimPath = " + dcimPath + ",dcimNewPath" + dcimNewPath);
        Uri uri = null;
        // Both conditions must hold; on API 29 and later a target path without "DCIM/" takes the
        // direct file copy branch below.
        if (Build.VERSION.SDK_INT > 28 && targetPath.contains("DCIM/")) {
            // Example: for a target of "<root>/DCIM/beltetix/trip/a.mp4" the parent is
            // "<root>/DCIM/beltetix/trip". Removing the DCIM/beltetix prefix gives "/trip", so the file
            // lands in "DCIM/beltetix/trip".
            String middlePath = getMiddlePath(targetPath);
            uri = createDCIMFileUriSpecified(AppLib.getInstance().appContext, middlePath, targetFileName);
            VLog.d(TAG, "copyToDCIMSpecified，高版本复制，uri = " + uri + "，取得中段路径，middlePath = " + middlePath);
            // On a failed write the inserted row is deleted so no empty entry stays in MediaStore,
            // and uri is cleared so the fallback below runs.
            if (!saveFile(AppLib.getInstance().appContext, file, uri)) {
                if (uri != null) {
                    AppLib.getInstance().appContext.getContentResolver().delete(uri, null, null);
                }
                uri = null;
            }
            VLog.d(TAG, "copyToDCIMSpecified，高版本复制完成");
        } else {
            // If the parent folder cannot be created, uri stays null and the fallback below runs.
            if (FileUtils.createIfNoExists(parentPath)) {
                FileUtils.copyFile(file.getAbsolutePath(), targetFile.getAbsolutePath());
                // The returned Uri comes from getUriForFile, while the scan broadcast is given a
                // plain file Uri built from the same path.
                uri = getUriForFile(AppLib.getInstance().appContext, targetFile);
                // galleryAddPic broadcasts only on API 28 and below, so when this branch runs on a
                // newer level for a target without "DCIM/", no scan is requested.
                galleryAddPic(AppLib.getInstance().appContext, Uri.fromFile(targetFile));
                // On this branch the source is deleted after a complete copy, so the operation is a move.
                // The MediaStore branch above keeps the source.
                if (targetFile.exists() && targetFile.length() == file.length()) {
                    FileUtils.deleteFile(file.getAbsolutePath());
                }
                VLog.d(TAG, "copyToDCIMSpecified，低版本复制完成，uri = " + uri);
            }
        }
        // A null uri means the MediaStore insert or write failed or the parent directory could not be
        // created. The file is then copied under DCIM/beltetix with its own name, and the method
        // still returns null.
        if (uri == null){
            copyMediaToDCIM(file);
        }
        return uri;
    }

    /**
     * 在 DCIM/beltetix 目录下创建文件 uri
     */
    private static Uri createDCIMFileUri(Context context, String newFileName) {
        // An empty name returns null, which saveFile treats as a failure.
        if (newFileName.isEmpty()) {
            return null;
        }
        // The suffix keeps its dot and is matched case-insensitively, so "a.MP4" gives ".MP4" and
        // then "video/mp4". A name without a "." uses the empty suffix, which maps to "*/*".
        int suffixSeparator = newFileName.lastIndexOf(".");
        // With Environment.DIRECTORY_DCIM the relative path is "DCIM/beltetix"; the MIME type
        // found here also picks the MediaStore collection in createFileUri.
        return createFileUri(context, Environment.DIRECTORY_DCIM + "/" + MEDIA_STORE_ROOT,
                newFileName, getMIMEType(suffixSeparator < 0 ? "" : newFileName.substring(suffixSeparator)));
    }

    /**
     * 在 DCIM/beltetix 加上中段路径的目录下创建文件 uri
     */
    private static Uri createDCIMFileUriSpecified(Context context, String middlePath, String newFileName) {
        if (newFileName.isEmpty()) {
            return null;
        }
        int suffixSeparator = newFileName.lastIndexOf(".");
        // middlePath is appended with no separator because a non-empty result of getMiddlePath
        // starts with "/"; an empty middle path puts the file straight into DCIM/beltetix.
        return createFileUri(context, Environment.DIRECTORY_DCIM + "/" + MEDIA_STORE_ROOT + (StringUtils.isEmpty(middlePath)? "" : middlePath),
                newFileName, getMIMEType(suffixSeparator < 0 ? "" : newFileName.substring(suffixSeparator)));
    }


    @TargetApi(Build.VERSION_CODES.Q)
    private static Uri createFileUri(Context context, String relativePath, String newFileName, String mimeType) {
        Uri targetUri = null;
        Uri mediaStore = getTargetMediaStore(mimeType);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // insert returns the new row's Uri or null; any exception is caught and logged, so the
            // caller receives null and must handle it.
            targetUri = context.getContentResolver()
                    .insert(mediaStore, values);
        } catch (Exception e) {
            VLog.e(TAG,e);
        }
        return targetUri;
    }

    /**
     * 通知媒体扫描器收录文件（仅 Android 9 及以下）
     */
    private static void galleryAddPic(Context context, Uri uri) {
        // On newer levels the MediaStore branch registers the file itself, so no broadcast is
        // sent.
        if (Build.VERSION.SDK_INT <= 28 ) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Path-string overload that wraps the path in a File and delegates to the File overload below.
     */
    public static Uri getContentUri(Context context,String fileAbPath,Boolean isVideo) {
        return getContentUri(context, new File(fileAbPath),isVideo);
    }

    private static String getDCIMBeltetixPath() {
        // Storage root plus "/DCIM/" plus the folder name, with no trailing separator;
        // getMiddlePath strips exactly this string from a parent path.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/" + MEDIA_STORE_ROOT;
        File file = new File(path);
        // The mkdirs call sits inside the log string, which is built before VLog.d runs, so the
        // folder is created here and createIfNoExists below then finds it present.
        VLog.d(TAG, "getDCIMBeltetixPath 创建前是否存在，isExist = " + file.exists() + " 是否创建成功，createSuccess = " + file.mkdirs());
        FileUtils.createIfNoExists(path);
        return path;
    }

    private static String getDCIMBeltetixPathNew() {
        // This form ends with "/", unlike getDCIMBeltetixPath, so the two strings differ even when
        // they name the same folder.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + MEDIA_STORE_ROOT + "/";
        File file = new File(path);
        VLog.d(TAG, "getDCIMBeltetixPathNew 创建前是否存在，isExist = " + file.exists() + "，是否创建成功，createSuccess = " + file.mkdirs());
        FileUtils.createIfNoExists(path);
        return path;
    }

    private static String getMIMEType(String suffix){
        for (String[] item: SUFFIX_MIME_TABLE) {
            if(item[0].equalsIgnoreCase(suffix)){
                return item[1];
            }
        }
        return "*/*";
    }

    /**
     * Returns the part of the parent directory that follows the DCIM/beltetix path, or "" when the
     * parent is absent or does not contain that path.
     */
    private static String getMiddlePath(String filePath){
        String dcimBeltetixPath = FileCompatUtils.getDCIMBeltetixPath();
        String oriParentPath = new File(filePath).getParent();
        VLog.d(TAG,"采用 getMiddlePath 取得中段路径，dcimBeltetixDir = " + dcimBeltetixPath + "，oriParentPath = " + oriParentPath);
        if (!StringUtils.isEmpty(oriParentPath)&& !StringUtils.isEmpty(dcimBeltetixPath) && oriParentPath.contains(dcimBeltetixPath)){
            // A parent equal to the folder itself yields "", so the file goes straight into
            // DCIM/beltetix.
            return oriParentPath.replace(dcimBeltetixPath, "");
        }else {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static Uri getTargetMediaStore(String mimeType){
        if (mimeType.contains("image")){
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.contains("video")){
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.contains("audio")){
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        // A null context or file yields null rather than an exception.
        if (context == null || file == null) {
            return null;
        } else {
                Uri imageUri;
                // From API 24 a FileProvider content Uri is built with this authority, which must
                // match a provider declared in the manifest whose paths cover the file, or
                // FileProvider throws IllegalArgumentException; older levels use a plain file Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(context, "com.peksunny.apps.camera.takephoto.fileprovider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                return imageUri;
        }
    }

    /**
     * The empty check makes the table fill once, although both the static block and the
     * constructor call this method.
     */
    private static void initSuffixData(){
        if (!SUFFIX_MIME_TABLE.isEmpty()) {
            return;
        }
        SUFFIX_MIME_TABLE.add(new String[]{".3gp", "video/3gpp"});
        SUFFIX_MIME_TABLE.add(new String[]{".apk", "application/vnd.android.package-archive"});
        SUFFIX_MIME_TABLE.add(new String[]{".asf", "video/x-ms-asf"});
        SUFFIX_MIME_TABLE.add(new String[]{".avi", "video/x-msvideo"});
        SUFFIX_MIME_TABLE.add(new String[]{".bin", "application/octet-stream"});
        SUFFIX_MIME_TABLE.add(new String[]{".bmp", "image/bmp"});
        SUFFIX_MIME_TABLE.add(new String[]{".c", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".class", "application/octet-stream"});
        SUFFIX_MIME_TABLE.add(new String[]{".conf", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".cpp", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".doc", "application/msword"});
        SUFFIX_MIME_TABLE.add(new String[]{".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
        SUFFIX_MIME_TABLE.add(new String[]{".xls", "application/vnd.ms-excel"});
        SUFFIX_MIME_TABLE.add(new String[]{".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        SUFFIX_MIME_TABLE.add(new String[]{".exe", "application/octet-stream"});
        SUFFIX_MIME_TABLE.add(new String[]{".gif", "image/gif"});
        SUFFIX_MIME_TABLE.add(new String[]{".gtar", "application/x-gtar"});
        SUFFIX_MIME_TABLE.add(new String[]{".gz", "application/x-gzip"});
        SUFFIX_MIME_TABLE.add(new String[]{".h", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".htm", "text/html"});
        SUFFIX_MIME_TABLE.add(new String[]{".html", "text/html"});
        SUFFIX_MIME_TABLE.add(new String[]{".jar", "application/java-archive"});
        SUFFIX_MIME_TABLE.add(new String[]{".java", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".jpeg", "image/jpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".jpg", "image/jpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".js", "application/x-javascript"});
        SUFFIX_MIME_TABLE.add(new String[]{".log", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".m3u", "audio/x-mpegurl"});
        SUFFIX_MIME_TABLE.add(new String[]{".m4a", "audio/mp4a-latm"});
        SUFFIX_MIME_TABLE.add(new String[]{".m4b", "audio/mp4a-latm"});
        SUFFIX_MIME_TABLE.add(new String[]{".m4p", "audio/mp4a-latm"});
        SUFFIX_MIME_TABLE.add(new String[]{".m4u", "video/vnd.mpegurl"});
        SUFFIX_MIME_TABLE.add(new String[]{".m4v", "video/x-m4v"});
        SUFFIX_MIME_TABLE.add(new String[]{".mov", "video/quicktime"});
        SUFFIX_MIME_TABLE.add(new String[]{".mp2", "audio/x-mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".mp3", "audio/x-mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".mp4", "video/mp4"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpc", "application/vnd.mpohun.certificate"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpe", "video/mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpeg", "video/mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpg", "video/mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpg4", "video/mp4"});
        SUFFIX_MIME_TABLE.add(new String[]{".mpga", "audio/mpeg"});
        SUFFIX_MIME_TABLE.add(new String[]{".msg", "application/vnd.ms-outlook"});
        SUFFIX_MIME_TABLE.add(new String[]{".ogg", "audio/ogg"});
        SUFFIX_MIME_TABLE.add(new String[]{".pdf", "application/pdf"});
        SUFFIX_MIME_TABLE.add(new String[]{".png", "image/png"});
        SUFFIX_MIME_TABLE.add(new String[]{".pps", "application/vnd.ms-powerpoint"});
        SUFFIX_MIME_TABLE.add(new String[]{".ppt", "application/vnd.ms-powerpoint"});
        SUFFIX_MIME_TABLE.add(new String[]{".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"});
        SUFFIX_MIME_TABLE.add(new String[]{".prop", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".rc", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".rmvb", "audio/x-pn-realaudio"});
        SUFFIX_MIME_TABLE.add(new String[]{".rtf", "application/rtf"});
        SUFFIX_MIME_TABLE.add(new String[]{".sh", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".tar", "application/x-tar"});
        SUFFIX_MIME_TABLE.add(new String[]{".tgz", "application/x-compressed"});
        SUFFIX_MIME_TABLE.add(new String[]{".txt", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".wav", "audio/x-wav"});
        SUFFIX_MIME_TABLE.add(new String[]{".wma", "audio/x-ms-wma"});
        SUFFIX_MIME_TABLE.add(new String[]{".wmv", "video/x-ms-wmv"});
        SUFFIX_MIME_TABLE.add(new String[]{".wps", "application/vnd.ms-works"});
        SUFFIX_MIME_TABLE.add(new String[]{".xml", "text/plain"});
        SUFFIX_MIME_TABLE.add(new String[]{".z", "application/x-compress"});
        SUFFIX_MIME_TABLE.add(new String[]{".zip", "application/x-zip-compressed"});
        // Kept last so only a name with no suffix matches it.
        SUFFIX_MIME_TABLE.add(new String[]{"", "*/*"});
    }

    /**
     * 保存文件到目标 Uri
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean saveFile(Context context, File srcFile, Uri targetUri) {
        VLog.d(TAG, "saveFile 保存文件，srcFile = " + srcFile + "，targetUri = " + targetUri);
        boolean result = false;
        // A null source or target returns false without opening any stream.
        if (srcFile != null && targetUri != null) {
            // try-with-resources closes both streams even on failure; openOutputStream throws
            // FileNotFoundException when the Uri cannot be opened, and that case is caught below.
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(targetUri);
                 FileInputStream inputStream = new FileInputStream(srcFile)) {
                long sizeCount = 0;
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; sizeCount tallies the bytes but is
                // kept only locally.
                int len = inputStream.read(buffer);
                while (len >= 0) {
                    outputStream.write(buffer, 0, len);
                    sizeCount = sizeCount + len;
                    len = inputStream.read(buffer);
                }
                // result becomes true only after the loop ends without an exception.
                result = true;
                VLog.d(TAG, "saveFile 保存文件成功");
            } catch (FileNotFoundException e) {
                VLog.d(TAG, "saveFile 保存文件失败，未出现错误，可能 openOutputStream 为 null");
            } catch (IOException e) {
                VLog.e(TAG, "saveFile 保存文件失败，捕获错误", e);
            }
        } else {
            VLog.d(TAG, "saveFile 保存文件失败，srcFile 或 targetUri 为 null");
        }
        return result;
    }

    /**
     * isVideo chooses the Video or Images collection and its DATA column; the row is looked up by
     * the file's absolute path.
     */
    public static Uri getContentUri(Context context,File file, Boolean isVideo) {
        Uri uri = null;
        try {
            Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri url;
            if (isVideo) {
                url = video;
            } else {
                url = image;
            }
            String columnName = isVideo ? MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
            String path = file.getAbsolutePath();
            // The selection is "DATA=? " with the absolute path as its argument, so only a row
            // with exactly that path matches.
            Cursor cursor = context.getContentResolver().query(url, new String[]{
                    MediaStore.MediaColumns._ID
            }, columnName + "=? ", new String[]{
                    path
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                cursor.close();
                uri = Uri.withAppendedPath(url, "" + id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // With no row but an existing file, a row is inserted with only the DATA column;
                // if that insert returns null, getUriForFile supplies the Uri, and this path
                // returns before the log line below.
                if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(columnName, path);
                    uri = context.getContentResolver().insert(url, values);
                    if (uri == null){
                        uri = getUriForFile(context,file);
                    }
                    return uri;
                } else {
                    // A file that has no row and does not exist still gets a Uri from
                    // getUriForFile.
                    uri = getUriForFile(context,file);
                }
            }
            VLog.d(TAG,"取得文件的 Uri，file = " + file + "，uri = " + uri);
            return uri;
        }catch (IllegalArgumentException e){
            VLog.i(TAG,e.toString());
            return getUriForFile(context,file);
        }
    }

}
