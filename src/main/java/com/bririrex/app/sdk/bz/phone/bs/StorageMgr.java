/*
 * Builds and creates the app's folder layout and answers path and storage queries about it. Public
 * photo and video folders sit under the DCIM directory of the largest usable storage root, while
 * logs, thumbnails, caches and tracks sit in the app's private external folder. Each device gets
 * its own image, video and track sub-folders, named from a template whose "other" part is replaced
 * by the device's trimmed bssid or name. initDirectoryUrl assigns the static paths (imageDir,
 * videoDir, trackDir and the cache paths) and loads server settings from a local config file; init
 * then creates the folders and checks the storage threshold. The permission-request methods can
 * rebuild and recreate the public folders once storage access is granted, then trigger a
 * background rescan of local files.
 */
package com.bririrex.app.sdk.bz.phone.bs;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.db.VImageDao;
import com.bririrex.app.sdk.bz.albummgr.db.VVideoDao;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.cloud.CloudService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.model.ResStatis;
import com.bririrex.app.sdk.bz.phone.model.VSDCardInfo;
import com.bririrex.app.sdk.bz.report.service.TrafficService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.contast.UpdateContast;
import com.bririrex.app.sdk.player.VPlayerConfig;
import com.bririrex.app.sdk.sharedata.VSingleFile;
import com.bririrex.app.sdk.utils.AsyncUtils;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.beltetix.app.sdk.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class StorageMgr extends AbsMgr{
    private static final String TAG = "StoreMrg";
    /** 磁盘阀值管理 */
    private VSDCardInfo currCardInfo;
    /** -----------公有存储路径Ext---------共享，在系统重装后也保留**/
    /** 系统存储sd卡根路径 */
    public static String SDCARD_ROOT_PATH = Environment.getDataDirectory().getAbsolutePath();
    /** 项目存储根路径,例如/mnt/sdcard/beltetix/,对外开放 会根据内存是否存在内置sd卡 调整 */
    public static String TRUNK_PATH_ROOT = SDCARD_ROOT_PATH +"/"+ Environment.DIRECTORY_DCIM + "/beltetix/";
    /**
     * Like SDCARD_ROOT_PATH and TRUNK_PATH_ROOT above, this start value is overwritten by
     * initExtOtherDirUrl, which bases all three on getMaxAvailableRootPath. This one has no DCIM
     * segment, and the *DirOld paths are built from it.
     */
    public static String TRUNK_PATH_ROOT_OLD = SDCARD_ROOT_PATH + "/beltetix/";

    /**
     * Storage and media permissions requested by requestPermissionAndCreateDir. Only a full grant
     * creates the public folders.
     */
    public static String[] permissions = {Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO
            ,Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The same storage and media set plus both location permissions, requested by
     * requestAllPermissionAndCreateDir.
     */
    public static String[] allPermissions = {Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO
            ,Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};

    /** -----------私有存储Ext---------- 私有存储内容不共享，在重装后不保留**/
    public static String extPrivateRoot = Environment.getDataDirectory().getAbsolutePath() +"/Android/data/com.bririrex.vcameraclient/";
    /**
     * These initializers run once, when the class loads, using the start value of extPrivateRoot.
     * Reassigning extPrivateRoot later does not update them, so initExtPrivateDirUrl recomputes
     * each one from the new root.
     */
    public static String TRUNK_ANDROIDQ_PATH_ROOT = extPrivateRoot +"cacheRoot/";
    public static String CACHE_PATH_COVER = extPrivateRoot + "cover/";
    public static String CACHE_PATH_OWNER = extPrivateRoot + "owner/";
    public static String CACHE_PATH_LOG = extPrivateRoot + "log/";
    public static String CACHE_PATH_MUSIC = extPrivateRoot + "music/";
    public static String CACHE_PATH_WATER = extPrivateRoot + "waterdefault/";
    public static String CACHE_PATH_PB = extPrivateRoot + "pb/";
    public static String CACHE_PATH_TRACK = extPrivateRoot + "track/";
    public static String CACHE_PATH_THUMB = extPrivateRoot + "thumb/";
    public static String CACHE_PATH_TEMP = extPrivateRoot + "tmp/";
    public static String TRUNK_PATH_COLLECT = extPrivateRoot + "statistics/";
    public static String CACHE_PATH_TEMP_CAMERAS_LOG = CACHE_PATH_TEMP + "cameras_log/";
    /**
     * Starts out equal to the camera log folder. initExtPrivateDirUrl moves it to a package folder
     * under the public Downloads directory.
     */
    public static String CACHE_PATH_TEMP_CAMERAS_ZIP = CACHE_PATH_TEMP + "cameras_log/";
    public static String CACHE_PATH_TEMP_EQUIP_LOG = CACHE_PATH_TEMP + "equip_log/";
    public static String CACHE_PATH_TEMP_PLAYBACK = CACHE_PATH_TEMP + "pbproxycache/";
    /** -----------其他----------**/
    public static String TRUNK_SON_IMAGE_NAME = "image.beltetix."+StorageMgr.OTHER+"/";
    /**
     * Per-device sub-folder templates. "other" is the device slot, so getTrunkPathByName("ABC", 1)
     * turns "video.beltetix.other/" into "video.beltetix.ABC/". The "beltetix" part is replaced
     * once in initExtOtherDirUrl.
     */
    public static String TRUNK_SON_VIDEO_NAME = "video.beltetix."+StorageMgr.OTHER+"/";
    public static String TRUNK_SON_TRACK_NAME = "track.beltetix."+StorageMgr.OTHER+"/";//轨迹
    public static String CACHE_TEMP_CACHE = CACHE_PATH_TEMP + "cache/";
    public static String CACHE_TEMP_COMPRESS = CACHE_PATH_TEMP + "compress/";
    public static String CACHE_TEMP_TRACK = CACHE_PATH_TEMP + "track/";
    public static String CACHE_TEMP_CAR_BRAND = CACHE_PATH_TEMP + "carbrand/";
    public static String CACHE_PATH_TEMPLATE = CACHE_PATH_TEMP + "template/";
    public static String CACHE_PATH_SPORT = CACHE_PATH_TEMP + "sport/";
    //图像、视频、轨迹的存储路径,在initDirectoryUrl中初始化
    private static String imageDir;
    /**
     * The *Old paths point at the same layout directly under the root, without DCIM. Only the
     * getters expose them; no folders are created for them here.
     */
    private static String imageDirOld;
    private static String videoDir;
    private static String videoDirOld;
    private static String trackDir;
    private static String trackDirOld;
    /**
     * Set in initExtPrivateDirUrl as trackDir + "sport/". createExtOtherDir gives it a .nomedia
     * marker.
     */
    private static String trackSportDir;

    // ---------------
    private static final String NAME_COMPRESS = "compress/";
    private static final String NAME_CAR_BRAND = "carbrand/";
    private static final String NAME_TRACK = "track/";
    /**
     * Appended to a device's video folder to form its hidden thumbnail cache folder (type 3 in
     * getTrunkPathByName).
     */
    private static final String NAME_CACHE = "cache/";
    private static final String NAME_OTHER = "other/";
    /**
     * A file with this name stops the Android media scanner from listing the folder's contents in
     * the gallery. The album listings also skip it by name.
     */
    public static final String SHUN_ALBUM_TAG = ".nomedia";
    /** -----------其他---------**/
    public static final String OTHER = "other";
    /**
     * cacheVideoFolder replaces this value with CACHE_TEMP_CACHE + "video/", with a trailing
     * slash.
     */
    public static String CACHE_VIDEO_FILE = CACHE_TEMP_CACHE + "video";

    public String orderId = null;
    public String payMoney = null;
    /**
     * Shared by both permission-request methods. The first full grant in either one stops later
     * grants from rebuilding and rescanning the public folders.
     */
    private boolean alreadyCreateDir = false;

    private final PhoneMgr phoneMgr;
    private final Context context;
    private showPermissionDialogListener showPermissionDialogListener;


    /**
     * Only stores its collaborators. No path or folder work happens until initDirectoryUrl and
     * init are called.
     */
    public StorageMgr(PhoneMgr phoneMgr, Context context) {
        this.phoneMgr = phoneMgr;
        this.context = context;
    }

    /**
     * Decodes the bundled PNG asset and re-encodes it as a JPEG in the image root. The returned
     * path is built before any I/O and is returned whatever the outcome; only the log line shows
     * whether compress succeeded. The device argument does not affect the path.
     */
    public static String copyDefaultCoverToDeviceFolder(Device device){
        String localFile = imageDir + "default_share_camear_icon.jpg";
        VLog.v(TAG,"before localFile:"+localFile);
        FileOutputStream fos = null;
        Bitmap bmp = null;
        try {
            AssetManager assets = AppLib.getInstance().appContext.getAssets();
            InputStream inputStream = assets.open("default_share_camear_icon.png");
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            bmp = BitmapFactory.decodeStream(bis);
            bis.close();
            fos = new FileOutputStream(localFile);
        } catch (FileNotFoundException e) {
            VLog.e(TAG,e);
        } catch (IOException e) {
            VLog.e(TAG,e);
        }
        // Compression runs only if the output stream was opened. Quality 50 keeps the copied cover
        // small.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if(fos!=null){
            boolean flag = bmp.compress(compressFormat,50, fos);
            VLog.d("","localFile:"+localFile+" flag:"+flag);
            try {
                fos.close();
            } catch (IOException e) {
                VLog.e(TAG,e);
            }
        }
        return localFile;
    }

    /**
     * Creates every folder from the paths set by initDirectoryUrl, then builds the card-info
     * object that the threshold checks use. If storage is already at the configured appStorageSize
     * threshold, the temporary cache is emptied at once.
     */
    @Override
    public void init() {
        //初始化公有和私有的相关存储路径
        initDirectoryStructure();
        currCardInfo = new VSDCardInfo();
        if (currCardInfo.isArriveDoorsill(phoneMgr.config.appStorageSize)) {
            clearCache();
        }
    }

    /**
     * Public folders come first, then private ones. The .nomedia markers are added after that,
     * because they need their folders to exist. The video playback cache is reset last.
     */
    private void initDirectoryStructure() {
        createExtOtherDir();
        createExtPrivateDir();

        // Marks private cache folders so thumbnails, covers and similar files stay out of the
        // gallery.
        createNomedia();
        cacheVideoFolder();
    }

    /**
     * Creates the public DCIM tree (root, image, video, track and sport folders) and the "other"
     * device folders used when no device is known. These paths hold what initExtOtherDirUrl and
     * initExtPrivateDirUrl last assigned.
     */
    private void createExtOtherDir(){
        VLog.d(TAG, "创建公有存储下的其他目录（beltetix 目录）");
        FileUtils.createIfNoExists(TRUNK_PATH_ROOT);
        FileUtils.createIfNoExists(imageDir);
        FileUtils.createIfNoExists(videoDir);
        FileUtils.createIfNoExists(trackDir);
        FileUtils.createIfNoExists(trackSportDir);
        // Only the sport track folder is hidden here. The image and video folders stay visible to
        // the gallery.
        createNewFileWithNoMedia(trackSportDir);
        createTrunkPathByName(OTHER);
    }

    /**创建私有存储下的目录*/
    private void createExtPrivateDir(){
        // The logger is pointed at the new log folder before the folder itself is created.
        VLog.udateStoragePath(CACHE_PATH_LOG);
        FileUtils.createIfNoExists(extPrivateRoot);
        FileUtils.createIfNoExists(CACHE_PATH_COVER);
        FileUtils.createIfNoExists(CACHE_PATH_OWNER);
        FileUtils.createIfNoExists(CACHE_PATH_LOG);
        FileUtils.createIfNoExists(CACHE_PATH_MUSIC);
        FileUtils.createIfNoExists(CACHE_PATH_WATER);
        FileUtils.createIfNoExists(CACHE_PATH_TEMPLATE);
        FileUtils.createIfNoExists(CACHE_PATH_PB);

        FileUtils.createIfNoExists(CACHE_PATH_TEMP);
        FileUtils.createIfNoExists(CACHE_PATH_THUMB);
        FileUtils.createIfNoExists(CACHE_PATH_TRACK);
        FileUtils.createIfNoExists(CACHE_PATH_SPORT);

        FileUtils.createIfNoExists(CACHE_TEMP_CACHE);
        FileUtils.createIfNoExists(CACHE_TEMP_COMPRESS);
        FileUtils.createIfNoExists(CACHE_TEMP_TRACK);
        FileUtils.createIfNoExists(CACHE_TEMP_CAR_BRAND);
    }

    /**
     * Every path in the call gets a marker; the result is true if any marker was created. A .nomedia directory
     * is deleted first. File.delete only removes it when it is empty; otherwise createNewFile
     * returns false.
     */
    private boolean createNewFileWithNoMedia(String  ... paths){
        boolean created = false;
        // The try covers the whole loop, so an exception on one path skips every path after it.
        // The method then returns what was created up to that point.
        try {
            for(String filePath : paths){
                File file = new File(filePath,SHUN_ALBUM_TAG);
                if (!file.exists()){
                    created |= new File(filePath,SHUN_ALBUM_TAG).createNewFile();
                } else if (file.isDirectory()){
                    //删除以前创建的文件夹
                    file.delete();
                    created |= new File(filePath,SHUN_ALBUM_TAG).createNewFile();
                }
            }
        }catch (Exception e){
            VLog.e(TAG,e);
        }
        return created;
    }

    private void createNomedia(){
        // Each listed folder gets its own marker, since a .nomedia file applies only to the folder
        // it sits in.
        createNewFileWithNoMedia(CACHE_PATH_THUMB,CACHE_PATH_PB,CACHE_PATH_COVER,CACHE_PATH_OWNER
                ,CACHE_PATH_TRACK,CACHE_PATH_MUSIC,CACHE_PATH_WATER,CACHE_PATH_TEMPLATE,CACHE_PATH_SPORT,CACHE_TEMP_COMPRESS,CACHE_TEMP_CAR_BRAND);
    }
    /**
     * 创建设备的Trunk
     */
    public static void createTrunkPathByDevice(Device device) {
        // A null device maps to the shared "other" folders. Otherwise the bssid is trimmed into a
        // file-name-safe form, so the same device always maps to the same folders.
        if (device == null) {
            createTrunkPathByName(OTHER);
        } else {
            createTrunkPathByName(FileUtils.forceTrimFileName(device.bssid));
        }
    }

    /**
     * For name "ABC" this creates imageDir + "image.beltetix.ABC/", videoDir +
     * "video.beltetix.ABC/", trackDir + "track.beltetix.ABC/", a hidden "cache/" folder inside the
     * video folder, and a hidden CACHE_PATH_THUMB + "ABC/". A null name creates nothing.
     */
    public static void createTrunkPathByName(String name) {
        if (name == null)
            return;
        try {
            // 相册目录，拍照内容保存的目录
            FileUtils.createIfNoExists(imageDir + TRUNK_SON_IMAGE_NAME.replace(OTHER, name));
            // 事件目录,视频内容保存的目录
            FileUtils.createIfNoExists(videoDir + TRUNK_SON_VIDEO_NAME.replace(OTHER, name));
            // 轨迹目录,轨迹内容保存的目录
            FileUtils.createIfNoExists(trackDir + TRUNK_SON_TRACK_NAME.replace(OTHER, name));
            // 视频目录下cache目录，用于存放视频缩略图等内容
            String cacheTempName = videoDir + TRUNK_SON_VIDEO_NAME.replace(OTHER, name) + NAME_CACHE;
            // The cache folder must exist before its .nomedia marker can be created inside it.
            FileUtils.createIfNoExists(cacheTempName);
            File cacheFile = new File(cacheTempName + SHUN_ALBUM_TAG);
            if (!cacheFile.exists()){ //如果文件名存在且为普通文件，则不处理
                new File(cacheTempName, SHUN_ALBUM_TAG).createNewFile();
            }else if (cacheFile.isDirectory()){ //如果为目录则删除该目录，重新创建文件
                cacheFile.delete();
                new File(cacheTempName, SHUN_ALBUM_TAG).createNewFile();
            }
            // 缩略图 /Thumb/XXX/,缩略图保存的目录，
            FileUtils.createIfNoExists(CACHE_PATH_THUMB+name+"/");
            File thumbFile = new File(CACHE_PATH_THUMB+name+"/" + SHUN_ALBUM_TAG);
            if (!thumbFile.exists()){ //如果文件名存在且为普通文件，则不处理
                new File(CACHE_PATH_THUMB+name+"/", SHUN_ALBUM_TAG).createNewFile();
            }else if (thumbFile.isDirectory()){ //如果为目录则删除该目录，重新创建文件
                thumbFile.delete();
                new File(CACHE_PATH_THUMB+name+"/", SHUN_ALBUM_TAG).createNewFile();
            }
        } catch (Exception e) {
            // Any failure ends the rest of the set-up silently, logged only at verbose level.
            // Folders created before the failure remain.
            VLog.v(TAG,"createTrunkPathByName error:"+e);
        }
    }

    /**
     * 返回byte的数据大小对应的文本 kb:1024B m:1024kb gb:1024m t:1024gb
     */
    public static String formatSize(long size) {
        // unit counts how many times 1024 fits: 1 for KB, 2 for M, 3 for GB, 4 for T. For
        // 5,000,000 bytes, kb starts at 4882; one division gives 4 and unit 2, so the result is
        // 5000000/1048576 formatted as "4.77M". The test is strictly greater than 1024, so exactly
        // 1,048,576 bytes stays at unit 1 and shows "1024.00KB".
        long kb = size / 1024, unit = 1;

        while (kb > 1024) {
            ++unit;
            kb /= 1024;

            // Capping unit at 4 keeps anything larger than terabytes in T rather than running past
            // the switch cases.
            if (unit >= 4)
                break;
        }

        // unit is always between 1 and 4 when the switch runs, so one case always replaces this
        // default. Sizes under 1 KB still format in KB, for example 512 gives "0.50KB".
        String reVal = "0.00";
        DecimalFormat formater = new DecimalFormat("0.00");

        switch ((int) unit) {
        case 4:// T
            reVal = formater.format(size / 1099511627776f) + "T";
            break;
        case 3:// G
            reVal = formater.format(size / 1073741824f) + "GB";
            break;
        case 2:// M
            reVal = formater.format(size / 1048576f) + "M";
            break;
        case 1:// KB
            reVal = formater.format(size / 1024f) + "KB";
            break;
        }

        return reVal;
    }


    /**
     * 获取客户端下的相册文件夹名
     */
    public static HashSet<String> getAlbumFolderNames() {
        // Only folder names are examined, not their contents, so an empty device folder still
        // reports its device name.
        HashSet<String> eventFolderNames = new HashSet<String>();
        // 1.视频文件夹检索
        File videoRootDir = new File(videoDir);
        // listFiles gives null when the video root is missing or unreadable. In that case the
        // video scan is skipped and only image folders count.
        File[] videoTmp = videoRootDir.listFiles();
        if (videoTmp != null) {
            // The prefix is the template up to its last dot, e.g. "video.beltetix." from
            // "video.beltetix.other/". The device name is whatever follows the last dot of the folder
            // name, so "video.beltetix.ABC" adds "ABC". The HashSet merges names found in both video
            // and image folders.
            String videoPrefix = TRUNK_SON_VIDEO_NAME.substring(0,
                    TRUNK_SON_VIDEO_NAME.lastIndexOf(".") + 1);
            String name = null;
            for (File temp : videoTmp) {
                name = temp.getName();
                if (name.length() <= videoPrefix.length())
                    continue;
                if (!name.startsWith(videoPrefix))
                    continue;
                int beginIndex = name.lastIndexOf(".") + 1;
                eventFolderNames.add(name.substring(beginIndex));
            }
        }
        // 2.照片文件夹检索
        File imageRootDir = new File(imageDir);
        File[] imageTmp = imageRootDir.listFiles();
        if (imageTmp != null) {
            String imgPrefix = TRUNK_SON_IMAGE_NAME.substring(0,
                    TRUNK_SON_IMAGE_NAME.lastIndexOf(".") + 1);
            String name = null;
            for (File temp : imageTmp) {
                name = temp.getName();
                if (name.length() <= imgPrefix.length())
                    continue;
                if (!name.startsWith(imgPrefix))
                    continue;
                int beginIndex = name.lastIndexOf(".") + 1;
                eventFolderNames.add(name.substring(beginIndex));
            }
        }

        return eventFolderNames;
    }

    /**
     * 获取客户端下的所有视频的文件名
     */
    public static List<File> getAllVideos() {
        // Collects top-level files from every device video folder. The hidden "cache/" sub-folder
        // is excluded because only entries with isFile are kept, and FileOptUtils.isBackupFile
        // filters out backup files.
        List<File> al = new ArrayList<File>();
        // 1.视频文件文件夹检索
        File videoRootDir = new File(videoDir);
        File[] videoTmp = videoRootDir.listFiles();
        if (videoTmp == null) {
            return al;
        }
        String videoPrefix = null;
        videoPrefix = TRUNK_SON_VIDEO_NAME.substring(0, TRUNK_SON_VIDEO_NAME.lastIndexOf(".") + 1);
        String name = null;
        for (File temp : videoTmp) {
            name = temp.getName();
            // A name no longer than the prefix, such as the bare prefix itself, carries no device
            // part and is skipped.
            if (name.length() <= videoPrefix.length())
                continue;
            if (!name.startsWith(videoPrefix))
                continue;
            File[] subVideos = temp.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !(filename.equals(SHUN_ALBUM_TAG));
                }
            });
            // listFiles gives null for non-directories, so a plain file whose name starts with the
            // prefix is ignored here.
            if (subVideos == null)
                continue;
            for (File subVideo : subVideos) {
                if (subVideo.isFile() && !FileOptUtils.isBackupFile(subVideo.getName())) {
                    al.add(subVideo);
                }
            }
        }
        return al;
    }

    /**
     * 获取客户端下的所有图像的文件名
     */
    public static List<File> getAllImages() {
        // Same walk as getAllVideos over the image root, except that no backup-file filter is
        // applied.
        List<File> al = new ArrayList<File>();
        // 1.图像文件文件夹检索
        File imageRootDir = new File(imageDir);
        File[] imageTmp = imageRootDir.listFiles();
        if (imageTmp == null) {
            return al;
        }
        String imgPrefix = null;
        imgPrefix = TRUNK_SON_IMAGE_NAME.substring(0, TRUNK_SON_IMAGE_NAME.lastIndexOf(".") + 1);
        String name = null;
        for (File temp : imageTmp) {
            name = temp.getName();
            if (name.length() <= imgPrefix.length())
                continue;
            if (!name.startsWith(imgPrefix))
                continue;
            File[] subImages = temp.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !(filename.equals(SHUN_ALBUM_TAG) || filename.equals(SHUN_ALBUM_TAG));
                }
            });
            if (subImages == null)
                continue;
            for (File subImage : subImages) {
                if (subImage.isFile()) {
                    al.add(subImage);
                }
            }
        }
        return al;
    }

    /**
     * 获取缓存目录
     * @param type 0缩略图缓存
     */
    public static String getCachePath(Device device,int type){
        // Only type 0 (thumbnails) is supported; any other type gives null. Unlike
        // createTrunkPathByName, this only builds the path and does not create the folder.
        if(type==0){
            if(device!=null){
                return CACHE_PATH_THUMB+FileUtils.forceTrimFileName(device.bssid)+"/";
            }
            return CACHE_PATH_THUMB+OTHER+"/";
        }
        return null;
    }

    /**
     * 获取公有图image目录路径
     */
    public static String getExtImageDir() {
        // imageDir and the other folder getters below return null until initExtOtherDirUrl has
        // run; the track folders need initExtPrivateDirUrl.
        return imageDir;
    }
    /**
     * 获取公有旧图image目录路径
     */
    public static String getExtImageDirOld() {
        return imageDirOld;
    }

    /**
     * 获取私有目录ROOT路径
     */
    public static String getExtPrivateRootDir() {
        return extPrivateRoot;
    }

    /**
     * 获取轨迹track目录路径
     */
    public static String getExtTrackDir() {
        return trackDir;
    }
    /**
     * 获取旧轨迹track目录路径
     */
    public static String getExtTrackDirOld() {
        // Assigned in initExtPrivateDirUrl from TRUNK_PATH_ROOT_OLD, so it depends on
        // initExtOtherDirUrl having set that root first.
        return trackDirOld;
    }
    /**
     * 获取轨迹track_sport目录路径
     */
    public static String getExtTrackSportDir() {
        return trackSportDir;
    }

    /**
     * 获取公有视频video目录路径
     */
    public static String getExtVideoDir() {
        return videoDir;
    }

    /**
     * 获取公有旧视频video目录路径
     */
    public static String getExtVideoDirOld() {
        return videoDirOld;
    }

    /**
     * 根据图像的文件夹名称获取附属视频文件夹名称
     */
    public static String getImageAttachVideoFolderPath(String imageFolder) {
        // Works on a folder name such as "image.beltetix.ABC/", not on a full path.
        String imgPrefix = null;
        imgPrefix = TRUNK_SON_IMAGE_NAME.substring(0, TRUNK_SON_IMAGE_NAME.lastIndexOf(".") + 1);
        if (!imageFolder.startsWith(imgPrefix)
                || imageFolder.length() <= imgPrefix.length())
            return null;
        // Maps an image folder to its twin video folder: "image.beltetix.ABC/" gives
        // "video.beltetix.ABC/". The name must start with the image prefix and be longer than the
        // prefix; otherwise null is returned.
        String name = imageFolder.substring(TRUNK_SON_IMAGE_NAME.lastIndexOf(".") + 1);
        return TRUNK_SON_VIDEO_NAME.replace(OTHER, name);
    }
    /**
     * 用户创建文件夹获取最大可用的根路径，如果sd卡不在直接使用内部存储
     */
    public static String getMaxAvailableRootPath() {
        // Uses the primary external storage when CommonUtil reports it available; otherwise it
        // falls back to the internal data directory.
        if (!CommonUtil.sdCardIsAvailable()) {
            return Environment.getDataDirectory().getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取客户端下事件缩略图的文件名
     *
     * @param gpsType
     *            true运动轨迹缩略图，false普通缩略图
     */
    public static List<File> getThumbFiles(boolean gpsType) {
        // gpsType selects files whose names start with "MotionTrack_" when true, and all other
        // thumbnails when false. Both come from the per-device folders under CACHE_PATH_THUMB.
        List<File> tFiles = new ArrayList<File>();
        // 1.缩略图文件夹检索
        File thumbFolders = new File(CACHE_PATH_THUMB);
        File[] thumbs = thumbFolders.listFiles();
        if (thumbs == null || thumbs.length == 0) {
            return tFiles;
        }
        for (File temp : thumbs) {
            // Loose "_thumb.JPG" files directly in the thumb root are deleted as a side effect of
            // listing, so calling this also cleans that root.
            if (temp.isFile() && temp.getName().endsWith("_thumb.JPG")) {
                // 删除根路径下旧缩略图文件
                temp.delete();
                continue;
            }
            // Plain files at the root give null here and are skipped, as are empty folders.
            File[] subThumbs = temp.listFiles();
            if (subThumbs == null || subThumbs.length == 0) {
                continue;
            }
            for (File temp1 : subThumbs) {
                if (!temp1.isFile() || temp1.getName().contains(".nomedia"))
                    continue;
                // Comparing the boolean to the prefix test selects one group for each flag value.
                // A file named "MotionTrack_1.jpg" is returned only for true, and "a.jpg" only for
                // false.
                if (gpsType == temp1.getName().startsWith("MotionTrack_")) {
                    tFiles.add(temp1);
                }
            }
        }
        return tFiles;
    }

    /**
     *
     * 根据视频文件名返回缩略路径
     *
     * @param name 文件名  用户拍摄  beltetix.2100006-sw16/20200825_175451_R.MP4
     */
    public static String getThumbPathByFileLocalUrl(String name) {
        // A null name falls back to the shared "other" thumb folder.
        if(name==null){
            return CACHE_PATH_THUMB+OTHER+"/";
        }
        // At least three "/"-separated segments are needed, and the parent folder name must hold a
        // dot; otherwise the "other" thumb folder is used. Example:
        // "/x/video.beltetix.ABC/20200825_175451_R.MP4" yields CACHE_PATH_THUMB + "ABC/".
        String[] tmp = name.split("/");
        if(tmp.length>2 && tmp[tmp.length-2].contains(".")){
            //拿到存储文件夹名数组tmp[tmp.length-2] 按.截取拿到名字,最后头尾补全然后返回
            return CACHE_PATH_THUMB+tmp[tmp.length-2].substring(tmp[tmp.length-2].lastIndexOf(".")+1)+"/";
        }
        return CACHE_PATH_THUMB+OTHER+"/";
    }

    /**
     * 根据GPS轨迹数据路径返回缩略路径
     */
    public static String getThumbPathByGpsDataPath(String path) {
        // Same rule as getThumbPathByFileLocalUrl, applied to GPS data paths: the parent folder's
        // text after its last dot names the thumb sub-folder.
        if(path==null){
            return CACHE_PATH_THUMB+OTHER+"/";
        }
        String[] tmp = path.split("/");
        if(tmp.length>2 && tmp[tmp.length-2].contains(".")){
            return CACHE_PATH_THUMB+tmp[tmp.length-2].substring(tmp[tmp.length-2].lastIndexOf(".")+1)+"/";
        }
        return CACHE_PATH_THUMB+OTHER+"/";
    }

    /**
     * 返回事件中缩略图存储路径
     *
     * @param videoPath 文件名  用户拍摄  beltetix.2100006-sw16/20200825_175451_R.MP4
     */
    public static String getThumbVideoPathByFileLocalUrl(String videoPath) {
       // Swaps the file name for the hidden cache folder beside it: "/x/video.beltetix.ABC/a.MP4"
       // gives "/x/video.beltetix.ABC/cache/". videoPath must be non-null and contain a "/".
       return videoPath.substring(0,videoPath.lastIndexOf("/"))+"/"+NAME_CACHE;
    }

    /**
     * 获取客户端缩略图的文件路径名称
     */
    public static List<String> getThumbVideoPaths() {
        // Returns bare file names, not full paths, from every device video folder's "cache/"
        // sub-folder. Names from different devices can therefore repeat in the list.
        List<String> thumbVideoPaths = new ArrayList<String>();
        File videoRootDir = new File(videoDir);
        File[] videoTmp = videoRootDir.listFiles();
        if (videoTmp != null) {
            String videoPrefix = TRUNK_SON_VIDEO_NAME.substring(0,
                    TRUNK_SON_VIDEO_NAME.lastIndexOf(".") + 1);
            for (File temp : videoTmp) {
                if (temp.getName().length() <= videoPrefix.length())
                    continue;
                if (!temp.getName().startsWith(videoPrefix))
                    continue;
                // The listing switches from the device folder to its cache sub-folder. list gives
                // null if that sub-folder is missing, and the null check then skips the device.
                temp = new File(temp.getAbsolutePath() + "/" + NAME_CACHE);
                String[] tempArray = temp.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.equals(SHUN_ALBUM_TAG))
                            return false;
                        return true;
                    }
                });
                if (tempArray != null) {
                    for (String tempStr : tempArray) {
                        thumbVideoPaths.add(tempStr);
                    }
                }
            }
        }
        return thumbVideoPaths;
    }

    /**
     * 获取总的外部存储大小(手机存储大小)
     *
     * @return 容量字符串
     */
    public static String getTotalExternalMemory() {
        // When external storage is unavailable, the size is -1 and that value goes straight into
        // formatSize.
        return formatSize(getTotalExternalMemorySize());
    }

    /**
     * @return the unit of the size are byte
     */
    public static long getTotalExternalMemorySize() {
        // Total capacity is block count times block size, not free space, despite the local
        // variable's name. It returns -1 when external storage is unavailable.
        if (CommonUtil.isExternalStorageAvailable()) {
            File pathContent = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(pathContent.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getBlockCount();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * 获取总内存大小
     * 
     * @return 容量字符串
     */
    public static String getTotalMemory() {
        // A failed read gives 0, which formatSize turns into "0.00KB".
        return formatSize(getTotalMemorySize());
    }

    /**
     * @return the unit of the size are byte
     */
    public static long getTotalMemorySize() {
        // Only the first line of /proc/meminfo is read. A line like "MemTotal:  3844564 kB" keeps
        // its digits, 3844564, which are multiplied by 1024 to give bytes.
        int result = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 2048);
            String line = br.readLine();
            if (line == null) {
                line = "";
            }
            // If the line lacks "MemTotal:" (including an empty file), indexOf gives -1 and
            // substring throws. The catch then returns 0.
            int begin = line.indexOf("MemTotal:");
            line = line.substring(begin);
            br.close();
            // A kB value too large for an int makes parseInt throw, which also ends in 0.
            result = Integer.parseInt(line.replaceAll("\\D+", ""));
        } catch (Exception e) {
            VLog.e(TAG, e);
            return 0L;
        }
        return result * 1024L;
    }

    /**
     * A null device uses the "other" folders. Otherwise the trimmed bssid names them, matching the
     * folders made by createTrunkPathByDevice.
     */
    public static String getTrunkPath(Device device, int type) {
        if (device == null){
            return getTrunkPathByName(OTHER, type);
        }else {
            return getTrunkPathByName(FileUtils.forceTrimFileName(device.bssid), type);
        }
    }

    /**
     * Always type 0, the device's image folder.
     */
    public static String getTrunkPathByBssid(String bssid) {
        return getTrunkPathByName(FileUtils.forceTrimFileName(bssid), 0);
    }

    /**
     * 0:照片 1视频 2轨迹 3 视频缩略图文件夹
     */
    public static String getTrunkPathByName(String name, int type) {
        // For name "ABC": type 0 gives imageDir + "image.beltetix.ABC/", type 2 gives trackDir +
        // "track.beltetix.ABC/", and type 3 gives the video folder plus "cache/". Any other type
        // gives null. A null name falls back to "other".
        if (name == null)
            name = OTHER;
        String reVal = null;
        if (type == 0) {//相册目录(图像)
            reVal = imageDir + TRUNK_SON_IMAGE_NAME.replace(OTHER, name);
        } else if (type == 1) {//事件目录，存放视频记录和相册
            reVal = videoDir + TRUNK_SON_VIDEO_NAME.replace(OTHER, name);
        } else if (type == 2) {//轨迹目录
            reVal = trackDir + TRUNK_SON_TRACK_NAME.replace(OTHER, name);
        } else if (type == 3) {//视频缩略图文件夹
            reVal = videoDir + TRUNK_SON_VIDEO_NAME.replace(OTHER, name) + NAME_CACHE;
        }
        return reVal;
    }

    /**
     * A null or empty ssid falls back to "other", unlike getTrunkPathByBssid, which trims whatever
     * it is given.
     */
    public static String getTrunkPathBySsid(String ssid, int type) {
        if(StringUtils.isEmpty(ssid)){
            return getTrunkPathByName(OTHER, type);
        }else {
            return getTrunkPathByName(FileUtils.forceTrimFileName(ssid), type);
        }
    }

    /**
     * 初始化公有目录路径
     */
    private void initExtOtherDirUrl() {
        //获取当前应用能使用的最大存储权限目录
        String rootPath = getMaxAvailableRootPath();
        // For package "com.a.foo", trunkExtPath is "/Android/data/com.a.foo". The text from its
        // last dot is ".foo", so the public folder becomes "/foo". This also sets the public image
        // and video folders; track folders are set in initExtPrivateDirUrl.
        String trunkExtPath = "/Android/data/" + context.getPackageName();
        int trunkPathLength = trunkExtPath.lastIndexOf(".");
        String trunkName = trunkExtPath.substring(trunkPathLength);
        String trunkOtherPath = "/" + trunkName.substring(1);
        if (trunkName.equals(".vcameraclient")) {
            trunkOtherPath = "/beltetix";
        }
        // The "beltetix" part of each sub-folder template becomes the last segment of the package
        // name, except that a package ending in ".vcameraclient" keeps "beltetix". For a package
        // "com.a.foo" the image template becomes "image.foo.other/". A repeated call finds no
        // "beltetix" left to replace, so the templates stay as the first call set them.
        TRUNK_SON_IMAGE_NAME = TRUNK_SON_IMAGE_NAME.replace("beltetix", trunkOtherPath.substring(1));
        TRUNK_SON_VIDEO_NAME = TRUNK_SON_VIDEO_NAME.replace("beltetix", trunkOtherPath.substring(1));
        TRUNK_SON_TRACK_NAME = TRUNK_SON_TRACK_NAME.replace("beltetix", trunkOtherPath.substring(1));
        // Example: with root "/storage/emulated/0" and folder "/foo", the root becomes
        // "/storage/emulated/0/DCIM/foo/". The old root drops the DCIM segment.
        TRUNK_PATH_ROOT = rootPath +"/"+ Environment.DIRECTORY_DCIM +  trunkOtherPath + "/";
        TRUNK_PATH_ROOT_OLD = rootPath +  trunkOtherPath + "/";
        SDCARD_ROOT_PATH = rootPath;
        imageDir = TRUNK_PATH_ROOT + "image/";
        imageDirOld = TRUNK_PATH_ROOT_OLD + "image/";
        videoDir = TRUNK_PATH_ROOT + "video/";
        videoDirOld = TRUNK_PATH_ROOT_OLD + "video/";
    }

    private void initExtPrivateDirUrl(){
        // getExternalFilesDir(null) names the app's "files" folder, so its parent is the app's own
        // external folder. If it is null, the previous extPrivateRoot is kept and every path below
        // is rebuilt from that.
        File privateExtFile = context.getExternalFilesDir(null);
        if(privateExtFile!=null){
            extPrivateRoot = privateExtFile.getParent()+"/";
        }
        CACHE_PATH_COVER = extPrivateRoot + "cover/";
        CACHE_PATH_OWNER = extPrivateRoot + "owner/";
        CACHE_PATH_LOG = extPrivateRoot + "log/";
        CACHE_PATH_MUSIC = extPrivateRoot + "music/";
        CACHE_PATH_WATER = extPrivateRoot + "waterdefault/";
        CACHE_PATH_PB = extPrivateRoot + "pb/";
        CACHE_PATH_THUMB = extPrivateRoot + "thumb/";
        CACHE_PATH_TRACK = extPrivateRoot + "track/";
        TRUNK_PATH_COLLECT = extPrivateRoot + "statistics/";
        TRUNK_ANDROIDQ_PATH_ROOT = extPrivateRoot+"cacheRoot/";
        // Tracks are stored under the private cacheRoot folder, while images and videos stay in
        // public DCIM.
        trackDir = TRUNK_ANDROIDQ_PATH_ROOT + "track/";
        trackDirOld = TRUNK_PATH_ROOT_OLD + "track/";
        trackSportDir = trackDir + "sport/";

        CACHE_PATH_TEMP = extPrivateRoot + "tmp/";
        CACHE_PATH_TEMP_CAMERAS_LOG = CACHE_PATH_TEMP + "cameras_log/";
        // The only path built here that lives outside extPrivateRoot: a package-named folder
        // inside the public Downloads directory.
        CACHE_PATH_TEMP_CAMERAS_ZIP = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +"/"+ context.getPackageName() + "/camera_log/";
        CACHE_PATH_TEMP_EQUIP_LOG = CACHE_PATH_TEMP + "equip_log/";
        CACHE_PATH_TEMP_PLAYBACK = CACHE_PATH_TEMP + "pbproxycache/";
        CACHE_TEMP_CACHE = CACHE_PATH_TEMP + "cache/";
        CACHE_TEMP_COMPRESS = CACHE_PATH_TEMP + "compress/";
        CACHE_TEMP_TRACK = CACHE_PATH_TEMP + "track/";
        CACHE_TEMP_CAR_BRAND = CACHE_PATH_TEMP + "carbrand/";
        CACHE_PATH_TEMPLATE = CACHE_PATH_TEMP + "template/";
        CACHE_PATH_SPORT = CACHE_PATH_TEMP + "sport/";
    }

    /**
     * The order matters. The private step reads TRUNK_PATH_ROOT_OLD set by the public step, and
     * the config file is read from TRUNK_ANDROIDQ_PATH_ROOT set by the private step. Call this
     * before init so the folders are created at the final paths.
     */
    public void initDirectoryUrl(){
        initExtOtherDirUrl();
        initExtPrivateDirUrl();
        initLocalConfigFile();
        VSingleFile.checkFolder();
    }

    /**
     * 加载项目环境配置文件
     */
    private static void initLocalConfigFile() {
        // Reads server settings from cacheRoot/config.info as Java properties. If the file is
        // missing or cannot be read, the defaults (nulls, false, and the debug flag for isTest)
        // are still pushed, because the finally block always runs the init calls.
        FileInputStream fis=null;
        boolean isTest = GlobalConfig.IS_DEBUG_MODE;
        String api_orderId = null,api_payMoney = null;
        boolean api_abroad = false,api_comp = false;
        String update_server_pre=null, api_pre_http = null, api_pre_https = null, mic_api_pre_http = null, mic_api_pre_https = null, share_api_pre_http=null,shopping_api_pre_http=null;
        try{
            String configFilePath = StorageMgr.TRUNK_ANDROIDQ_PATH_ROOT + "config.info";
            File configFile = new File(configFilePath);
            if(configFile.exists() && configFile.isFile()){
                fis = new FileInputStream(configFile);
                Properties p = new Properties();
                p.load(fis);
                update_server_pre = p.getProperty("server_update_pre");
                api_pre_http = p.getProperty("server_api_pre_http");
                api_pre_https = p.getProperty("server_api_pre_https");
                mic_api_pre_http = p.getProperty("mic_server_api_pre_http");
                mic_api_pre_https = p.getProperty("mic_server_api_pre_https");
                share_api_pre_http = p.getProperty("server_api_share_http");
                shopping_api_pre_http = p.getProperty("server_api_shopping_http");
                // ""+null gives "null", so an absent key reads as false instead of throwing. This
                // also means that when the file exists, a missing server_api_test turns isTest off
                // even in debug mode.
                api_abroad = "true".equals(""+p.getProperty("server_api_pre_abroad"));
                isTest = "true".equals(""+p.getProperty("server_api_test"));
                api_comp = "true".equals(""+p.getProperty("server_api_4g_innertest"));//是否4g测试版本
                api_orderId = p.getProperty("server_api_orderId");
                api_payMoney = p.getProperty("server_api_payMoney");
            }
        }catch(Exception e){
            VLog.e("GlobalConfig.initLocalConfigFile", e);
        }finally{
            IoUtils.closeSilently(fis);
            UpdateContast.init(update_server_pre);
            ServerApiPre.init(api_pre_http, api_pre_https, mic_api_pre_http, mic_api_pre_https,share_api_pre_http,shopping_api_pre_http, api_abroad, api_comp);
            CloudService.isTest = isTest;
            // Order id and pay amount replace the TrafficService values only when the file
            // supplies them.
            if(api_orderId!=null){
                TrafficService.orderId = api_orderId;
            }
        }
        if(api_payMoney!=null){
            TrafficService.payMoney = api_payMoney;
        }
    }

    public static boolean isSDCardAvailable() {
        return CommonUtil.sdCardIsAvailable();
    }

    public  void cacheVideoFolder(){
        // The temporary video cache is deleted and recreated on every call, so nothing in it
        // survives init. The player config is then given the fresh folder.
        CACHE_VIDEO_FILE = CACHE_TEMP_CACHE + "video/";
        FileUtils.DeleteFolder(CACHE_VIDEO_FILE,null);
        FileUtils.createIfNoExists(CACHE_VIDEO_FILE);
        VPlayerConfig.updateTemPath(CACHE_VIDEO_FILE);
        VPlayerConfig.setTempCachePath(CACHE_VIDEO_FILE);
    }

    public void clearCache() {
        // Empties the whole temporary cache tree, including the video sub-folder. mkdirs then
        // recreates only the top folder.
        FileUtils.DeleteFolder(CACHE_TEMP_CACHE, null);
        new File(CACHE_TEMP_CACHE).mkdirs();
        VSingleFile.checkFolder();
    }

    public long getCacheSize() {
        // Measures the temporary cache tree that clearCache empties.
        return FileUtils.getFileSize(new File(CACHE_TEMP_CACHE));
    }

    public ResStatis getCurResStatis(VVideoDao vVideoDao, VImageDao vImageDao) {
        // Deleted records are skipped entirely. Each remaining record adds to its total, and to
        // the "new" count when flagged. Videos of type 0 are also counted as events, so three live
        // videos with one of type 0 and new give videoNum 3, geventNum 1 and newGeventNum 1.
        ResStatis resStatis = new ResStatis();
        List<VImage> vImages = vImageDao.queryAll();
        for (VImage vImage : vImages) {
            if (vImage.isDeleted) {
                continue;
            }
            resStatis.imgNum++;
            if (vImage.isNew) {
                resStatis.newImgNum++;
            }
        }
        List<VVideo> videos = vVideoDao.queryAll();
        for (VVideo vVideo : videos) {
            if (vVideo.isDeleted) {
                continue;
            }
            resStatis.videoNum++;
            if (vVideo.isNew) {
                resStatis.newVideoNum++;
            }
            if (vVideo.type == 0) {
                resStatis.geventNum++;
                if (vVideo.isNew) {
                    resStatis.newGeventNum++;
                }
            }
        }
        return resStatis;
    }

    public String getDeviceCoverSaveUrl(Device device) {
        // Uses the raw bssid, not the trimmed form used for trunk folders. device must be
        // non-null.
        return CACHE_PATH_COVER+device.bssid+"/device_cover.jpg";
    }

    /**
     * 判断存储是否已满，并发送通知
     */
    public boolean updateSDCardSpaceAlarm(){
        // The result of isAllowDownload is also sent as a message through phoneMgr, so listeners
        // hear about both full and not-full states.
        boolean spaceEnough = isAllowDownload();
        phoneMgr.notifyMessage(131331, spaceEnough, false);
        return spaceEnough;
    }

    /**
     * 是否还允许下载
     */
    public boolean isAllowDownload() {
        // currCardInfo is created in init, so this and isArriveDoorsill need init to have run. The
        // threshold used is the configured appStorageSize.
        return !currCardInfo.isArriveDoorsill(phoneMgr.config.appStorageSize);
    }

    /**
     * SD卡使用空间已经达到阀值
     */
    public boolean isArriveDoorsill(long needDownloadSize){
        // Same threshold check as isAllowDownload, but with a size the caller chooses.
        return currCardInfo.isArriveDoorsill(needDownloadSize);
    }

    @Override
    public void destroy() {

    }

    /**
     * A null activity returns at once, and voidAction is never run. voidAction is invoked on the
     * permission callback, after the folder rebuild has started but before the background rescan
     * need finish.
     */
    public void requestPermissionAndCreateDir(@Nullable FragmentActivity activity, VoidAction voidAction) {
        if (activity == null) {
            return;
        }
        XXPermissions.with(activity)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            // Directory paths are rebuilt, created and rescanned only while
                            // alreadyCreateDir is false. The flag starts false and is set
                            // after any full grant. voidAction runs only when every permission is
                            // granted; a partial grant only shows a toast.
                            if (!alreadyCreateDir) {
                                initExtOtherDirUrl();
                                createExtOtherDir();
                                AsyncUtils.runOnBg(()->AppLib.getInstance().localResMgr.scanLocalFile());
                            }
                            alreadyCreateDir = true;
                            voidAction.invoke();
                            if (showPermissionDialogListener != null) {
                                showPermissionDialogListener.dismissDialog();
                            }
                        }else {
                            Toast.makeText(activity,R.string.request_permissions_result_tip,Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        // After the library's default denial handling, the listener is asked to
                        // show its dialog with the denied permissions.
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        if (showPermissionDialogListener != null) {
                            showPermissionDialogListener.showDialog(permissions);
                        }
                    }
                });
    }

    /**
     * Same flow as requestPermissionAndCreateDir, but with location permissions included in the
     * request. Both methods share alreadyCreateDir.
     */
    public void requestAllPermissionAndCreateDir(@Nullable FragmentActivity activity, VoidAction voidAction) {
        if (activity == null) {
            return;
        }
        XXPermissions.with(activity)
                .permission(allPermissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            if (!alreadyCreateDir) {
                                initExtOtherDirUrl();
                                createExtOtherDir();
                                AsyncUtils.runOnBg(()->AppLib.getInstance().localResMgr.scanLocalFile());
                            }
                            alreadyCreateDir = true;
                            voidAction.invoke();
                            if (showPermissionDialogListener != null) {
                                showPermissionDialogListener.dismissDialog();
                            }
                        }else {
                            Toast.makeText(activity,R.string.request_permissions_result_tip,Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        // Denial here is handled the same way as in requestPermissionAndCreateDir.
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        if (showPermissionDialogListener != null) {
                            showPermissionDialogListener.showDialog(permissions);
                        }
                    }
                });
    }

    /**
     * May be null; every callback checks it before use.
     */
    public void setShowPermissionDialogListener(StorageMgr.showPermissionDialogListener showPermissionDialogListener) {
        this.showPermissionDialogListener = showPermissionDialogListener;
    }

    /**
     * showDialog receives the denied permissions; dismissDialog is called after a full grant.
     */
    public interface showPermissionDialogListener {
        void showDialog(List<String> permissions);

        void dismissDialog();
    }
}
