/*
 * A video entry whose constructor parses category, creation time, code rate and duration from
 * names that match NAME_PATTERN. It uses the same fallback as VImage: last-modified time, or the
 * current time. The image thumbnail comes from a cached file or, while a device is connected, from
 * its playback manager, trying one second at a time from createTime. updateCacheThumbVideoUrl
 * derives a separate '_S.mp4' thumbnail-video path from localUrl, and the getThubmVideo methods
 * read it back. getShowDuration caches its display string once it gets a non-empty result.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.sync.ProcessConstant;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抽象的视频单元
 */
public class VVideo extends VBaseFile {
    private static final String TAG = "VVideo";
    /**
     * Groups used below: 1 is the optional prefix, 5 the 14-digit timestamp, 12 the optional B, S
     * or T rate letter, and 16 and 19 two optional digit runs of up to ten digits each. The name
     * is upper-cased first, so '.mp4' matches MP4.
     */
    private static final String NAME_PATTERN = "((G|N|L|UE|ND|R|U|O)?)((_)?)((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))_((B|S|T)?)((_)?)([0-9]{0,10})((_)?)([0-9]{0,10})((_S)?).(FLV|MP4)";
    public static final int CODE_RATE_BIG = 0;
    public static final int CODE_RATE_MIDDLE = 1;
    public static final int CODE_RATE_SMALL = 2;
    public static final int CODE_RATE_NUKNOWN = 3;
    public static final int CODE_RATE_THIRD = 4;
    public static final String SUFFIX_1 = ".FLV";
    public static final String SUFFIX_2 = ".flv";
    /**
     * When true, getShowDuration skips the S-file compression adjustment.
     */
    public boolean isTempPlaybackFile = false;
    /** 码率 */
    public int codeRate = CODE_RATE_BIG;
    public long startTime = 0;
    public long endTime = 0;
    /** 时长 毫秒单位 */
    public long duration = 0;
    /** 界面显示 时长数值*/
    private String showDuration = "";
    public int obtainThumbUrlNum;
    /** thumb video  */
    private String thumbVideo = null;

    public VVideo() {
        super();
    }

    public VVideo(String name, Device dev) {
        // Index 1 selects the video folder; VImage passes 0.
        this(name, StorageMgr.getTrunkPath(dev, 1));
    }

    public VVideo(File file) {
        // Appends '/' to the parent for the name-and-path constructor. For an existing file it
        // then fills size, both thumbnail paths and meta text.
        this(file.getName(), file.getParentFile().getAbsoluteFile() + "/");
        if (file.exists()) {
            initWhenDownloaded(file);
        }
    }

