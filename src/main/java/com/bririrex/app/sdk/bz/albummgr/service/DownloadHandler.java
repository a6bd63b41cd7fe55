/*
 * Downloads one device's photos and videos over HTTP into the phone album, and fetches device
 * thumbnails for videos not yet downloaded. downloadImage and downloadVideo block in downloadFile.
 * It skips files already complete on disk, streams the others into a temporary file and renames
 * that file on success, then records the file in the database through onDownFinish. Progress is
 * published through the curImage/curVideo slots, which isDownloading and getFileLoadInfo read, and
 * through the listener. Finished and failed files are reported back to DeviceDownloadMgr.
 * downloadThumb runs a separate thread that drains pendingFiles one file at a time while isBusy
 * stays true.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * 一台设备的文件下载执行者：把设备上的照片、视频经HTTP下载到手机相册目录，
 * 并为未下载的视频从设备取缩略图。下载线程由DeviceDownloadMgr驱动，每次下载一个文件。
 */
public class DownloadHandler {
    private static final String TAG = "DownloadHandler";
    /** 下载中的临时文件后缀，完成后改名为正式文件 */
    public static final String TEMP_SUFFIX = ".downloading";

    private final LocalResService resSev;
    private final DeviceDownloadMgr downMgr;
    private final Device device;
    private final int albumId;
    private final FileDownloadListener listener;

    /** 缩略图线程是否在运行；置为false后线程在当前文件后结束 */
    public volatile boolean isBusy = false;
    /** 取消当前照片下载 */
    public volatile boolean isImageDownCancel = false;
    /** 取消当前视频下载 */
    public volatile boolean isVideoDownCancel = false;
    /** 等待取缩略图的文件 */
    public final LinkedHashSet<VBaseFile> pendingFiles = new LinkedHashSet<VBaseFile>();

    /**
     * Files being transferred right now, with one slot for images and one for videos; a slot is
     * null when that kind is idle. Each slot is set after the local-copy check and cleared when
     * the transfer returns, together with its FileLoadInfo below.
     */
    private volatile VBaseFile curImage;
    private volatile VBaseFile curVideo;
    private volatile FileLoadInfo curImageInfo;
    private volatile FileLoadInfo curVideoInfo;

    public DownloadHandler(LocalResService resSev, DeviceDownloadMgr downMgr, Device dev, int albumId,
            FileDownloadListener listener) {
        this.resSev = resSev;
        this.downMgr = downMgr;
        this.device = dev;
        this.albumId = albumId;
        this.listener = listener;
    }

    public void downloadImage(VImage image) {
        downloadFile(image, false);
    }

    public void downloadVideo(VVideo video) {
        downloadFile(video, true);
    }

    /**
     * 文件是否正在下载
     */
    public boolean isDownloading(VBaseFile file) {
        // Compares by equals against both slots. A file found complete on disk never enters a
        // slot, so it never counts as downloading here.
        return file != null && (file.equals(curImage) || file.equals(curVideo));
    }

    /**
     * 正在下载的文件的进度；文件不在下载时为null
     */
    public FileLoadInfo getFileLoadInfo(VBaseFile file) {
        if (file == null) {
            return null;
        }
        // The video slot is checked first. A queued file that is in neither slot gets null.
        if (file.equals(curVideo)) {
            return curVideoInfo;
        }
        if (file.equals(curImage)) {
            return curImageInfo;
        }
        return null;
    }

    /**
     * The address on the camera: remoteUrl when the file list gave one (a full URL, or a path
     * under the device's HTTP root), otherwise the download name under that root, e.g.
     * "http://192.168.1.254/N_20200101120000.JPG".
     */
    public String getRemoteUrl(VBaseFile file) {
        if (StringUtils.isEmpty(file.remoteUrl)) {
            return "http://" + device.ipAddrStr + "/" + file.getDownloadName();
        }
        if (file.remoteUrl.startsWith("http://") || file.remoteUrl.startsWith("https://")) {
            return file.remoteUrl;
        }
        return "http://" + device.ipAddrStr + "/" + (file.remoteUrl.startsWith("/") ? file.remoteUrl.substring(1) : file.remoteUrl);
    }

