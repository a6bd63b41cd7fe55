package com.bririrex.app.sdk.bz.albummgr.mode;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.db.VAlbumDao;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影集：一台设备的文件集合，devName为设备的bssid。
 * <p>
 * Files are kept in per-device folders named after the trimmed bssid (StorageMgr.getTrunkPath),
 * so an album is found by that trimmed form. A device's album row is created the first time its
 * id is asked for. Files outside any device folder belong to the "other" album, whose id
 * getOtherId() returns and which has no row.
 */
public class VAlbum {
    private static final String TAG = "VAlbum";
    /** "其他"影集id；AUTOINCREMENT的id从1开始，0不会是某一行 */
    private static final int OTHER_ID = 0;

    public int    id;
    public String name;
    /** 设备bssid */
    public String devName;

    /** trimmed bssid -> album id, filled from the table on first use */
    private static Map<String, Integer> idsByFlag;
    private static VAlbumDao dao;
    private static Context   daoContext;

    public static int getOtherId() {
        return OTHER_ID;
    }

    /**
     * 设备影集id；没有影集时新建。dev为空或没有bssid时为“其他”
     */
    public static synchronized int getIdByDevice(Device dev) {
        if (dev == null || StringUtils.isEmpty(dev.bssid)) {
            return OTHER_ID;
        }
        String flag = FileUtils.forceTrimFileName(dev.bssid);
        Integer id = getIds().get(flag);
        if (id != null) {
            return id;
        }
        VAlbum album = new VAlbum();
        album.devName = dev.bssid;
        // Named as DeviceService names it when the ssid changes.
        album.name = StringUtils.isEmpty(dev.ssid) ? dev.bssid : VerConstant.getShowWifiName(dev.ssid, dev);
        return addAlbum(album, flag);
    }

    /**
     * 由文件路径（设备文件夹下的文件）得到影集id。文件夹属于已知设备而还没有影集时新建；
     * 属于未知设备时以文件夹名建影集；其他路径为“其他”
     */
    public static synchronized int getIdByPath(String path) {
        String flag = getFlagByPath(path);
        if (flag == null || StorageMgr.OTHER.equals(flag)) {
            return OTHER_ID;
        }
        Integer id = getIds().get(flag);
        if (id != null) {
            return id;
        }
        Device dev = AppLib.getInstance().devMgr == null ? null : AppLib.getInstance().devMgr.getDevByBssidFlag(flag);
        if (dev != null) {
            return getIdByDevice(dev);
        }
        VAlbum album = new VAlbum();
        album.devName = flag;
        album.name = flag;
        return addAlbum(album, flag);
    }

    /**
     * 是否有该设备（bssid）的影集
     */
    public static synchronized boolean isContain(String bssid) {
        if (StringUtils.isEmpty(bssid)) {
            return false;
        }
        return getIds().containsKey(FileUtils.forceTrimFileName(bssid));
    }

    /**
     * 是否有该id的影集；isExceptOther为true时“其他”影集不算
     */
    public static synchronized boolean isContain(int albumId, boolean isExceptOther) {
        if (albumId == OTHER_ID) {
            return !isExceptOther;
        }
        return getIds().containsValue(albumId);
    }

    /**
     * The trimmed bssid from a path like ".../image.beltetix.AABBCC/NAME.JPG"; the folder may also
     * be one level up (the video "cache/" folder). Null when no device folder is found.
     */
    private static String getFlagByPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        String[] prefixes = {getPrefix(StorageMgr.TRUNK_SON_IMAGE_NAME), getPrefix(StorageMgr.TRUNK_SON_VIDEO_NAME),
                getPrefix(StorageMgr.TRUNK_SON_TRACK_NAME)};
        File folder = new File(path.replace("file://", "")).getParentFile();
        for (int i = 0; i < 2 && folder != null; i++) {
            String name = folder.getName();
            for (String prefix : prefixes) {
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    return name.substring(prefix.length());
                }
            }
            folder = folder.getParentFile();
        }
        return null;
    }

    /** "image.beltetix.other/" gives "image.beltetix." */
    private static String getPrefix(String trunkSonName) {
        return trunkSonName.substring(0, trunkSonName.lastIndexOf(".") + 1);
    }

    /**
     * The cache belongs to the app context it was read through; a new context (a new app
     * instance) reads the table again.
     */
    private static VAlbumDao getDao() {
        Context context = AppLib.getInstance().appContext;
        if (dao == null || context != daoContext) {
            dao = new VAlbumDao(context);
            daoContext = context;
            idsByFlag = null;
        }
        return dao;
    }

    private static Map<String, Integer> getIds() {
        VAlbumDao albumDao = getDao();
        if (idsByFlag == null) {
            Map<String, Integer> ids = new HashMap<String, Integer>();
            List<VAlbum> albums = albumDao.queryAll();
            for (VAlbum album : albums) {
                if (album.devName != null) {
                    ids.put(FileUtils.forceTrimFileName(album.devName), album.id);
                }
            }
            idsByFlag = ids;
        }
        return idsByFlag;
    }

    private static int addAlbum(VAlbum album, String flag) {
        getDao().insert(album);
        getIds().put(flag, album.id);
        return album.id;
    }

    @Override
    public String toString() {
        return "VAlbum [id=" + id + ", name=" + name + ", devName=" + devName + "]";
    }
}
