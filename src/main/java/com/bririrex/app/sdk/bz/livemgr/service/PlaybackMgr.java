/*
 * Keeps the playback thumbnail cache for the current device: a folder per device under
 * StorageMgr.CACHE_PATH_PB, a subfolder per video segment named after its start or split time, and
 * an in-memory thumbList of ThumbInfo sorted by time. scanNativeThumbData rebuilds the list from
 * disk, while addOnePlaybackFile, addThumbFolderList and deleteOnePlaybackFile patch it. Every
 * change goes through notifyThumbUpdate, which sorts the list, marks G-sensor thumbs and calls the
 * registered listeners. startDownloadThumbTask starts one of two download tasks, which use the
 * name pickers here and feed finished folders back in. thumbList is guarded by thumbListLock;
 * where this object's monitor is also held, it is taken first.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import android.annotation.SuppressLint;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.player.VPlayerFile;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * 视频回放管理
 */
@SuppressLint("SimpleDateFormat")
public class PlaybackMgr {

    private static final String TAG = "PlaybackMgr";

    /**
     * Default folder name; it is also exempted when clearInexistentDeviceFolder cleans the cache
     * root.
     */
    private static final String PLAYBACK_DFT_THUMB_FOLDER = "temp";
    // 通知回调的阈值
    private static final int NOTIFY_DOWNLOAD_SIZE = 10;
    /**
     * Compared with a post-incremented counter, so a scan notifies after every 51 folders found:
     * the first notify comes when the counter reads 50 before incrementing.
     */
    private static final int NOTIFY_SCAN_SIZE = 50;
    /**
     * updateThumbPath replaces this with the device's folder plus a trailing "/", which every
     * folder-name concatenation in this class relies on.
     */
    public String PLAYBACK_THUMB_FOLDER = StorageMgr.CACHE_PATH_PB + PLAYBACK_DFT_THUMB_FOLDER;
    // 锁内对象是有序确保的，线程安全
    public List<ThumbInfo> thumbList = new LinkedList<>();
    /**
     * Guarded by its own monitor, which notifyThumbUpdate takes inside thumbListLock.
     */
    private final ArrayList<UpdateThumbListener> thumbListeners = new ArrayList<>();
    public final Object thumbListLock = new Object();
    // 是否在统一下载索引中
    public boolean isAllDownloading = false;
    /**
     * Add and delete requests that arrive while isAllDownloading is set are parked in these two
     * lists, and handleDownloadingCache replays them after scanNativeThumbData.
     */
    private final List<PlaybackFileInfo> allDownloadingAddFileCache = new LinkedList<>();
    private final List<PlaybackFileInfo> allDownloadingDelFileCache = new LinkedList<>();

    /**
     * Offset of the default time zone in ms, read once when the class loads. It is a raw offset,
     * so daylight saving is not included.
     */
    private static final int NATIVE_TIME_OFFSET = TimeZone.getDefault().getRawOffset();

    /**
     * Names excluded when folders are deleted; the first entry is also skipped by
     * deleteOldThumbGroup.
     */
    private static final String[] filterList = {".nomedia"};

    /**
     * 回放的时间
     **/
    private long playTime = Long.MAX_VALUE;
    /**
     * Set when a download task starts, which blocks a second task; OneThumbDownloadTask clears it
     * when its loop ends.
     */
    boolean isThumbDowning = false;
    /**
     * Starts true; the download listeners return it from isInterrupt, and the tasks check it on
     * each loop.
     */
    boolean isStopDown = true;

    /**
     * One thumbnail image: its canonical path, and its time in ms parsed from the file name as
     * GMT.
     */
    public static class ThumbInfo{
        public ThumbInfo(String fullPath, long time) {
            this.fullPath = fullPath;
            this.time = time;
        }