    /**
     * Blocks until the file is downloaded, cancelled or failed. The bytes go to a temporary file
     * next to localUrl that is renamed once complete, so a partial file never shows in the album.
     * A cancel raised before this call is cleared at its start; only a cancel during the transfer
     * stops it.
     */
    private void downloadFile(final VBaseFile file, final boolean isVideo) {
        if (isVideo) {
            isVideoDownCancel = false;
        } else {
            isImageDownCancel = false;
        }
        // A fresh info is built for each call; it is the object that every listener callback for
        // this file receives.
        final FileLoadInfo info = new FileLoadInfo();
        info.remotePath = getRemoteUrl(file);
        info.localPath = file.localUrl;
        info.fileSize = file.fileSize;
        final File target = new File(file.localUrl);
        // 本地已有完整文件时不再下载
        if (target.isFile() && target.length() > 0 && (file.fileSize <= 0 || target.length() >= file.fileSize)) {
            // Reached when the phone copy is non-empty and at least the listed size; e.g. listed
            // 5000 bytes with 5000 on disk skips the transfer. A fileSize of 0 or less (size
            // unknown) lets any non-empty file count as complete.
            VLog.d(TAG, "local file exist " + file.localUrl);
            info.fileSize = target.length();
            info.loadSize = target.length();
            // Goes through onDownFinish as well, so a file found on disk is recorded and reported
            // finished like a fresh download, but without onStart being sent.
            onDownFinish(file, isVideo, target, info);
            return;
        }

        info.isLoading = true;
        if (isVideo) {
            curVideo = file;
            curVideoInfo = info;
        } else {
            curImage = file;
            curImageInfo = info;
        }
        final File tmpFile = new File(file.localUrl + TEMP_SUFFIX);
        // An array is used because the anonymous listener cannot assign a captured local variable.
        final boolean[] result = new boolean[2]; // 0 finished, 1 stopped
        listener.onStart(info);
        DownloadProgressListener progressListener = new DownloadProgressListener() {
            @Override
            public void onStart(long size) {
                // The size reported by the downloader replaces the size from the device's file
                // list.
                info.fileSize = size;
            }

            @Override
            public void onDownloadSize(long size) {
                info.loadSize = size;
                // Each progress step forwards the same info object, whose loadSize now holds the
                // bytes received so far.
                listener.onDownloadSizeChanged(info);
            }

            @Override
            public void onFinish(String path) {
                result[0] = true;
            }

            @Override
            public void onStopped(String path) {
                result[1] = true;
            }

            @Override
            public boolean isInterrupt() {
                // Either the cancel flag for this kind of file or a lost connection reports an
                // interrupt.
                return (isVideo ? isVideoDownCancel : isImageDownCancel) || !device.isConnected;
            }

            @Override
            public void onDownError(TransportException e) {
                VLog.w(TAG, "download error " + info.remotePath + " " + e);
            }
        };
        try {
            // Runs on the calling thread and returns once the transfer ends; the outcome is read
            // from the flags the listener set.
            new HttpDownloader().downloadFile(info.remotePath, tmpFile, progressListener, false);
        } catch (IOException e) {
            // Exceptions are logged and swallowed. If neither onFinish nor onStopped was reported,
            // the file takes the failure branch below and loses a retry.
            VLog.e(TAG, "download " + info.remotePath + " failed", e);
        } catch (RuntimeException e) {
            VLog.e(TAG, "download " + info.remotePath + " failed", e);
        }
        // The slots are cleared before any outcome is reported, so listeners reacting to it
        // already see the file as not downloading.
        info.isLoading = false;
        if (isVideo) {
            curVideo = null;
            curVideoInfo = null;
        } else {
            curImage = null;
            curImageInfo = null;
        }

        // Success needs all three steps: the finish flag, the old target removed or absent, and
        // the rename. If the rename fails on a finished transfer, the file lands in the failure
        // branch with downNum raised.
        if (result[0] && (target.delete() || !target.exists()) && tmpFile.renameTo(target)) {
            info.loadSize = target.length();
            onDownFinish(file, isVideo, target, info);
        } else if (result[1]) {
            tmpFile.delete();
            VLog.i(TAG, "download stopped " + file.localUrl + " connected=" + device.isConnected);
            // A disconnect is no fault of the file: it keeps its retries and stays queued.
            if (device.isConnected) {
                listener.onCanceled(info);
            } else {
                listener.onDownError(info);
            }
        } else {
            tmpFile.delete();
            // Only real failures count against the file; a cancel or disconnect above leaves
            // downNum unchanged.
            file.downNum++;
            VLog.w(TAG, "download fail " + file.localUrl + " downNum=" + file.downNum);
            listener.onDownError(info);
            downMgr.onDownError(file);
        }
    }

