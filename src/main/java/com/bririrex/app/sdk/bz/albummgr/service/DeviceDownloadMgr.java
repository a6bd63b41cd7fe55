/*
 * Keeps one device's download queue. File lists reported by the device are merged into a set of
 * known files, split into image, video and type-3 queues, and drained by worker threads that pass
 * each queue's head to DownloadHandler. download() starts at most one round thread, guarded by
 * downStartLock and isDownRoundRunning; that round loops in doDownload and keeps at most one video
 * worker and one image worker alive, tracked by isVideoDowning and isImageDowning. onDownOk and
 * onDownError take files back out through remove(). The shared lists are guarded by
 * filesUpdateLock, and destory() must be called to drop the listener registrations made in the
 * constructor.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 设备文件下载管理器。
 * 一个设备对应一个设备文件下载管理器。
 */
public class DeviceDownloadMgr implements IMsgObserver, NetworkSwitchListener {
    private static final String TAG = "DeviceDownloadMgr";
    /**
     * onDownError drops a file from the queues once its downNum reaches this value;
     * add2DownladList and start reset downNum to 0 whenever a file is queued again.
     */
    private static final int MAX_DOWN_FAIL_NUM = 3;

    /**
     * Volatile because the worker threads read it through isNeedDownload while other threads
     * toggle it; setting it false makes every download loop exit at its next check.
     */
    private volatile boolean isEnableDownload = false;
    /**
     * True while the round thread started by download() is alive; it is tested and set under
     * downStartLock so only one round runs, and syncData2Device does nothing while it is set.
     */
    protected boolean isDownRoundRunning = false;
    /**
     * Set before a worker thread starts and cleared in that worker's afterRun, so doDownload never
     * runs two video workers or two image workers at once.
     */
    private boolean isVideoDowning = false;
    private boolean isImageDowning = false;
	/**
	 * Set by onStartDownLoadLockVideo and told when the round or either worker ends; the field set
	 * to null silences those callbacks.
	 */
	private OnDownLoadStopLitener onDownLoadStopLitener;
    /**
     * While true, updateFiles skips its final download() call. Wi-Fi connect, Wi-Fi disconnect and
     * onStopDownLoadingLockVideo clear it.
     */
    private boolean isLockVideoDowning = false;

    /**
     * filesUpdateLock guards deviceFiles and the three queues, while downStartLock only guards the
     * check-and-set of isDownRoundRunning.
     */
    private final Object filesUpdateLock = new Object();
    private final Object downStartLock = new Object();
    /**
     * Every known device file that is still a download candidate; start() rebuilds the queues from
     * it, and remove() with isDownFinish true takes files out of it.
     */
    private final HashSet<VBaseFile> deviceFiles = new HashSet<VBaseFile>();
    /**
     * The three queues are kept sorted by VBaseFile's natural order, and index 0 is always the
     * next file a worker fetches; cropList holds type-3 videos and is served before videoList.
     */
    private final ArrayList<VBaseFile> imageList = new ArrayList<VBaseFile>();
    private final ArrayList<VBaseFile> videoList = new ArrayList<VBaseFile>();
    private final ArrayList<VBaseFile> cropList = new ArrayList<VBaseFile>();
    /**
     * Files reported with type 0; getGSensorVideo reads the videos in it and reInit clears it.
     */
    private final HashSet<VBaseFile> deviceUrgentFiles = new HashSet<VBaseFile>();
    /**
     * Files excluded through updateUndownList; start and updateFiles uncheck them and keep them
     * out of the queues, and a Wi-Fi disconnect clears the set.
     */
    private final HashSet<VBaseFile> unDownList = new HashSet<VBaseFile>();

    private final LocalResService resSev;
    protected final Device device;
    protected final int albumId;
    protected DownloadHandler downloadHandler;

    /**
     * Builds the DownloadHandler that performs the transfers, then registers for network switches
     * and three device message codes; destory undoes exactly these four registrations.
     */
    public DeviceDownloadMgr(LocalResService resSev, Device dev, int albumId, FileDownloadListener downlistener) {
        this.resSev = resSev;
        this.device = dev;
        this.albumId = albumId;
        downloadHandler = new DownloadHandler(resSev, this, dev, albumId, downlistener);
        AppLib.getInstance().phoneMgr.netMgr.registerNetworkSwitchListener(this);
        AppLib.getInstance().devMgr.register(263169, this);
        AppLib.getInstance().devMgr.register(263170, this);
        AppLib.getInstance().devMgr.register(263171, this);
    }

