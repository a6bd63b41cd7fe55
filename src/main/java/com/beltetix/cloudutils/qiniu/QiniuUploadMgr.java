/*
 * Checks an upload request and, if valid, announces it to the listener. The token, the local file
 * and the relative path are checked in that order. The first failed check is reported through
 * onError with code 256 and ends the call. When all pass, a LoadInfo holding the file size,
 * absolute local path and remote path goes to onStart.
 */
package com.beltetix.cloudutils.qiniu;

import android.content.Context;
import android.text.TextUtils;

import com.beltetix.cloudutils.LoadInfo;
import com.beltetix.cloudutils.OnLoadListener;
import com.beltetix.cloudutils.VTokenQiniu;

import java.io.File;

public class QiniuUploadMgr {

    private Context context;

    public QiniuUploadMgr(Context context) {
        this.context = context;
    }

    /**
     * 上传文件
     *
     * @param file          上传的文件
     * @param relativePath  相对于私有云根目录的相对路径
     * @param onLoadListener 回调函数
     */
    public void upload(VTokenQiniu tonken, File file, String identifier, String relativePath, OnLoadListener onLoadListener) {
        // A null token and one whose isOk() is false are rejected alike, and the message embeds
        // the token's string form.
        if (tonken == null || !tonken.isOk()) {
            if (onLoadListener != null) {
                onLoadListener.onError(256,
                        new IllegalArgumentException("tonken is null or is invalid. VTokenQiniu:" + tonken));
            }
            return;
        }
        // Only existence is checked, so a directory path passes here and its length() feeds
        // loadInfo.length.
        if(file == null || !file.exists()){
            if (onLoadListener != null) {
                onLoadListener.onError(256,
                        new IllegalArgumentException("file not exists:" +  file));
            }
            return;
        }
        // TextUtils.isEmpty treats null and "" the same, so both are rejected.
        if(TextUtils.isEmpty(relativePath)){
            if (onLoadListener != null) {
                onLoadListener.onError(256,
                        new IllegalArgumentException("relativePath is empty."));
            }
            return;
        }
        LoadInfo loadInfo = new LoadInfo();
        loadInfo.length = file.length();
        loadInfo.locaPath = file.getAbsolutePath();
        // The prefix and relative path are joined with no separator added, e.g. "files/" + "a.jpg"
        // gives "files/a.jpg", so the prefix must supply any slash.
        loadInfo.remotePath = tonken.downPrePath + relativePath;


        if(onLoadListener != null){
            onLoadListener.onStart(loadInfo);
        }
    }

}