    /**
     * Marks the file downloaded in the database (inserting the row when the album never listed
     * it), makes its thumbnail and tells the manager and listeners.
     */
    private void onDownFinish(VBaseFile file, boolean isVideo, File target, FileLoadInfo info) {
        file.isDownFinish = true;
        file.isCheck = false;
        file.isNew = true;
        file.fileSize = target.length();
        if (isVideo) {
            // The cast holds because downloadVideo passes a VVideo and downloadImage a VImage with
            // the matching flag.
            VVideo video = (VVideo) file;
            // A thumbnail fetched from the device is kept; otherwise the phone makes one from the
            // downloaded file (addResSet below).
            String deviceThumb = video.createThumbPath(false);
            video.cacheImgUrl = new File(deviceThumb).exists() ? deviceThumb : video.createThumbPath(true);
            video.updateCacheThumbVideoUrl();
            video.updateMetaInfo(target);
            // Insert or update by local path, so a file the album never listed still gets a row.
            if (resSev.videoDao.queryByFilePath(video.localUrl) == null) {
                resSev.videoDao.insert(video);
            } else {
                resSev.videoDao.updateByLocalUrl(video);
            }
        } else {
            VImage image = (VImage) file;
            image.updateThumbAndMeta();
            // The existing row is updated field by field, so its other columns, such as isFave,
            // survive. attachVideoUrl is only overwritten when the new value is non-empty.
            VImage local = resSev.imageDao.queryByFilePath(image.localUrl, false);
            if (local == null) {
                resSev.imageDao.insert(image);
            } else {
                local.isDownFinish = true;
                local.isNew = true;
                local.fileSize = image.fileSize;
                local.cacheImgUrl = image.cacheImgUrl;
                local.metaInfo = image.metaInfo;
                if (!StringUtils.isEmpty(image.attachVideoUrl)) {
                    local.attachVideoUrl = image.attachVideoUrl;
                }
                resSev.imageDao.update(local);
            }
        }
        VLog.i(TAG, "download finish " + file.localUrl + " album " + albumId);
        // The manager hears first, then the listeners, then the folder list is refreshed, all
        // before the thumbnail work below is queued.
        downMgr.onDownOk(file);
        info.isLoading = false;
        listener.onFinish(info);
        resSev.photosModeHandler.updateFolderList();
        // A video still without a thumbnail file is handed to the phone thumbnailer.
        if (isVideo && !new File(file.cacheImgUrl).exists()) {
            resSev.addResSet(Collections.singletonList(file));
        }
        // Listeners get 197635 with the file for every finished download, images and videos alike.
        resSev.notifyMessage(197635, file);
        // 抓拍的照片下载完成后通知界面显示抓拍缩略图
        if (!isVideo && file.type == VBaseFile.TYPE_SNAPSHOT) {
            resSev.notifyMessage(198145, file.localUrl);
        }
    }

    /**
     * Queues videos that are not downloaded and have no thumbnail yet, and starts the thumbnail
     * thread if it is idle. null only restarts the thread over what is already queued. Each
     * thumbnail is taken from the connected device (VVideo.updateCacheImgUrl); listeners get
     * 197635 for every file that gained one.
     */
    public void downloadThumb(Collection<VBaseFile> files) {
        // The queue check and the isBusy flag are handled under one lock, so concurrent callers
        // either only queue files or are the single one that starts the thread.
        synchronized (pendingFiles) {
            if (files != null) {
                for (VBaseFile file : files) {
                    // Only videos that are not yet downloaded and have neither the device nor the
                    // phone thumbnail are queued. The set ignores a file that is already waiting.
                    if (file.isVideoFile() && !file.isDownFinish && !new File(file.createThumbPath(false)).exists()
                            && !new File(file.createThumbPath(true)).exists()) {
                        pendingFiles.add(file);
                    }
                }
            }
            // Returns while a thread is already running, or when there is nothing to do or no
            // connection; queued files wait for a later call.
            if (isBusy || pendingFiles.isEmpty() || !device.isConnected) {
                return;
            }
            isBusy = true;
        }
        new VRunnable(device.bssid + "_download_thumb") {
            @Override
            public void vrun() {
                // The loop ends when isBusy is cleared, the device disconnects or the queue
                // empties; files left in the queue stay for a later call.
                while (isBusy && device.isConnected) {
                    VBaseFile file;
                    synchronized (pendingFiles) {
                        // Takes the oldest queued file in insertion order and removes it under the
                        // lock.
                        Iterator<VBaseFile> it = pendingFiles.iterator();
                        if (!it.hasNext()) {
                            break;
                        }
                        file = it.next();
                        it.remove();
                    }
                    // The device fetch runs outside the lock, so callers can keep queuing while it
                    // is in progress.
                    file.updateCacheImgUrl();
                    if (!StringUtils.isEmpty(file.cacheImgUrl) && new File(file.cacheImgUrl).exists()) {
                        resSev.notifyMessage(197635, file);
                    }
                }
            }

            @Override
            protected void afterRun() {
                // Clearing isBusy when the thread ends lets the next downloadThumb call start a
                // new thread.
                isBusy = false;
                super.afterRun();
            }
        }.start();
    }
}
