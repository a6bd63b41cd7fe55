/*
 * Keeps app, device and eDog update records in step with a version server and the connected
 * devices, downloads the update packages and uploads firmware to a device. The shared list
 * allNeedDownInfos holds the records that currently need an update. forceRefreshUpdateInfo
 * rebuilds that list from the local database alone. doUdpateVersionCheck builds a request with
 * getNeedCheckVersionInfos, parses the reply in updateVersionCheck and merges it into the database
 * and the list in checkDevUpdate. After a successful check on Wi-Fi, startAsynDownloadAllUpdate
 * fetches missing packages through startDownloadFw, and uploadDeviceFw later sends a verified
 * package to a device; preInit must run before init because init uses the DAO and the list that
 * preInit creates.
 */
package com.bririrex.app.sdk.bz.update.service;

import android.content.Context;

import androidx.annotation.Nullable;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.IDeviceUpdateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.update.db.UpdateDao;
import com.bririrex.app.sdk.bz.update.db.UpdateNao;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.utils.HttpFileUploader;
import com.bririrex.app.sdk.transport.utils.httpparalleldownload.ParallelDownloader;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级管理
 */
public class UpdateMgr extends AbsService implements IDeviceStateListener, IMsgObserver, IDeviceUpdateListener {
    // 设备固件上传地址
    public static  final String UPDATE_URI = "http://%s/UploadFile";
    public static  final int DEFAULT_UPDATE_PACKAGE_SIZE = 10;
    public static final int TYPE_NORMAL = 0;//正常升级
    public static final int TYPE_FULL = 1;//全量升级
    public static final int TYPE_INCREMENT = 2;//增量升级
    public static final int DOWN_BLOCK = 1;

    /**
     * These three values are what judgeDeviceUpgradeType returns and what getNeedDownFiles,
     * downAllDeviceUpdateFile and getHasUpdateFileDownedFileSize branch on. They are a separate
     * scale from UpdateInfo.updateType, where getNeedCheckVersionInfos sets 0 for the app, 1 for a
     * device's own firmware and 2 for its eDog. They also differ from the type argument of
     * startDownloadFw and isUpdateFwCorrect, where 2 means the part package and 0 or 1 the full
     * one.
     */
    public static final int SDK_UPDATE_TYPE = 1;//全量升级
    public static final int PART_UPDATE_TYPE = 2;//增量升级
    public static final int BOTH_UPDATE_TYPE = 3;//全量和增量都要升级

    //判断当前是否是连接网络检查版本
    public static boolean isConnectInternetCheck = false;

    private static final String TAG = "UpdateMgr";
    /**
     * Local table of UpdateInfo rows looked up by model. It is created in preInit, so any method
     * that reaches updateDao before preInit has run would hit a null field.
     */
    public UpdateDao updateDao;
    /**
     * Replaced as a whole by forceRefreshUpdateInfo and checkDevUpdate. The synchronized wrapper
     * guards only single calls, so most readers first copy it with addAll and then iterate the
     * copy, which keeps a concurrent clear from breaking their loop.
     */
    public List<UpdateInfo> allNeedDownInfos;
    private UpdateNao updateNao;
    /**
     * Set by startDownloadFw for the duration of one download and reset to null in its finally
     * block. stopDownload and message 131842 act only while it is non-null.
     */
    private ParallelDownloader fwLoader = null;
    private HttpFileUploader fwUploader;

    /**
     * Set by doUdpateVersionCheck before the background task and cleared as the last step of
     * doPost, so a second check started in between returns at once.
     */
    public boolean isCheckVersion = false;
    /**
     * Set on the caller's thread before the download task is queued and cleared at the end of
     * downAllDeviceUpdateFile. While it is true, asynUpdateAllUpdateVerInfo also refuses to start
     * a version check.
     */
    public boolean isDownloading = false;
    /**
     * Set before the upload runnable is queued and cleared in its afterRun, so only one
     * uploadDeviceFw runs at a time.
     */
    public boolean isUploading = false;
    public boolean isAllowCheck = true;  //判断时候允许检查版本
    /**
     * startDownloadFw sets this to true only when the record's model equals the app update model,
     * and resets it in its finally block. While it is true, every startDownloadFw call returns
     * without downloading.
     */
    public boolean isDownAppFileing = false; // 判断是否正在下载app文件

    /**
     * 是否在升级页面， 如果升级页面不执行自动升级，避免影响升级
     */
    public boolean isOnUpdateActivity = false;
    /**
     * Optional UI sink that startDownloadFw forwards start, progress, finish and error events to.
     * Its objTag is pointed at the UpdateInfo being downloaded.
     */
    public AbsDownloadProgressListener uiUpdateFileDownListener;

    public UpdateMgr(Context context) {
        super(context);
    }

    @Override
    public void disconnected(Device device) {

    }

    /**
     * Rebuilds the need list from the database only, with no server call, and then sets the
     * device's updateStatus. Nothing happens while the update screen is open.
     */
    @Override
    public void connected(Device device) {
        VLog.v(TAG, "connected start");
        if(!isOnUpdateActivity){
            this.forceRefreshUpdateInfo();
            this.checkUpdate(device);
        }
        VLog.v(TAG,"connected end");

    }

    /**
     * Follows the same path as connected, but is reached through the device update listener that
     * init registers.
     */
    @Override
    public void checkDeviceUpdate(Device device) {
        VLog.d(TAG, "checkDeviceUpdates");
        if(isOnUpdateActivity){
            return;
        }
        this.forceRefreshUpdateInfo();
        this.checkUpdate(device);
    }


    /**
     * 根据是否可立即升级设置设备的升级状态
     */
    public void checkUpdate(Device device) {
        // A result of 1 means a verified package is ready to install now, and -1 means it is not.
        // checkDeviceNowUpdate has already sent message 262147 in the 1 case.
        if (checkDeviceNowUpdate(device)) {
            device.updateStatus = 1;
        }else {
            device.updateStatus = -1;
        }
    }

