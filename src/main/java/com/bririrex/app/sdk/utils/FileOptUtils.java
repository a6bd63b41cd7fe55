/*
 * Static helpers for local file work: byte-by-byte copying of single files and of directory trees,
 * moves done as a copy followed by a delete, recursive deletion, renames, a backup-file check by
 * extension, and deletion of media through a MediaStore request that the user confirms. Most
 * String-path variants only wrap their paths in File and call the File-based methods. The folder
 * methods recurse into themselves for each subdirectory. moveOldFolderToDCIM ties these together:
 * it first moves the old image, video and track folders to their new places. Only after that does
 * it delete old folders and clear the image and video tables, and only when the moves left nothing
 * behind.
 */
package com.bririrex.app.sdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.file.FileCompatUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileOptUtils {

    private static final String TAG = "FileOptUtils";

    /**
     * Matched as substrings of a path's MIME type in deleletPathsByMedia to sort paths into photos
     * and videos.
     */
    public static final String FILE_IMAGE = "image";
    public static final String FILE_VIDEO = "video";
    public static final String FILE_DELETE_LIST = "file_delete_list";

    public static final int REQUESTCODE = 121;

    //系统是安卓10及以上且未使用旧版存储模式(分区存储)标志
    private static final boolean isAndroidQ = Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Environment.isExternalStorageLegacy();

    /**
     * 复制文件,不保留文件属性
     *
     * @param srcFile  :源文件File
     * @param destFile :目标生成文件File
     * @return boolean 成功true、失败false
     * @throws IOException
     */
    public static boolean copyFileTo(File srcFile, File destFile) throws IOException {
        // 源文件和目标文件都不能是目录
        if (!srcFile.isDirectory() && !destFile.isDirectory()) {
            // Both streams are opened in try-with-resources, so they are closed even when a read
            // or write throws; the IOException still reaches the caller. FileOutputStream creates
            // a missing destFile and truncates an existing one.
            try (FileInputStream fis = new FileInputStream(srcFile);
                 FileOutputStream fos = new FileOutputStream(destFile)) {
                int temp = 0;
                // Copies in 1024-byte chunks and writes only the temp bytes each read returned, so
                // a final partial chunk is not padded; read gives -1 at end of stream.
                byte[] b = new byte[1024];
                while ((temp = fis.read(b)) != -1) {
                    fos.write(b, 0, temp);
                }
                fos.flush();
                fos.close();
                fis.close();
            }

            // true means the copy ran to the end without an exception.
            return true;
        }

        return false;
    }

    /**
     * 复制整个目录的内容,生成新目录
     * @param srcDir 源目录
     * @param destDir 目标目录
     * @return 都是目录且目标目录存在时返回true
     * @throws IOException
     */
    
    public static boolean copyFilesTo(File srcDir, File destDir) throws IOException {
        // Copying starts only when both arguments are directories; isDirectory is false for a
        // missing path. Files are copied with copyFileTo and subdirectories by recursion, so the
        // tree is copied depth-first.
        if(srcDir.isDirectory() && destDir.isDirectory()) {
            if (!destDir.exists()) {
                return false;
            }
            
            File[] srcFile = srcDir.listFiles();
            for (int i = 0; i < srcFile.length; i++) {
                if (srcFile[i].isFile()) {
                    // 目标文件完整路径
                    File tempFile = new File(destDir.getPath() + "/" + srcFile[i].getName());
                    // 复制该文件到目标目录
                    copyFileTo(srcFile[i], tempFile);
                }
                else if (srcFile[i].isDirectory()) {
                    // 目标文件夹完整路径
                    File tempFile = new File(destDir.getPath() + "/" + srcFile[i].getName());
                    // The subfolder is created before recursing, because the recursive call copies
                    // nothing and returns false unless tempFile is already a directory.
                    FileUtils.createIfNoExists(tempFile.getAbsolutePath());
                    copyFilesTo(srcFile[i], tempFile);
                }
            }
            // The results of the nested copies are not checked, so true is returned even when a
            // nested copyFilesTo returned false.
            return true;
        }
        
        return false;
    }
    

    /**
     * Paths are wrapped in File and passed straight through, so the same directory checks and the
     * same IOException apply.
     */
    public static boolean copySDFileTo(String srcFile, String destFile) throws IOException {
        return copyFileTo(new File(srcFile), new File(destFile));
    }

    public static boolean copySDFilesTo(String srcDir, String destDir) throws IOException {
        return copyFilesTo(new File(srcDir), new File(destDir));
    }

    /**
     * 删除单个文件,目录不删除
     *
     * @param file 将要删除的文件
     * @return boolean 是目录时返回false,否则返回删除结果
     */
    public static boolean delFile(File file) {
        // Directories are refused, so no folder is removed here, even an empty one.
        if (file.isDirectory()) {
            return false;
        }

        // File.delete returns false when the file is missing or cannot be removed.
        return file.delete();
    }

    /**
     * 删除一个目录及其下所有文件
     *
     * @param dir :目录
     * @return boolean 目录为null、不存在或是文件时返回false,否则返回true
     */
    public static boolean delDir(File dir) {
        // A null, missing or non-directory argument returns false before anything is touched.
        if (dir == null || !dir.exists() || dir.isFile()) {
            return false;
        }

        // Children go first because File.delete fails on a non-empty directory. The results of the
        // single deletes are ignored.
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
            else if (file.isDirectory()) {
                delDir(file); // 递规的方式删除文件夹
            }
        }
        // 删除目录本身.因为它的下面已经没有文件了
        dir.delete();

        // true only says the directory existed. It is returned even if some entries, or the
        // directory itself, could not be removed.
        return true;
    }

    public static boolean delSDDir(String dirPath) {
        return delDir(new File(dirPath));
    }

    /**
     * 文件移动或重命名.
     * @param srcFile :源文件File
     * @param destFile :目标生成文件File
     * @return boolean 复制成功true、失败false
     * @throws IOException
     */
    public static boolean moveFileTo(File srcFile, File destFile) throws IOException {
        // A move is always a full byte copy followed by deleting the source, never File.renameTo.
        // If the copy throws, the source stays in place.
        if(!copyFileTo(srcFile, destFile)) return false;
        // The delete result is not checked, so true comes back even when the source could not be
        // removed.
        delFile(srcFile);
        return true;
    }

    /**
     * 文件目录移动或重命名.
     * @param srcDir 源目录
     * @param destDir 目标目录
     * @return 都是目录时返回true
     * @throws IOException
     */
    public static boolean moveFilesTo(File srcDir, File destDir) throws IOException {
        // Runs the same walk as copyFilesTo, but each file goes through moveFileTo. There is no
        // existence check beyond isDirectory.
        if(srcDir.isDirectory() && destDir.isDirectory()) {
            File[] srcFile = srcDir.listFiles();
            for (int i = 0; i < srcFile.length; i++) {
                if (srcFile[i].isFile()) {
                    // 目标文件完整路径
                    File tempFile = new File(destDir.getPath() + "/" + srcFile[i].getName());
                    // 移动该文件到目标目录
                    if (moveFileTo(srcFile[i], tempFile)) {
                        delFile(srcFile[i]);
                    }
                }
                else if (srcFile[i].isDirectory()) {
                    // 目标文件夹完整路径
                    File tempFile = new File(destDir.getPath() + "/" + srcFile[i].getName());
                    // Created first, because the recursive call does nothing and returns false
                    // unless tempFile is a directory.
                    FileUtils.createIfNoExists(tempFile.getAbsolutePath());
                    moveFilesTo(srcFile[i], tempFile);
                    // This removes the source subfolder only when nothing is left inside it
                    // after the recursive move.
                    srcFile[i].delete();
                }
            }
            // true is returned after the walk, however many entries were actually moved.
            return true;
        }

        return false;
    }

    public static boolean moveSDFileTo(String srcFile, String destFile) throws IOException {
        return moveFileTo(new File(srcFile), new File(destFile));
    }

    public static boolean moveSDFilesTo(String srcDir, String destDir) throws IOException {
        return moveFilesTo(new File(srcDir), new File(destDir));
    }

    /**
     * File.renameTo reports failure as false, not as an exception, for example when the target's
     * parent directory does not exist.
     */
    public static boolean renameSDFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        return oldFile.renameTo(newFile);
    }

    public static boolean renameDataFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        return oldFile.renameTo(newFile);
    }

    /**
     * 判断是否为需要还原的备份文件
     *
     * @param path 文件路径
     * @return bool 是否为备份文件,true：是
     */
    public static boolean isBackupFile(String path) {
        // Null or empty paths return false before the extension is looked up.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        String extension = FileUtils.getFileExtension(path);
        // The extension is compared case-sensitively with equals against "hwbk".
        if (extension.equals("hwbk")) {
            return true;
        }
        return false;
    }

    /**
     * @return the isAndroidQAndStorageLegacy
     */
    public static boolean isAndroidQAndStorageLegacy() {
        // Returns the flag computed once when the class loads. It is true on Android 10 or later
        // when the app is not in legacy external storage mode, and false otherwise.
        return isAndroidQ;
    }

    public boolean copyDataFileTo(String srcFile, String destFile) throws IOException {
        return copyFileTo(new File(srcFile), new File(destFile));
    }

    public boolean copyDataFilesTo(String srcDir, String destDir) throws IOException {
        return copyFilesTo(new File(srcDir), new File(destDir));
    }

    /**
     * Catches the IOException from moveFileTo, logs it and returns false, so callers get one
     * boolean for both refused and failed moves.
     */
    public static boolean moveDataFileTo(String srcFile, String destFile) {
        File src = new File(srcFile);
        File dest = new File(destFile);
        try {
            return moveFileTo(src, dest);
        } catch (IOException e) {
            VLog.v(TAG,"moveDataFileTo error:"+e);
        }
        return false;
    }

    /**
     * Does the same as moveDataFileTo, for directory trees.
     */
    public static boolean moveDataFilesTo(String srcDir, String destDir) {
        File src = new File(srcDir);
        File dest = new File(destDir);
        try {
            return moveFilesTo(src, dest);
        } catch (IOException e) {
            VLog.v(TAG,"moveDataFilesTo error:"+e);
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean deleletFilesByMedia(Activity activity, int reqeustCode, List<VBaseFile> vBaseFiles) {
        ArrayList<String> deletePathList = new ArrayList<>();
        for (VBaseFile vBaseFile : vBaseFiles) {
            deletePathList.add(vBaseFile.localUrl);
        }
        return deleletPathsByMedia(activity,reqeustCode, deletePathList);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean deleletPathsByMedia(Activity activity, int reqeustCode, ArrayList<String> deletePathList) {
        // Sorts the paths by MIME type. A path whose type contains "image" goes to photos;
        // otherwise one containing "video" goes to videos; any other path is dropped and never
        // reaches the request.
        List<Uri> deleteUri = new ArrayList<>();
        List<String> videoPaths = new ArrayList<>();
        List<String> photoPaths = new ArrayList<>();
        for (String deletePath : deletePathList){
            if (FileUtils.getMimeType(deletePath).contains(FILE_IMAGE)) {
                photoPaths.add(deletePath);
            }else if (FileUtils.getMimeType(deletePath).contains(FILE_VIDEO)) {
                videoPaths.add(deletePath);
            }
        }
        try {
            // Video paths are converted with isVideo true and photo paths with false. Video URIs
            // are added to deleteUri before photo URIs.
            List<Uri> videoUris = queryPathsUri(activity, videoPaths,true);
            List<Uri> photoUris = queryPathsUri(activity, photoPaths,false);
            if (!videoUris.isEmpty()) {
                deleteUri.addAll(videoUris);
            }
            if (!photoUris.isEmpty()) {
                deleteUri.addAll(photoUris);
            }

            // With no image or video path there is nothing to ask for, so false is returned and no
            // dialog starts.
            if (deleteUri.isEmpty()) {
                return false;
            }
            // createDeleteRequest (API 30+) returns a PendingIntent that shows the system
            // confirmation. The user's answer arrives later in onActivityResult under reqeustCode,
            // so a true result here does not mean any file was deleted yet.
            PendingIntent pi = MediaStore.createDeleteRequest(activity.getContentResolver(), deleteUri);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startIntentSenderForResult(pi.getIntentSender(), reqeustCode, intent, 0, 0, 0);
        } catch (Exception e) {
            VLog.v(TAG,"deleletFilesByMedia error:"+e);
            return false;
        }

        // The result is true only once the request has been launched; an exception while
        // building or launching it is logged and gives false.
        return true;

    }

    /**
     * Turns each path into a content Uri through FileCompatUtils.getContentUri. A null or empty
     * list gives an empty list, never null.
     */
    private static List<Uri> queryPathsUri(Activity activity, List<String> paths, boolean isVideo){
        List<Uri> uris = new ArrayList<>();
        if (paths!=null&&!paths.isEmpty()) {
            for (String data : paths) {
                uris.add(FileCompatUtils.getContentUri(activity,new File(data),isVideo));
            }
        }
        return uris;
    }

    /**
     * 移动以前版本的文件夹(图片、视频、轨迹)到新的对应文件夹
     */
    public static void moveOldFolderToDCIM() {
        // Nothing happens when isAndroidQAndStorageLegacy is true, or when the old root path does
        // not exist.
        if (isAndroidQAndStorageLegacy()) {
            return;
        }
        if (!FileUtils.isFileExist(StorageMgr.TRUNK_PATH_ROOT_OLD)) {
            VLog.v(TAG,"moveOldFolderToDCIM---return :");
            return;
        }
        VLog.v(TAG,"moveOldFolderToDCIM---start");
        // All three moves run before any deletion, so the checks below see what the moves left
        // behind. Move failures are logged inside moveDataFilesTo and not reported here.
        FileOptUtils.moveDataFilesTo(StorageMgr.getExtImageDirOld(), StorageMgr.getExtImageDir());
        FileOptUtils.moveDataFilesTo(StorageMgr.getExtVideoDirOld(), StorageMgr.getExtVideoDir());
        FileOptUtils.moveDataFilesTo(StorageMgr.getExtTrackDirOld(), StorageMgr.getExtTrackDir());
        List<File> oldImageFiles = FileOptUtils.getAllFodler(StorageMgr.getExtImageDirOld());
        // getAllFodler counts only subdirectories, so loose files left in the old folder are
        // checked separately before it, or its table data, is deleted.
        boolean oldImageDone = oldImageFiles.isEmpty() && isDirEmpty(StorageMgr.getExtImageDirOld());
        if (oldImageDone) {
            FileUtils.DeleteFolder(StorageMgr.getExtImageDirOld(), null);
            AppLib.getInstance().localResMgr.imageDao.deleteAllData();
        }
        List<File> oldVideoFiles = FileOptUtils.getAllFodler(StorageMgr.getExtVideoDirOld());
        boolean oldVideoDone = oldVideoFiles.isEmpty() && isDirEmpty(StorageMgr.getExtVideoDirOld());
        if (oldVideoDone) {
            FileUtils.DeleteFolder(StorageMgr.getExtVideoDirOld(), null);
            AppLib.getInstance().localResMgr.videoDao.deleteAllData();
        }
        // The old root is removed only after the old image, video and track folders were empty.
        // A missing folder lists as empty, so it counts as done.
        if (oldImageDone && oldVideoDone && isDirEmpty(StorageMgr.getExtTrackDirOld())) {
            // The DeleteFolder result is only logged; the method returns nothing.
            VLog.v(TAG,"moveOldFolderToDCIM---Delete:"+FileUtils.DeleteFolder(StorageMgr.TRUNK_PATH_ROOT_OLD, null));
        }
    }

    /**
     * listFiles returns null for a missing path, a plain file or an I/O error, and each of these
     * counts as empty here.
     */
    private static boolean isDirEmpty(String dirPath) {
        File[] children = new File(dirPath).listFiles();
        return children == null || children.length == 0;
    }

    /**
     * 获取文件夹下所有目录
     * @param filePath 文件夹
     * @return 子目录列表
     */
    public static List<File> getAllFodler(String filePath) {
        // Only direct children are examined, with no recursion. A missing or empty folder gives an
        // empty list, never null.
        List<File> files = new ArrayList<>();
        File fileRoot = new File(filePath);
        File[] listFiles = fileRoot.listFiles();
        if (listFiles==null||listFiles.length==0) {
            return files;
        }
        for (File file : listFiles) {
            if (file!=null&&file.isDirectory()) {
                files.add(file);
            }
        }
        return files;
    }
}
