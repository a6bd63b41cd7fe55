/*
 * Copies bundled asset files out of the app package into the file system. copyFolderFromAssets
 * lists an asset folder. It copies each entry whose name contains a dot with
 * copyAssestBigDataToSD, with overwrite on. It treats every other entry as a subfolder: it creates
 * the matching target directory and recurses into it. A failed file copy or subfolder stops the
 * walk and makes the call return false.
 */
package com.bririrex.app.sdk.utils;

import android.content.ContextWrapper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils2 {

    private static final String TAG = "FileUtils2";

    /**
     * The target path is filePath + fileName with no separator added, so filePath must already end
     * with one; copyFolderFromAssets passes targetFolderFullPath + "/".
     */
    public static boolean copyAssestBigDataToSD(String assestPath, String filePath, String fileName, boolean overwrite, ContextWrapper contextWrapper) {
        InputStream is = null;
        OutputStream out = null;

        try {

            // An existing target is deleted when overwrite is true. Otherwise it is kept as is and
            // counted as success without reading the asset.
            if (new File(filePath + fileName).exists()) {
                if (overwrite) {
                    new File(filePath + fileName).delete();
                }
                else {
                    return true;
                }
            }

            // The output file is opened before the asset. If the asset cannot be opened, an empty
            // target file can remain while false is returned.
            out = new FileOutputStream(filePath + fileName);
            is = contextWrapper.getAssets().open(assestPath);

            byte[] buffer = new byte[1024];
            int len = is.read(buffer);
            // With a 1024-byte buffer, read never returns 0; it returns -1 at end of stream, so
            // len > 0 ends the loop at the end of the data.
            while (len > 0) {
                out.write(buffer, 0, len);
                len = is.read(buffer);
            }
            return true;
        } catch (Exception e) {
            VLog.i(TAG, "copyFile exception ", e);
            return false;
        } finally {
            // Reached on every path, including the early return for an existing file, where both
            // streams are still null.
            IoUtils.closeSilently(out);
            IoUtils.closeSilently(is);
        }
    }

    /**
     * 从assets目录中复制整个文件夹内容
     * 
     * @param contextWrapper
     *            用于读取assets的Context
     * @param assestFolderFullPath
     *            String assets中的源文件夹路径
     * @param targetFolderFullPath
     *            String 复制后的目标路径
     * @return 全部复制成功时返回true
     */
    public static boolean copyFolderFromAssets(ContextWrapper contextWrapper, String assestFolderFullPath, String targetFolderFullPath) {
        
        
        Log.d(TAG, "copyFolderFromAssets rootDirFullPath-" + assestFolderFullPath + " targetDirFullPath-" + targetFolderFullPath);

        String[] fileNames = null;
        try {
            // 创建目标文件,如果已经存在,就不理了,如果不存在就创建
            if (!new File(targetFolderFullPath).exists()) {
                // mkdirs also creates missing parents. Its result is not checked, so a failure
                // shows up later as a copy exception.
                new File(targetFolderFullPath).mkdirs();
            }

            fileNames = contextWrapper.getAssets().list(assestFolderFullPath);// 获取assets目录下的所有文件及目录名
            for (String fileName : fileNames) {
                VLog.d(TAG, "name-" + assestFolderFullPath + "/" + fileName);
                // Entries are classed by name alone: "config.json" is copied as a file and "fonts"
                // is walked as a folder. A file name without a dot takes the folder branch.
                if (isFileByName(fileName)) {
                    if (!copyAssestBigDataToSD(assestFolderFullPath + "/" + fileName, targetFolderFullPath + "/", fileName, true, contextWrapper)) {
                        // Throwing sends the failure to the catch below, which ends the loop and
                        // returns false.
                        throw new IOException("copy failed: " + assestFolderFullPath + "/" + fileName);
                    }
                }
                else {
                    // 获取二级目录中的内容,准备copy
                    String rootDirTemp = assestFolderFullPath + "/" + fileName;
                    // 准备复制的目标文件夹
                    String targetDirTemp = targetFolderFullPath + "/" + fileName;
                    // 创建目标文件夹
                    new File(targetDirTemp).mkdirs();
                    // A failed subfolder returns false at once, and the remaining entries of this
                    // folder are skipped.
                    if (!copyFolderFromAssets(contextWrapper, rootDirTemp, targetDirTemp)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop for this folder and gives false, but files already
            // copied stay in place.
            Log.d(TAG, "copyFolderFromAssets IOException-" + e.getMessage());
            Log.d(TAG, "copyFolderFromAssets IOException-" + e.getLocalizedMessage());

            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 根据assets中的文件名判断当前是文件还是文件夹
     * 
     * @param fileName
     *            assets中的文件名
     * @return 为文件时返回true
     */
    private static boolean isFileByName(String fileName) {
        if (fileName.contains(".")) {
            return true;
        }
        else {
            return false;
        }

    }
}
