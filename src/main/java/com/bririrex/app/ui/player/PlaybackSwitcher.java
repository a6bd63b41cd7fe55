/*
 * Switches the player between live view and playback of recorded device files, optionally routing
 * playback through a local proxy task that prefetches data. getPlaybackFileUrlBySeek maps a seek
 * time to a file in liveMgr's video list, toPlayback enters playback there, playbackNextFile
 * advances to the following file, and toLive returns to the live stream. curPlaybackFileUrl holds
 * the file now playing, and an empty value means live mode; it decides whether toPlayback must
 * first ask liveMgr to switch and whether toLive has any work. The shared callback starts a
 * prefetch task for the next listed file when the current proxy task stops, or when its native
 * request ends at the file's last cluster, while playback mode lasts.
 */
package com.bririrex.app.ui.player;

import com.midevel.network.proxy.ProxyCallback;
import com.midevel.network.proxy.ProxyFile;
import com.midevel.network.proxy.ProxyPart;
import com.midevel.network.proxy.ProxyTask;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.PlayerSpecialOprateInterface;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * Description ：回放播放切换工具类
 *******************************************************************************/
public class PlaybackSwitcher {
    private static final String TAG                 = "PlaySwitcherProxy";
    private AbsMediaPlayerLib   mpLib;
    private Device              mdev;
    private VCallBack           playCallBack;
    /**
     * Set after a successful file switch in playbackNextFile or toPlayback, and cleared by toLive
     * and cleanLiveFlag.
     */
    private String              curPlaybackFileUrl  = "";

    /**
     * Task for the file now playing; the callbacks compare against it, so only this task's events
     * trigger prefetching. It is null when the proxy is disabled or obtain returns null.
     */
    private ProxyTask           proxyTask;
    private boolean             enableProxy;

    /**
     * url holds a file name when built by getPlaybackFileUrlBySeek, but the copies passed to
     * playCallBack hold the full playback URL; offset is in milliseconds.
     */
    static class SearchPlayPoint {
        /**
         * 切换url
         */
        public String url;
        /**
         * 播放位置
         */
        public long   offset;
        public String switchUrl;

        @Override
        public String toString() {
            return "url:" + url + ",offset:" + offset;
        }
    }

