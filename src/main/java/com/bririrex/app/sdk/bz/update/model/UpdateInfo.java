/*
 * Describes one upgrade item that has a main package and an auxiliary (part) package, with their
 * URLs, local paths, versions, checksums and download progress. It also carries per-language
 * release notes and device identifiers. The download flags count only while the local file still
 * exists: the check method compares flag and file, and on a mismatch it deletes the file and
 * clears the saved progress. Items can take over a newer version's main-package data and are
 * ordered by update type. All fields are public and mutable with no locking, so callers must
 * coordinate shared access.
 */
package com.bririrex.app.sdk.bz.update.model;

import java.io.File;

/**
 * 升级项信息
 */
public class UpdateInfo implements Comparable<UpdateInfo> {
    /**
     * Status codes for downLoadStatus and partDownLoadStatus; their numbers do not follow the
     * order of a download's life, since new items start at DOWN_INIT (4) and DOWN_GOING is 1.
     */
    public static final int    DOWN_ERR              = 3;
    public static final int    DOWN_FINISH           = 5;
    public static final int    DOWN_GOING            = 0x01;
    public static final int    DOWN_INIT             = 4;
    public static final int    DOWN_STOP             = 0x02;
    public static final String SPLIT_FLAG            = ",";

    /**
     * compareTo sorts by these values, so UNKNOW (-1) comes before APP (0), which comes before
     * CAMERA (1) and EDOG (2).
     */
    public static final int    UPDATE_TYPE_APP       = 0;
    public static final int    UPDATE_TYPE_CAMERA    = 1;
    public static final int    UPDATE_TYPE_EDOG      = 2;
    public static final int    UPDATE_TYPE_UNKNOW    = -1;

    public int                 id;
    /** 更新型号 */
    public String              model;
    /** 更新文件下载地址 */
    public String              downloadUrl;
    /** 辅升级包下载地址 */
    public String              downPartLoadUrl;
    /** 本地文件路径 */
    public String              localFilePath     = "";
    /** 辅升级包本地文件路径 */
    public String              localPartFilePath = "";
    /** 下载文件名称 */
    public String              fileName;
    /** 辅升级包文件名称 */
    public String              filePartName;
    /** 升级版本 */
    public String              version           = "";
    /** 辅升级包版本 */
    public String              partVersion       = "";
    /** 固件下载id */
    public String              blockId;
    /** 辅升级包下载id */
    public String              blockPartId;
    /** 固件已下载大小 */
    public String              blockDownSize;
    /** 辅升级包已下载大小 */
    public String              blockPartDownSize;
    /** 固件文件校验码 */
    public String              md5Code           = "";
    /** 辅升级包文件校验码 */
    public String              md5PartCode       = "";
    /** 是否下载完成 */
    public boolean             isDownload;
    /**
     * Counterpart of isDownload for the auxiliary package; isUdpateDowned trusts it only if
     * localPartFilePath also exists.
     */
    public boolean             isPartDownload;
    /** 固件文件大小 */
    public long                fileSize          = 0;
    public long                partFileSize      = 0;
    /** 升级包大小 */
    public long                descSize          = 0;
    public long                descPartSize      = 0;
    /** 升级时间 */
    public long                bigUpdateTime     = 0;
    /** 升级时间 */
    public long                smallUpdateTime   = 0;
    /** 升级类型：0-app，1-camera，2-edog，-1-unknown */
    public int                 updateType        = UPDATE_TYPE_UNKNOW;
    /** 升级描述 */
    public String              des;
    /**
     * Localized descriptions; updateToNewVersion copies every one of them along with des, so a new
     * language field must be added there and in toString too.
     */
    public String              desEn;
    public String              desFr;
    public String              desCn;
    public String              desCnt;
    public String              desIt;
    public String              desPt;
    public String              desEs;
    public String              desRu;
    public String              desDe;
    public String              desTh;
    public String              desTr;
    public String              desSe;
    public String              desPl;
    public String              desNl;
    public String              desNo;
    public String              desFi;
    public String              desCz;
    public String              desVn;
    public String              desJp;

