/*
 * A photo entry whose constructor reads category and creation time from the file name when it
 * matches NAME_PATTERN. Otherwise it uses the file's last-modified time, or the current time if
 * the file is absent. Building from an existing File also fills size, thumbnail path and meta
 * text. updateCacheImgUrl reuses a device or phone thumbnail if either exists, and decodes a new
 * one only once isDownFinish is set.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对应于手机及远程设备的一张图片
 */
public class VImage extends VBaseFile {

    /** 名字的正则表达式 */
    private static final String NAME_PATTERN = "(G|N|A|ST|ND|R|U|Y|Z)_((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))((_)?)([0-9]{0,5})((_)?)([0-9]{0,10})((_)?)((L|X|D)?).JPG";
    public static final String SUFFIX_1 = ".JPG";
    public static final String SUFFIX_2 = ".jpg";
    private static final String TAG = "VImage";
    public String attachImgUrl;
    public VVideo attachVideo = null;
    public String attachVideoUrl = null;

    public VImage() {
        super();
    }

    public VImage(String name, Device dev) {
        // Resolves the device's photo folder with index 0; VVideo passes 1 for its folder.
        this(name, StorageMgr.getTrunkPath(dev, 0));
    }

    public VImage(String name, String path) {
        super();
        this.name = name;
        // Plain concatenation, so path must already end with a separator.
        this.localUrl = path + this.name;
        albumsId = VAlbum.getIdByPath(localUrl);

        Pattern p = Pattern.compile(VImage.NAME_PATTERN);
        // The pattern is matched against the upper-cased name, so '.jpg' names also match. Group 1
        // is the prefix, group 2 the 14-digit timestamp, and group 11 an optional run of up to
        // five digits.
        Matcher m = p.matcher(name.toUpperCase(Locale.getDefault()));
        if (m.matches()) {
            // G and U mean G-sensor; N, R, Y and Z mean NB; A means snapshot; ST and ND fall to
            // TYPE_OTHER.
            if (m.group(1).equals("G") || m.group(1).equals("U")) {
                type = TYPE_GSENSOR;
            } else if (m.group(1).equals("N") || m.group(1).equals("R") || m.group(1).equals("Y") || m.group(1).equals("Z")) {
                type = TYPE_NB;
            } else if (m.group(1).equals("A")) {
                type = TYPE_SNAPSHOT;
            } else {
                type = TYPE_OTHER;
            }
            // Reads the timestamp as local time in the default time zone; a value that fails to
            // parse falls back to the current time.
            SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                createTime = fd.parse(m.group(2)).getTime();
            } catch (ParseException e) {
                this.createTime = System.currentTimeMillis();
                VLog.e(TAG, e);
            }
            // 文件名中的序号按秒加到创建时间上
            if (!StringUtils.isEmpty(m.group(11))) {
                // For example, 'A_20200101120000_5.JPG' gives group 11 = '5', which adds 5000 ms.
                // A parse failure is swallowed and leaves createTime unchanged.
                try {
                    int addMsTime = Integer.parseInt(m.group(11)) * 1000;
                    this.createTime = this.createTime + addMsTime;
                } catch (Exception e) {

                }
            }
        } else {
            // A name outside the pattern takes the file's last-modified time, or now if the file
            // is absent, and TYPE_OTHER.
            File file = new File(this.localUrl);
            if (file.exists()) {
                this.createTime = file.lastModified();
            } else {
                this.createTime = System.currentTimeMillis();
            }
            this.type = TYPE_OTHER;
        }
    }

    public VImage(File file) {
        // Appends '/' to the parent so the name-and-path constructor can join them. A File without
        // a parent makes getParentFile() return null, so this line throws NullPointerException.
        this(file.getName(), file.getParentFile().getAbsoluteFile() + "/");
        if (file.exists()) {
            initWhenDownloaded(file);
        }
    }

    private void initWhenDownloaded(File file) {
        // Swaps the joined path for the absolute path before the thumbnail step, which builds its
        // paths from localUrl.
        localUrl = file.getAbsolutePath();
        fileSize = file.length();
        updateThumbAndMeta();
    }

    public static String makeImgLoaderUrl(String localUrl) {
        if (localUrl != null)
            return "file://" + localUrl;
        return "";
    }

    public boolean deleteLocal() {
        // The return value covers only the photo; the cached thumbnail is also deleted, but that
        // result is ignored.
        boolean ret = FileUtils.deleteFile(localUrl);
        if (cacheImgUrl != null) {
            FileUtils.deleteFile(cacheImgUrl);
        }
        return ret;
    }

    @Override
    public boolean delete() {
        // 删除文件
        boolean ret = FileUtils.deleteFile(localUrl);
        return ret;
    }

    @Override
    public boolean isVideoFile() {
        return false;
    }

    public String toString() {
        return "VImage [attachVideo=" + attachVideo + ", attachVideoUrl=" + attachVideoUrl + ", id="
                + id + ", localUrl=" + localUrl + ", remoteUrl=" + remoteUrl + ", name=" + name
                + ", fileAttr=" + fileAttr + ", isNeedDelete=" + isNeedDelete + ", fileSize="
                + fileSize + ", type=" + type + ", albumsId=" + albumsId + ", isNew=" + isNew
                + ", isFave=" + isFave + ", isDeleted=" + isDeleted + ", location=" + location
                + ", longitude=" + longitude + ", latitude=" + latitude + ", createTime="
                + createTime + ", metaInfo=" + metaInfo + ", cacheImgUrl=" + cacheImgUrl
                + ", isCheck=" + isCheck + "]";
    }

    public void updateCacheImgUrl() {
        // Checks the device thumbnail first, then the phone one. If neither exists, cacheImgUrl
        // stays on the phone path, and a new thumbnail is written there.
        cacheImgUrl = this.createThumbPath(false);

        if (new File(cacheImgUrl).exists()) {
            return;
        }

        cacheImgUrl = this.createThumbPath(true);

        if (new File(cacheImgUrl).exists()) {
            return;
        }

        FileUtils.createIfNoExists(FileUtils.getFileUrlNoName(cacheImgUrl));

        // Without a finished download no thumbnail is written, and cacheImgUrl points at a missing
        // file. Screen level 1 doubles the size to 320 by 180; otherwise it is 160 by 90.
        if (isDownFinish) {
            if (PhoneMgr.screenLevel == 1) {
                ImgUtils.saveBitmapToFile(
                        ImgUtils.getImageThumbnail(localUrl, VBaseFile.THUMB_WIDTH * 2,
                                VBaseFile.THUMB_HEIGHT * 2, false), cacheImgUrl);
            } else {
                ImgUtils.saveBitmapToFile(
                        ImgUtils.getImageThumbnail(localUrl, VBaseFile.THUMB_WIDTH,
                                VBaseFile.THUMB_HEIGHT, false), cacheImgUrl);
            }
        }
    }

    public void updateThumbAndMeta() {
        // Needs localUrl; a missing name is filled in from it before the thumbnail step.
        if (StringUtils.isEmpty(localUrl)) {
            return;
        }
        if (StringUtils.isEmpty(name)) {
            this.name = FileUtils.getFileName(localUrl);
        }
        updateCacheImgUrl();
        // Meta text is a leading space followed by storageSize2Kb of the photo's size on disk.
        metaInfo = " " + SystemUtils.storageSize2Kb(new File(localUrl).length());
    }

}
