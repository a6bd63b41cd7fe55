/*
 * Routes album file operations to one DeviceDownloadMgr per device and fans each device's download
 * events out to registered listeners. Managers are keyed by device bssid and created on demand by
 * obtainDeviceDownloadMgr. Files are matched to a manager by their album id; a file whose album
 * has no manager yet gets one through the album's device. Each DeviceDownloadMgr is created with
 * this object as its FileDownloadListener, so its start, progress, finish, cancel and error events
 * pass through here to every listener in registration order.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备文件下载总管：每台设备一个DeviceDownloadMgr，本类按文件所属影集把操作分给对应设备，
 * 并把各设备的下载事件转发给注册的监听者。
 */
public class DownloadMgr implements FileDownloadListener {
    private static final String TAG = "DownloadMgr";

    private final LocalResService resSev;
    /** 设备bssid -> 该设备的下载管理器 */
    public final Map<String, DeviceDownloadMgr> deviceDownloadMgrMap = new ConcurrentHashMap<String, DeviceDownloadMgr>();
    /**
     * Copy-on-write, so events can be fanned out while screens register or unregister, without
     * locking.
     */
    private final List<FileDownloadListener> listeners = new CopyOnWriteArrayList<FileDownloadListener>();

    public DownloadMgr(LocalResService resSev) {
        this.resSev = resSev;
    }

    /**
     * 设备的下载管理器；该设备还没有文件列表时为null
     */
    public DeviceDownloadMgr getDeviceDownloadMgr(Device dev) {
        // A null device or bssid gives null before the lookup; ConcurrentHashMap rejects null
        // keys.
        if (dev == null || dev.bssid == null) {
            return null;
        }
        return deviceDownloadMgrMap.get(dev.bssid);
    }

    /**
     * 取得设备的下载管理器，没有时新建
     */
    public synchronized DeviceDownloadMgr obtainDeviceDownloadMgr(Device dev) {
        // Synchronized so that two callers for the same bssid cannot each create and store a
        // manager.
        DeviceDownloadMgr mgr = deviceDownloadMgrMap.get(dev.bssid);
        if (mgr == null) {
            // The manager is bound to the device's album id, which getMgrByFile later matches
            // against each file's albumsId.
            mgr = new DeviceDownloadMgr(resSev, dev, VAlbum.getIdByDevice(dev), this);
            deviceDownloadMgrMap.put(dev.bssid, mgr);
        }
        return mgr;
    }