    /**
     * 将文件列表添加到下载队列，如果已经在下载队列里，则更新相关信息
     */
    private void add2DownladList(List<VBaseFile> baseFileList) {
        // Null or empty input changes nothing, so download(null, ...) only restarts a round over
        // the queues as they are.
        if (baseFileList == null || baseFileList.size() == 0) {
            return;
        }
        synchronized (filesUpdateLock) {
            // A list whose first element is a type-3 video replaces every queue. All its files are
            // recorded in deviceFiles, but only that first file is queued. For example, [crop A,
            // crop B] leaves cropList as [A] with videoList and imageList empty. The dropped files
            // stay in deviceFiles, so start() can queue them again. This branch does not reset
            // isCheck or downNum.
            if (baseFileList.get(0).isVideoFile() && baseFileList.get(0).type == 3) {
                deviceFiles.addAll(baseFileList);
                videoList.clear();
                cropList.clear();
                imageList.clear();
                cropList.add(baseFileList.get(0));
                Collections.sort(videoList);
            } else {
                for (VBaseFile baseFile : baseFileList) {
                    if (!deviceFiles.contains(baseFile)) {
                        deviceFiles.add(baseFile);
                        VLog.d(TAG, "新加了一个 " + baseFile.localUrl);
                    }
                    // Queuing a file again marks it selected and resets its failure count, giving
                    // it a fresh set of attempts before onDownError drops it.
                    baseFile.isCheck = true;
                    baseFile.downNum = 0;
                    if (baseFile.isVideoFile()) {
                        if (baseFile.type == 3) {
                            // The contains checks keep each queue free of duplicates, so re-adding
                            // a queued file only refreshes its flags.
                            if (!cropList.contains(baseFile)) {
                                cropList.add(baseFile);
                            }
                        } else {
                            if (!videoList.contains(baseFile)) {
                                videoList.add(baseFile);
                            }
                        }
                    } else {
                        if (!imageList.contains(baseFile)) {
                            imageList.add(baseFile);
                        }
                    }
                }
                // Sorting after insertion makes the queue order independent of the order in which
                // files arrived.
                Collections.sort(videoList);
                Collections.sort(imageList);
                Collections.sort(cropList);
            }
        }
    }

