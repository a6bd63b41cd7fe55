/*
 * Abstract base for one photo or video entry, with public metadata fields that callers fill and
 * read directly. equals and hashCode use localUrl alone, and compareTo orders entries by
 * createTime with the newest first. Subclasses parse the file name into type and createTime, and
 * they supply deletion, the video flag and thumbnail lookup. createThumbPath gives them the two
 * candidate thumbnail paths that they check.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 文件抽象类
 */
public abstract class VBaseFile implements Comparable<VBaseFile> {
    /** 位置更新为空 */
    public static final String NULL_LOCATION = "////";
    /** 经度更新为空 */
    public static final String NULL_LONGITUDE = "00000.00000";
    /** 纬度更新为空 */
    public static final String NULL_LATITUDE = "0000.00000";
    /** 无效文件数据 */
    public static final int INVALID_FILE_SZIE = 1000;
    public static final int gpsType = 0;
    /**
     * Category codes that subclass constructors set from the file-name prefix. The numbers do not
     * follow declaration order, so compare against the constants; getTpyeTag maps them back to
     * short letters.
     */
    public static final int TYPE_GSENSOR = 0;
    public static final int TYPE_NB = 1;
    public static final int TYPE_SNAPSHOT = 2;
    public static final int TYPE_URGENCY = 5;
    public static final int TYPE_LOCK = 3;
    public static final int TYPE_NET_DOWN = 6;
    public static final int TYPE_OTHER = 4;
    /** 缩略图的宽高，比例为16:9 */
    public static final int THUMB_WIDTH = 160;
    public static final int THUMB_HEIGHT = 90;
    /** 文件下载结束类型 成功 */
    public static final int END_TYPE_DOWNLOAD_FINISH = 0;
    /** 文件下载结束类型 本地空间小，下载停止 */
    public static final int END_TYPE_SPACE_SMALL = 1;
    /** 文件下载结束类型 超时 */
    public static final int END_TYPE_DOWNLOAD_TIMEOUT = 2;
    /** 文件下载结束类型 无效文件 */
    public static final int END_TYPE_INVALID_SZIE = 3;
    /** 文件下载结束类型 文件已经下载 */
    public static final int END_TYPE_LOCAL_EXIST = 4;
    /** 文件下载结束类型 资源为空 */
    public static final int END_TYPE_RESOURCE_NULL = 5;
    /** 需要下载 */
    public static final int END_TYPE_NEED_DOWNLOAD = -1;
    private static String TAG = "VBaseFile";
    public int id;
    public String localUrl;
    public String remoteUrl;
    public String uriStr;
    public String name;
    /**
     * Attribute bits reported for the entry; isFileDir tests the FILE_ATTR_DIR bit.
     */
    public int fileAttr;
    public int downNum;
    /** 本地缓存图片的路径 */
    public String cacheImgUrl = "";
    public String datetime;
    /** 是否本地创建的缓存图片 */
    public boolean isCacheImgByPhone = false;
    public boolean isCheck;
    public int section;
    /** 是否允许删除 */
    public boolean isNeedDelete = true;
    /** 文件是否锁定标签 */
    public boolean isLocked = false;
    public long fileSize;
    public int type = TYPE_OTHER;
    /** 影集id */
    public int albumsId = VAlbum.getOtherId();
    /** 故事id，没有为-1 */
    public int storyId = -1;
    /** 是否为新文件 */
    public boolean isNew = true;
    /** 收藏 */
    public boolean isFave = false;
    /** 是否被删除 */
    public boolean isDeleted = false;
    /** 是否有轨迹文件 */
    public boolean isHasTrack;
    public boolean isDownFinish = false;
    /** 用户备注 */
    public String des = "";
    /** 位置 */
    public String location = NULL_LOCATION;
    public String longitude = NULL_LONGITUDE;
    public String latitude = NULL_LATITUDE;
    /** 文件时间 */
    public long createTime = 0;
    /** 文件-本地详情-大小 */
    public String metaInfo = "";
    /**
     * Caller-attached object that takes no part in equals, hashCode or ordering.
     */
    private Object tag;