    /**
     * 
     * 功能描述：监测播放任务状态
     */
    private ProxyCallback callback = new ProxyCallback() {

        @Override
        public void onTaskProgress(ProxyTask task, ArrayList<ProxyPart> cur_part, ProxyPart cur_rproxypart) {
            super.onTaskProgress(task, cur_part, cur_rproxypart);
            // 切换到非回放模式，那么当前任务应该禁止增加任务。
            if (!AppLib.getInstance().liveMgr.isPlaybackMode()) {
                task.setEnable(false);
            }
        }

        @Override
        public void onTaskStop(ProxyTask task, ArrayList<ProxyPart> cur_part, boolean error) {
            super.onTaskStop(task, cur_part, error);
            // Only the current task's stop chains a prefetch; the prefetch task is never stored in
            // proxyTask, so its own stop does not start another one.
            if (task == proxyTask && AppLib.getInstance().liveMgr.isPlaybackMode()) {
                new VRunnable("start_proxyTask_by_pre_stop") {
                    @Override
                    public void vrun() {
                        final DevFileInfo info2Start = getNextFileinfo(task.proxyName);
                        if (info2Start != null) {
                            // 启动下一个预取任务
                            ProxyTask ptask = ProxyTask
                                    .obtain(mdev.getCurOprDev().getPlayBackFileUrl(info2Start.name));
                            if (ptask != null) {
                                // Priority threshold of 2 MiB (2 * 1024 * 1024), the same value
                                // used for every task here.
                                ptask.setPriorityThreshold(2 * 1024 * 1024);
                                ptask.setCallback(callback);
                                ptask.startTask();
                            }
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onNativeRequestStop(ProxyTask task, long cpos, long last_clustered_indexOfFile, long blocks_end,
                int code) {
            super.onNativeRequestStop(task, cpos, last_clustered_indexOfFile, blocks_end, code);
            if (code == 0) {
                if (task == proxyTask
                        && AppLib.getInstance().liveMgr.isPlaybackMode()) {
                    final ProxyFile pfile = task.getProxyFile();
                    // Prefetch starts only when the native request ended at the last cluster, e.g.
                    // with 10 clusters an index of 9 triggers it and 8 does not; -1 also triggers.
                    if (last_clustered_indexOfFile == -1 || pfile.getFileinfo().getTotal() == last_clustered_indexOfFile + 1) {
                        new VRunnable("start_proxyTask_by_playfile_switch") {
                            @Override
                            public void vrun() {
                                final DevFileInfo info2Start = getNextFileinfo(task.proxyName);
                                if (info2Start != null) {
                                    ProxyTask ptask = ProxyTask.obtain(
                                            mdev.getCurOprDev().getPlayBackFileUrl(info2Start.name));
                                    if (ptask != null) {
                                        ptask.setPriorityThreshold(2 * 1024 * 1024);
                                        ptask.setCallback(callback);
                                        ptask.startTask();
                                    }
                                }
                            }
                        }.start(); 
                    }
                }
            }
        }
        
        @Override
        public void onTaskInvalid(ProxyTask task){
        }
    };

    /**
     * preloadenable decides whether playback goes through a proxy task or the direct file URL.
     */
    public PlaybackSwitcher(AbsMediaPlayerLib mpLib, Device mdev, boolean preloadenable) {
        this.mpLib = mpLib;
        this.mdev = mdev;
        this.enableProxy = preloadenable;
    }

    /**
     * 清除当前设置的回放fileinfo，当前播放视频不变。
     */
    public void cleanLiveFlag() {
        // Makes the next toPlayback perform the liveMgr mode switch, and makes toLive return true
        // without touching the player.
        curPlaybackFileUrl = "";
    }
    
    /**
     * @param proxyName
     * @return 一般用来检测后序文件是否存在
     */
    public DevFileInfo getNextFileinfo(String proxyName) {
        // A name matching an existing proxy task is replaced by the file name of that task's URL,
        // so proxy names and plain file names both work. Matching ignores case and returns the
        // entry after the first match, e.g. list [a,b,c] with "B" gives c, while "c" or an unknown
        // name gives null.
        ProxyTask task = ProxyTask.obtainByProxyname(proxyName);
        if (task != null) {
            proxyName = FileUtils.getFileName(task.url);
        }
        List<DevFileInfo> fileList = AppLib.getInstance().liveMgr.getDevVideoFiles(mdev.getCurOprDev());
        DevFileInfo info = null;
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).name.equalsIgnoreCase(proxyName)) {
                if (i + 1 < fileList.size()) {
                    info = fileList.get(i + 1);
                    break;
                }
            }
        }
        return info;
    }

    public void playBackAction(VCallBack callBack) {
        this.playCallBack = callBack;
    }

    /**
     * 播放下一个视频文件
     */
    public DevFileInfo playbackNextFile(String filename) {
        // Advances without asking liveMgr to switch modes and starts at offset 0. It returns null
        // when there is no next file or setMediaPath throws; curPlaybackFileUrl is assigned only
        // after success, so it is unchanged on failure.
        DevFileInfo info = getNextFileinfo(filename);
        if (info != null) {
            try {
                final String fileUrl = mdev.getCurOprDev().getPlayBackFileUrl(info.name);
                if (this.enableProxy) {
                    this.proxyTask = ProxyTask.obtain(fileUrl);
                    if (this.proxyTask != null) {
                        this.proxyTask.setPriorityThreshold(2 * 1024 * 1024);
                        this.proxyTask.setCallback(callback);
                    }
                } else {
                    this.proxyTask = null;
                }
                mpLib.setMediaPath(null == proxyTask ? fileUrl : proxyTask.proxyUrl, 1, false);
                curPlaybackFileUrl = fileUrl;
                if (playCallBack != null) {
                    SearchPlayPoint spoint = new SearchPlayPoint();
                    spoint.url = curPlaybackFileUrl;
                    spoint.offset = 0;
                    playCallBack.callBack(spoint);
                }
                return info;
            } catch (UnsupportPlayerException e) {
                VLog.e(TAG, e);
            }
        }
        return null;
    }

    public boolean toLive(String liveUrl) {
        // Already live, so there is nothing to switch and the player is left as it is.
        if (StringUtils.isEmpty(curPlaybackFileUrl)) {
            return true;
        }
        // Aligns the current operated device with the isAssociationTypeCamPreview flag before
        // requesting the live switch.
        if (!mdev.isAssociationTypeCamPreview && mdev.getCurOprDev().isPostCamDev()) {
            mdev.getCurOprDev().associatDevSwitchDev();
        }
        if (mdev.isAssociationTypeCamPreview && !mdev.getCurOprDev().isPostCamDev()) {
            mdev.isAssociationTypeCamPreview = false;
            mdev.getCurOprDev().associatDevSwitchDev();
        }
        // A stop failure is only logged, so the live path is still set. If the switch is refused
        // or setMediaPath throws, it returns false and curPlaybackFileUrl stays set, so a later
        // call tries again.
        if (AppLib.getInstance().liveMgr.playbaclLiveSwitch(mdev.getCurOprDev(), 1, "")) {
            try {
                mpLib.stop();
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            try {
                mpLib.setAvDataPort(mdev.getCurOprDev().avDataPort);
                mpLib.setMediaPath(liveUrl, 0);
                curPlaybackFileUrl = "";
                return true;
            } catch (UnsupportPlayerException e) {
                VLog.e(TAG, e);
            }
        }
        return false;
    }

    public void playEnd() {
    }

    /**
     * Binary search on startTime relies on the list being sorted by ascending startTime. With no
     * exact match, a linear scan takes the file whose start is nearest and the offset becomes 0,
     * e.g. starts [0,100,200] and seek 160 give distances 160, 60 and 40, so index 2. An empty
     * list returns null.
     */
    private SearchPlayPoint getPlaybackFileUrlBySeek(long seektime) {
        int get = 1;

        List<DevFileInfo> devVideoFiles = AppLib.getInstance().liveMgr.getDevVideoFiles(mdev.getCurOprDev());
        int low = 0;
        int high = devVideoFiles.size() - 1;
        // seek time
        int searchIndex = -1;
        while (low <= high) {
            int middle = (low + high) / 2;
            if (seektime < devVideoFiles.get(middle).startTime) {
                high = middle - 1;
            } else if (seektime > devVideoFiles.get(middle).startTime) {
                low = middle + 1;
            } else {
                searchIndex = middle;
                break;
            }
        }

        long devVideoStartTime2SeekTime = Integer.MAX_VALUE;
        int tmpSearchIndex = -1;
        if (searchIndex == -1) {
            // 没有精确匹配时取开始时间最接近的文件
            for (int i = 0; i < devVideoFiles.size(); i++) {
                if (Math.abs(seektime - devVideoFiles.get(i).startTime) < devVideoStartTime2SeekTime) {
                    devVideoStartTime2SeekTime = Math.abs(seektime - devVideoFiles.get(i).startTime);
                    tmpSearchIndex = i;
                }
            }
            get = 0;
            VLog.v(TAG, "devVideoStartTime2SeekTime = " + devVideoStartTime2SeekTime + ", tmpSearchIndex = "
                    + tmpSearchIndex);
        }
        searchIndex = -1 == searchIndex ? tmpSearchIndex : searchIndex;
        if (searchIndex == -1 && -1 != tmpSearchIndex && tmpSearchIndex <= high) {
            VLog.i(TAG, "PlaybackFile seekTime is out of list");
            searchIndex = tmpSearchIndex;
        }
        if (-1 != searchIndex) {
            // 切换到指定文件播放时间
            DevFileInfo info = devVideoFiles.get(searchIndex);
            SearchPlayPoint spoint = new SearchPlayPoint();
            spoint.url = info.name;
            // ms
            spoint.offset = get == 1
                    ? (int) Math.ceil((seektime - info.startTime) / info.compressRaito) * 1000L : 0L;
            return spoint;
        }
        return null;
    }

    /**
     * 
     * 功能描述：seek播放，增加文件判断，保留文件信息 <br/>
     */
    public SearchPlayPoint toPlayback(final int playMode, long seektime, long offset) {
        // The caller's offset replaces the computed one. Players that implement
        // PlayerSpecialOprateInterface play the device file URL; others switch liveMgr and play
        // the device RTSP URL without setting curPlaybackFileUrl, so toLive afterwards returns
        // true at once.
        SearchPlayPoint spoint = getPlaybackFileUrlBySeek(seektime);
        if (spoint == null) {
            return null;
        }
        spoint.offset = offset;
        if (mpLib instanceof PlayerSpecialOprateInterface) {
            try {
                // 当前不是回放文件，需要切换到回放文件模式
                if (StringUtils.isEmpty(curPlaybackFileUrl)) {
                    if (!AppLib.getInstance().liveMgr.playbaclLiveSwitch(mdev.getCurOprDev(), 2,
                            "" + seektime)) {
                        return null;
                    }
                }
                ((PlayerSpecialOprateInterface) mpLib).setDevVideoFiles(AppLib.getInstance().liveMgr
                        .getDevVideoFiles(AppLib.getInstance().devMgr.getCurConnectDev().getCurOprDev()));
                ((PlayerSpecialOprateInterface) mpLib).setCurDevIp(
                        AppLib.getInstance().devMgr.getCurConnectDev().getCurOprDev().ipAddrStr);
                final String furl = mdev.getCurOprDev().getPlayBackFileUrl(spoint.url);
                if (this.enableProxy) {
                    this.proxyTask = ProxyTask.obtain(furl);
                    if (this.proxyTask != null) {
                        this.proxyTask.setFixedThreadNum(0);
                        this.proxyTask.setPriorityThreshold(2 * 1024 * 1024);
                        this.proxyTask.setCallback(callback);
                    }
                } else {
                    this.proxyTask = null;
                }
                VLog.v(TAG, "spoint:" + spoint.toString() + " fileUrl:" + furl);
                // From live, the data port is set and the proxy URL is played if a task exists.
                // Already in playback, the zoom mode is updated and the direct URL is played. Both
                // paths seek to the caller's offset.
                if (StringUtils.isEmpty(curPlaybackFileUrl)) {
                    mpLib.setAvDataPort(mdev.getCurOprDev().avDataPort);
                    mpLib.setMediaPath(null == proxyTask? furl : proxyTask.proxyUrl, 1);
                    mpLib.seekTo(spoint.offset);
                } else {
                    mpLib.updateZoomMode();
                    mpLib.setMediaPath(furl, 1);
                    mpLib.seekTo(spoint.offset);
                }
                curPlaybackFileUrl = furl;
                if (playCallBack != null) {
                    SearchPlayPoint spoint2 = new SearchPlayPoint();
                    spoint2.url = curPlaybackFileUrl;
                    spoint2.offset = spoint.offset;
                    playCallBack.callBack(spoint2);
                }
                return spoint;
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            return null;
        } else {
            if (AppLib.getInstance().liveMgr.playbaclLiveSwitch(mdev.getCurOprDev(), 2,
                    "" + seektime)) {
                // The current stream is stopped before the RTSP URL is set, and only after liveMgr
                // accepted the switch.
                mpLib.stop();
                try {
                    mpLib.setMediaPath(mdev.getCurOprDev().getRtspUrl(), 1);
                    return spoint;
                } catch (UnsupportPlayerException e) {
                    VLog.e(TAG, e);
                }
            }
            return null;
        }
    }
}