    public void registerListener(FileDownloadListener listener) {
        // A listener that is already registered is not added twice, so it never gets an event
        // twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterListener(FileDownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * A file list from the device. A query reply (isParse without first priority) is the device's
     * whole list, so local rows are first brought in line with it; an event message only adds its
     * files.
     */
    public void updateFiles(Device dev, List<VBaseFile> baseFileList, boolean isParse, boolean isDownloadFirstPriority) {
        // Does nothing for a null device or list; an empty list still creates the manager and is
        // passed on.
        if (dev == null || baseFileList == null) {
            return;
        }
        DeviceDownloadMgr mgr = obtainDeviceDownloadMgr(dev);
        if (isParse && !isDownloadFirstPriority) {
            // Syncing runs before updateFiles, so the queues are rebuilt from rows that already
            // match the device.
            mgr.syncData2Device(baseFileList);
        }
        mgr.updateFiles(baseFileList, isParse, isDownloadFirstPriority);
    }

    /**
     * 加入下载队列并开始下载
     */
    public void download(List<VBaseFile> baseFileList) {
        // Each manager receives only its own files, in the order they appeared in the list.
        for (Map.Entry<DeviceDownloadMgr, List<VBaseFile>> entry : groupByDevice(baseFileList).entrySet()) {
            entry.getKey().download(entry.getValue(), 0);
        }
    }

    /**
     * 取消下载，文件仍留在设备文件列表中
     */
    public void canel(List<VBaseFile> baseFileList) {
        for (Map.Entry<DeviceDownloadMgr, List<VBaseFile>> entry : groupByDevice(baseFileList).entrySet()) {
            entry.getKey().canel(entry.getValue());
        }
    }

    /**
     * 删除文件(含设备上的文件)并移出下载队列
     */
    public void delete(List<VBaseFile> baseFileList) {
        for (Map.Entry<DeviceDownloadMgr, List<VBaseFile>> entry : groupByDevice(baseFileList).entrySet()) {
            entry.getKey().delete(entry.getValue());
        }
    }

    /**
     * 文件已不在设备上：移出下载队列与设备文件列表
     */
    public void remove(List<VBaseFile> baseFileList) {
        for (Map.Entry<DeviceDownloadMgr, List<VBaseFile>> entry : groupByDevice(baseFileList).entrySet()) {
            entry.getKey().remove(entry.getValue(), true);
        }
    }

    /**
     * Starts downloading the queued files of dev, or of every known device when dev is null.
     * Returns false when the device is not connected.
     */
    public boolean start(Device dev) {
        if (dev == null) {
            boolean started = false;
            for (DeviceDownloadMgr mgr : deviceDownloadMgrMap.values()) {
                // A null device starts only managers whose device is connected and set to auto
                // download. The result is true when at least one started; e.g. two connected
                // devices with one set to auto download give true.
                if (mgr.device.isConnected && mgr.device.isAutoDown) {
                    mgr.start();
                    started = true;
                }
            }
            return started;
        }
        if (!dev.isConnected) {
            return false;
        }
        // A connected device gets a manager if it has none, so start works before its first file
        // list arrives.
        obtainDeviceDownloadMgr(dev).start();
        return true;
    }

    /**
     * 停止设备(为null时所有设备)的下载，设备文件列表保留
     */
    public void stop(Device dev) {
        if (dev == null) {
            for (DeviceDownloadMgr mgr : deviceDownloadMgrMap.values()) {
                mgr.stop();
            }
            return;
        }
        DeviceDownloadMgr mgr = getDeviceDownloadMgr(dev);
        if (mgr != null) {
            mgr.stop();
        }
    }

    /**
     * 设备当前没有在下载
     */
    public boolean isDownloadStop(Device dev) {
        DeviceDownloadMgr mgr = getDeviceDownloadMgr(dev);
        // Counts as stopped when no manager exists yet, as well as when its download round is not
        // running.
        return mgr == null || !mgr.isDownRoundRunning;
    }

    public boolean isOnDownList(VBaseFile file) {
        DeviceDownloadMgr mgr = getMgrByFile(file);
        return mgr != null && mgr.isOnDownList(file);
    }

    /**
     * 正在下载的文件的进度，未在下载时为null
     */
    public FileLoadInfo getFileLoadInfo(VBaseFile file) {
        DeviceDownloadMgr mgr = getMgrByFile(file);
        // A file with no matching manager, or one not in a download slot, gives null.
        return mgr == null ? null : mgr.downloadHandler.getFileLoadInfo(file);
    }

    public void showAllDownListPrint(List<VBaseFile> showVideos) {
        for (DeviceDownloadMgr mgr : deviceDownloadMgrMap.values()) {
            mgr.showAllDownListPrint(showVideos);
        }
    }

    /**
     * The device's storage changed (card inserted): its file list is queried again in the
     * background, and the reply refreshes the queues.
     */
    public void update(final Device dev) {
        if (dev == null || !dev.isConnected) {
            return;
        }
        // The query runs on its own thread, so the caller does not wait for it.
        new VRunnable("update_dev_file_list") {
            @Override
            public void vrun() {
                // Rear-camera devices use the rear query command; the reply arrives separately,
                // not through this method.
                RemoteOptor.synSendCtrlCmd(dev, dev.isPostCamDev() ? AbsApi.RES_EVENT_QUERY_REAR : AbsApi.RES_EVENT_QUERY,
                        null);
            }
        }.start();
    }

    public void destroy() {
        for (DeviceDownloadMgr mgr : deviceDownloadMgrMap.values()) {
            // Every manager is destroyed before the map and the listener list are emptied; a later
            // obtainDeviceDownloadMgr builds a fresh manager.
            mgr.destory();
        }
        deviceDownloadMgrMap.clear();
        listeners.clear();
    }

    /**
     * 文件所属设备的下载管理器：按影集id匹配
     */
    private DeviceDownloadMgr getMgrByFile(VBaseFile file) {
        if (file == null) {
            return null;
        }
        // Linear search where the first match wins; a file whose album has no manager gives null.
        for (DeviceDownloadMgr mgr : deviceDownloadMgrMap.values()) {
            if (mgr.albumId == file.albumsId) {
                return mgr;
            }
        }
        return null;
    }

    /**
     * A file whose album has no manager yet gets one when the album belongs to a known device;
     * files of no device are dropped, with a log line.
     */
    private Map<DeviceDownloadMgr, List<VBaseFile>> groupByDevice(List<VBaseFile> baseFileList) {
        // LinkedHashMap keeps managers in first-seen order; e.g. files [A1, B1, A2] group as {A:
        // [A1, A2], B: [B1]}.
        Map<DeviceDownloadMgr, List<VBaseFile>> groups = new LinkedHashMap<DeviceDownloadMgr, List<VBaseFile>>();
        if (baseFileList == null) {
            return groups;
        }
        for (VBaseFile file : baseFileList) {
            DeviceDownloadMgr mgr = getMgrByFile(file);
            if (mgr == null) {
                // Falls back to the album's device, creating its manager, so a file can be handled
                // before that device's file list arrives.
                Device dev = resSev.getDeviceByAlbumId(file.albumsId);
                mgr = dev == null ? null : obtainDeviceDownloadMgr(dev);
            }
            if (mgr == null) {
                VLog.w(TAG, "no device for file " + file.localUrl);
                // Files whose album maps to no known device are skipped, and the rest of the list
                // is still handled.
                continue;
            }
            List<VBaseFile> list = groups.get(mgr);
            if (list == null) {
                list = new ArrayList<VBaseFile>();
                groups.put(mgr, list);
            }
            list.add(file);
        }
        return groups;
    }

    @Override
    public void onStart(FileLoadInfo loadInfo) {
        // Each event goes to every registered listener in registration order, with the same
        // FileLoadInfo object.
        for (FileDownloadListener l : listeners) {
            l.onStart(loadInfo);
        }
    }

    @Override
    public void onDownloadSizeChanged(FileLoadInfo loadInfo) {
        for (FileDownloadListener l : listeners) {
            l.onDownloadSizeChanged(loadInfo);
        }
    }

    @Override
    public void onFinish(FileLoadInfo loadInfo) {
        for (FileDownloadListener l : listeners) {
            l.onFinish(loadInfo);
        }
    }

    @Override
    public void onCanceled(FileLoadInfo loadInfo) {
        for (FileDownloadListener l : listeners) {
            l.onCanceled(loadInfo);
        }
    }

    @Override
    public void onDownError(FileLoadInfo loadInfo) {
        for (FileDownloadListener l : listeners) {
            l.onDownError(loadInfo);
        }
    }
}