    /** 是否是车后文件 */
    public static boolean isRearCamFile(String name) {
        // Null or empty names are never treated as rear-camera files.
        if (StringUtils.isEmpty(name))
            return false;
        // Upper-casing lets lower-case markers match: for example 'x_a.mp4' becomes 'X_A.MP4',
        // which contains '_A'. Each marker may sit anywhere in the name, not only at the start.
        name = name.toUpperCase();
        return name.contains("_A") || name.contains("R_") || name.contains("U_") || name.contains("B_") || name.contains("Q_") || name.contains("Z_");
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so a VImage and a VVideo with the same localUrl are
        // unequal. All other fields are ignored, and two entries whose localUrl is null are equal.
        if (getClass() != obj.getClass()) return false;
        VBaseFile other = (VBaseFile) obj;
        if (localUrl == null) {
            if (other.localUrl != null) return false;
        } else if (!localUrl.equals(other.localUrl)) return false;
        return true;
    }

    public abstract boolean isVideoFile();

    /** FAT目录属性, set in fileAttr for a camera folder entry */
    public static final int FILE_ATTR_DIR = 0x10;

    public boolean isFileDir() {
        // Bit test: fileAttr 0x30 gives 0x30 & 0x10 = 0x10, so true; 0x20 gives 0, so false.
        return (fileAttr & FILE_ATTR_DIR) != 0;
    }

    /** 手机中文件的删除实现 */
    public abstract boolean delete();

    public abstract void updateCacheImgUrl();

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only localUrl so it matches equals; a null localUrl hashes to 31.
        result = prime * result + ((localUrl == null) ? 0 : localUrl.hashCode());
        return result;
    }

    public String getDownloadName() {
        // Only locked videos are renamed, and name must be non-null here. All other entries return
        // name unchanged, as do locked names whose part count matches no branch.
        if (type == TYPE_LOCK && isVideoFile()) {
            String[] strs = name.split("_");
            // This check is case-sensitive, unlike isRearCamFile. With '_A', five parts keep the
            // first three and add '_B', and six parts add '_B_S'. For example, parts L,
            // 20200101120000, B, 60, A.MP4 keep 'L_20200101120000_B', then add '_B.' and the
            // extension. Any other part count falls through to the checks below.
            if (name.contains("_A")) {
                if (strs.length == 5) {
                    return strs[0] + "_" + strs[1] + "_" + strs[2] + "_B." + FileUtils.getFileExtension(name);
                } else if (strs.length == 6) {
                    return strs[0] + "_" + strs[1] + "_" + strs[2] + "_B_S." + FileUtils.getFileExtension(name);
                }
            }
            // Four parts keep the first three; five parts keep the first three plus '_S'. Each
            // result ends with '.' and the extension.
            if (strs.length == 4) {
                return strs[0] + "_" + strs[1] + "_" + strs[2] + "." + FileUtils.getFileExtension(name);
            } else if (strs.length == 5) {
                return strs[0] + "_" + strs[1] + "_" + strs[2] + "_S." + FileUtils.getFileExtension(name);
            }
        }
        return name;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public int compareTo(VBaseFile another) {
        // Descending order: if this entry was created at 2000 and another at 1000, -1 puts this
        // one first. Equal times return 0 even when localUrl differs.
        if (another.createTime > createTime) {
            return 1;
        } else if (another.createTime == createTime) {
            return 0;
        }
        return -1;
    }

    public String createThumbPath(boolean isPhoneThumb) {
        // Joins the StorageMgr thumbnail folder with the local file name minus its extension, so
        // localUrl must be set. Phone-made thumbnails end in '_thumb_phone.JPG' and device ones in
        // '_thumb.JPG', so both can exist for one file.
        String url = StorageMgr.getThumbPathByFileLocalUrl(localUrl) + FileUtils.getFileNameNoEx(FileUtils.getFileName(localUrl));
        if (isPhoneThumb) {
            url += "_thumb_phone.JPG";
        } else {
            url += "_thumb.JPG";
        }
        return url;
    }

    public String getTpyeTag() {
        // TYPE_NET_DOWN, TYPE_OTHER and any unlisted value keep the default 'O'.
        String tagStr = "O";
        switch (type) {
            case VBaseFile.TYPE_LOCK:
                tagStr = "L";
                break;
            case VBaseFile.TYPE_SNAPSHOT:
                tagStr = "A";
                break;
            case VBaseFile.TYPE_URGENCY:
                tagStr = "UE";
                break;
            case VBaseFile.TYPE_NB:
                tagStr = "N";
                break;
            case VBaseFile.TYPE_GSENSOR:
                tagStr = "G";
                break;
            case VBaseFile.TYPE_OTHER:

                break;
        }
        return tagStr;
    }
}
