package com.bririrex.app.sdk.bz.albummgr.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.db.VAlbumDao;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.albummgr.handler.AlbumPhotosModeHandler;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.thumb.ThumbnailerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 本地资源库：手机相册中从设备下载的与手机上拍摄/保存的照片、视频。
 * 文件记录在数据库(VAlbumDao/VImageDao/VVideoDao)中，文件本身在StorageMgr的相册目录下。
 * <p>
 * Messages it sends: 197892 the album or a device's remote file count changed (obj the Device or
 * null), 198657 local album content changed, 197635 a file finished downloading or gained a
 * thumbnail (obj the file), 198145 a snapshot photo was downloaded (obj its path). It handles
 * 196611 (a screen found the album out of date) by rescanning the album folders. As a device state
 * listener of DeviceService it queries a device's file list when the device connects.
 */
public class LocalResService extends AbsService implements IMsgObserver, IDeviceStateListener {
    private static final String TAG = "LocalResService";

    public VAlbumDao albumDao;
    public VImageDao imageDao;
    public VVideoDao videoDao;
    public DownloadMgr downMgr;
    public AlbumPhotosModeHandler photosModeHandler;
    /** 视频缩略图生成器 */
    public ThumbnailerUtils thumbUtil;
    /** 等待在手机上生成缩略图的设备视频 */
    private final Set<VVideo> resSet = new HashSet<VVideo>();