        public String   fullPath;
        public long     time;
        // 是否是直播的缩略图
        public boolean  isLive    = false;
        /**
         * Set to true by assembleGSensorInfo when a G-sensor video falls at or after this thumb.
         */
        public boolean  gSensor   = false;

        @Override
        public String toString() {
            return "ThumbInfo [fullPath=" + fullPath + ", time=" + time + ", isLive=" + isLive + "]";
        }

    }

    /**
     * Needs currentThumbList sorted by time, which notifyThumbUpdate ensures by sorting first.
     * Returns early when the list is empty, no device is connected or the device has no download
     * manager.
     */
    private void assembleGSensorInfo(List<ThumbInfo> currentThumbList) {
        if (currentThumbList.isEmpty()) {
            // 没有任何缩略图，则也没有GSensor信息
            return;
        }

        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev == null) {
            VLog.e(TAG, "dev == null");
            return;
        }

        DeviceDownloadMgr mgr = AppLib.getInstance().localResMgr.downMgr.getDeviceDownloadMgr(dev);
        if (mgr == null) {
            VLog.e(TAG, "mgr == null");
            return;
        }

        List<VVideo> videos = mgr.getGSensorVideo();
        for (VVideo v : videos) {
            // On a miss the search returns the last entry older than the target, so the nearest
            // earlier thumb is marked. It returns -1 when every thumb is later than the target.
            // Thumb times come from folder names parsed as GMT, so the zone offset in effect at
            // createTime, daylight saving included, is added first.
            int index = binarySearch(currentThumbList, v.createTime + TimeZone.getDefault().getOffset(v.createTime));
            // Only -1 can fail here, because binarySearch never returns more than the last index.
            if (index >= 0 && index <= currentThumbList.size() - 1) {
                currentThumbList.get(index).gSensor = true;
            } else {
                VLog.e(TAG, "index no validate" + index + " video=" + v.name);
            }
        }
    }

    /**
     * Returns the index of an exact match, or else the final high, which is the last entry with an
     * earlier time. Example: times [10, 20, 30] with target 25 gives sign 1 (20 < 25, so lower =
     * 2), then sign 2 (30 > 25, so high = 1); the loop ends and returns 1.
     */
    private int binarySearch(List<ThumbInfo> currentThumbList, long time) {
        int high = currentThumbList.size() - 1;  //初始高位标记
        int lower = 0;  //初始低位标记
        int sign;

        while (lower <= high) { //注意这里要用lower<=high
            // The unsigned shift keeps the midpoint correct even if lower + high overflows int.
            sign = (lower + high) >>> 1; //be equal to (lower + high) / 2

            long t = currentThumbList.get(sign).time;
            if (t < time)
                lower = sign + 1;
            else if (t > time)
                high = sign - 1;
            else
                return sign;  //表示找到
        }
        return high;
    }

    /**
     * Orders thumbs by ascending time; the search and nearest-thumb lookups depend on this order.
     */
    private final Comparator<ThumbInfo> thumbComparator = new Comparator<ThumbInfo>() {
        @Override
        public int compare(ThumbInfo lhs, ThumbInfo rhs) {
            if (lhs.time > rhs.time)
                return 1;
            else if (lhs.time < rhs.time)
                return -1;
            else
                return 0;
        }
    };

    // 原厂变换文件名
    private String changeRearCamFileName(Device device, String fileName) {
        // Devices that are not post-cam, and empty names, pass through unchanged; otherwise
        // "X.tar" becomes "X_A.tar" via the name without its extension.
        if (device == null || !device.isPostCamDev() || StringUtils.isEmpty(fileName)) {
            return fileName;
        }

        String name = FileUtils.getFileNameNoEx(fileName);
        if (StringUtils.isEmpty(name)) {
            return fileName;
        }
        name += "_A.tar";
        VLog.v(TAG, "fileName:" + fileName + "--->" + name);
        return name;
    }

    /**
     * Runs on a pool thread in two passes. It first clears the temp thumb folder with .nomedia and
     * temp as filter names. It then clears the cache root with those names plus the trimmed bssid
     * of each bound device added to the filter.
     */
    public static void clearInexistentDeviceFolder(final List<Device> bindDevices) {
        VThreadPool.start(new VRunnable("clear_inexistent_device_folder") {
            @Override
            public void vrun() {
                ArrayList<String> filterName = new ArrayList<>();
                filterName.add(filterList[0]);
                filterName.add(PLAYBACK_DFT_THUMB_FOLDER);
                FileUtils.DeleteFolder(StorageMgr.CACHE_PATH_PB + PLAYBACK_DFT_THUMB_FOLDER, filterName.toArray(new String[filterName.size()]));
                if (bindDevices != null && !bindDevices.isEmpty()) {
                    for (Device dev : bindDevices) {
                        filterName.add(FileUtils.forceTrimFileName(dev.bssid));
                    }
                }
                FileUtils.DeleteFolder(StorageMgr.CACHE_PATH_PB, filterName.toArray(new String[filterName.size()]));
            }
        });
    }

    /**
     * isSub is only logged; the task itself reads the device.
     */
    private void downOneThumbTast(final Device device) {
        boolean isSub = device.isPostCamDev();
        VLog.v(TAG, "当前下载设备缩略图是否后路设备:"+ isSub);
        VThreadPool.start(new OneThumbDownloadTask(this, "download_one_thumb_thread:"+ device.macAddr, device));
    }

    /**
     * Logs each line of a rejected download so its content can be inspected; IO errors are printed
     * and swallowed.
     */
    final void getContentErrorTar(String fileName){
        try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName)))) {
            String str;
            while((str = br.readLine()) != null){
                VLog.v(TAG, "contentErrorTar = "+str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a .tar name for a segment folder that is not on disk yet and not in
     * nextDownloadedNames. It starts at the first split time later than time, or at the last split
     * if none is later, and widens outward, earlier side first. Example: splits [100, 200, 300]
     * with time 150 check 200, then 100, then 300. If every split exists, the segment's start
     * folder is tried; the result is null if that exists too.
     */
    private String getFileNameByPlaybackAndTime(final Device device, final PlaybackFileInfo playbackFileInfo, final long time,Set<String> nextDownloadedNames) {
        List<Long> timeList = playbackFileInfo.splitTimeList;
        if (timeList != null && !timeList.isEmpty()) {
            int size = playbackFileInfo.splitTimeList.size();
            int minIndex = 0;
            long minGap = playbackFileInfo.splitTimeList.get(size - 1);
            boolean setIndex = false;
            for(int i = 0; i < size; i++){
                long t = playbackFileInfo.splitTimeList.get(i);
                if(time < t){
                    minIndex = i;
                    setIndex = true;
                    break;
                }
            }
            if(!setIndex){
                minIndex = size - 1;
            }
            int subIndex = 0;
            // Runs until both directions leave the list; at subIndex 0 both branches test the same
            // index.
            while(minIndex - subIndex > -1 || minIndex + subIndex < size){
                if(minIndex - subIndex > -1){
                    String startTimeFileName = PLAYBACK_THUMB_FOLDER+getFileNameByTime(playbackFileInfo.splitTimeList.get(minIndex - subIndex));
                    File startTimeFile = new File(startTimeFileName);
                    if (!startTimeFile.exists()) {
                        String name = changeRearCamFileName(device, startTimeFile.getName() + ".tar");
                        if(!nextDownloadedNames.contains(name))
                            return name;
                    }
                }
                if(minIndex + subIndex < size){
                    String endTimeFileName = PLAYBACK_THUMB_FOLDER+getFileNameByTime(playbackFileInfo.splitTimeList.get(minIndex + subIndex));
                    File endTimeFile = new File(endTimeFileName);
                    if (!endTimeFile.exists()) {
                        String name = changeRearCamFileName(device, endTimeFile.getName() + ".tar");
                        if(!nextDownloadedNames.contains(name))
                            return name;
                    }
                }
                subIndex ++;
            }
        }
        String startTimeFileName = PLAYBACK_THUMB_FOLDER+getFileNameByTime(playbackFileInfo.startTime);
        File startTimeFile = new File(startTimeFileName);
        if (!startTimeFile.exists()) {
            String name = changeRearCamFileName(device, startTimeFile.getName() + ".tar");
            if(!nextDownloadedNames.contains(name))
                return name;
        }
        return null;
    }

    /**
     * 根据时间获取文件名
     */
    public static String getFileNameByTime(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatter.format(new Date(time * 1000));
    }

    /**
     * Finds the segment whose inclusive start..end range holds time; when time is Long.MAX_VALUE
     * (playTime's initial value) or matches nothing, the last segment is used. If that segment
     * needs nothing, it widens over neighbouring segments: earlier ones are searched from their
     * end and later ones from their start. Any exception is logged and null is returned.
     */
    final String getNoDownThumbPackeNameByPlayTime(final Device device, long time,Set<String> nextDownloadedNames) {
        List<PlaybackFileInfo> playbackFileInfos = AppLib.getInstance().liveMgr.getDevPlaybackList(device);
        if (playbackFileInfos == null || playbackFileInfos.isEmpty()) {
            return null;
        }
        try {
            int size = playbackFileInfos.size();
            PlaybackFileInfo currInfo = playbackFileInfos.get(size - 1);
            int currInfoIndex = size - 1;
            // 首先分析所属的视频信息
            if(time != Long.MAX_VALUE) {
                boolean setIndex = false;
                for (int i = 0; i < size; i++) {
                    currInfo = playbackFileInfos.get(i);
                    if (time >= currInfo.startTime && time <= currInfo.endTime) {
                        setIndex = true;
                        currInfoIndex = i;
                        break;
                    }
                }
                if(!setIndex){
                    currInfoIndex = size - 1;
                }
            }
            String downName;
            // 首先检查相应视频的时间段是否已缓存了缩略图
            downName = getFileNameByPlaybackAndTime(device, currInfo, time,nextDownloadedNames);
            if(downName != null){
                return downName;
            }

            // 若无，则在相邻请求，优先请求靠近现视频的前后视频的缩略图
            int subIndex = 0;
            while (currInfoIndex - subIndex > -1 || currInfoIndex + subIndex < size) {
                String nextDown1 = null, nextDown2 = null;
                if(currInfoIndex - subIndex > -1){
                    PlaybackFileInfo playbackFileInfo = playbackFileInfos.get(currInfoIndex - subIndex);
                    long e = playbackFileInfo.endTime;
                    nextDown1 = getFileNameByPlaybackAndTime(device,playbackFileInfo,e,nextDownloadedNames);
                }
                if(currInfoIndex + subIndex < size){
                    PlaybackFileInfo playbackFileInfo = playbackFileInfos.get(currInfoIndex + subIndex);
                    long s = playbackFileInfo.startTime;
                    nextDown2 = getFileNameByPlaybackAndTime(device,playbackFileInfo,s,nextDownloadedNames);
                }
                subIndex ++;
                if(null != nextDown1 || null != nextDown2){
                    if(null == nextDown1){
                        return nextDown2;
                    }else if(null == nextDown2){
                        return nextDown1;
                    }else{
                        // When both sides offer a name, the choice is made by comparing the two
                        // String.compareTo results against the formatted play time.
                        return getFileNameByTime(time).compareTo(nextDown1)
                                > nextDown2.compareTo(getFileNameByTime(time)) ? nextDown2:nextDown1;
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "getNoDownThumbPackeNameByPlayTime()", e);
        }
        return null;
    }

    /**
     * Finds the next device video whose thumbnail JPEG is missing, with fewer than 3 recorded
     * errors and a non-zero duration. With "fist" the start index is the list size, so every entry
     * is scanned from the last down. Otherwise it starts from the match for localPath, searched
     * case-insensitively from the end; an unknown name returns null. Example: for [a, b, c, d] and
     * "c", it checks b, then a, then d.
     */
    final String getPlaybackFileByName(String localPath, Device dev, HashMap<String, Integer> errorCount){
        if (StringUtils.isEmpty(localPath))
            return null;
        List<DevFileInfo> devVideoFiles = AppLib.getInstance().liveMgr.getDevVideoFiles(dev);
        boolean isDown = false;
        int size = -1;
        if("fist".equals(localPath) && devVideoFiles.size() > 0) {
            isDown = true;
            size = devVideoFiles.size();
        } else {
            for (int i = devVideoFiles.size() - 1; i >= 0; i--) {
                if (devVideoFiles.get(i) != null && devVideoFiles.get(i).name.equalsIgnoreCase(localPath)) {
                    size = i;
                    isDown = true;
                    break;
                }
            }
        }
        // Also covers "fist" with an empty device list.
        if(!isDown && size == -1){
            return null;
        }
        for (int i = size -1 ; i >= 0; i--) {
            VPlayerFile file = devVideoFiles.get(i);
            localPath = devVideoFiles.get(i).name;
            // Passing false only builds the path and never creates the folder, so the existence
            // test stays accurate.
            File textFile = new File(getNewFolderFilePath(dev, localPath, false));
            Integer times = errorCount.get(localPath);
            if(!textFile.exists() && (times == null || times < 3)){
                if(file.startTime == file.endTime){
                    continue;
                }
                return localPath;
            }
        }
        for (int i = size + 1; i < devVideoFiles.size(); i++) {
            VPlayerFile file = devVideoFiles.get(i);
            localPath = devVideoFiles.get(i).name;
            File textFile = new File(getNewFolderFilePath(dev, localPath, false));
            Integer times = errorCount.get(localPath);
            if(!textFile.exists() && (times == null || times < 3)){
                if(file.startTime == file.endTime){
                    continue;
                }
                return localPath;
            }
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private long getThumbTime(String thumbName) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            thumbName = FileUtils.getFileNameNoEx(thumbName);
            return simpleDateFormat.parse(thumbName).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    // 处理在正在下载时对 添加/删除的索引请求
    private synchronized void handleDownloadingCache() {
        for (PlaybackFileInfo info : allDownloadingAddFileCache) {
            addOnePlaybackFile(info, true);
        }
        allDownloadingAddFileCache.clear();

        for (PlaybackFileInfo info : allDownloadingDelFileCache) {
            deleteOnePlaybackFile(info, true);
        }
        allDownloadingDelFileCache.clear();
    }

    /**
     * 添加一段数据的缩略图
     */
    public synchronized void addOnePlaybackFile(PlaybackFileInfo playbackFileInfo, boolean sync) {
        if (isAllDownloading && !sync) {
            allDownloadingAddFileCache.add(playbackFileInfo);
            return;
        }
        File file= new File(PLAYBACK_THUMB_FOLDER + getFileNameByTime(playbackFileInfo.startTime));
        // 存在组，则将组内的时间点加进去
        synchronized (thumbListLock) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (null != files) {
                    try {
                        for (int i = 0; i < files.length; ++i) {
                            String thumbName = files[i].getName();
                            long time = getThumbTime(thumbName);
                            if (-1 != time)
                                thumbList.add(new ThumbInfo(files[i].getCanonicalPath(), time));
                        }
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }

                notifyThumbUpdate(thumbList);
            }
        }
    }

    /**
     * 一次性添加文件夹列表内的文件夹列表下的数据
     */
    public void addThumbFolderList(List<String> thumbFolderList) {
        synchronized (thumbListLock) {
            for (String folderName :thumbFolderList) {
                File file = new File(PLAYBACK_THUMB_FOLDER + folderName);
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (null != files) {
                        try {
                            for (int i = 0; i < files.length; ++i) {
                                String thumbName = files[i].getName();
                                long time = getThumbTime(thumbName);
                                if (-1 != time)
                                    thumbList.add(new ThumbInfo(files[i].getCanonicalPath(), time));
                            }
                        } catch (Exception e) {
                            VLog.e(TAG, e);
                        }
                    }
                }
            }
            notifyThumbUpdate(thumbList);
        }
    }

    /**
     * 清空缩略图列表
     */
    public void clearThumb(boolean needDeleteFile) {
        synchronized (thumbListLock) {
            // 清空内存
            if (needDeleteFile) {
                FileUtils.DeleteFolder(PLAYBACK_THUMB_FOLDER, filterList);
            }
            thumbList.clear();
            notifyThumbUpdate(thumbList);
        }
    }

    /**
     * 根据缩略图文件删除旧的数据
     */
    public void deleteOldThumbGroup(Device device, List<String> currrentGroupName) {
        VLog.v(TAG, "delete old thumb group begin. need exist list: " + (null == currrentGroupName ? "null" : "" + currrentGroupName.size()));
        updateThumbPath(device);
        File[] files = (new File(PLAYBACK_THUMB_FOLDER)).listFiles();
        if (null == files) {
            return;
        }
        if (null == currrentGroupName || currrentGroupName.isEmpty()) {
            for (File file : files) {
                if (file.exists() && file.isDirectory() && ! filterList[0].equals(file.getName())) {
                    FileUtils.DeleteFolder(file.getAbsolutePath(), null);
                }
            }
            return;
        }

        // 要保留的文件夹
        String needKeepPath = currrentGroupName.get(currrentGroupName.size() - 1);
        for (File file : files) {
            String name = file.getName();
            if (file.exists() && file.isDirectory() && !filterList[0].equals(name) && name.compareTo(needKeepPath) < 0) {
                if (!currrentGroupName.contains(name)) {
                    FileUtils.DeleteFolder(file.getAbsolutePath(), filterList);
                }

                TimeUtils.sleep(1);
            }
        }
    }

    /**
     * 删除一段文件的缩略图
     */
    public synchronized void deleteOnePlaybackFile(PlaybackFileInfo playbackFileInfo, boolean sync) {
        if (isAllDownloading && !sync) {
            allDownloadingDelFileCache.add(playbackFileInfo);
            return;
        }

        deleteThumbGroup(playbackFileInfo.startTime);
        synchronized (thumbListLock) {
            Iterator<ThumbInfo> iterator = thumbList.iterator();
            while (iterator.hasNext()) {
                ThumbInfo info = iterator.next();
                if (info.time >= playbackFileInfo.startTime * 1000
                        && info.time < playbackFileInfo.endTime * 1000 ) {
                    iterator.remove();
                }
            }

            notifyThumbUpdate(thumbList);
        }
    }


    /**
     * 删除一个缩略图组
     */
    @SuppressLint("SimpleDateFormat")
    public void deleteThumbGroup(long time) {
        String path = PLAYBACK_THUMB_FOLDER + getFileNameByTime(time);
        FileUtils.DeleteFolder(path, filterList);
    }

    /**
     * 获取当前的播放进度
     */
    public long getCurrentPlayTime() {
         return playTime;
    }

    /*
        获取缩略图列表中与给定时间差值最小的索引
         */
    public int getIndexByTime(long time) {
        ThumbInfo minThumbOver = null;
        ThumbInfo minThumbBehind = null;
        int index = -1;
        int resultIndex = -1;
        synchronized (thumbListLock) {
            for (ThumbInfo thumbInfo : thumbList) {
                index++;
                if (time <= thumbInfo.time) {
                    minThumbOver = thumbInfo;
                    resultIndex = index;
                    break;
                } else {
                    minThumbBehind = thumbInfo;
                }
            }
        }

        if (minThumbOver == null) {
            resultIndex =  Integer.MAX_VALUE;
        }else if (minThumbBehind != null && (Math.abs(minThumbOver.time - time) >= Math.abs(minThumbBehind.time - time))) {
            resultIndex--;
        }
       return resultIndex;
    }

    /**
     * Builds folder/name/name.jpg. For a rear-cam file on an associated device, the name is cut at
     * "_A" and the device's own bssid folder is used instead of PLAYBACK_THUMB_FOLDER. checkFile
     * creates the folder first.
     */
    public String getNewFolderFilePath(Device device, String localPath, boolean checkFile){
        String filePath = null;
        String name = SportUtils.getVideoNameByName(localPath);
        if(device.isAssociated() && VBaseFile.isRearCamFile(localPath)){
            name = name.split("_A")[0];
            filePath = StorageMgr.CACHE_PATH_PB+FileUtils.forceTrimFileName(device.bssid)+"/"+ name;
        }else{
            filePath = PLAYBACK_THUMB_FOLDER + name;
        }
        if (checkFile) {
            FileUtils.createIfNoExists(filePath);
        }
        filePath = filePath +"/"+name + ".jpg";
        return filePath;
    }

    /**
     * 根据播放的时间获取缩略图
     */
    public String getThumbImgByTime(long time) {
        ThumbInfo minThumbOver = null;
        ThumbInfo minThumbBehind = null;
        synchronized (thumbListLock) {
            if (thumbList == null || thumbList.isEmpty()) {
                return null;
            }
            for (ThumbInfo thumbInfo : thumbList) {
                if (time <= thumbInfo.time) {
                    minThumbOver = thumbInfo;
                    break;
                } else {
                    minThumbBehind = thumbInfo;
                }
            }
        }

        if (minThumbOver == null)
            return minThumbBehind.fullPath;
        if (minThumbBehind == null)
            return minThumbOver.fullPath;
        return Math.abs(minThumbOver.time - time) < Math.abs(minThumbBehind.time - time) ? minThumbOver.fullPath : minThumbBehind.fullPath;
    }

    /**
     * 获取缩略图列表
     */
    synchronized public List<ThumbInfo> getThumbList(){
        return thumbList;
    }

    public boolean isThumblEmpty() {
        return thumbList.isEmpty();
    }

    /**
     * 全量的通知列表
     */
    public void notifyThumbUpdate(List<ThumbInfo> list) {
        synchronized (thumbListLock) {
            // 按时间排序
            Collections.sort(list, thumbComparator);
            VLog.v(TAG, "notify updateThumb ,size:" + list.size());
            // 标记 GSensor 信息
            assembleGSensorInfo(list);
            synchronized (thumbListeners) {
                for (UpdateThumbListener listener : thumbListeners) {
                    listener.updateThumb(list);
                }
            }
        }
    }

    /**
     * 注册缩略图更新回调
     *
     * @param thumbListener   回调
     * @param isResponseAfter 是否需要在注册之后进行初始化请求通知
     */
    public void registerUpdateThumbListener(final UpdateThumbListener thumbListener, boolean isResponseAfter) {
        if (null == thumbListener) {
            return;
        }

        synchronized (thumbListeners) {
            if (!thumbListeners.contains(thumbListener))
                thumbListeners.add(thumbListener);
        }

        if (isResponseAfter) {
            VThreadPool.start(new VRunnable("register_responese_thread") {
                @Override
                public void vrun() {
                    TimeUtils.sleep(500);
                    notifyThumbUpdate(thumbList);
                }
            });
        }
    }

    /**
     * 扫描缩略图的数据
     */
    @SuppressLint("SimpleDateFormat")
    public void scanNativeThumbData(final Device device, List<PlaybackFileInfo> playbackFileInfos) {
        updateThumbPath(device);
        long start = System.currentTimeMillis();
        synchronized (thumbListLock) {
            thumbList.clear();


            // 排序
            final List<String> fileList = new ArrayList<String>();
            for (PlaybackFileInfo info : playbackFileInfos) {
                fileList.add(getFileNameByTime(info.startTime));
                List<Long> splitTimeList = info.splitTimeList;
                if(null != splitTimeList){
                    for (Long time:splitTimeList) {
                        fileList.add(getFileNameByTime(time));
                    }
                }
            }
            StringUtils.sort(fileList, true);

            try {
                long dstartTime = System.currentTimeMillis();
                int count = 0;
                for (int i = fileList.size() - 1; i >= 0; i--) {
                    String filePath = fileList.get(i);
                    File file = new File(PLAYBACK_THUMB_FOLDER + filePath);
                    if (file.exists() && file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (null != files) {
                            for (File f : files) {
                                if (f.isFile()) {
                                    String thumbName = f.getName();
                                    long time = getThumbTime(thumbName);
                                    if (-1 != time)
                                        thumbList.add(new ThumbInfo(f.getCanonicalPath(), time));
                                }
                            }
                        }
                        if (count++ >= NOTIFY_SCAN_SIZE) {
                            notifyThumbUpdate(thumbList);
                            count = 0;
                        }
                    }
                }

                if (count > 0) {
                    notifyThumbUpdate(thumbList);
                }
                // 后台删除旧的缩略图文件夹
                VThreadPool.start(new VRunnable("delete_old_thumb_folder_thread") {
                    @Override
                    public void vrun() {
                        deleteOldThumbGroup(device, fileList);
                    }
                });
            } catch (Exception e) {
                VLog.e(TAG, e);
            } finally {
                // In finally, so a failed scan still stops further requests from being parked.
                isAllDownloading = false;
            }
        }
        VLog.v(TAG, "update thumb time cost:" + (System.currentTimeMillis() - start));
        handleDownloadingCache();
    }

    /**
     * 设置当前播放进度
     */
    public void setCurrentPlayTime(long time) {
        playTime = time;
    }

    /**
     * 启动缩略图自动下载任务
     */
    public void startDownloadThumbTask(final Device dev) {
        if (dev == null || !dev.isConnected || !dev.capacity.isSupportThumb || isThumbDowning) {
            return;
        }
        isStopDown = false;
        isThumbDowning = true;
        if(dev.params.tar_download_mode == 1){
            downOneThumbTast(dev);
            return;
        }
        if(dev.isPostCamDev() && dev.getParentDev() != null && dev.getParentDev().params.tar_download_mode == 1){
            downOneThumbTast(dev);
            return;
        }
        VThreadPool.start(new ThumbDownloadTask(this, "download_thumb_thread:" + dev.macAddr, dev));
    }

    /**
     * 停止缩略图自动下载任务
     */
    public void stopDownloadThumbTask() {
        isStopDown = true;
    }

    /**
     * 注销缩略图更新回调
     *
     * @param thumbListener 回调
     */
    public void unRegisterUpdateThumbListener(UpdateThumbListener thumbListener) {
        synchronized (thumbListeners) {
            if (thumbListeners.contains(thumbListener))
                thumbListeners.remove(thumbListener);
        }
    }

    /**
     * Called with the live, sorted list while thumbListLock and the listener lock are held.
     */
    public interface UpdateThumbListener {
        /**
         * 缩略图更新
         *
         * @param list 缩略图更新数据
         */
        void updateThumb(List<ThumbInfo> list);
    }

    /**
     * Must run before any path is built for a device; download tasks, the scan and
     * deleteOldThumbGroup all call it first.
     */
    public void updateThumbPath(Device device){
        PLAYBACK_THUMB_FOLDER = StorageMgr.CACHE_PATH_PB+FileUtils.forceTrimFileName(device.bssid)+"/";
        FileUtils.createIfNoExists(PLAYBACK_THUMB_FOLDER);
    }
}