    public VVideo(String name, String path) {
        super();
        this.name = name;
        localUrl = path + this.name;
        albumsId = VAlbum.getIdByPath(localUrl);

        Pattern p = Pattern.compile(VVideo.NAME_PATTERN);
        Matcher m = p.matcher(name.toUpperCase(Locale.getDefault()));
        if (m.matches()) {
            // G and U mean G-sensor, N and R mean NB, L means lock, UE urgency and ND net-down. O,
            // an empty prefix and anything else fall to TYPE_OTHER.
            if (m.group(1).equals("G") || m.group(1).equals("U")) {
                type = TYPE_GSENSOR;
            } else if (m.group(1).equals("N") || m.group(1).equals("R")) {
                type = TYPE_NB;
            } else if (m.group(1).equals("L")) {
                type = TYPE_LOCK;
            }else if (m.group(1).equals("UE")) {
                type = TYPE_URGENCY;
            }else if (m.group(1).equals("ND")) {
                type = TYPE_NET_DOWN;
            } else {
                type = TYPE_OTHER;
            }
            // Reads the timestamp as local time in the default zone; a value that fails to parse
            // falls back to now.
            SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                String dateString = m.group(5);
                createTime = fd.parse(dateString).getTime();
            } catch (ParseException e) {
                this.createTime = System.currentTimeMillis();
                VLog.e(TAG, e);
            }
            String codeRateStr = m.group(12);
            // S gives the small rate, T the third rate, and B or no letter the big rate.
            if (codeRateStr.equals("B")) {
                codeRate = CODE_RATE_BIG;
            } else if (codeRateStr.equals("S")) {
                codeRate = CODE_RATE_SMALL;
            } else if (codeRateStr.equals("T")) {
                codeRate = CODE_RATE_THIRD;
            } else {
                codeRate = CODE_RATE_BIG;
            }
            String timeStr = m.group(16);
            // 有两段数字时，第一段按秒加到创建时间上，第二段为时长
            if (!StringUtils.isEmpty(m.group(19))) {
                // Locked files never shift createTime. For example, 'N_20200101120000_B_30_60.MP4'
                // adds 30,000 ms to createTime and sets duration to 60,000 ms. A parse failure
                // leaves createTime as it was.
                if (type != TYPE_LOCK)
                    try {
                        int addMsTime = Integer.parseInt(timeStr) * 1000;
                        createTime += addMsTime;
                    } catch (Exception e) {

                    }
                timeStr = m.group(19);
            }
            // With only one run, as in 'L_20200101120000_B_60.MP4', that run is the duration in
            // seconds, here 60,000 ms. An empty run or one that fails to parse leaves duration at
            // 0.
            if (!StringUtils.isEmpty(timeStr)) {
                try {
                    duration = Long.parseLong(timeStr) * 1000;
                } catch (Exception e) {

                }
            }
        } else {
            // Names outside the pattern get the file's last-modified time, or now if the file is
            // absent, and TYPE_OTHER.
            File file = new File(localUrl);
            if (file.exists()) {
                createTime = file.lastModified();
            } else
                createTime = System.currentTimeMillis();
            type = TYPE_OTHER;
        }
    }

    public static boolean isThumbVideo(String name) {
        // Case-sensitive: only a lower-case '_S.mp4' ending counts.
        if (name.endsWith("_S.mp4")) {
            return true;
        }
        return false;
    }

    /**根据本地路径获取缩略视频文件*/
    public static String getThumbVideo(String localUrl) {
        String thumbVideo = null;

        // Same path shape as updateCacheThumbVideoUrl; this method creates nothing.
        thumbVideo = StorageMgr.getThumbVideoPathByFileLocalUrl(localUrl) + FileUtils.getUrlFileName(localUrl) + "_S.mp4";
        if (localUrl.startsWith("file://")) {
            thumbVideo = thumbVideo.substring(thumbVideo.indexOf("/") + 2);
        }
        VLog.d(TAG, "thumbVideo" + ":" + thumbVideo);
        File file = new File(thumbVideo);
        VLog.d(TAG, "thumbVideo" + ":" + thumbVideo);
        // Returns null for a missing or zero-length file.
        if (file.exists() && file.length() > 0) {
            return thumbVideo;
        }
        return null;
    }

    public static String makeFileUrl(String url) {
        // Null in gives null out.
        if (url != null)
            return "file://" + url;
        return null;
    }

    public static String getRateBigVideo(String localUrl) {
        // Looks two directories above localUrl for the big-rate file. It drops the last '_'
        // segment of the name and keeps localUrl's extension, so a name part 'N_20200101120000_S'
        // yields 'N_20200101120000'. A name without '_' makes substring throw. Returns null unless
        // that file exists and is non-empty.
        String parent = new File(localUrl).getParent();
        String pParent = new File(parent).getParent();
        String name = FileUtils.getUrlFileName(localUrl);
        String bsStr = name.substring(0, name.lastIndexOf("_"));
        String suff = localUrl.substring(localUrl.lastIndexOf("."));
        VLog.d(TAG, "suff" + ":" + suff);
        String ffname = pParent + "/" + bsStr + suff;
        VLog.d(TAG, "bigName:" + ffname);
        File ff = new File(ffname);
        VLog.d(TAG, "ff.exists():" + ff.exists());
        if (ff.exists() && ff.length() > 0) {
            return ffname;
        }
        return null;
    }

    /** 保存缩略图 */
    public void setThumb(Bitmap thumbBit) {
        VLog.v(TAG, "setThumb ");
        // An existing device thumbnail wins and the bitmap is dropped; otherwise the bitmap is
        // written to the phone thumbnail path.
        cacheImgUrl = this.createThumbPath(false);
        if (new File(cacheImgUrl).exists()) {
            return;
        }
        // 获取一个手机分辨率的 file
        cacheImgUrl = this.createThumbPath(true);

        VLog.v(TAG, "cacheImgUrl: " + cacheImgUrl);
        ImgUtils.saveBitmapToFile(thumbBit, cacheImgUrl);
    }

    @Override
    public String toString() {
        return "VVideo [isDownloadFinish= " + isDownFinish + ", codeRate=" + codeRate + ", id=" + id
                + ", localUrl=" + localUrl + ", remoteUrl= " + remoteUrl + ", name=" + name
                + ", fileAttr=" + fileAttr + ", isNeedDelete=" + isNeedDelete + ", fileSize="
                + fileSize + ", type=" + type + ", albumsId=" + albumsId + ", isNew=" + isNew
                + ", isFave=" + isFave + ", isDeleted=" + isDeleted + ", location=" + location
                + ", longitude=" + longitude + ", latitude=" + latitude + ", createTime="
                + createTime + ", metaInfo=" + metaInfo + ", cacheImgUrl=" + cacheImgUrl
                + ", isCheck=" + isCheck + ", startTime=" + startTime + ", endTime=" + endTime
                + ", duration=" + duration + ", showDuration='" + showDuration + "', thumbVideo='" + thumbVideo + '\''
                + "]";
    }

    @Override
    public boolean isVideoFile() {
        return true;
    }

    @Override
    public void updateCacheImgUrl() {
        if (StringUtils.isEmpty(name)) {
            this.name = FileUtils.getFileName(localUrl);
        }
        // Checks the phone thumbnail before the device one, the reverse of VImage. If neither
        // exists, cacheImgUrl stays on the device path, which is where a fetched frame is copied.
        cacheImgUrl = this.createThumbPath(true);
        if (new File(cacheImgUrl).exists()) {
            return;
        }

        cacheImgUrl = this.createThumbPath(false);

        // 同步进程中不从设备获取缩略图
        if (ProcessConstant.isSyncProcess()) {
            return;
        }

        if (new File(cacheImgUrl).exists()) {
            return;
        }

        VAlbum album = null;
        // Entries in the other album, or whose album row is not found, never query a device.
        if (albumsId != VAlbum.getOtherId())
            album = AppLib.getInstance().localResMgr.albumDao.queryFirstById(albumsId);
        if (album == null)
            return;
        // The album's devName is the BSSID key, and the device must be connected.
        Device dev = AppLib.getInstance().devMgr.getDevByBSSID(album.devName);
        if (dev == null || !dev.isConnected) {
            return;
        }
        String thumbUrl;
        long behindTime = this.createTime;
        // Makes one query per second of duration: 60,000 ms allows at most 60 tries, and 0 allows
        // none. The first non-empty thumbnail is copied and ends the loop.
        long totalSecond = this.duration / 1000;
        for (int i = 0; i < totalSecond; i++) {
            // Rechecked on each pass because the connection can drop during the search; a drop
            // ends the search with no thumbnail.
            if (dev.isConnected) {
                // The zone offset in effect at that time, daylight saving included; for UTC+8 it adds 28,800,000 ms.
                thumbUrl = AppLib.getInstance().liveMgr.getDevPlaybackMgr(dev).getThumbImgByTime(behindTime + TimeZone.getDefault().getOffset(behindTime));
                if (StringUtils.isEmpty(thumbUrl)) {
                    behindTime += 1000;
                    continue;
                } else {
                    FileUtils.copyFile(thumbUrl, cacheImgUrl);
                    break;
                }
            } else {
                break;
            }
        }
    }

    public void updateCacheThumbVideoUrl() {
        if (StringUtils.isEmpty(name)) {
            this.name = FileUtils.getFileName(localUrl);
        }
        // Only sets the path; getThubmVideo checks whether the file exists.
        thumbVideo = StorageMgr.getThumbVideoPathByFileLocalUrl(localUrl) + FileUtils.getUrlFileName(localUrl) + "_S.mp4";
    }

    public String getShowDuration() {
        // A non-empty cached string is reused. An empty result is not cached, so it is recomputed
        // on the next call.
        if (!StringUtils.isEmpty(showDuration)) {
            return showDuration;
        }
        try {
            long durationFile = VideoOperateService.getVideoDuration(localUrl);
            // The real file duration is used when it is at least one second.
            if (durationFile >= 1000) {
               return showDuration = TimeUtils.generateTimeMinSec(durationFile);
            }
        } catch (Exception e) {
            VLog.e(TAG,e);
        }
        if (duration > 0 ) {// 无法从文件获取时长时，使用文件名中的时长
            long durShow = duration;
            //只对非临时
            if (!isTempPlaybackFile) {
                // For S files, the duration from the name is divided by the ratio read from the
                // name: 60,000 ms with ratio 4 shows as 15,000 ms.
                if (PlaybackFileInfo.isSFile(name)) {// S文件按压缩比换算时长
                    durShow /= PlaybackFileInfo.getCompressRaitoByName(name);
                }
            }
            return showDuration = TimeUtils.generateTimeMinSec(durShow);
        }
        return "";

    }

    /** 获取相片缩略图文件*/
    public String getThumbImg() {
        if(TextUtils.isEmpty(cacheImgUrl)){
            // Falls back to the device thumbnail path when nothing was cached, and returns null if
            // that file is absent.
            cacheImgUrl = this.createThumbPath(false);
        }
        if ((new File(cacheImgUrl)).exists()) {
            return cacheImgUrl;
        }
        return null;
    }
    /** 获取缩略视频 */
    public String getThubmVideo() {
        // thumbVideo must be set first, for example via getThubmVideoPath; with null, the File
        // constructor throws NullPointerException. Returns null for a missing or empty file.
        File videoFile  = new File(thumbVideo);
        if (videoFile .exists() && videoFile.length() > 0) {
            return thumbVideo;
        }
        return null;
    }
    
    public String getThubmVideoPath() {
        // Fills thumbVideo from localUrl when it is still empty.
        if (StringUtils.isEmpty(thumbVideo)) {
            updateCacheThumbVideoUrl();
        }
        return thumbVideo;
    }
    
    public String getThubmVideoName() {
        return FileUtils.getUrlFileName(localUrl)+ "_S.mp4";

    }

    public String getThubmVideoProcessPath() {
        if (StringUtils.isEmpty(thumbVideo)) {
            updateCacheThumbVideoUrl();
        }
        // Builds the working path by passing thumbVideo through getFileNameNoEx and adding the
        // '.process.mp4' suffix.
        return FileUtils.getFileNameNoEx(thumbVideo) + ".process.mp4";
    }
    
    /** 删除视频 */
    @Override
    public boolean delete() {
        // 删除文件
        boolean ret = FileUtils.deleteFile(localUrl);
        // The thumbnail video is removed only after the video is deleted; the image thumbnail is
        // kept.
        if (ret) {
            FileUtils.deleteFile(getThubmVideoPath());
        }
        return ret;
    }

    private void initWhenDownloaded(File file) {
        // localUrl becomes absolute first, because both thumbnail paths are built from it.
        localUrl = file.getAbsolutePath();
        fileSize = file.length();
        updateCacheImgUrl();
        updateCacheThumbVideoUrl();
        updateMetaInfo(file);
    }

    public void updateMetaInfo(File file) {
        if (file == null)
            return;
        // Meta text is a leading space followed by the size text of the given file.
        metaInfo = " " + SystemUtils.storageSize2Kb(file.length());
    }

    private void updateMetaInfo(String time) {
        metaInfo = time + " " + SystemUtils.storageSize2Kb(new File(cacheImgUrl).length());
    }
}