    public LocalResService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        albumDao = new VAlbumDao(context);
        imageDao = new VImageDao(context);
        videoDao = new VVideoDao(context);
        downMgr = new DownloadMgr(this);
        photosModeHandler = new AlbumPhotosModeHandler(this);
        register(196611, this);
    }

    @Override
    public void init() {
        photosModeHandler.init();
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
    }

    @Override
    public void initData() {
        new VRunnable("scan_local_file") {
            @Override
            public void vrun() {
                scanLocalFile();
                redothumbUtil();
            }
        }.start();
    }

    @Override
    public void destroy() {
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
        downMgr.destroy();
        photosModeHandler.destory();
        if (thumbUtil != null) {
            thumbUtil.stop();
        }
        super.destroy();
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        switch (msgId) {
            case 196611:
                new VRunnable("rescan_local_file") {
                    @Override
                    public void vrun() {
                        scanLocalFile();
                    }
                }.start();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * A device connected: its album folders are made, it gets a download manager, and its file
     * list (and that of a hard-associated rear camera) is queried in the background. The reply
     * goes through ResMsgHandler to DownloadMgr.updateFiles.
     */
    @Override
    public void connected(final Device dev) {
        if (dev == null) {
            return;
        }
        StorageMgr.createTrunkPathByDevice(dev);
        downMgr.obtainDeviceDownloadMgr(dev);
        new VRunnable("query_dev_files") {
            @Override
            public void vrun() {
                RemoteOptor.synSendCtrlCmd(dev, dev.isPostCamDev() ? AbsApi.RES_EVENT_QUERY_REAR : AbsApi.RES_EVENT_QUERY,
                        null);
                if (dev.isAssociateByHard() && dev.associationdevList != null) {
                    for (Device rear : new ArrayList<Device>(dev.associationdevList)) {
                        StorageMgr.createTrunkPathByDevice(rear);
                        downMgr.obtainDeviceDownloadMgr(rear);
                        RemoteOptor.synSendCtrlCmd(rear, AbsApi.RES_EVENT_QUERY_REAR, null);
                    }
                }
            }
        }.start();
    }

    /**
     * A device disconnected: its downloads stop (the transfer in progress ends) and its queues are
     * kept, so the next connect's file list resumes them.
     */
    @Override
    public void disconnected(Device dev) {
        DeviceDownloadMgr mgr = downMgr.getDeviceDownloadMgr(dev);
        if (mgr != null) {
            mgr.setDownloadEnable(false);
            mgr.downloadHandler.isBusy = false;
        }
    }

    /**
     * 影集所属设备；影集不存在或设备未知时为null
     */
    public Device getDeviceByAlbumId(int albumId) {
        VAlbum album = albumDao.queryFirstById(albumId);
        if (album == null || album.devName == null) {
            return null;
        }
        Device dev = AppLib.getInstance().devMgr.getDevByBSSID(album.devName);
        if (dev == null) {
            dev = AppLib.getInstance().devMgr.getDevByBssidFlag(FileUtils.forceTrimFileName(album.devName));
        }
        return dev;
    }

    /**
     * The album's display name, or its device bssid when it has none; "" for an unknown id.
     */
    public String getAlbumNameById(int albumId) {
        VAlbum album = albumDao.queryFirstById(albumId);
        if (album == null) {
            return "";
        }
        return StringUtils.isEmpty(album.name) ? StringUtils.removeNull(album.devName) : album.name;
    }

    /**
     * 设备影集中最新的几个视频(最多AlbumPhotosModeHandler.IMAGE_NUM_SHOW个)，没有时为空列表
     */
    public List<VBaseFile> getVideosByDevice(Device dev) {
        List<VBaseFile> videos = new ArrayList<VBaseFile>();
        if (dev == null) {
            return videos;
        }
        videos.addAll(videoDao.queryTopSizeByAlbumId(VAlbum.getIdByDevice(dev), AlbumPhotosModeHandler.IMAGE_NUM_SHOW));
        return videos;
    }

    /**
     * 设备影集中最新的已下载照片(文件仍在)，没有时为null
     */
    public VBaseFile getDeviceNewImage(Device dev) {
        if (dev == null) {
            return null;
        }
        VBaseFile newest = null;
        for (VBaseFile image : imageDao.queryAllByAlbumId(VAlbum.getIdByDevice(dev), false)) {
            if (image.isDownFinish && !image.isDeleted && new File(image.localUrl).exists()
                    && (newest == null || image.createTime > newest.createTime)) {
                newest = image;
            }
        }
        return newest;
    }

    /**
     * Records a file that is already on the phone (a snapshot, a clip saved from playback) as a
     * downloaded file of the album its folder belongs to. A missing file is ignored.
     */
    public void saveDownFile(File file, boolean isVideo, Device dev) {
        if (file == null || !file.exists()) {
            VLog.w(TAG, "saveDownFile file not exist " + file);
            return;
        }
        if (isVideo) {
            VVideo video = new VVideo(file);
            video.isDownFinish = true;
            video.isNew = true;
            if (videoDao.queryByFilePath(video.localUrl) == null) {
                videoDao.insert(video);
            } else {
                videoDao.updateByLocalUrl(video);
            }
        } else {
            VImage image = new VImage(file);
            image.isDownFinish = true;
            image.isNew = true;
            VImage row = imageDao.queryByFilePath(image.localUrl, false);
            if (row == null) {
                imageDao.insert(image);
            } else {
                row.isDownFinish = true;
                row.isDeleted = false;
                row.isNew = true;
                row.fileSize = image.fileSize;
                row.cacheImgUrl = image.cacheImgUrl;
                row.metaInfo = image.metaInfo;
                imageDao.update(row);
            }
        }
        albumChanged(dev);
    }

    /**
     * Brings the database in line with the album folders: files found on disk without a row are
     * added as downloaded, downloaded rows whose file is gone are dropped.
     */
    public synchronized void scanLocalFile() {
        int added = 0;
        int removed = 0;
        for (File file : StorageMgr.getAllImages()) {
            if (!isImageName(file.getName())) {
                continue;
            }
            if (imageDao.queryByFilePath(file.getAbsolutePath(), false) == null) {
                VImage image = new VImage(file);
                image.isDownFinish = true;
                imageDao.insert(image);
                added++;
            }
        }
        for (File file : StorageMgr.getAllVideos()) {
            if (!isVideoName(file.getName())) {
                continue;
            }
            if (videoDao.queryByFilePath(file.getAbsolutePath()) == null) {
                VVideo video = new VVideo(file);
                video.isDownFinish = true;
                videoDao.insert(video);
                added++;
            }
        }
        for (VImage image : imageDao.queryAll()) {
            if (image.isDownFinish && !new File(image.localUrl).exists()) {
                imageDao.deleteImageByFilePath(image.localUrl);
                removed++;
            }
        }
        for (VVideo video : videoDao.queryAll()) {
            if (video.isDownFinish && !new File(video.localUrl).exists()) {
                videoDao.deleteVideoByFilePath(video.localUrl);
                removed++;
            }
        }
        VLog.i(TAG, "scanLocalFile added " + added + " removed " + removed);
        albumChanged(null);
    }

    /**
     * The user deleted files from the album. The phone copies go; a file of a device album keeps
     * its row flagged deleted, so it is not downloaded again and the next sync with the device
     * removes it there; other rows are dropped.
     */
    public void deleteFiles(Collection<VBaseFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        List<VBaseFile> list = new ArrayList<VBaseFile>(files);
        downMgr.remove(list);
        for (VBaseFile file : list) {
            deleteLocal(file);
            if (file.albumsId != VAlbum.getOtherId()) {
                file.isDeleted = true;
                file.isDownFinish = false;
                file.isFave = false;
                updateRow(file);
            } else {
                deleteRow(file);
            }
        }
        albumChanged(null);
    }

    /**
     * The device no longer has these files: their phone copies and rows are removed.
     */
    public void deleteAllFiles(List<VBaseFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        for (VBaseFile file : files) {
            deleteLocal(file);
            deleteRow(file);
        }
        albumChanged(null);
    }

    /**
     * Deletes one video of the album, as deleteFiles does; true when its file is gone afterwards.
     */
    public boolean delteVideoFileByPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        VVideo video = videoDao.queryByFilePath(path);
        if (video == null) {
            video = new VVideo(new File(path));
        }
        List<VBaseFile> list = new ArrayList<VBaseFile>();
        list.add(video);
        deleteFiles(list);
        return !new File(path).exists();
    }

    /**
     * 收藏或取消收藏一个视频
     */
    public void doFaveVideo(String path, boolean isFave) {
        VVideo video = videoDao.queryByFilePath(path);
        if (video == null) {
            return;
        }
        video.isFave = isFave;
        videoDao.updateByLocalUrl(video);
        albumChanged(null);
    }

    /**
     * 收藏或取消收藏一组文件
     */
    public void doFaveFiles(Collection<VBaseFile> files, boolean isFave) {
        if (files == null) {
            return;
        }
        for (VBaseFile file : new ArrayList<VBaseFile>(files)) {
            file.isFave = isFave;
            updateRow(file);
        }
        albumChanged(null);
    }

    /**
     * Files the device reported: their videos wait for a phone-made thumbnail, made once they
     * are on the phone, and the thumbnailer is restarted.
     */
    public void addResSet(List<VBaseFile> files) {
        if (files == null) {
            return;
        }
        synchronized (resSet) {
            for (VBaseFile file : files) {
                if (file.isVideoFile()) {
                    resSet.add((VVideo) file);
                }
            }
        }
        redothumbUtil();
    }

    /**
     * Stops the running thumbnailer and starts a new one over every downloaded video of the album
     * and every waiting device video whose file is on the phone without a thumbnail. Each made
     * thumbnail is written to the video's row and announced with 197635.
     */
    public void redothumbUtil() {
        List<VVideo> videos = new ArrayList<VVideo>();
        for (VVideo video : videoDao.queryAllExist()) {
            if (needThumb(video)) {
                videos.add(video);
            }
        }
        synchronized (resSet) {
            for (VVideo video : resSet) {
                if (needThumb(video) && !videos.contains(video)) {
                    videos.add(video);
                }
            }
        }
        // Two callers at once must not both stop the same old thumbnailer and each start one.
        synchronized (resSet) {
            if (thumbUtil != null) {
                thumbUtil.stop();
            }
            thumbUtil = new ThumbnailerUtils(videos, new VCallBack() {
                @Override
                public Object callBack(Object obj) {
                    VVideo video = (VVideo) obj;
                    synchronized (resSet) {
                        resSet.remove(video);
                    }
                    videoDao.updateByLocalUrl(video);
                    notifyMessage(197635, video);
                    return null;
                }
            });
            thumbUtil.start();
        }
    }

    private static boolean needThumb(VVideo video) {
        return new File(video.localUrl).exists() && !new File(video.createThumbPath(true)).exists()
                && !new File(video.createThumbPath(false)).exists();
    }

    /**
     * Deletes the phone copy of a file with its thumbnails.
     */
    private void deleteLocal(VBaseFile file) {
        if (file instanceof VImage) {
            ((VImage) file).deleteLocal();
        } else if (file instanceof VVideo) {
            ((VVideo) file).getThubmVideoPath();
            file.delete();
            if (!StringUtils.isEmpty(file.cacheImgUrl)) {
                FileUtils.deleteFile(file.cacheImgUrl);
            }
        }
    }

    /**
     * Writes the file's flags to its row. Image rows are read back first so that the row id is
     * the one updated.
     */
    private void updateRow(VBaseFile file) {
        if (file.isVideoFile()) {
            videoDao.updateByLocalUrl((VVideo) file);
        } else {
            VImage row = imageDao.queryByFilePath(file.localUrl, false);
            if (row == null) {
                return;
            }
            row.isFave = file.isFave;
            row.isDeleted = file.isDeleted;
            row.isDownFinish = file.isDownFinish;
            imageDao.update(row);
        }
    }

    private void deleteRow(VBaseFile file) {
        if (file.isVideoFile()) {
            videoDao.deleteVideoByFilePath(file.localUrl);
        } else {
            imageDao.deleteImageByFilePath(file.localUrl);
        }
    }

    private void albumChanged(Device dev) {
        photosModeHandler.updateFolderList();
        notifyMessage(197892, dev);
        notifyMessage(198657, null);
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static boolean isVideoName(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        return lower.endsWith(".mp4") || lower.endsWith(".flv") || lower.endsWith(".mov");
    }
}