    @Override
    public boolean msgArrival(int msgId, Object arg) {
        switch (msgId) {
            case 131842:
                if (null != fwLoader) {
                    fwLoader.stopDownload();
                }
                break;
            case 262150:
                forceRefreshUpdateInfo();
                break;
            case 131841:
                if (isOnUpdateActivity) {
                    return false;
                }

                isConnectInternetCheck = true;
                asynUpdateAllUpdateVerInfo();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void preInit() {
        // Message handling and the init path both use these objects, so they are built before the
        // registrations below can deliver any message.
        allNeedDownInfos = Collections.synchronizedList(new ArrayList<UpdateInfo>());
        updateDao = new UpdateDao(context);
        updateNao = new UpdateNao(context);
        AppLib.getInstance().devMgr.register(262150, 1000, this);
        AppLib.getInstance().phoneMgr.register(131842, this);
        AppLib.getInstance().phoneMgr.register(131841, this);
    }

    @Override
    public void init() {
        // The database is read first so the list is filled before the slower server check answers.
        // The listeners are registered last, after both have been started.
        forceRefreshUpdateInfo();
        asynUpdateAllUpdateVerInfo();
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
        AppLib.getInstance().devMgr.registerDeviceUpdateListener(this);
    }

    @Override
    public void initData() {

    }


    /**
     * 是否有升级或安装
     *
     * @return true表示有版本更新,或要安装升级包,反之false
     */
    public boolean isHasDeviceNeedUpdate() {
        // Only device and eDog records (updateType 1 or 2) with a full or part package already
        // downloaded count. App records never make this true, and an empty list gives false.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo serverInfo : copyTemps) {
            if (serverInfo.isDownload || serverInfo.isPartDownload) {
                if (serverInfo.updateType == 1 || serverInfo.updateType == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkDeviceUpdateable() {
        // True as soon as one device passes the per-device check. An empty device list gives
        // false.
        List<Device> devs = AppLib.getInstance().devMgr.getDevs();
        for (Device udevInfo : devs) {
            if (checkDeviceUpdateable(udevInfo)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkDeviceUpdateable(Device devInfo) {
        // Only devType 1 counts. The lookup key is updateSourceUrl in Custom_DOD mode and the
        // model otherwise, and a null key gives false. The result is true when the database
        // version is higher and the package that applies is on disk and passes isUpdateFwCorrect.
        // Example: a device at 1.2 with a record at 1.5 and partVersion 1.3 is below 1.3, so the
        // full file is checked; at 1.3 or above, the part file is checked.
        if (devInfo != null && devInfo.devType == 1) {
            String devInfoModel;

            // DOD模式使用updateSourceUrl查询固件
            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                devInfoModel = devInfo.updateSourceUrl;
            } else {
                devInfoModel = devInfo.model;
            }

            if (devInfoModel == null) {
                return false;
            }
            UpdateInfo clientInfo = updateDao.queryByModel(devInfoModel);
            // 从数据库查询的设备固件信息不为空，且当前版本小于从服务器获取的版本
            if (clientInfo != null && isLower(devInfo.version, clientInfo.version)) {
                // 增量版本号不为空且当前版本不低于增量版本时走增量升级
                if (!StringUtils.isEmpty(clientInfo.partVersion) && !isLower(devInfo.version, clientInfo.partVersion)) {
                    // 没有下载，或是md5校验不通过
                    if (!isLower(devInfo.version, clientInfo.partVersion)) {
                        if (clientInfo.localPartFilePath == null) {
                            return false;
                        } else if (!new File(clientInfo.localPartFilePath).exists() || !isUpdateFwCorrect(clientInfo, 2)) {
                            return false;
                        }
                    }
                } else if (!new File(clientInfo.localFilePath).exists() || !isUpdateFwCorrect(clientInfo, 1)) {
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * 检测设备是否升级
     */
    public int checkDeviceNowUpdateCode(Device devInfo) {
        // Codes returned: 0 when the device is not a connected devType-1 device whose SD card can
        // install, or when there is no database row; 1 when the device is already at or above the
        // server version; 2 when the package it needs is missing or fails MD5; -1 when a verified
        // package is ready. The -1 case also sends message 262147 with the device.
        if (devInfo != null && devInfo.isConnected && devInfo.devType == 1 &&
                devInfo.isSdCardCanInstall()) {
            String devInfoModel;

            // DOD模式使用updateSourceUrl查询固件
            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                devInfoModel = devInfo.updateSourceUrl;
            } else {
                devInfoModel = devInfo.model;
            }
            UpdateInfo clientInfo = updateDao.queryByModel(devInfoModel);
            VLog.i(TAG, "checkDeviceNowUpdate info = " + clientInfo);
            if (clientInfo == null) {
                return 0;
            }
            // 当前版本不低于从服务器获取的版本
            if (!isLower(devInfo.version, clientInfo.version)) {
                return 1;
            }

            // 增量版本号不为空且当前版本不低于增量版本时走增量升级
            if (!StringUtils.isEmpty(clientInfo.partVersion) && !isLower(devInfo.version, clientInfo.partVersion)) {
                // 没有下载，或是md5校验不通过
                if (!isLower(devInfo.version, clientInfo.partVersion)
                        && (clientInfo.localPartFilePath == null || !new File(clientInfo.localPartFilePath).exists() || !isUpdateFwCorrect(clientInfo, 2))) {
                    VLog.i(TAG, "checkDeviceNowUpdate 4");
                    return 2;
                }
            } else {
                File localFile = new File(clientInfo.localFilePath);
                VLog.i(TAG, "checkDeviceNowUpdate " + clientInfo.localFilePath + " exists = " + localFile.exists());
                if (!new File(clientInfo.localFilePath).exists() || !isUpdateFwCorrect(clientInfo, 1)) {
                    return 2;
                }
            }
            // 通知有新版本
            AppLib.getInstance().devMgr.notifyMessage(262147, devInfo);

            return -1;

        }
        return 0;
    }




    /**
     * 检测设备是否升级
     */
    public boolean checkDeviceNowUpdate(Device devInfo) {
        // Uses the same checks as checkDeviceNowUpdateCode but returns a boolean. It returns true
        // exactly where that method would return -1, and in that case it also sends message 262147
        // for the device. Example: a device at 2.0 with a record at 2.1, partVersion 2.0, and a
        // part file present with matching MD5 gives true.
        if (devInfo != null && devInfo.isConnected && devInfo.devType == 1 &&
                devInfo.isSdCardCanInstall()) {
            String devInfoModel;

            // DOD模式使用updateSourceUrl查询固件
            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                devInfoModel = devInfo.updateSourceUrl;
            } else {
                devInfoModel = devInfo.model;
            }
            UpdateInfo clientInfo = updateDao.queryByModel(devInfoModel);
            VLog.i(TAG, "checkDeviceNowUpdate info = " + clientInfo);
            // 从数据库查询的设备固件信息不为空，且当前版本小于从服务器获取的版本
            if (clientInfo != null && isLower(devInfo.version, clientInfo.version)) {
                // 增量版本号不为空且当前版本不低于增量版本时走增量升级
                if (!StringUtils.isEmpty(clientInfo.partVersion) && !isLower(devInfo.version, clientInfo.partVersion)) {
                    // 没有下载，或是md5校验不通过
                    if (!isLower(devInfo.version, clientInfo.partVersion)
                            && (clientInfo.localPartFilePath == null || !new File(clientInfo.localPartFilePath).exists() || !isUpdateFwCorrect(clientInfo, 2))) {
                        VLog.i(TAG, "checkDeviceNowUpdate 4");
                        return false;
                    }
                } else {
                    File localFile = new File(clientInfo.localFilePath);
                    VLog.i(TAG, "checkDeviceNowUpdate " + clientInfo.localFilePath + " exists = " + localFile.exists());
                    if (!new File(clientInfo.localFilePath).exists() || !isUpdateFwCorrect(clientInfo, 1)) {
                        VLog.i(TAG, "checkDeviceNowUpdate 3");
                        return false;
                    }
                }
                VLog.i(TAG, "checkDeviceNowUpdate 5");
                // 通知有新版本
                AppLib.getInstance().devMgr.notifyMessage(262147, devInfo);

                return true;

            }
            VLog.i(TAG, "checkDeviceNowUpdate 2");
            return false;
        }
        VLog.i(TAG, "checkDeviceNowUpdate 1");
        return false;
    }

    /**
     * 判断设备或电子狗是否需要更新
     */
    public boolean isDevNedUpdate(Device device) {
        // Compares the device model or its eDog model with each listed record, ignoring case, and
        // never compares versions. A record is listed only when some version check found it newer.
        VLog.d(TAG,"isDevNedUpdate:" + allNeedDownInfos.toString());
        List<UpdateInfo> copyTempss = new ArrayList<>();
        copyTempss.addAll(allNeedDownInfos);

        for(UpdateInfo currentInfo : copyTempss ){
            if((device.model != null && device.model.equalsIgnoreCase(currentInfo.model)) ||
                    (device.eDogModel != null && device.eDogModel.equalsIgnoreCase(currentInfo.model))){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断--时候有存在设备需要更新
     */
    public boolean isOnlyDevNedUpdate(Device devInfo){

        // Matches on the device's own model only, ignoring case. devInfo.model must be non-null,
        // since equalsIgnoreCase is called on it.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);

        for(UpdateInfo currentInfo:copyTemps){
            if(devInfo.model.equalsIgnoreCase(currentInfo.model)){
                    return true;
                }
        }
        return false;
    }

    /**
     * App是否需要更新
     */
    public boolean appNeedUpdate() {
        // Records enter the list only after their version check passed, so the mere presence of
        // any updateType 0 record means the app needs an update.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo currInfo : copyTemps) {
            if (currInfo.updateType == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断设备是否走增量升级（小fota）
     */
    public boolean judgeDevUpPart(Device udevInfo,UpdateInfo currentInfo){
        // 没有增量版本号
        if (StringUtils.isEmpty(currentInfo.partVersion)){
            return false;
        }else{
                // 当前版本低于增量版本时不能走增量升级
                if (isLower(udevInfo.version,currentInfo.partVersion)) {
                    return false;
                }else {
                    return true;
                }
        }
    }

    /**
     * 判断app安装包 和 设备固件是否下载完成, 包括设备和底层设备
     *
     * @return true表示没有新版本,或已下载升级包并校验通过,反之false
     */
    public boolean isAllUpdateFileReady() {
        // Each record's upgrade type is recomputed from the devices of its model, and
        // UpdateInfo.isUdpateDowned decides whether that set of packages is downloaded. The first
        // record that is not ready gives false, and an empty list gives true.
        int updateType;
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo serverInfo : copyTemps) {
            updateType =  judgeDeviceUpgradeType(serverInfo);
            VLog.d(TAG,"isAllUpdateFileReady updateType:" + updateType +"  info:" + serverInfo.toString());
            if (!serverInfo.isUdpateDowned(updateType)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 判断从获取升级信息至下载升级包的过程中是否需要启动集成dialog模式
     * @param currentDev 当前设备
     * @return true, 集成dialog; false, 不集成
     */
    public boolean isDeviceNedForUpdateTip(Device currentDev) {
        // 单机
        if (currentDev != null && !currentDev.isAssociated()
                && currentDev.isNeedForceUpdate() && isOnlyDevNedUpdate(currentDev)) {
            // For a standalone device, both its own force-update flag and a listed record for its
            // model are required.
            return true;
        }

        // 关联中的主机，同时检查从机
        if (currentDev != null && currentDev.isAssociaParentSelf()
                && (currentDev.isNeedForceUpdate() && isOnlyDevNedUpdate(currentDev)
                || currentDev.getSlaveDev().isNeedForceUpdate() && isOnlyDevNedUpdate(currentDev.getSlaveDev()))) {
            // For a parent in an association, either the parent or its slave qualifying is enough.
            // The slave's force-update flag is checked only when the parent's own check fails.
            return true;
        }

        // 关联中的从机
        if (currentDev != null && currentDev.isAssociaChildSelf()
                && currentDev.isNeedForceUpdate() && isOnlyDevNedUpdate(currentDev)) {
            return true;
        }
        return false;
    }

    /**
     * 判断电子狗是否需要更新
     *
     * @return true表示有版本更新,反之false
     */

    public boolean isHasEdogNedUpdate(Device devInfo) {
        // This reads the database rather than the need list, so the result holds even before the
        // list has been rebuilt. A row without a download URL gives false, and otherwise the
        // result is whether eDogVersion is lower than the row's version.
        UpdateInfo clientInfo = updateDao.queryByModel(devInfo.eDogModel);
        if (clientInfo != null && !this.isUpdateInfoInvalid(clientInfo)) {
            return isLower(devInfo.eDogVersion, clientInfo.version);
        }
        return false;
    }

    /**
     * 判断底层是否需要更新
     *
     * @return true表示有版本更新,或要安装升级包,反之false
     */
    public boolean judgeDevcieNeedEdogUp(Device devInfo) {
        // The model match here is exact and case-sensitive, unlike the case-insensitive
        // isDevNedUpdate. The device must also be online, below the offered version, have a record
        // with a download URL, and have an SD card that can install.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo currentInfo : copyTemps) {
            if (currentInfo.model.equals(devInfo.eDogModel)) {
                if (devInfo.isOnLine && isLower(devInfo.eDogVersion, currentInfo.version)) {
                    if (!this.isUpdateInfoInvalid(currentInfo) && devInfo.isSdCardCanInstall()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断当前设备是不是需要升级
     *
     * @return true表示有版本更新,或要安装升级包,反之false
     */
    public boolean judgeDeviceNeedUpdate(Device devInfo) {
        // The record model must equal the device model exactly. The device must be both connected
        // and online, below the offered version, and able to install to its SD card.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo currentInfo : copyTemps) {
            if (currentInfo.model.equals(devInfo.model)) {
                if (devInfo.isConnected && devInfo.isOnLine && isLower(devInfo.version, currentInfo.version)) {
                    if (devInfo.isSdCardCanInstall()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断时候只需要下载大fota小fota或都要
     */
    public int judgeDeviceUpgradeType(UpdateInfo currentInfo) {
        // The decision is made over every device of the record's model, ignoring case. A device
        // needs the full package when there is no partVersion or it is below partVersion;
        // otherwise it needs the part package unless it already equals the record version. A null
        // device list gives SDK_UPDATE_TYPE.
        List<Device> devs = AppLib.getInstance().devMgr.getDevs();
        if (devs == null){
            return 1;
        }
        List<Device> currentDevs = new ArrayList<>();
        for (Device currentDev:devs) {
            if(currentInfo.model.equalsIgnoreCase(currentDev.model)){
                currentDevs.add(currentDev);
            }
        }

        boolean part = false;
        boolean full = false;

        for(Device devInfo:currentDevs) {
            if(StringUtils.isEmpty(currentInfo.partVersion)||isLower(devInfo.version,currentInfo.partVersion)){
                full = true;
            }else {
                if(!devInfo.version.equalsIgnoreCase(currentInfo.version)){
                    part =true;
                }
            }
        }
        // Example: a record at 3.0 with partVersion 2.5 and devices at 2.0 and 2.8 sets both flags
        // and gives BOTH_UPDATE_TYPE. A single device already at 3.0, or no matching device at
        // all, sets neither flag and still gives SDK_UPDATE_TYPE.
        if(full&&part){
            return BOTH_UPDATE_TYPE;
        }else if(full&&!part){
            return SDK_UPDATE_TYPE;
        }else if(!full&&part){
            return PART_UPDATE_TYPE;
        }else {
            return SDK_UPDATE_TYPE;
        }
    }

    /**
     * 判断当前设备需不需要升级
     *
     * @return true表示有版本更新,反之false
     */
    public boolean isDeviceNeedUpdate(Device devInfo) {
        // The row is looked up by model only, never by updateSourceUrl. uploadDeviceFw relies on a
        // false result here to choose the eDog package instead of the device package.
        UpdateInfo clientInfo = updateDao.queryByModel(devInfo.model);
        if (clientInfo != null && isLower(devInfo.version, clientInfo.version)) {
            return true;
        }
        return false;
    }

    /**
     * 将服务器最新的版本信息，与本地数据库比对，本地需要删除，那些需要新下载，存在文件需要校验是否可用 根据版本号确定数据插入、更新
     *
     * @param serverInfos 服务器返回的版本信息
     */
    private void checkDevUpdate(List<UpdateInfo> serverInfos) {

        // Runs inside the background part of doUdpateVersionCheck. The list is cleared first, so
        // after this call it holds only records justified by this server reply; entries added by
        // an earlier forceRefreshUpdateInfo do not carry over.
        VLog.d(TAG, "checkDevUpdate allNeedDownInfos.clear(): infos = " + serverInfos.size());
        allNeedDownInfos.clear();

        //beta文件取最高的版本
        if (GlobalConfig.IS_BETA_VER) {
            // Among the valid app records, only the highest version is kept. It is renamed to the
            // mode's update model so the model check further down accepts it. Example: app records
            // 1.0 and 1.2 leave just 1.2. serverInfos must therefore be a mutable list.
            List<UpdateInfo> temp = new ArrayList<>();
            UpdateInfo max = null;
            for (UpdateInfo server : serverInfos) {
                if (isUpdateInfoInvalid(server)) {
                    continue;
                }
                if (server.updateType == 0) {
                    temp.add(server);
                    if (max == null) {
                        max = server;
                    } else if (isLower(max.version, server.version)) {
                        max = server;
                    }
                }
            }
            if (max != null) {
                max.model = GlobalConfig.appMode.getUpdateModel();
                serverInfos.removeAll(temp);
                serverInfos.add(max);
            }
        }

        //更新数据库, 将服务器已经没有的版本从数据库删除
        List<UpdateInfo> dbInfos = updateDao.queryAll();
        for (UpdateInfo currentInfo : dbInfos) {
            boolean isFind = false;
            for (UpdateInfo serverInfo : serverInfos) {
                if (Objects.equals(serverInfo.model, currentInfo.model)) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                int delResult = updateDao.deleteByModel(currentInfo.model);
                if (delResult > 0) {
                    VLog.d(TAG, "remote not exit " + currentInfo);
                }
            }
        }

        List<Device> devs = AppLib.getInstance().devMgr.getDevs();
        List<Device> currentDevs = new ArrayList<>();
        currentDevs.addAll(devs);
        for (UpdateInfo serverInfo : serverInfos) {
            // Records without a download URL are ignored, so they neither reach the database nor
            // the list.
            if (isUpdateInfoInvalid(serverInfo)) {
                continue;
            }
            //当前App
            if (serverInfo.updateType == 0) {
                //仅对比当前的模式所对应的App型号
                if (!serverInfo.model.equals(GlobalConfig.appMode.getUpdateModel())) {
                    continue;
                }
                // When no row exists, the server record is inserted. When the version or full MD5
                // differs, the row is overwritten while keeping its id. Otherwise the stored row
                // is reused with its paths and download flags.
                UpdateInfo dbInfo = updateDao.queryByModel(GlobalConfig.appMode.getUpdateModel());
                if (dbInfo == null) {
                    updateDao.insert(serverInfo);
                    dbInfo = serverInfo;
                } else if (isNeedUpdateDbInfo(dbInfo, serverInfo)) {
                    serverInfo.id = dbInfo.id;
                    updateDao.updateByModel(serverInfo);
                    dbInfo = serverInfo;
                }
                //服务器的版本比手机端新时需要升级，文件不存在则重新下载
                VLog.d(TAG, "----checkDevUpdate---info.version:" + serverInfo.version + " AppLib.getInstance().appVer:" + AppLib.getInstance().appVer + "  AppLib.getInstance().appVer.equalsIgnoreCase(info.version):" + AppLib.getInstance().appVer.equalsIgnoreCase(serverInfo.version));
                // The assignment stores the version check in isNeedUpdate and branches on it in
                // one step. localFilePath must be non-null here, because constructing a File from
                // null throws. When the stored file is gone, the download flag is cleared and
                // fileName is rebuilt from the model and the URL's last path segment.
                if (dbInfo.isNeedUpdate = isLower(AppLib.getInstance().appVer, dbInfo.version)) {
                    allNeedDownInfos.add(dbInfo);
                    if (!new File(dbInfo.localFilePath).exists()) {
                        serverInfo.fileInvalid(0);
                        dbInfo.isDownload = false;
                        dbInfo.fileName = serverInfo.model + "/big/" +
                                serverInfo.downloadUrl.substring(serverInfo.downloadUrl.lastIndexOf("/"));
                        updateDao.updateByModel(dbInfo);
                    }

                }
                VLog.v(TAG, "current.app.version:" + AppLib.getInstance().appVer + " server.info:" + serverInfo);
            } else if ((serverInfo.updateType == 1) || (serverInfo.updateType == 2)) {
                VLog.v(TAG, serverInfo.toString());
                //硬件固件需要判断有没有下载，没有下载，重新下载
                UpdateInfo dbInfo = updateDao.queryByModel(serverInfo.model);
                if (dbInfo == null) {
                    VLog.v(TAG, "dbInfo == null");
                    updateDao.insert(serverInfo);
                    dbInfo = serverInfo;
                } else {
                    if (isNeedUpdateDbInfo(dbInfo, serverInfo)) {
                        VLog.v(TAG, "isNeedUpdateDbInfo(dbInfo, info)");
                        serverInfo.id = dbInfo.id;
                        serverInfo.fileInvalid(1);
                        updateDao.updateByModel(serverInfo);
                        dbInfo = serverInfo;
                    }

                    if (isNeedUpdateDbPartInfo(dbInfo, serverInfo)) {
                        VLog.v(TAG, "isNeedUpdateDbPartInfo(dbInfo, info)");
                        serverInfo.id = dbInfo.id;
                        serverInfo.fileInvalid(2);
                        updateDao.updateByModel(serverInfo);
                        dbInfo = serverInfo;
                    }
                }
                // Devices bound elsewhere and hard-associated children are skipped. The first
                // device whose model or eDog model matches with a lower version adds the record
                // and breaks, so each server record is added at most once even when several
                // devices share a model.
                for (Device udevInfo : currentDevs){
                    if (!udevInfo.isOtherBinded()&&!udevInfo.isAssociateByHardChild()) {
                        //当前DVR
                        if (dbInfo.model.equalsIgnoreCase(udevInfo.model)) {
                            if (isLower(udevInfo.version, dbInfo.version)) {
                                dbInfo.isNeedUpdate = true;
                                allNeedDownInfos.add(dbInfo);
                                // The full package is checked as type 0 and the part package as
                                // type 2. A failed check resets the flags and file names and saves
                                // the row, while a passed check only sets the flag in memory.
                                if (!isUpdateFwCorrect(dbInfo, 0)) {
                                    dbInfo.fileInvalid(0);
                                    dbInfo.isDownload = false;
                                    dbInfo.fileName = dbInfo.model + "/big" + dbInfo.downloadUrl.substring(dbInfo.downloadUrl.lastIndexOf("/"));
                                    updateDao.updateByModel(dbInfo);
                                } else {
                                    dbInfo.isDownload = true;
                                }
                                if (!isUpdateFwCorrect(dbInfo, 2)) {
                                    dbInfo.fileInvalid(2);
                                    dbInfo.isPartDownload = false;
                                    if (!StringUtils.isEmpty(dbInfo.downPartLoadUrl)) {
                                        dbInfo.isPartDownload = false;
                                        dbInfo.filePartName = dbInfo.model + "/small" + dbInfo.downPartLoadUrl.substring(dbInfo.downPartLoadUrl.lastIndexOf("/"));
                                    }
                                    updateDao.updateByModel(dbInfo);
                                } else {
                                    dbInfo.isPartDownload = true;
                                }
                                break;
                            } else {
                                VLog.v(TAG, "current.vyou.dev.version:" + udevInfo.version + " server.info:" + serverInfo);
                            }
                        } else if (dbInfo.model.equalsIgnoreCase(udevInfo.eDogModel)) {
                            // eDog packages are checked for file existence only, with no MD5
                            // comparison. An eDogStatus of 1 also lists the record when the
                            // version is not lower.
                            if (isLower(udevInfo.eDogVersion, dbInfo.version)) {
                                dbInfo.isNeedUpdate = true;
                                allNeedDownInfos.add(dbInfo);
                                //校验下文件是否存在
                                File file = new File(dbInfo.localFilePath);
                                VLog.d(TAG,"file.exists():" + file.exists());
                                if (!file.exists()) {
                                    dbInfo.fileInvalid(1);
                                    if (dbInfo.downloadUrl != null) {
                                        dbInfo.isDownload = false;
                                        dbInfo.fileName = dbInfo.model + "/big" + dbInfo.downloadUrl.substring(dbInfo.downloadUrl.lastIndexOf("/"));
                                    }
                                    updateDao.updateByModel(dbInfo);
                                } else {
                                    VLog.d(TAG,"info.isDownload:" + serverInfo.isDownload);
                                    dbInfo.isDownload = true;
                                }
                                VLog.d(TAG,"info.isDownload:" + serverInfo.isDownload);
                                break;
                            } else if (udevInfo.eDogStatus == 1) {
                                dbInfo.isNeedUpdate = true;
                                allNeedDownInfos.add(dbInfo);
                                break;
                            } else {
                                VLog.v(TAG, "current.vyou.edog.version:" + udevInfo.eDogVersion + " server.info:" + serverInfo);
                            }
                        }
                    }
                }

            }
        }
        VLog.d(TAG,"after checkDevUpdate debugInfos:" + updateDao.queryAll());
        VLog.v(TAG, "allNeedDownInfos;" + allNeedDownInfos);
    }

    private boolean isUpdateInfoInvalid(UpdateInfo updateInfo) {
        // A record without a download URL, null or empty, counts as no offer, and every scan in
        // this class skips it.
        return updateInfo.downloadUrl == null || "".equals(updateInfo.downloadUrl);
    }


    /**
     * 强制刷新的最完整一版将数据库最新的版本信息，与当前手机、仪表版本号比对，决定是否需要弹框升级 对于推送、或强制刷新数据时执行此方法
     */
    public void forceRefreshUpdateInfo() {
        // Works without the network, from database rows compared with the running app version and
        // the devices' versions. In Custom_DOD mode devices match only by updateSourceUrl, so eDog
        // models are not matched there. The contains check keeps a record from being added twice
        // when several devices match it.
        VLog.d(TAG, "before forceRefreshUpdateInfo()");
        List<Device> devs = AppLib.getInstance().devMgr.getDevs();
        List<UpdateInfo> dbInfos = updateDao.queryAll();
        List<UpdateInfo> copyTemps = new ArrayList<>();
        for (UpdateInfo currentInfo : dbInfos) {
            if (isUpdateInfoInvalid(currentInfo)) {
                continue;
            }

            //当前App
            if (currentInfo.updateType == 0) {
                // 仅对比当前的App
                if (!currentInfo.model.equals(GlobalConfig.appMode.getUpdateModel())) {
                    continue;
                }
                currentInfo.isNeedUpdate = isLower(AppLib.getInstance().appVer, currentInfo.version);
                if (currentInfo.isNeedUpdate) {
                    copyTemps.add(currentInfo);
                }
                VLog.v(TAG, "current.app.version:" + AppLib.getInstance().appVer + " database.info:" + currentInfo);
            } else if ((currentInfo.updateType == 1) || (currentInfo.updateType == 2)) {
                //当前DVR
                for (Device devInfo : devs) {
                    if (!devInfo.isOtherBinded()&&!devInfo.isAssociateByHardChild()) {
                        if (devInfo.devType == 1 && !copyTemps.contains(currentInfo)) {
                            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                                if (currentInfo.model.equalsIgnoreCase(devInfo.updateSourceUrl) &&
                                        isLower(devInfo.version, currentInfo.version)) {
                                    currentInfo.isNeedUpdate = true;
                                    copyTemps.add(currentInfo);
                                }
                                VLog.v(TAG, "current.DOD.dev.version:" + devInfo.version + " database.info:" + currentInfo);
                            } else if (currentInfo.model.equalsIgnoreCase(devInfo.model)) {
                                if (isLower(devInfo.version, currentInfo.version)) {
                                    currentInfo.isNeedUpdate = true;
                                    copyTemps.add(currentInfo);
                                }
                                VLog.v(TAG, "current.vyou.dev.version:" + devInfo.version + " database.info:" + currentInfo);
                            } else if (currentInfo.model.equalsIgnoreCase(devInfo.eDogModel)) {
                                if (isLower(devInfo.eDogVersion, currentInfo.version) || devInfo.eDogStatus == 1) {
                                    currentInfo.isNeedUpdate = true;
                                    copyTemps.add(currentInfo);
                                }
                                VLog.v(TAG, "current.vyou.edog.version:" + devInfo.eDogVersion + " database.info:" + currentInfo);
                            }
                        }
                    }
                }
            }
        }
        VLog.d(TAG, "forceRefreshUpdateInfo() allNeedDownInfos.clear():");
        // The new list is built apart from the shared one and swapped in with clear and addAll
        // only at the end. Message 459009 is then sent, both after startup and after a failed
        // server check.
        allNeedDownInfos.clear();
        allNeedDownInfos.addAll(copyTemps);
        VLog.d(TAG, "after forceRefreshUpdateInfo allNeedDownInfos:" + allNeedDownInfos.toString());
        notifyMessage(459009, null);
    }

    /**
     * 判断版本
     *
     * @param curVer 当前版本
     * @param inVer 比较的版本
     * @return 当前版本低于比较的版本时为true
     */
    public static boolean isLower(String curVer, String inVer) {
        // An empty current version is always lower, an empty target never is, and both empty gives
        // true because the first test wins. Otherwise the result is CommonUtil.versionCompare
        // below zero. Example: isLower("", "1.0") is true and isLower("1.0", "") is false.
        if (StringUtils.isEmpty(curVer)) {
            return true;
        }
        if (StringUtils.isEmpty(inVer)) {
            return false;
        }
        boolean result = false;
        int rst = CommonUtil.versionCompare(curVer, inVer);
        VLog.v(TAG, "isLower curVer = " + curVer + ",inVer = " + inVer + ",  CommonUtil.versionCompare rst = " + rst);
        result = rst < 0;
        return result;
    }

    /**
     * 校验本地升级包是否存在且md5正确
     *
     * @param updateInfo 升级信息
     * @param updateType 2为小包，0或1为大包
     */
    public static boolean isUpdateFwCorrect(UpdateInfo updateInfo, int updateType) {
        // The path is CACHE_PATH_TEMP plus fileName or filePartName, not localFilePath, which
        // matches where startDownloadFw saves. A missing file gives false, and a missing MD5 for
        // that type passes without hashing. MD5 is compared ignoring case, and any type other than
        // 0, 1 or 2 gives false once the file exists and has an MD5.
        File fwFile = new File(StorageMgr.CACHE_PATH_TEMP + (updateType == 2 ? updateInfo.filePartName : updateInfo.fileName));
        VLog.v(TAG, "fwFile.getAbsolutePath():" + fwFile.getAbsolutePath() + " type:" + updateType);
        if (fwFile.exists()) {
            //没有md5码时不校验
            if (((updateType == 1) || (updateType == 0))
                    && StringUtils.isEmpty(updateInfo.md5Code)) {
                return true;
            } else if (updateType == 2 && StringUtils.isEmpty(updateInfo.md5PartCode)) {
                return true;
            }
            VLog.v(TAG, StorageMgr.CACHE_PATH_TEMP + updateInfo.fileName + ", md5Code:" + updateInfo.md5Code + " ver.md5PartCode:" + updateInfo.md5PartCode);
            String file_md5 = MD5Utils.getFileMd5(fwFile);
            VLog.v(TAG, "--md5:::file:" + file_md5);
            if (((updateType == 1) || (updateType == 0))
                    && updateInfo.md5Code.equalsIgnoreCase(file_md5)) {
                return true;
            }
            if (updateType == 2) {
                return updateInfo.md5PartCode.equalsIgnoreCase(file_md5);
            }
        }
        return false;
    }

    /**
     * 数据库记录与服务器信息的版本或大包md5不同时需要更新
     *
     * @param infoInDb 数据库记录
     * @param updateInfo 服务器信息
     */
    private boolean isNeedUpdateDbInfo(UpdateInfo infoInDb, UpdateInfo updateInfo) {
        // The version comparison ignores case, and MD5 is compared only when both sides have one.
        // Example: the same version with a null MD5 in the database gives false. infoInDb.version
        // must be non-null.
        if (!infoInDb.version.equalsIgnoreCase(updateInfo.version) ||
                (infoInDb.md5Code != null && updateInfo.md5Code != null && !infoInDb.md5Code.equals(updateInfo.md5Code))) {
            return true;
        }
        return false;
    }

    /**
     * 数据库记录与服务器信息的版本或小包md5不同时需要更新
     *
     * @param infoInDb 数据库记录
     * @param updateInfo 服务器信息
     */
    private boolean isNeedUpdateDbPartInfo(UpdateInfo infoInDb, UpdateInfo updateInfo) {
        if (!infoInDb.version.equalsIgnoreCase(updateInfo.version) ||
                (infoInDb.md5PartCode != null && updateInfo.md5PartCode != null && !infoInDb.md5PartCode.equals(updateInfo.md5PartCode))) {
            return true;
        }
        return false;
    }

    /**
     * 停止当前下载
     */
    public void stopDownload() {
        if (this.fwLoader == null) {
            return;
        }

        VLog.v(TAG, "start to stop cur download..." );
        this.fwLoader.stopDownload();
    }


    /**
     * 获取全部需要下载、升级的文件信息
     */
    public List<FileLoadInfo> getNeedDownFiles(boolean isIgnoreSize) {
        // In the both case the part entry is added before the full one. With isIgnoreSize false
        // only packages still outstanding are listed, which is how getAllNeedDownFileSize uses it.
        List<FileLoadInfo> loadInfos = new ArrayList<FileLoadInfo>();
        List<UpdateInfo> infos = new ArrayList<>();
        infos.addAll(allNeedDownInfos);
        int upgradeType;
        for (UpdateInfo info : infos) {
            upgradeType = judgeDeviceUpgradeType(info);

            if(upgradeType == BOTH_UPDATE_TYPE){
                addLoadInfos(loadInfos, info, PART_UPDATE_TYPE, isIgnoreSize);
                addLoadInfos(loadInfos, info, SDK_UPDATE_TYPE, isIgnoreSize);
            }else if(upgradeType ==PART_UPDATE_TYPE){
                addLoadInfos(loadInfos, info, PART_UPDATE_TYPE, isIgnoreSize);
            }else if(upgradeType ==SDK_UPDATE_TYPE){
                addLoadInfos(loadInfos, info, SDK_UPDATE_TYPE, isIgnoreSize);
            }
        }
        return loadInfos;
    }

    /**
     * 获取App更新包大小
     */
    public long getAppUpdateFileSize() {
        // Returns 0 when there is no app row. Otherwise the stored fileSize is returned, which
        // startDownloadFw updates once a download has begun.
        UpdateInfo appInfo = updateDao.queryByModel(GlobalConfig.appMode.getUpdateModel());
        if (appInfo == null) {
            return 0;
        } else {
            return appInfo.fileSize;
        }
    }

    /**
     * 获取App更新
     */
    public UpdateInfo getAppUpdateInfo() {
        // A missing app row is created at the running app version, so isNeedUpdate comes out false
        // for it. The row is then read back to pick up fields that the database fills in.
        UpdateInfo appInfo = updateDao.queryByModel(GlobalConfig.appMode.getUpdateModel());
        if (appInfo == null) {
            appInfo = new UpdateInfo();
            appInfo.version = AppLib.getInstance().appVer;
            appInfo.updateType = 0;
            appInfo.model = GlobalConfig.appMode.getUpdateModel();
            updateDao.insert(appInfo);

            // 重新查询一次获取最新的id/path等
            UpdateInfo newAppInfo = updateDao.queryByModel(GlobalConfig.appMode.getUpdateModel());
            if (newAppInfo != null) {
                appInfo = newAppInfo;
            }
        }

        // When the row has no local path, the path of the last listed app record that has one is
        // used instead.
        if (StringUtils.isEmpty(appInfo.localFilePath)) {
            List<UpdateInfo> infos = new ArrayList<>();
            infos.addAll(allNeedDownInfos);

            for (UpdateInfo tmpInfo : infos) {
                if (tmpInfo.updateType == 0) {
                    if (!StringUtils.isEmpty(tmpInfo.localFilePath)) {
                        appInfo.localFilePath = tmpInfo.localFilePath;
                    }
                }
            }
        }
        appInfo.isNeedUpdate = isLower(AppLib.getInstance().appVer, appInfo.version);
        return appInfo;
    }

    /**
     * 获取设备对应的升级信息
     */
    public UpdateInfo getDevUpdateInfo(Device device) {
        // Returns the first listed record whose model equals device.model ignoring case, or null
        // when there is none. device.model must be non-null.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        for (UpdateInfo currentInfo : copyTemps) {
            if (device.model.equalsIgnoreCase(currentInfo.model)) {
                return currentInfo;
            }
        }
        return null;
    }

    /**
     * 开始下载全部更新文件
     */
    public void startAsynDownloadAllUpdate() {
        VLog.v(TAG, "startAsynDownloadAllUpdate " + isDownloading);
        // The flag is set on the caller's thread before the task is queued, so a second call made
        // before the task starts still returns here.
        if (isDownloading) {
            return;
        }

        if (allNeedDownInfos.isEmpty()) {
            return;
        }

        isDownloading = true;
        VThreadPool.start(new VRunnable("downall_updatefile") {
            @Override
            public void vrun() {
                downAllDeviceUpdateFile();
            }
        });
    }

    /**
     * 下载全部设备升级文件
     */
    private void downAllDeviceUpdateFile() {
        // Works on a sorted copy using UpdateInfo's own ordering. The downloads run one after
        // another on this pool thread, because startDownloadFw is called directly. partVersion
        // must be non-null, since equals is called on it.
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        VLog.v(TAG, "allNeedDownInfos:" + allNeedDownInfos.size());
        Collections.sort(copyTemps);
        int downType;
        for (UpdateInfo serverInfo : copyTemps) {
            if (serverInfo.isDownload && serverInfo.partVersion.equals("")) {
                VLog.v(TAG, "111");
                continue;
            }
            if (!"".equals(serverInfo.partVersion) && serverInfo.isDownload && serverInfo.isPartDownload) {
                VLog.v(TAG, "222");
                continue;
            }
            // 强制全量升级
            if ("".equals(serverInfo.partVersion)) {
                VLog.v(TAG, "333");
                startDownloadFw(serverInfo, 0);
                continue;
            }

            //判断下载的类型
            downType = judgeDeviceUpgradeType(serverInfo);
            VLog.d(TAG,"downType:" + downType);
            if(downType == BOTH_UPDATE_TYPE){
                if (!serverInfo.isDownload) {
                    startDownloadFw(serverInfo, 1);
                }
                if (!serverInfo.isPartDownload) {
                    startDownloadFw(serverInfo, 2);
                }
            }else if(downType ==PART_UPDATE_TYPE){
                if (!serverInfo.isPartDownload) {
                    startDownloadFw(serverInfo, 2);
                }
            }else if(downType ==SDK_UPDATE_TYPE){
                if (!serverInfo.isDownload) {
                    startDownloadFw(serverInfo, 1);
                }
            }
        }
        // Message 262147 is sent with a null device here, unlike the per-device sends above. Both
        // messages go out before the flag clears, so a listener that restarts downloads at once is
        // still refused.
        AppLib.getInstance().devMgr.notifyMessage(262147, null);
        notifyMessage(459012, null);
        isDownloading = false;
    }


    /**
     * 异步下载升级包
     */
    public void startAsynDownloadFw(final UpdateInfo info) {
        VThreadPool.start(new VRunnable("startDownloadFw") {
            @Override
            public void vrun() {
            }
        });
    }

    /**
     * 需要下载的全部文件总大小，含大fota小fota
     */
    public long getAllNeedDownFileSize() {
        // Sums only the packages still outstanding, because getNeedDownFiles is called with
        // isIgnoreSize false.
        long sum = 0;
        List<FileLoadInfo> needDownFiles = getNeedDownFiles(false);
        for (FileLoadInfo fileLoadInfo : needDownFiles) {
            sum += fileLoadInfo.fileSize;
        }
        return sum;
    }

    public long getHasUpdateFileDownedFileSize() {
        // Adds the sizes of the packages already downloaded that each record's upgrade type calls
        // for. The outer loop resets sum and reruns the inner pass, so the value returned is one
        // pass over the list; an empty list gives 0.
        long sum = 0;
        int updateType;
        for (UpdateInfo serverInfo : allNeedDownInfos) {
            sum = 0;
            for(UpdateInfo info:allNeedDownInfos){
                updateType =  judgeDeviceUpgradeType(info);
                if(updateType == BOTH_UPDATE_TYPE){
                    if (info.isDownload) {
                        sum +=  info.fileSize;
                    }
                    if (info.isPartDownload) {
                        sum +=  info.partFileSize;
                    }
                }else if(updateType ==PART_UPDATE_TYPE){
                    if (info.isPartDownload) {
                        sum +=  info.partFileSize;
                    }
                }else if(updateType ==SDK_UPDATE_TYPE){
                    if (info.isDownload) {
                        sum +=  info.fileSize;
                    }
                }
            }
        }

        return sum;
    }

    public void asynUpdateAllUpdateVerInfo() {
        // A check is refused while one is already running or a download is active, in one excluded
        // app mode, when updates are unsupported, or while isAllowCheck is false.
        if(isCheckVersion || isDownloading || GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_philips
                || (!GlobalConfig.isSupportUpdate())) {
            VLog.v(TAG, "the check version has started.");
            return;
        }

        if(!isAllowCheck){
            VLog.v(TAG, "not allow check version info.");
            return;
        }

        doUdpateVersionCheck();
    }

    public void doUdpateVersionCheck() {
        if (isCheckVersion) {
            return;
        }
        // The flag is raised before the task is created, and doPost lowers it on both outcomes.
        // Any exception in the background step becomes a false result instead of escaping.
        isCheckVersion = true;
        new VTask<Object, Boolean>() {
            @Override
            protected Boolean doBackground(Object param) {
                try {
                    List<UpdateInfo> ucheckLists = getNeedCheckVersionInfos(null);
                    VLog.d(TAG, "before check version from server:infos: size = " + ucheckLists.size() + " info = " + ucheckLists);
                    List<UpdateInfo> infos = updateVersionCheck(ucheckLists);
                    if (infos != null) {
                        checkDevUpdate(infos);
                        return true;
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                return false;
            }

            @Override
            protected void doPost(Boolean result) {
                // On success over Wi-Fi the background download also starts. On failure the list
                // is rebuilt from the database, which also sends 459009. Message 459011 is always
                // sent, and 459266 only for a check started by message 131841.
                if (result) {
                    VLog.d(TAG, "after judge update allNeedDownInfos:" + allNeedDownInfos.toString());
                    //后台静默下载
                    if (AppLib.getInstance().phoneMgr.netMgr.isInternetWifiConnected()) {
                        VLog.d(TAG,"AppLib.getInstance().phoneMgr.netMgr.isInternetWifiConnected()");
                        startAsynDownloadAllUpdate();
                    }
                    notifyMessage(459009, null);
                } else {
                    forceRefreshUpdateInfo();
                }
                // 通知主界面检测完成了
                notifyMessage(459011, true);

                // 通知ui需要显示弹框了
                if (isConnectInternetCheck) {
                    isConnectInternetCheck = false;
                    notifyMessage(459266, true);
                }
                isCheckVersion = false;
            }
        };
    }


    /**
     * 比对版本
     *
     * @param infos 需要检查的版本信息
     * @return 服务器返回的版本信息，请求失败或解析失败时为null
     */
    private List<UpdateInfo> updateVersionCheck(List<UpdateInfo> infos) {
        // A nonzero faultNo gives null. Reply entries are paired with the request list by index:
        // an entry whose model differs from the request at the same position is dropped, and
        // surplus entries end the loop. The request objects are filled in place and returned.
        // Example: if the request is app, device, eDog and data[1] names another model, the device
        // is left out.
        List<UpdateInfo> resList = null;
        SvrRstWrapper rst = updateNao.udpateVersionCheck(infos);
        if (rst.faultNo != 0) {
            return null;
        }
        resList = new ArrayList<>();
        try {
            JSONObject jobj = new JSONObject((String) rst.obj);
            JSONArray array = jobj.getJSONArray("data");
            String modle;
            JSONObject obj;
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                modle = obj.getString("model");
                //防止数组越界
                if (i > infos.size() -1) {
                    return resList;
                }

                UpdateInfo clientInfo = infos.get(i);
                if (clientInfo.model == null || !clientInfo.model.equalsIgnoreCase(modle)) {
                    continue;
                }

                // optString and optLong give an empty string or 0 for missing keys. That is why an
                // absent part package appears as partVersion "", which downAllDeviceUpdateFile
                // tests with equals.
                clientInfo.version = obj.optString("version");
                clientInfo.downloadUrl = obj.optString("downloadPath");
                clientInfo.fileSize = obj.optLong("size");
                clientInfo.md5Code = obj.optString("md5");
                clientInfo.bigUpdateTime = obj.optLong("installTime");

                clientInfo.partVersion = obj.optString("bigSmallSplit");
                clientInfo.downPartLoadUrl = obj.optString("smallPath");
                clientInfo.partFileSize = obj.optLong("smallSize");
                clientInfo.md5PartCode = obj.optString("smallMd5");
                clientInfo.smallUpdateTime = obj.optLong("smallTime");

                clientInfo.suggest = obj.optInt("suggest");
                clientInfo.extend = obj.optString("extend");
                clientInfo.des = obj.optString("desc");
                clientInfo.desEn = obj.optString("descEn");
                clientInfo.desFr = obj.optString("descFr");
                clientInfo.desCn = obj.optString("descCn");
                clientInfo.desCnt = obj.optString("descTw");
                clientInfo.desIt = obj.optString("descIt");
                clientInfo.desPt = obj.optString("descPt");
                clientInfo.desEs = obj.optString("descEs");
                clientInfo.desRu = obj.optString("descRu");
                clientInfo.desDe = obj.optString("descDe");
                clientInfo.desTh = obj.optString("descTh");
                clientInfo.desTr = obj.optString("descTr");
                clientInfo.desSe = obj.optString("descSe");
                clientInfo.desPl = obj.optString("descPl");
                clientInfo.desNl = obj.optString("descNl");
                clientInfo.desNo = obj.optString("descNo");
                clientInfo.desFi = obj.optString("descFi");
                clientInfo.desCz = obj.optString("descCz");
                clientInfo.desVn = obj.optString("descVn");
                clientInfo.desJp = obj.optString("descJp");

                resList.add(clientInfo);
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
            resList = null;
        }
        return resList;
    }

    /**
     * 获取需要检查版本的信息
     *
     * @param dev 为null时检查全部设备
     */
    private List<UpdateInfo> getNeedCheckVersionInfos(@Nullable Device dev) {
        // The order is the beta app entry, then devices, then eDogs, and updateVersionCheck pairs
        // the reply with this list by that index.
        List<UpdateInfo> ucheckLists = new ArrayList<>();
        // app版本信息,如果为beta版本，默认传最新
        if (GlobalConfig.IS_BETA_VER) {
            UpdateInfo appInfo = new UpdateInfo();
            appInfo.updateType = 0;
            appInfo.model = GlobalConfig.appMode.getUpdateModelNoBeta();
            appInfo.version = AppLib.getInstance().appVer;
            ucheckLists.add(appInfo);
        }

        // 需要检查的设备
        List<Device> allDev = new ArrayList<>();
        if (dev == null) {
            allDev = AppLib.getInstance().devMgr.getDevs();

        } else {
            allDev.add(dev);
        }

        // 设备列表
        List<UpdateInfo> copyTemps = new ArrayList<>();
        // 底层设备列表
        List<UpdateInfo> copyTempss = new ArrayList<>();

        // 同型号取最低的版本信息
        for (Device udevInfo : allDev) {
            // 屏蔽从机检测（已经通过主机检测了）
            if (udevInfo.isAssociateByHardChild()){
                continue;
            }
            boolean isDevUpdateable = true;
            boolean isDevUpdateableNoEdog = true;

            // During this loop ucheckLists holds at most the beta app entry, because device
            // entries are appended only after it. A device whose model or eDog model matches that
            // entry and is lower lowers the entry's version and skips its own entry.
            for(UpdateInfo info : ucheckLists){
                if (udevInfo.model != null && udevInfo.model.equalsIgnoreCase(info.model) && isLower(udevInfo.version,info.version)) {
                    info.version = udevInfo.version;
                    isDevUpdateable = false;
                }

                if (udevInfo.eDogModel != null && udevInfo.eDogModel.equalsIgnoreCase(info.model) && isLower(udevInfo.eDogVersion,info.version)) {
                    info.version = udevInfo.eDogVersion;
                    isDevUpdateableNoEdog = false;
                }
            }

            if(isDevUpdateable){
                // 获取dvr版本信息
                UpdateInfo devInfo = new UpdateInfo();
                devInfo.updateType = 1;
                devInfo.model = udevInfo.model;
                devInfo.version = udevInfo.version;
                devInfo.deviceName=udevInfo.deviceName;
                devInfo.sn=udevInfo.sn;
                devInfo.uuid=udevInfo.devUuid;
                // simCardParamInfo must be non-null for every device that reaches this point.
                devInfo.iccid=udevInfo.simCardParamInfo.simCcid;

                copyTemps.add(devInfo);
            }

            if(isDevUpdateableNoEdog && !StringUtils.isEmpty(udevInfo.eDogModel)){
                // 获取edog dvr版本信息
                UpdateInfo edogInfo = new UpdateInfo();
                edogInfo.updateType = 2;
                edogInfo.model = udevInfo.eDogModel;
                edogInfo.version = udevInfo.eDogVersion;

                copyTempss.add(edogInfo);
            }
        }
        ucheckLists.addAll(copyTemps);
        ucheckLists.addAll(copyTempss);
        return ucheckLists;
    }

    /**
     * 重新下载文件
     *
     * @param testDownLoadInfo 升级信息
     * @param type 2为小包，其他为大包
     */
    private void invalidUpdateInfo(UpdateInfo testDownLoadInfo, int type) {
        // A type of 2 resets the part package, and any other value resets the full one, so the
        // type 0 that startDownloadFw can pass is treated as full.
        if (type == 2) {
            testDownLoadInfo.fileInvalid(2);
        } else {
            testDownLoadInfo.fileInvalid(1);
        }
    }

    private String updateModel(String model) {
        // Any model maps to one of two fixed labels, with the second chosen when the model text
        // contains "Overseas". model must be non-null.
        String updateModel = "DVR IV";
        if (model.contains("Overseas")) {
            updateModel = "DVR IV Overseas";
        }
        return updateModel;
    }

    /**
     * 按当前语言获取升级说明，没有对应语言的说明时取默认说明
     */
    private String getDesByLanguage(UpdateInfo info) {
        String des;
        // The app language string selects the description field. Unknown languages give an empty
        // string, and the last line falls back to info.des whenever the chosen text is empty.
        switch (LanguageMgr.getAppLanStr()) {
            case "cs_CZ":
                des = info.desCz;
                break;
            case "de_DE":
                des = info.desDe;
                break;
            case "en_US":
                des = info.desEn;
                break;
            case "es_ES":
                des = info.desEs;
                break;
            case "fi_FI":
                des = info.desFi;
                break;
            case "fr_FR":
                des = info.desFr;
                break;
            case "it_IT":
                des = info.desIt;
                break;
            case "ja_JP":
                des = info.desJp;
                break;
            case "nb_NO":
                des = info.desNo;
                break;
            case "nl_NL":
                des = info.desNl;
                break;
            case "pl_PL":
                des = info.desPl;
                break;
            case "pt_PT":
                des = info.desPt;
                break;
            case "ru_RU":
                des = info.desRu;
                break;
            case "sv_SE":
                des = info.desSe;
                break;
            case "th_TH":
                des = info.desTh;
                break;
            case "tr_TR":
                des = info.desTr;
                break;
            case "vi_VN":
                des = info.desVn;
                break;
            case "zh_CN":
                // 国家显示名为繁体时使用繁体说明
                if (GlobalConfig.curLocale.getDisplayCountry().equals("\u4e2d\u570b")) {
                    des = info.desCnt;
                } else {
                    des = info.desCn;
                }
                break;
            case "zh_TW":
                des = info.desCnt;
                break;
            default:
                des = "";
                break;
        }
        return StringUtils.isEmpty(des) ? info.des : des;
    }

    /**
     * 拼接App、设备及电子狗的升级说明
     *
     * @param defaultDes 没有升级说明时显示的内容
     * @param device 为null时显示全部升级信息
     */
    public String getUpdateShowInfo(String defaultDes, Device device) {
        // The output always runs app, then devices, then eDogs, whatever order the list has. Only
        // the current mode's app record is used, and the last match wins. Literal backslash-n
        // sequences in descriptions become real line breaks.
        StringBuilder edogBuilder = new StringBuilder();
        StringBuilder devBuilder = new StringBuilder();
        List<UpdateInfo> copyTemps = new ArrayList<>();
        copyTemps.addAll(allNeedDownInfos);
        String appDes = "";
        for (UpdateInfo info : copyTemps) {
            if (info.updateType == 0) {
                if (GlobalConfig.appMode.getUpdateModel().equals(info.model)) {
                    String des = getDesByLanguage(info);
                    appDes = StringUtils.isEmpty(des) ? "App\n-----------------\n" + defaultDes + "\n"
                            : "App\n- - - - - - - - - - - - - - -\n" + des.replace("\\n", "\n") + "\n";
                }
            } else if (info.updateType == 2) {
                if (device != null && (!info.model.equals(device.eDogModel) || !isLower(device.eDogVersion, info.version))) {
                    continue;
                }
                edogBuilder.append("\n" + info.model + "\n- - - - - - - - - - - - - - -\n");
                String des = getDesByLanguage(info);
                if (StringUtils.isEmpty(des)) {
                    edogBuilder.append(defaultDes);
                } else {
                    edogBuilder.append(des.replace("\\n", "\n"));
                }
                edogBuilder.append("\n");
            } else {
                // With a device given, a device record is shown only when its model equals
                // device.model exactly and the device is below its version. With no device, every
                // listed record is shown.
                if (device != null && (!info.model.equals(device.model) || !isLower(device.version, info.version))) {
                    continue;
                }
                devBuilder.append("\n" + updateModel(info.model) + " " + info.version + "\n- - - - - - - - - - - - - - -\n");
                String des = getDesByLanguage(info);
                if (StringUtils.isEmpty(des)) {
                    devBuilder.append(defaultDes);
                } else {
                    devBuilder.append(des.replace("\\n", "\n"));
                }
                devBuilder.append("\n");
            }
        }

        // 主机时追加从机的升级说明
        if (device != null && device.isAssociaParentSelf()) {
            Device slaveDev = device.getSlaveDev();
            List<UpdateInfo> slaveTemps = new ArrayList<>();
            slaveTemps.addAll(allNeedDownInfos);
            for (UpdateInfo info : slaveTemps) {
                if (info.updateType == 2) {
                    if (slaveDev != null && info.model.equals(slaveDev.eDogModel)
                            && isLower(slaveDev.version, info.version)) {
                        edogBuilder.append("\n" + info.model + "\n- - - - - - - - - - - - - - -\n");
                        String des = getDesByLanguage(info);
                        if (StringUtils.isEmpty(des)) {
                            edogBuilder.append(defaultDes);
                        } else {
                            edogBuilder.append(des.replace("\\n", "\n"));
                        }
                        edogBuilder.append("\n");
                    }
                } else if (slaveDev != null && info.model.equals(slaveDev.model) && isLower(slaveDev.version, info.version)) {
                    devBuilder.append("\n" + ("BelteTix M6_Overseas".equals(info.model) ? "BelteTix M4" : info.model)
                            + "\n- - - - - - - - - - - - - - -\n");
                    String des = getDesByLanguage(info);
                    if (StringUtils.isEmpty(des)) {
                        devBuilder.append(defaultDes);
                    } else {
                        devBuilder.append(des.replace("\\n", "\n"));
                    }
                    devBuilder.append("\n");
                }
            }
        }
        return appDes + devBuilder.toString() + edogBuilder.toString();
    }

    /**
     * 将需要下载的文件加入列表
     *
     * @param type PART_UPDATE_TYPE为小包，SDK_UPDATE_TYPE为大包
     * @param isIgnoreSize 为true时已下载的文件也加入
     */
    private void addLoadInfos( List<FileLoadInfo> loadInfos, UpdateInfo info, int type, boolean isIgnoreSize){
        // An entry is added when its local path is null, its file is missing, it is not marked
        // downloaded, or isIgnoreSize is true. Example: a downloaded full package present on disk
        // with isIgnoreSize false is not added. A type other than the two constants adds nothing.
        FileLoadInfo fileLoadInfo = new FileLoadInfo();
        if (type == PART_UPDATE_TYPE) {
            fileLoadInfo.fileSize = info.partFileSize;
            fileLoadInfo.loadSize = info.curPartDownloadSize;
            fileLoadInfo.localPath = info.localPartFilePath;
            fileLoadInfo.remotePath = info.downPartLoadUrl;
            if (fileLoadInfo.localPath == null || !new File(info.localPartFilePath).exists() || !info.isPartDownload || isIgnoreSize) {
                loadInfos.add(fileLoadInfo);
            }
        } else if (type == SDK_UPDATE_TYPE) {
            fileLoadInfo.fileSize = info.fileSize;
            fileLoadInfo.loadSize = info.curDownloadSize;
            fileLoadInfo.localPath = info.localFilePath;
            fileLoadInfo.remotePath = info.downloadUrl;
            if (fileLoadInfo.localPath == null || !new File(info.localFilePath).exists() || !info.isDownload || isIgnoreSize) {
                loadInfos.add(fileLoadInfo);
            }
        }
    }

    //fota下载
    public void startDownloadFw(final UpdateInfo info, final int type) {
        // A type of 2 downloads the part package, and any other value the full package. The target
        // path matches the one isUpdateFwCorrect checks, so a finished file can be verified in
        // place.
        VLog.d(TAG,"startDownloadFw info:" + info.toString() + "  type:" + type);
        if(isDownAppFileing || GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_philips
                || (!GlobalConfig.isSupportUpdate())) {
            return;
        }

        isDownAppFileing = info.model.equals(GlobalConfig.appMode.getUpdateModel());
        final File file = type == 2 ? new File(StorageMgr.CACHE_PATH_TEMP + info.filePartName) : new File(StorageMgr.CACHE_PATH_TEMP + info.fileName);
        DownloadProgressListener listener = new DownloadProgressListener() {

            @Override
            public void onStart(long fileSize) {
                // The reported size is written both to the record and to the database row for its
                // model, so getAppUpdateFileSize sees it before the download ends.
                if (type == 2) {
                    info.partFileSize = fileSize;
                    updateDao.updatePartFileSizeByModel(info.model, fileSize);
                } else {
                    info.fileSize = fileSize;
                    updateDao.updateFileSizeByModel(info.model, fileSize);
                }

                if (uiUpdateFileDownListener != null) {
                    uiUpdateFileDownListener.objTag = info;
                    uiUpdateFileDownListener.onStart(fileSize);
                }
            }

            @Override
            public void onDownloadSize(long size) {
                // Progress is kept in memory only. objTag is set here as well, in case the UI
                // listener was attached after onStart ran.
                if (type == 2) {
                    info.curPartDownloadSize = size;
                } else {
                    info.curDownloadSize = size;
                }

                if (uiUpdateFileDownListener != null) {
                    if (uiUpdateFileDownListener.objTag == null) {
                        uiUpdateFileDownListener.objTag = info;
                    }
                    uiUpdateFileDownListener.onDownloadSize(size);
                }
            }

            @Override
            public void onFinish(String saveUrl) {
                // Element 0 of the block array is saved as the block id and element 1 as the block
                // size. The next ParallelDownloader for this record is constructed from them.
                String[] blockId = fwLoader.getBlockIdsAndSizes();
                if (type == 2) {
                    info.blockPartId = blockId[0];
                    info.blockPartDownSize = blockId[1];
                } else {
                    info.blockId = blockId[0];
                    info.blockDownSize = blockId[1];
                }
                // 下载状态不为2时才记录并校验下载的文件
                if (info.downLoadStatus != 2) {
                    if (type == 2) {
                        info.localPartFilePath = file.getAbsolutePath();
                    } else {
                        info.localFilePath = file.getAbsolutePath();
                    }
                    if (isUpdateFwCorrect(info, type)) {
                        if (type == 2) {
                            info.isPartDownload = true;
                        } else {
                            info.isDownload = true;
                        }
                        isAllUpdateFileReady();
                        if (uiUpdateFileDownListener != null) {
                            uiUpdateFileDownListener.onFinish(saveUrl);
                        }
                    } else {
                        VLog.d(TAG,"isUpdateFwCorrect(info,type) is false");
                        invalidUpdateInfo(info, type);
                        if (uiUpdateFileDownListener != null) {
                            uiUpdateFileDownListener.onDownError(new TransportException(4097));
                        }
                    }
                }
                VLog.d(TAG,"after startDownloadFw info:" + info.toString() + "  type:" + type);
            }

            @Override
            public void onDownError(TransportException exception) {
                // The error code and status 3 are stored on the side that failed, and
                // invalidUpdateInfo then resets that package.
                if (type == 2) {
                    info.partDownErrcode = exception.errCode;
                    info.partDownLoadStatus = 3;
                } else {
                    info.downErrcode = exception.errCode;
                    info.downLoadStatus = 3;
                }
                invalidUpdateInfo(info, type);
                VLog.e(TAG, info.fileName + " onDownError " + exception.errCode, exception);

                if (uiUpdateFileDownListener != null) {
                    uiUpdateFileDownListener.onDownError(exception);

                }
            }

            @Override
            public void onStopped(String saveUrl) {
                // A stop is reported the same way as a failed download with error 4097, so the
                // package is reset.
                onDownError(new TransportException(4097));
            }

            @Override
            public boolean isInterrupt() {
                return false;
            }
        };

        try {
            if (type == 2) {
                // The saved block id and size are passed in so the downloader can carry on from
                // earlier work. The size is read from the downloader before the transfer starts.
                fwLoader = new ParallelDownloader(info.downPartLoadUrl, info.blockPartId, info.blockPartDownSize, file, 1);
                // The size taken from the downloader goes into the part-package size field here.
                info.partFileSize = fwLoader.getFileSize();
            } else {
                fwLoader = new ParallelDownloader(info.downloadUrl, info.blockId, info.blockDownSize, file, 1);
                info.fileSize = fwLoader.getFileSize();
            }
            fwLoader.startDownload(listener);
        } catch (Exception e) {
            VLog.e(TAG, e);
            if (uiUpdateFileDownListener != null) {
                uiUpdateFileDownListener.onDownError(new TransportException(4097));
            }
        }finally {
            // These steps run after success and after failure alike. The record, including any
            // error state set above, is saved to its row, and the app-download flag is released.
            fwLoader = null;
            updateDao.updateByModel(info);
            isDownAppFileing = false;
        }
    }

    // 上传单个dvr、edog
    public void uploadDeviceFw(final Device device, final UploadProgressListener uploadListener) {
        // Only one upload runs at a time, on a pool thread. A device that isDeviceNeedUpdate does
        // not find outdated is treated as an eDog upload, for example a device at 2.0 whose row is
        // also 2.0.
        VLog.d(TAG, "uploadDeviceFw device:" + device.toString());
        if (isUploading) {
            VLog.w(TAG, "uploadDeviceFw-------------------");
            return;
        }
        isUploading = true;
        VThreadPool.start(new VRunnable("upload_updatefile") {
            @Override
            public void vrun() {
                try {
                    VLog.d(TAG, "uploadDeviceFw device:" + device.toString());

                    UpdateInfo testDownLoadInfo;
                    boolean isEdog = !isDeviceNeedUpdate(device);
                    boolean isPartUp = false;

                    testDownLoadInfo = updateDao.queryByModel(isEdog ? device.eDogModel :
                                    (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD ? device.updateSourceUrl : device.model));
                    // A missing row ends the upload silently, without calling the listener. Every
                    // later failure calls onUpError(null) instead.
                    if (testDownLoadInfo == null) {
                        return;
                    }

                    //edog的只需要大升级包
                    File testfile = null;
                    if (!isEdog) {
                        isPartUp = judgeDevUpPart(device,testDownLoadInfo);
                        VLog.d(TAG,"isPartUp:" + isPartUp);
                    }

                    boolean isPartFile = false;
                    // eDog uploads always use the full package. A device uses the part package
                    // only when judgeDevUpPart allows it, and either file must exist and pass
                    // isUpdateFwCorrect.
                    if (isEdog || !isPartUp) {
                        testfile = new File(testDownLoadInfo.localFilePath);
                        if (!testfile.exists() || !isUpdateFwCorrect(testDownLoadInfo, 1)) {
                            if (uploadListener != null) {
                                uploadListener.onUpError(null);
                            }
                            return;
                        }
                    } else if (isPartUp) {
                        testfile = new File(testDownLoadInfo.localPartFilePath);
                        isPartFile = true;
                        if (!testfile.exists() || !isUpdateFwCorrect(testDownLoadInfo, 2)) {
                            if (uploadListener != null) {
                                uploadListener.onUpError(null);
                            }
                            return;
                        }
                    }
                    RspMsg rspMsg;
                    // The device receives the package's MD5 before the file is sent, and a nonzero
                    // faultNo stops the upload there.
                    if (isPartFile) {
                        //增量升级,没有进度
                        rspMsg = AppLib.getInstance().devMgr.sendUpdatePartFileMD5code(device, testDownLoadInfo);
                    } else {
                          rspMsg = AppLib.getInstance().devMgr.sendUpdateFileMD5Code(device, testDownLoadInfo);
                    }

                    if (rspMsg.faultNo != 0) {
                        if (uploadListener != null) {
                            uploadListener.onUpError(null);
                        }

                        return;
                    }

                    // The default target is UPDATE_URI filled with the device's IP string. In
                    // Custom_DOD mode the device is asked for the upload address, and the request
                    // goes to its directory with "?overwrite=1", passing the file name separately.
                    String uploadUrl = String.format(UPDATE_URI, device.ipAddrStr);
                    // 替换
                    if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                        rspMsg = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_QUERY_UPDATE_UPLOAD_URL, null);
                        if (rspMsg.faultNo != 0) {
                            if (uploadListener != null) {
                                uploadListener.onUpError(null);
                            }
                            return;
                        }
                        uploadUrl = rspMsg.dataStr;
                    }

                    fwUploader = new HttpFileUploader();

                    if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                        fwUploader.startUpload(FileUtils.getFileUrlNoName(uploadUrl) + "?overwrite=1", FileUtils.getFileName(uploadUrl), testfile, uploadListener);
                    } else {
                        VLog.d(TAG,"fwUploader.startUpload uploadUrl:" + uploadUrl.toString());
                        fwUploader.startUpload(uploadUrl, testfile, uploadListener);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    if (uploadListener != null) {
                        uploadListener.onUpError(null);
                    }
                }
            }

            @Override
            protected void afterRun() {
                super.afterRun();
                // isUploading is cleared here rather than at each return inside vrun.
                isUploading = false;
            }
        });
    }
}