    /** 当前下载进度 */
    public long                curDownloadSize;
    public long                curPartDownloadSize;
    /** 下载错误码 */
    public int                 downErrcode       = 0;
    public int                 partDownErrcode   = 0;
    /** 下载状态：1-downloading，2-stop，3-error，4-init，5-finish */
    public int                 downLoadStatus    = DOWN_INIT;
    /**
     * The auxiliary package keeps its own status, starting at DOWN_INIT just like the main one.
     */
    public int                 partDownLoadStatus= DOWN_INIT;
    /** 是否需要更新 */
    public boolean             isNeedUpdate      = false;
    /** 型号版本号 **/
    public String              modelVersion      = "";
    public int                 suggest;
    /** 扩展字段 **/
    public String              extend;
    public String              deviceName;
    public String              iccid;
    /**
     * sn, devid and uuid default to empty while iccid defaults to null; the version check sends
     * none of them while they stay at these defaults, because it skips empty values.
     */
    public String              sn                = "";
    public String              devid             = "";
    public String              uuid              = "";

    /**
     * Clears the main package's resume data (id and downloaded size become empty strings, not
     * null), deletes the local file if present, and zeroes the progress.
     */
    private void fileInvalidMain() {
        blockId = "";
        blockDownSize = "";
        File tempF = new File(localFilePath);
        if (tempF.exists()) {
            tempF.delete();
        }
        isDownload = false;
        curDownloadSize = 0;
    }

    private void fileInvalidPart() {
        blockPartId = "";
        blockPartDownSize = "";
        // A null part path skips the deletion, but the resume fields and progress are still reset.
        File tempF = (localPartFilePath != null) ? new File(localPartFilePath) : null;
        if (tempF != null && tempF.exists()) {
            tempF.delete();
        }
        isPartDownload = false;
        curPartDownloadSize = 0;
    }

    /** 使下载的文件无效, 把保存下载进度数据也清掉.type:1-主升级包，2-辅升级包，其他-主辅升级包 */
    public void fileInvalid(int type) {
        // Type 1 clears only the main package and 2 only the auxiliary one; any other value, such
        // as the 0 passed by isUdpateDowned, clears both.
        if (type == 1) {
            fileInvalidMain();
        } else if (type == 2) {
            fileInvalidPart();
        } else {
            fileInvalidMain();
            fileInvalidPart();
        }
    }