    /**
     * A null or empty list starts no thread. The list is copied first so that later changes made
     * by the caller do not reach the background thread.
     */
    private void deleteDeviceFiles(final List<VBaseFile> baseFileList, final boolean needDelLocalDb) {
        if (baseFileList != null && !baseFileList.isEmpty()) {
            final List<VBaseFile> filesToDelete = new ArrayList<>();
            filesToDelete.addAll(baseFileList);
            new VRunnable("deleteDeviceFiles") {
                @Override
                public void vrun() {
                    // With devApiType 0, one batch command carries all files. faultNo 0 counts as
                    // success: the files leave the queues and deviceFiles, a notification is sent,
                    // and their database rows go if needDelLocalDb is set. Any other fault sends a
                    // different notification with the same list. Other devApiType values besides 0
                    // and 1 do nothing.
                    if (device.devApiType == 0) {
                        if (RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_EVENT_DEL, filesToDelete).faultNo == 0) {
                            DeviceDownloadMgr.this.remove(filesToDelete, true);
                            resSev.notifyMessage(198401, filesToDelete);
                            if (needDelLocalDb) {
                                for (VBaseFile file : filesToDelete) {
                                    if (file.isVideoFile()) {
                                        resSev.videoDao.deleteVideoByFilePath(file.localUrl);
                                    } else {
                                        resSev.imageDao.deleteImageByFilePath(file.localUrl);
                                    }
                                }
                            }
                        } else {
                            resSev.notifyMessage(198402, filesToDelete);
                        }
                    } else if (device.devApiType == 1) {
                        // With devApiType 1, one command is sent per file, and each file that
                        // succeeds is removed on its own. This path sends no notification and
                        // deletes no database rows.
                        for (VBaseFile baseFile : filesToDelete) {
                            if (RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_EVENT_DEL, baseFile).faultNo == 0) {
                                DeviceDownloadMgr.this.remove(Collections.singletonList(baseFile), true);
                            }
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Runs on the round thread. It loops while isNeedDownload holds, and each pass starts a video
     * worker and/or an image worker when none of that kind is running and its queue has items. The
     * loop ends once download is disabled, storage disallows it, the device disconnects, all
     * queues are empty, or a devApiType 1 device is recording. It always returns false.
     */
    private boolean doDownload() {
        VLog.d(TAG, "doAutoDownload():" + System.currentTimeMillis());
        // 循环下载
        while (isNeedDownload()) {
            // Sleeping 500 ms while a worker is busy, or while another hard-associated device is
            // downloading video, keeps this loop from spinning.
            if (isVideoDowning || isImageDowning || isNeedWaitOtherDeviceFinish()) {
                TimeUtils.sleep(500);
            }
            // A video worker starts only when no other hard-associated device has one running, so
            // those devices fetch videos one at a time.
            if (!isNeedWaitOtherDeviceFinish() && !isVideoDowning && (!videoList.isEmpty() || !cropList.isEmpty())) {
                // The flag is set before the thread starts so that the next loop pass cannot spawn
                // a second video worker.
                isVideoDowning = true;
                new VRunnable("doAutoDownload_video_thread") {
                    @Override
                    protected void afterRun() {
                        isVideoDowning = false;
                        super.afterRun();
                        // The stop-complete callback fires from this worker only if the round
                        // thread has already ended; the video-stop callback fires every time.
                        if (!isDownRoundRunning && onDownLoadStopLitener != null)
                            onDownLoadStopLitener.onDownLoadStopComplete();
                        if (onDownLoadStopLitener != null)
                            onDownLoadStopLitener.onVideoDownLoadStop();
                    }

                    @Override
                    public void vrun() {
                        // The worker never removes the head it fetches; the head stays first until
                        // remove() takes it out, for example through onDownOk, or through
                        // onDownError after the failure limit.
                        while ((!videoList.isEmpty() || !cropList.isEmpty()) && isNeedDownload()) {
                            VVideo video = null;
                            synchronized (filesUpdateLock) {
                                if (!cropList.isEmpty()) {
                                    // cropList is checked first, so type-3 videos always go before
                                    // regular videos.
                                    video = (VVideo) cropList.get(0);
                                    //超级下载打开失败跳过裁剪视频再读取视频列表
                                    if (GlobalConfig.isVolvoVersion() && AppLib.getInstance().devMgr
                                            .setSuperDownloadEnable4RspMsg(device, true).faultNo == 1996488797) {
                                        // Under that GlobalConfig build check, super download is
                                        // enabled on the device before a crop video. If the reply
                                        // carries that specific fault number, a notification is
                                        // sent, the crop video is dropped from cropList without
                                        // being fetched, and the loop moves on.
                                        AppLib.getInstance().liveMgr.notifyMessage(265478, null);
                                        cropList.remove(video);
                                        continue;
                                    }
                                }
                                if (video == null && !videoList.isEmpty()) {
                                    video = (VVideo) videoList.get(0);
                                }
                            }
                            if (video != null) {
                                downloadHandler.downloadVideo(video);
                            }
                            // 300 ms between video items; the image worker waits 100 ms.
                            TimeUtils.sleep(300);
                        }
                    }
                }.start();
            }

            if (!isImageDowning && !imageList.isEmpty()) {
                isImageDowning = true;
                new VRunnable("doAutoDownload_img_thread") {
                    @Override
                    protected void afterRun() {
                        isImageDowning = false;
                        super.afterRun();
                        // The image worker reports stop-complete only when neither the round nor a
                        // video worker is still running.
                        if (!isDownRoundRunning && !isVideoDowning && onDownLoadStopLitener != null)
                            onDownLoadStopLitener.onDownLoadStopComplete();
                        if (onDownLoadStopLitener != null)
                            onDownLoadStopLitener.onImageDownLoadStop();
                    }

                    @Override
                    public void vrun() {
                        while (!imageList.isEmpty() && isNeedDownload()) {
                            VImage image = null;
                            synchronized (filesUpdateLock) {
                                if (!imageList.isEmpty()) {
                                    image = (VImage) imageList.get(0);
                                }
                            }
                            if (image != null) {
                                downloadHandler.downloadImage(image);
                            }
                            TimeUtils.sleep(100);
                        }
                    }
                }.start();
            }
        }
        return false;
    }

    /**
     * 是否需要同时删除设备上的文件
     */
    private boolean isNeedDelRemoteFile(VBaseFile baseFile) {
        // Type-3 and type-0 files, and null, are never deleted from the device; all other files
        // are, unless appMode is Custom_NE.
        if (baseFile == null || baseFile.type == 3 || baseFile.type == 0) {
            return false;
        }
        //定制版不允许删除
        return GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_NE;
    }

    /**
     * 是否需要下载
     */
    private boolean isNeedDownload() {
        // Any exception thrown while these conditions are evaluated counts as false, which ends
        // the round loop and both worker loops.
        try {
            return isEnableDownload
                    && AppLib.getInstance().phoneMgr.storeMgr.isAllowDownload()
                    && device.isConnected
                    && !(imageList.isEmpty() && videoList.isEmpty() && cropList.isEmpty())
                    && !(device.devApiType == 1 && device.recordInfo.isStarted);
        } catch (Exception e) {
            VLog.e(TAG, e);
            return false;
        }
    }

    /**
     * 是否需要等待其它设备下载完成
     */
    private boolean isNeedWaitOtherDeviceFinish() {
        // Applies only when this device is hard-associated. It scans every manager in
        // resSev.downMgr and returns true if another hard-associated device has a video worker
        // running.
        if (device != null && device.isAssociateByHard() && resSev != null && resSev.downMgr != null) {
            for (DeviceDownloadMgr downMgr : resSev.downMgr.deviceDownloadMgrMap.values()) {
                if (downMgr != this && downMgr != null && !device.equals(downMgr.device) && downMgr.device != null
                        && downMgr.device.isAssociateByHard() && downMgr.isVideoDowning) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With the listener cleared, the afterRun hooks of the round and the workers stop reporting.
     */
    public void cancelDownLoadStopLitener() {
        this.onDownLoadStopLitener = null;
    }

    /**
     * 取消下载任务
     */
    public void canel(final List<VBaseFile> baseFileList) {
        // isDownFinish is false, so the files stay in deviceFiles and a later start() can queue
        // them again.
        remove(baseFileList, false);
    }

    /**
     * 删除文件，并从下载队列中移除
     */
    public void delete(final List<VBaseFile> baseFileList) {
        // Under the lock, the files leave the queues and deviceFiles, any in-flight transfer of
        // one of them is flagged for cancel, and database rows are deleted except for type-0
        // files. Files that are also to be removed from the device are collected and deleted
        // asynchronously after the lock is released.
        if (baseFileList == null || baseFileList.isEmpty()) {
            return;
        }
        final ArrayList<VBaseFile> deleteFiles = new ArrayList<>();
        synchronized (filesUpdateLock) {
            remove(baseFileList, true);
            for (VBaseFile file : baseFileList) {
                if (isNeedDelRemoteFile(file)) {
                    deleteFiles.add(file);
                }
                if (file.isVideoFile()) {
                    if(downloadHandler.isDownloading(file)){
                        downloadHandler.isVideoDownCancel = true;
                    }
                    if(file.type != 0){
                        resSev.videoDao.deleteVideoByFilePath(file.localUrl);
                    }
                } else {
                    if(downloadHandler.isDownloading(file)){
                        downloadHandler.isImageDownCancel = true;
                    }
                    if(file.type != 0){
                        resSev.imageDao.deleteImageByFilePath(file.localUrl);
                    }
                }
            }
        }
        // needDelLocalDb is false because the rows were already deleted above.
        deleteDeviceFiles(deleteFiles, false);
    }

    /**
     * Besides unregistering, it drops the listener before stop() so the stop does not report
     * through it.
     */
    public void destory() {
        AppLib.getInstance().phoneMgr.netMgr.unRegisterNetworkSwitchListener(this);
        AppLib.getInstance().devMgr.unRegister(263169, this);
        AppLib.getInstance().devMgr.unRegister(263170, this);
        AppLib.getInstance().devMgr.unRegister(263171, this);
        cancelDownLoadStopLitener();
        stop();
    }

    /**
     * 将文件加入下载队列，延时后开始下载
     */
    public void download(final List<VBaseFile> baseFileList, long delay) {
        // Queues the given files, enables download and starts a round if none is running and there
        // is work. An empty or null list only restarts a round over the current queues; start,
        // updateFiles and onCameraWifiConnected use it this way.
        add2DownladList(baseFileList);
        setDownloadEnable(true);

        // Requesting a type-3 video cancels the current video transfer, so the crop video, now the
        // only queued file, is fetched next.
        if (baseFileList != null && !baseFileList.isEmpty() && baseFileList.get(0).isVideoFile()
                && baseFileList.get(0).type == 3) {
            downloadHandler.isVideoDownCancel = true;
        }
        VLog.d(TAG, "startDownloadThread(final int delay):" + System.currentTimeMillis());
        // 如果上一次下载任务已经结束，这里开启一个任务线程
        synchronized (downStartLock) {
            // The check and the flag update happen together under the lock, so concurrent calls
            // start only one round thread. Files added while a round runs are still picked up,
            // because doDownload and its workers re-read the queues on every pass.
            if (!isDownRoundRunning && isNeedDownload()) {
                final long delayMillis = delay;
                isDownRoundRunning = true;
                VLog.i(TAG, "start download remote file after delay " + delayMillis + " millisecond.");
                new VRunnable(device.bssid + "_download_thread") {
                    @Override
                    protected void afterRun() {
                        // Clearing the flag when the round ends lets the next download() call
                        // start a new round.
                        isDownRoundRunning = false;
                        resSev.notifyMessage(197634, device);
                        VLog.i(TAG, "one round download is finish.");
                        if (!isVideoDowning && onDownLoadStopLitener != null)
                            onDownLoadStopLitener.onDownLoadStopComplete();
                    }

                    @Override
                    public void vrun() {
                        // delayMillis is 0 from start, 1000 ms on Wi-Fi connect, and 0 or 5000 ms
                        // from updateFiles.
                        TimeUtils.sleep(delayMillis);
                        resSev.notifyMessage(197633, device);
                        doDownload();
                    }
                }.start();
                return;
            }
        }
    }

    /**
     * 获取所有加速度事件视频
     */
    public ArrayList<VVideo> getGSensorVideo() {
        // Returns a new list holding the type-0 videos from the urgent set, which is empty if
        // there are none.
        ArrayList<VVideo> gsensorList = new ArrayList<VVideo>();
        synchronized (filesUpdateLock) {
            for (VBaseFile file : deviceUrgentFiles) {
                if (file.isVideoFile() && file.type == 0) {
                    gsensorList.add((VVideo) file);
                }
            }
        }
        return gsensorList;
    }

    /**
     * Only the three queues are checked, so files that were cancelled but are still in deviceFiles
     * give false.
     */
    public boolean isOnDownList(VBaseFile file) {
        if (file == null) {
            return false;
        }
        synchronized (filesUpdateLock) {
            if (cropList.contains(file) || imageList.contains(file) || videoList.contains(file)) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Message 263169 resets the queue and recounts pending files. The other two codes ask the
     * device for its file list on a separate thread, using the rear-camera query when isPostCamDev
     * is true. It always returns false.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            case 263169:
                reInit();
                // remoteFileNum is the number of image rows plus video rows still needing download
                // for the album derived from the device.
                device.remoteFileNum = resSev.imageDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device))
                        + resSev.videoDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device));
                resSev.notifyMessage(197892, device);
                break;

            case 263170:
            case 263171:
                new VRunnable("updateDownloadList") {
                    @Override
                    public void vrun() {
                            //后置摄像头
                            if(device.isPostCamDev()) {
                                RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_EVENT_QUERY_REAR, null);
                            }else {
                                RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_EVENT_QUERY, null);
                            }
                    }
                }.start();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Clears the lock flag, restarts a round after 1 s over the current queues, and requests
     * thumbnails.
     */
    @Override
    public void onCameraWifiConnected(Device connectedDev) {
    	this.isLockVideoDowning = false;
        if (connectedDev != null && connectedDev.isConnected) {
             download(null, 1000);
            downloadHandler.downloadThumb(null);
        }
    }

    /**
     * Disabling download makes every loop exit at its next check; the queues are kept, but the
     * handler's busy flag and the user's exclusions are reset.
     */
    @Override
    public void onCameraWifiDisconnected(boolean isConnected) {
    	this.isLockVideoDowning = false;
        setDownloadEnable(false);
        downloadHandler.isBusy = false;
        unDownList.clear();
    }

    @Override
    public void onInternetConnected(WifiHandler wifiConnectedTask) {      
    }

    /**
     * 文件下载完成
     */
    public void onDownOk(VBaseFile baseFile) {
        // remove() with isDownFinish true also drops the file from deviceFiles, so start() will
        // not fetch it again. The device copy is then deleted unless the build is a car version.
        baseFile.isCheck = false;
        List<VBaseFile> baseFileList = new ArrayList<VBaseFile>();
        baseFileList.add(baseFile);
        remove(baseFileList, true);
        
        //有删除功能才更新车机和本地文件	
        if (isNeedDelRemoteFile(baseFile) && !GlobalConfig.isCarVersion()) {
            deleteDeviceFiles(baseFileList, false);
        }
        
        // Once a video finishes and both video queues are empty, super download is switched off on
        // the device.
        if (baseFile.isVideoFile() && videoList.isEmpty()&& cropList.isEmpty())
        	AppLib.getInstance().devMgr.setSuperDownloadEnable(device, false);
        
        AppLib.getInstance().phoneMgr.storeMgr.updateSDCardSpaceAlarm();
    }

    /**
     * The file is dropped only once downNum reaches MAX_DOWN_FAIL_NUM: at 2 it stays queued, at 3
     * it is removed. It is kept in deviceFiles, so start() retries it with downNum reset to 0.
     */
    public void onDownError(VBaseFile baseFile) {
        if(baseFile.downNum >= MAX_DOWN_FAIL_NUM){
            baseFile.isCheck = false;
            List<VBaseFile> baseFileList = new ArrayList<VBaseFile>();
            baseFileList.add(baseFile);
            remove(baseFileList, false);
        }
    }
    
    /**
     * Stores the listener and immediately reports every stop event whose part is already idle.
     * stop() then empties the queues and cancels transfers, and workers still running report from
     * their afterRun. The lock flag keeps updateFiles from starting new rounds meanwhile.
     */
    public void onStartDownLoadLockVideo(OnDownLoadStopLitener onDownLoadStopLitener) {
    	this.isLockVideoDowning = true;
    	this.onDownLoadStopLitener = onDownLoadStopLitener;
    	if (!isDownRoundRunning && !isVideoDowning && onDownLoadStopLitener != null) {
			onDownLoadStopLitener.onDownLoadStopComplete();
		}
    	if (!isVideoDowning && this.onDownLoadStopLitener != null)
			this.onDownLoadStopLitener.onVideoDownLoadStop();
    	if (!isImageDowning && this.onDownLoadStopLitener != null)
			this.onDownLoadStopLitener.onImageDownLoadStop();
        stop();
    }
    
    /**
     * Reverses onStartDownLoadLockVideo: the listener and lock flag are cleared, thumbnails are
     * requested, and the queues are rebuilt through start() only when the device downloads
     * automatically.
     */
    public void onStopDownLoadingLockVideo() {
		cancelDownLoadStopLitener();
		this.isLockVideoDowning = false;
		downloadHandler.downloadThumb(null);
		if (device.isAutoDown)
			start();
	}

    /**
     * Forgets every known and urgent file, disables download and resets the handler's cancel
     * flags, busy flag and pending files; remove() takes the same lock again, which Java monitors
     * allow.
     */
    public void reInit() {
        synchronized (filesUpdateLock) {
            remove(deviceFiles, true);
            deviceUrgentFiles.clear();
            this.setDownloadEnable(false);
            downloadHandler.isBusy = false;
            downloadHandler.isImageDownCancel = false;
            downloadHandler.isVideoDownCancel = false;
            downloadHandler.pendingFiles.clear();
        }
    }

    /**
     * Null returns without recounting. Each file is unchecked, and a transfer already running for
     * it gets the cancel flag of its kind set. The files then leave the queues, and deviceFiles
     * too when isDownFinish is true. The pending count is queried outside the lock.
     */
    public void remove(Collection<VBaseFile> fileList, boolean isDownFinish) {
        if (fileList == null) {
            return;
        }
        synchronized (filesUpdateLock) {
            for(VBaseFile file : fileList){
                file.isCheck = false;
                if (downloadHandler.isDownloading(file)) {
                    if (file.isVideoFile()) {
                        downloadHandler.isVideoDownCancel = true;
                    } else {
                        downloadHandler.isImageDownCancel = true;
                    }
                }
            }          

            if (isDownFinish) {
                deviceFiles.removeAll(fileList);
            }
            imageList.removeAll(fileList);
            videoList.removeAll(fileList);
            cropList.removeAll(fileList);
        }
        device.remoteFileNum = resSev.imageDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device))
                + resSev.videoDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device));
        resSev.notifyMessage(197892, device);
    }

    /**
     * Empties the queues and unchecks their files, but leaves deviceFiles as it is, so start() can
     * rebuild the queues.
     */
    public void removeAllFileFromDownloadList() {
        synchronized (filesUpdateLock) {
            for (VBaseFile baseFile : cropList) {
                baseFile.isCheck = false;
            }
            for (VBaseFile baseFile : videoList) {
                baseFile.isCheck = false;
            }
            for (VBaseFile baseFile : imageList) {
                baseFile.isCheck = false;
            }
            cropList.clear();
            videoList.clear();
            imageList.clear();
        }
    }

    public void setDownloadEnable(boolean isEnable) {
        this.isEnableDownload = isEnable;
    }

    /**
     * Logs only when the displayed count differs from images plus videos; cropList is not part of
     * the comparison.
     */
    public void showAllDownListPrint(List<VBaseFile> showVideos) {
        if (showVideos.size() != imageList.size() + videoList.size()) {
            VLog.d(TAG, "列表大小：" + showVideos.size() + " = " + imageList.size() + " = " + videoList.size());
            VLog.d(TAG, "显示列表：" + showVideos);
            VLog.d(TAG, "DownListPrint imageList " + imageList);
            VLog.d(TAG, "DownListPrint videoList " + videoList);
        }
    }

    /**
     * Rebuilds all queues from deviceFiles, skipping unDownList entries and resetting flags and
     * failure counts, then calls download with an empty list to enable download and start a round
     * immediately.
     */
    public void start() {
        synchronized (filesUpdateLock) {
            videoList.clear();
            cropList.clear();
            imageList.clear();
            for (VBaseFile file : deviceFiles) {
                if (unDownList.contains(file)) {
                    file.isCheck = false;
                } else {
                    file.isCheck = true;
                    file.downNum = 0;
                    if (file.isVideoFile()) {
                        if (file.type == 3) {
                            cropList.add(file);
                        } else {
                            videoList.add(file);
                        }
                    } else {
                        imageList.add(file);
                    }
                }
            }
            Collections.sort(videoList);
            Collections.sort(imageList);
            Collections.sort(cropList);
        }
        download(new ArrayList<VBaseFile>(), 0);
    }

    /**
     * deviceFiles is kept, so start() can resume later; both cancel flags are set for the
     * handler's current transfers.
     */
    public void stop() {
        removeAllFileFromDownloadList();
        this.setDownloadEnable(false);
        downloadHandler.isImageDownCancel = true;
        downloadHandler.isVideoDownCancel = true;
    }
    

    /**
     * Description:同步文件列表，即车机删除的文件，app删除本地的文件
     * 
     * @param baseFileList
     */
    public void syncData2Device(Collection<VBaseFile> baseFileList) {
        // Skipped while a round runs. The union of deviceFiles and the incoming list is treated as
        // the set of files that still exist on the device.
        if (isDownRoundRunning) {
            return;
        }

        HashSet<VBaseFile> hashSet = new HashSet<VBaseFile>();
        synchronized (filesUpdateLock) {
            hashSet.addAll(this.deviceFiles);
            hashSet.addAll(baseFileList);
        }

        boolean isDelete = false;
        // 需要同时删除设备文件的列表
        ArrayList<VBaseFile> deleteBaseFiles = new ArrayList<VBaseFile>();
        // 删除本地多余文件
        ArrayList<VBaseFile> deleteFiles = new ArrayList<VBaseFile>();
        // Rows marked deleted locally: if the file is gone from the device, the local file and its
        // row are removed; if it is still on the device and deletable there, it is queued for
        // remote deletion.
        deleteFiles.addAll(resSev.imageDao.queryDeletesByAlbumId(albumId));
        deleteFiles.addAll(resSev.videoDao.queryDeletesByAlbumId(albumId));
        for (VBaseFile baseFile : deleteFiles) {
            if (!hashSet.contains(baseFile)) {
                baseFile.delete();
                if (baseFile.isVideoFile()) {
                    resSev.videoDao.deleteVideoByFilePath(baseFile.localUrl);
                } else {
                    resSev.imageDao.deleteImageByFilePath(baseFile.localUrl);
                }
            } else {
                if (isNeedDelRemoteFile(baseFile)) {
                    deleteBaseFiles.add(baseFile);
                }
            }
        }

        // 清空本地多余的未下载文件
        deleteFiles.clear();
        // Rows not yet downloaded whose file is gone from the device are dropped. Only this pass
        // sets isDelete, which triggers the folder refresh and the recount.
        deleteFiles.addAll(resSev.imageDao.queryUndownByAlbumId(albumId));
        deleteFiles.addAll(resSev.videoDao.queryUndownByAlbumId(albumId));
        for (VBaseFile baseFile : deleteFiles) {
            if (!hashSet.contains(baseFile)) {
                isDelete = true;
                baseFile.delete();
                if (baseFile.isVideoFile()) {
                    resSev.videoDao.deleteVideoByFilePath(baseFile.localUrl);
                } else {
                    resSev.imageDao.deleteImageByFilePath(baseFile.localUrl);
                }
            }
        }
        if (isDelete) {
            resSev.photosModeHandler.updateFolderList();
            resSev.notifyMessage(197893, null);
            device.remoteFileNum = resSev.imageDao.queryNeedDownCountByAlbumId(albumId)
                    + resSev.videoDao.queryNeedDownCountByAlbumId(albumId);
            resSev.notifyMessage(197892, device);
        }

        // needDelLocalDb is true, so rows for files already deleted locally go once the device
        // confirms the deletion.
        deleteDeviceFiles(deleteBaseFiles, true);
    }

    /**
     * 文件更新事件
     * 
     * @param baseFileList
     *            更新过的文件列表，非更新前的全文件列表
     * @param isDownloadFirstPriority
     *            下载优先级
     */
    public void updateFiles(List<VBaseFile> baseFileList, boolean isParse, boolean isDownloadFirstPriority) {
        // Each incoming file is handled in turn. A type-0 file joins the urgent set. A known file
        // only has its image attachVideoUrl synced. A new file gets a database row if it has none,
        // is skipped if it was deleted or already downloaded locally, and otherwise joins
        // deviceFiles checked according to isAutoDown. Checked files are then queued and a round
        // is scheduled.
        VLog.v(TAG, "updateFiles mDev.isAutoDown = " + device.isAutoDown);
        boolean isAutoDown = device.isAutoDown;
        if (isAutoDown) {
            // Automatic download also needs updateSDCardSpaceAlarm to return true.
            isAutoDown = AppLib.getInstance().phoneMgr.storeMgr.updateSDCardSpaceAlarm();
        }
        synchronized (filesUpdateLock) {
            // 有 添加或替换 新加的文件列表到全文件列表，找到新增的文件列表 和 需要替换的文件列表
            for (VBaseFile baseFileNew : baseFileList) {
                if (baseFileNew.type == 0) {
                    // A type-0 file joins the urgent set even if it is skipped further down.
                    deviceUrgentFiles.add(baseFileNew);
                }
                // 当前文件列表中有该文件，更新attach videoUrl
                if (deviceFiles.contains(baseFileNew)) {
                    if (!baseFileNew.isVideoFile()) {
                        VImage tempImage = (VImage) baseFileNew;
                        if (!StringUtils.isEmpty(tempImage.attachVideoUrl)) {
                            VImage localFile = resSev.imageDao.queryByFilePath(baseFileNew.localUrl, false);
                            if (localFile != null) {
                                if (!tempImage.attachVideoUrl.equals(localFile.attachVideoUrl)) {
                                    localFile.attachVideoUrl = tempImage.attachVideoUrl;
                                    resSev.imageDao.update(localFile);
                                }
                            }
                        }
                    }
                    continue;
                }

                // 不在全文件列表中
                if (baseFileNew.isVideoFile()) {
                    VVideo new_video = (VVideo) baseFileNew;
                    VBaseFile localFile = resSev.videoDao.queryByFilePath(baseFileNew.localUrl, false);
                    // 本地未加入该文件
                    if (localFile == null) {
                        resSev.videoDao.insert(new_video);
                    } else {
                        // 已经删除或已经下载完的视频，不需要再下载
                        if (localFile.isDeleted || localFile.isDownFinish) {
                            continue;
                        }
                    }

                    new_video.isCheck = isAutoDown;
                    deviceFiles.add(new_video);
                } else {
                    VImage new_img = (VImage) baseFileNew;
                    VImage localFile = resSev.imageDao.queryByFilePath(baseFileNew.localUrl, false);
                    // 本地未加入该文件
                    if (localFile == null) {
                        resSev.imageDao.insert(new_img);
                    } else {
                        if (!StringUtils.isEmpty(new_img.attachVideoUrl) && !new_img.attachVideoUrl.equals(localFile.attachVideoUrl)) {
                            localFile.attachVideoUrl = new_img.attachVideoUrl;
                            resSev.imageDao.update(localFile);
                        }
                        // 已经删除或已经下载完的照片，不需要再下载
                        if (localFile.isDeleted || localFile.isDownFinish) {
                            continue;
                        }
                    }

                    new_img.isCheck = isAutoDown;
                    deviceFiles.add(new_img);
                }
            }

            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
                // 定制版下载所有照片
                for (VBaseFile baseFile : deviceFiles) {
                    // In Custom_NE mode every image in deviceFiles is queued, regardless of its
                    // check state or unDownList, and download is called here as well as below.
                    if (!baseFile.isVideoFile()) {
                        baseFile.isCheck = true;
                        imageList.add(baseFile);
                    }
                }
                download(null, isDownloadFirstPriority ? 0 : 5000);
            } else {
                // 将已勾选的文件加入下载队列
                for (VBaseFile baseFile : deviceFiles) {
                    // User exclusions override the automatic check state.
                    if (unDownList.contains(baseFile)) {
                        baseFile.isCheck = false;
                    }

                    if (!baseFile.isCheck) {
                        continue;
                    }
                    if (baseFile.isVideoFile()) {
                        // Removing before adding keeps a single entry per file. Checked videos of
                        // any type, type 3 included, go into videoList on this path.
                        videoList.remove(baseFile);
                        videoList.add(baseFile);
                    } else {
                        imageList.remove(baseFile);
                        imageList.add(baseFile);
                    }
                }

                Collections.sort(videoList);
                Collections.sort(imageList);
            }
            if(isLockVideoDowning){
            	VLog.v(TAG, " don't download when isLockVideoDowning");
            }else{
            	// A first-priority update starts at once; otherwise the round waits 5000 ms.
            	download(null, isDownloadFirstPriority ? 0 : 5000);
            }
            // Thumbnails are requested for all known files, even while the lock flag is set.
            downloadHandler.downloadThumb(deviceFiles);
        }

        resSev.photosModeHandler.updateFolderList();
        resSev.notifyMessage(197893, null);
        device.remoteFileNum = resSev.imageDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device))
                + resSev.videoDao.queryNeedDownCountByAlbumId(VAlbum.getIdByDevice(device));
        resSev.notifyMessage(197892, device);
        // Runs after the lock is released: the folder list is refreshed, the pending count is
        // recomputed, and the incoming list is added to resSev's resource set.
        resSev.addResSet(baseFileList);
    }

    public void updateUndownList(boolean isSelected, List<VBaseFile> list) {
        // isSelected true adds files to the exclusion set and false removes them, ignoring
        // duplicates or absent entries. Files already queued stay queued until the next start or
        // updateFiles.
        if (list == null) {
            return;
        }
        for (VBaseFile file : list) {
            if (isSelected && !unDownList.contains(file)) {
                unDownList.add(file);
            } else if (!isSelected && unDownList.contains(file)) {
                unDownList.remove(file);
            }
        }
    }

    /**
     * onDownLoadStopComplete reports that the round and the workers it checks have ended; the
     * other two report that the video worker or the image worker has stopped, or was already idle
     * when the listener was set.
     */
    public interface OnDownLoadStopLitener {
        public void onDownLoadStopComplete();
        public void onVideoDownLoadStop();
        public void onImageDownLoadStop();
    }
}
