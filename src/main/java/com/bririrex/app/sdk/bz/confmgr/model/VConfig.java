/*
 * Plain mutable holder for one vconfig row. VConfigDao.queryAll fills its fields and VConfigDao's
 * insert and update write them. The initialisers give the values an object has before any row is
 * read into it.
 */
package com.bririrex.app.sdk.bz.confmgr.model;

import com.bririrex.app.sdk.GlobalConfig;

public class VConfig {
    /**
     * -1 marks an object not read from a row; update selects its row by this id.
     */
    public int                  id                   = -1;
    public String               language             = null;
    public String               country              = null;
    /**
     * Copied from GlobalConfig.isAutoDownload when the object is built, so a later change to that
     * flag does not reach existing objects.
     */
    public boolean              isAutoDownFileOnWifi = GlobalConfig.isAutoDownload;
    public boolean              isAutoDownFileOnBgRun = false;
    public boolean              isShwoPlayerDial = true;
    public long                 appStorageSize       = 500;
    public String               appStoragePath       = null;
    public boolean              isDownFull1080p      = false;
    /**
     * An int rather than a boolean; -1 is the starting value, and it is stored as is.
     */
    public int                  isSupportNativePlay  = -1;
    public boolean              isSupportThumb      = false;
    public int                  appUseTimes             = 0;
    public int                  crashNum             = 0;
    public boolean              autoWifiCtrl = true;
    public boolean              allowCollectBainianData = true;
    public boolean              allowCollectDriveData = false;
    public boolean              isSaveFileToAlbum = false;

    @Override
    public String toString() {
        return "VConfig [id=" + id + ", language=" + language + ", country=" + country + ", isAutoDownFileOnWifi="
                + isAutoDownFileOnWifi + ", isAutoDownFileOnBgRun=" + isAutoDownFileOnBgRun + ", isShwoPlayerDial=" + isShwoPlayerDial + ", appStorageSize="
                + appStorageSize + ", appStoragePath=" + appStoragePath + ", isDownFull1080p=" + isDownFull1080p
                + ", isSupportNativePlay=" + isSupportNativePlay + ", isSupportThumb=" + isSupportThumb + ", appUseTimes=" + appUseTimes
                + ", crashNum=" + crashNum + ", autoWifiCtrl=" + autoWifiCtrl + "]";
    }
}