    /**
     * 文件是否已下载
     * 
     * @param type
     *            type:1-主程序升级包，2-辅助升级包，3-主程序和辅助升级包
     * @return 是否已下载
     */
    public boolean isUdpateDowned(int type) {
        // A package counts as downloaded only when its flag is set and its file exists; otherwise
        // the check has a side effect and wipes that package's file and progress before returning
        // false.
        if (type == 1) {
            if (isDownload && new File(localFilePath).exists()) {
                return true;
            }
            fileInvalidMain();
        } else if (type == 2) {
            if (isPartDownload && new File(localPartFilePath).exists()) {
                return true;
            }
            fileInvalidPart();
        } else if (type == 3) {
            // Both packages must pass; if either fails, both are wiped, so an intact main package
            // is also deleted when only the auxiliary file is missing.
            if (isDownload && new File(localFilePath).exists() && isPartDownload && new File(localPartFilePath).exists()) {
                return true;
            }
            fileInvalid(0);
        }
        // Types other than 1, 2 or 3 return false without touching any state.
        return false;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" + "id=" + id + ", model='" + model + '\'' + ", downloadUrl='" + downloadUrl + '\'' + ", downPartLoadUrl='" + downPartLoadUrl + '\'' + ", localFilePath='"
                + localFilePath + '\'' + ", localPartFilePath='" + localPartFilePath + '\'' + ", fileName='" + fileName + '\'' + ", filePartName='" + filePartName + '\'' + ", version='" + version
                + '\'' + ", partVersion='" + partVersion + '\'' + ", blockId='" + blockId + '\'' + ", blockPartId='" + blockPartId + '\'' + ", blockDownSize='" + blockDownSize + '\''
                + ", blockPartDownSize='" + blockPartDownSize + '\'' + ", md5Code='" + md5Code + '\'' + ", md5PartCode='" + md5PartCode + '\'' + ", isDownload=" + isDownload + ", isPartDownload="
                + isPartDownload + ", fileSize=" + fileSize + ", partFileSize=" + partFileSize + ", descSize=" + descSize + ", descPartSize=" + descPartSize + ", bigUpdateTime=" + bigUpdateTime
                + ", smallUpdateTime=" + smallUpdateTime + ", updateType=" + updateType + ", des='" + des + '\'' + ", desEn='" + desEn + '\'' + ", desFr='" + desFr + '\'' + ", desCn='" + desCn + '\''
                + ", desCnt='" + desCnt + '\'' + ", desIt='" + desIt + '\'' + ", desPt='" + desPt + '\'' + ", desEs='" + desEs + '\'' + ", desRu='" + desRu + '\'' + ", desDe='" + desDe + '\''
                + ", desTh='" + desTh + '\'' + ", desTr='" + desTr + '\'' + ", desSe='" + desSe + '\'' + ", desPl='" + desPl + '\'' + ", desNl='" + desNl + '\'' + ", desNo='" + desNo + '\''
                + ", desFi='" + desFi + '\'' + ", desCz='" + desCz + '\'' + ", desVn='" + desVn + '\'' + ", desJp='" + desJp + '\'' + ", curDownloadSize=" + curDownloadSize + ", curPartDownloadSize="
                + curPartDownloadSize + ", downErrcode=" + downErrcode + ", partDownErrcode=" + partDownErrcode + ", downLoadStatus=" + downLoadStatus + ", partDownLoadStatus=" + partDownLoadStatus
                + ", isNeedUpdate=" + isNeedUpdate + ", modelVersion='" + modelVersion + '\'' + ", suggest=" + suggest + ", extend='" + extend + '\'' + ", deviceName='" + deviceName + '\'' + ", iccid='"
                + iccid + '\'' + ", sn='" + sn + '\'' + ", devid='" + devid + '\'' + ", uuid='" + uuid + '\'' + '}';
    }

    /**
     * 更新到新的版本时更新该值。
     */
    public void updateToNewVersion(UpdateInfo newInfo) {
        // Drops the old main download, deleting its file and resume data, and then takes the new
        // version's main URL, file name, version, checksum, size and descriptions.
        // Auxiliary-package fields, fileSize and modelVersion keep their current values.
        File tempF = new File(localFilePath);
        if (tempF.exists()) {
            tempF.delete();
        }
        isDownload = false;
        downloadUrl = newInfo.downloadUrl;
        fileName = newInfo.fileName;
        version = newInfo.version;
        // The resume id and size are cleared because they describe the old file and must not be
        // used to continue the new download.
        blockId = "";
        blockDownSize = "";
        md5Code = newInfo.md5Code;

        des = newInfo.des;
        desEn = newInfo.desEn;
        desFr = newInfo.desFr;
        desCn = newInfo.desCn;
        desCnt = newInfo.desCnt;
        desIt = newInfo.desIt;
        desPt = newInfo.desPt;
        desEs = newInfo.desEs;
        desRu = newInfo.desRu;
        desDe = newInfo.desDe;
        desTh = newInfo.desTh;
        desTr = newInfo.desTr;
        desSe = newInfo.desSe;
        desPl = newInfo.desPl;
        desNl = newInfo.desNl;
        desNo = newInfo.desNo;
        desFi = newInfo.desFi;
        desCz = newInfo.desCz;
        desVn = newInfo.desVn;
        desJp = newInfo.desJp;

        curDownloadSize = 0;
        descSize = newInfo.descSize;
    }

    @Override
    public int compareTo(UpdateInfo another) {
        // Compares only updateType, so two items of the same type compare as equal (0) whatever
        // their model or version.
        if (this.updateType > another.updateType) {
            return 1;
        } else {
            return this.updateType < another.updateType ? -1 : 0;
        }
    }
}
