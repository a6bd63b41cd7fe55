/*
 * Keeps the app's list of camera devices in memory and in DeviceDao, runs the login sequence
 * against a device, and tells listeners when a device connects or disconnects. A connection goes
 * through connectToDev or connectToDevWhenAdd, then connectDev (session, then auth), then
 * deviceConnected. deviceConnected checks the device, negotiates capabilities, stores it and makes
 * it the current device. A pooled task then runs queryDeviceState, which does the long list of
 * follow-up queries and notifies the registered listeners. deviceList, curConnectDev and
 * curFrontDev are shared by all of these, and preInit must run before init, which must run before
 * initData. Paired front and rear cameras are handled through general parameters and bssid pairs
 * saved in VParams.
 */
package com.bririrex.app.sdk.bz.devmgr.service;

import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.IDeviceUpdateListener;
import com.bririrex.app.sdk.bz.devmgr.db.DeviceDao;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceCap;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.model.LogonInfo;
import com.bririrex.app.sdk.bz.devmgr.model.RemoteResStatis;
import com.bririrex.app.sdk.bz.devmgr.model.S3AuthInfo;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.bz.statistic.service.StatisticService;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.ManufacturerEnum;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.sync.ProcessConstant;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceService extends AbsService implements IMsgObserver{
    /** How often a paired device is sent the reboot before the pairing is reported as failed. */
    private static final int REBOOT_TRIES = 3;
    /**
     * Created as a CopyOnWriteArrayList in preInit; iterations are also wrapped in synchronized on
     * the list. These listeners hear about a connection only at the end of queryDeviceState, after
     * all follow-up queries.
     */
    private List<IDeviceStateListener> devStateListeners;
    private List<IDeviceUpdateListener> deviceUpdateListeners;
    /**
     * In-memory device list, loaded from devDao.queryAll in preInit and loaded again in init.
     * Callers are expected to keep it in step with the database through the add and delete methods
     * here. It is kept sorted by id, newest first, after init and after each add.
     */
    private List<Device> deviceList;
    /**
     * Changed only through setCurConnectDev, which also updates the association parent and
     * phoneMgr. Several pair methods (getDoubleDevs, getDeviceFromSets) dereference it directly,
     * so they need a connected device.
     */
    private Device curConnectDev;
    /**
     * Updated by getAssociatedRelationShip after each relation query and by setDeviceLocation
     * after all location writes succeed.
     */
    private Device curFrontDev;
    public DeviceDao devDao;
    public BoughtRatePlanDao boughtRatePlanDao;
    /**
     * Set back to true on every deviceDisconnected call; otherwise changed only through
     * setFirstConnect.
     */
    private boolean firstConnect = true;
    public DeviceAssistMgr deviceAssistMgr;
    /**
     * These two are called before the list listeners, with no try/catch around them. In
     * deviceConnected they run on the connecting thread, while the list listeners run later on the
     * pool thread.
     */
    public IDeviceStateListener firstListener;
    public IDeviceStateListener secondListener;
    /**
     * While true, msgArrival ignores wifi scan results, so a name change in progress is not
     * overwritten by the SSID seen in a scan.
     */
    public boolean isChangingDevName = false;

    /**
     * All collections and DAOs stay null until preInit runs, so no other method may be called
     * before it.
     */
    public DeviceService(Context context) {
        super(context);
    }

    /**
     * Add sets of devices
     *
     * @param devs
     */
    public void addDevsToDevList(List<Device> devs) {
        // Appends without a duplicate check and without re-sorting, then inserts each device in
        // the database one by one.
        deviceList.addAll(devs);
        for (Device o : devs)
            devDao.insert(o);
    }

    public int connectToDev(Device dev, final int level, boolean silent) {
        // Locks on the device object itself, so two connect attempts for the same Device run one
        // after the other. Attempts for different devices are not serialized. The full connectDev
        // path runs here, with a new session and a general-parameter sync.
        synchronized (dev) {
            AppLib.getInstance().fcMgr.updateData("link");
            int faultNo = connectDev(dev, level, true, true, silent);
            // Broadcasts true only for fault 0; every other fault number counts as not connected.
            broadcastConnStatus(faultNo==0);
            return faultNo;
        }
    }

    private void broadcastConnStatus(boolean isConn){
        // Does nothing unless background downloading is enabled. The broadcast carries only the
        // boolean in the UI-status extra.
        if (ProcessConstant.IS_ENABLE_BG_DOWN) {
            Intent uiConnDevIntent = new Intent("vyou_action_name_ui_process_connect_dev");
            uiConnDevIntent.putExtra(ProcessConstant.EXTRA_UI_STATUS_CONNECT_DEV, isConn);
            context.sendBroadcast(uiConnDevIntent);
        }
    }

    public void deviceDisconnected(Device dev) {
        // The disconnect broadcast goes out before the null check, so a null device still produces
        // it.
        broadcastConnStatus(false);
        if (dev == null) {
            VLog.i(TAG, "the device is not exist.");
            return;
        }
        VLog.v(TAG, "disconnect deviceName：" + dev.deviceName);
        // 如果断开wifi,不需要发送logop命令
        WifiHandler wifiHandler = AppLib.getInstance().phoneMgr.netMgr.wifiHandler;
        // Devices with devType 2 are always logged out. Other devices are logged out only while
        // the phone is still on the current device's Wi-Fi, and that check uses curConnectDev's
        // bssid, ssid and address, not dev's.
        if (dev.devType != 2) {
            if (curConnectDev != null && wifiHandler != null
                    && wifiHandler.isCameraWifiOK(curConnectDev.bssid, curConnectDev.ssid, curConnectDev.ipAddrStr)) {
                logOutDev(dev);
            }
        }else{
            logOutDev(dev);
        }
        // Connection state on the device object is cleared in memory only; nothing is written to
        // the database here.
        dev.isConnected = false;
        dev.eDogStatus = 0;
        dev.params.btnBattery = 0;
        // Each associated device is marked offline too, and message 265220 is posted with that
        // device's parent for each one.
        for (Device assDev : dev.associationdevList) {
            assDev.isConnected = false;
            assDev.eDogStatus = 0;
            assDev.isOnLine = false;
            assDev.params.btnBattery = 0;
            AppLib.getInstance().devMgr.notifyMessage(265220, assDev.getParentDev());
        }

        firstConnect = true;
        VLog.v(TAG, "deviceDisconnected curConnectDev : " + (curConnectDev!=null?curConnectDev.deviceName:"null"));
        // The current device is cleared only when the disconnected device equals it, so
        // disconnecting a different device leaves the current one in place.
        if (curConnectDev != null && curConnectDev.equals(dev)) {
            setCurConnectDev(null);
        }
        if (firstListener != null) {
            firstListener.disconnected(dev);
        }
        if (secondListener != null) {
            secondListener.disconnected(dev);
        }
        // Each listener call is wrapped so that an exception from one listener is logged and the
        // remaining listeners still run.
        synchronized (devStateListeners) {
            for (IDeviceStateListener listener : devStateListeners) {
                try {
                    listener.disconnected(dev);
                } catch (Exception e) {
                    VLog.e(TAG, "============Must repair=================="
                            +listener.getClass().getSimpleName()+" IDeviceStateListener.disconnected()\n" +dev, e);
                }
            }
        }
    }

    /**
     * Add-device flow. dev.uCode starts at 0 and is set on every failure branch. Failures return
     * -4097 from the type check, the session or base-info fault, or 8194 when the device reports
     * it is not legal. On success the device is stored and then logged in through connectDev
     * without a new session, because one was obtained here. The result of that login is ignored,
     * and 0 is returned.
     */
    public int connectToDevWhenAdd(Device dev) {
        dev.uCode = 0;
        int tmpRet = 0;
            tmpRet = initDevGeneralType(dev);
            // -4097 is produced only by initDevGeneralType, in the custom DOD app mode when the
            // device's API type is not 1.
            if (-4097 == tmpRet) {
                dev.uCode = 131842;
                return tmpRet;
            }
            tmpRet = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo;
            if (tmpRet != 0) {
                VLog.v(TAG, "get session failed.");
                dev.uCode = 131330;
                return tmpRet;
            }
        // For API type 1 the getVersion fault becomes tmpRet and is checked below; that branch has
        // no legality check. Other API types must pass getDevBaseInfo and the isLegal flag
        // instead.
        if (dev.devApiType == 1) {
            tmpRet = getVersion(dev).faultNo;
            RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_UPDATE_SOURCE, null);
        }else{
            tmpRet = getDevBaseInfo(dev);
            if (tmpRet != 0) {
                dev.uCode = 131330;
                return tmpRet;
            }
            if(!dev.isLegal){
                dev.uCode = 131841;
                return 8194;
            }
        }
        if (tmpRet != 0) {
            VLog.e(TAG, "get device:" + dev.deviceName + " base info failed.");
            dev.uCode = 131331;
            return tmpRet;
        }
        // The version is requested again for both branches, so type-1 devices send the version
        // query twice.
        getVersion(dev);
        dev.isConnected = false;
        if (tmpRet == 0) {
            // bssid stands in as the uuid when the device reports none, so lookups by uuid still
            // find it.
            if (StringUtils.isEmpty(dev.devUuid)) dev.devUuid = dev.bssid;
            dev.isAutoDown = AppLib.getInstance().configMgr.config.isAutoDownFileOnWifi;
            // 如果是车版本，将其他设备去掉
            if (GlobalConfig.isCarVersion()) {
                for (Device o : deviceList)
                    devDao.deleteDeviceByBSSID(o.bssid);
                deviceList.clear();
            }
            deviceList.add(dev);
            // Inserted with the extra true flag, then the whole list is re-sorted by id.
            // isFirstAdded makes queryDeviceState post 263172 once the connection finishes.
            devDao.insert(dev,true);
            doSortDevs(deviceList);
            VLog.v(TAG, "add device "+dev.ssid+", set isAutoDown: "+dev.isAutoDown);
            dev.isFirstAdded = true;
            notifyMessage(262149, dev);
            connectDev(dev, 0, false, false, false);
        }
        return 0;
    }

    public void deleteDevsFromDevList(List<Device> devs) {
        // Logs the caller's stack first. The list is then cleaned using Device equality, but
        // database rows are removed by bssid.
        LogcatUtils.printStack(TAG, "deleteDevsFromDevList");
        deviceList.removeAll(devs);
        for (Device o : devs)
            devDao.deleteDeviceByBSSID(o.bssid);
    }

    /**
     * Deletes cached cover images that no stored device uses any more. Only plain files whose
     * names start with "device_" are considered. A file survives when its name equals
     * FileUtils.getFileName of some device's coverImgPath; directories and other files are never
     * touched. It relies on deviceList already being loaded, which is why it runs from initData.
     */
    private void cleanCover() {
        File coverDir = new File(StorageMgr.CACHE_PATH_COVER);
        if (!coverDir.exists() || !coverDir.isDirectory() ) {
            return;
        }
        File[] childFiles = coverDir.listFiles();
        if (childFiles == null) {
            return;
        }
        for (File f : childFiles) {
            if (!f.isDirectory()&&f.getName().startsWith("device_")){
                boolean find = false;
                for (Device device : deviceList){
                    if (f.getName() != null && f.getName().equals(FileUtils.getFileName(device.coverImgPath))) {
                        find = true;
                        break;
                    }
                }
                if(!find){
                    f.delete();
                }
            }
        }
    }

    /**
     * Sort by id, descending
     *
     * @param list
     */
    public static void doSortDevs(List<Device> list) {
        // Sorts in place by id, largest first; a null list is left alone. Example: ids 3, 7, 5
        // become 7, 5, 3. Null elements compare equal to everything, and Collections.sort keeps
        // equal elements in their input order.
        if (list == null) {
            return;
        }
        Collections.sort(list, new Comparator<Device>() {

            @Override
            public int compare(Device s1, Device s2) {
                if (s1 != null && s2 != null) {
                    if (s1.id > s2.id) { // Maximum to the top
                        return -1;
                    } else if (s1.id < s2.id) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                return 0;
            }
        });
    }

    public void synDateTime2Device(Device dev) {
        // Date goes out before time; only the time command's result decides the logged outcome,
        // and the date result is ignored.
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_DATE, null);
        int faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_TIME, null).faultNo;
        if (faultNo != 0) {
            VLog.v(TAG, "synchro time to device fail.");
        } else {
            VLog.v(TAG, "synchro time to device success.");
        }
    }

    public void synUnit2Device(Device dev) {
        // Sends the app's length metric as the integer parameter osd_speedUnit through the general
        // save command.
        GeneralParam dataObj = new GeneralParam();
        dataObj.intParam.put("osd_speedUnit",GlobalConfig.getLengthMetric());
        int faultNo = generalSaveParams(dev,dataObj).faultNo;
        if(faultNo != 0){
            VLog.v(TAG, "synUnit to device fail.");
        }else {
            VLog.v(TAG, "synUnit to device success.");
        }
    }

    private void synGpsStarAlmanac(Device dev) {
        // The almanac string is uploaded only for a JSON response with a non-empty value that is
        // not "NA" in any letter case. Other response types are silently ignored.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetGpsStarAlmanac, null);
        if (rspMsg.faultNo != 0) {
            VLog.v(TAG, "synchro GpsStarAlmanac to device fail.");
        } else {
            if(rspMsg instanceof JsonRspMsg) {
                JSONObject dataObj = ((JsonRspMsg) rspMsg).jsonRstData;
                String gpsStar = dataObj.optString("GpsStarAlmanac");
                if((!StringUtils.isEmpty(gpsStar)) && (!gpsStar.toUpperCase().equals("NA"))) {
                    deviceAssistMgr.uploadDeviceStarAlmanac(dev,gpsStar);
                    VLog.v(TAG, "synchro GpsStarAlmanac to device success.");
                }
            }
        }
    }

    /**
     * Logs in to a device. It first sets isNeedAutoReConn, loginLevel and uCode; only then does it
     * return 0 early when level > 0 and the device is already connected. A non-silent call first
     * tears down the current device through deviceDisconnected, even when it is the same device.
     * The silent flag is also passed on as deviceConnected's fromParent argument. As a result,
     * silent logins take the branch that leaves curConnectDev and the first and second listeners
     * alone.
     */
    public int connectDev(Device dev, final int level, boolean needSession, boolean isSynGeneralParams, boolean silent) {
        // Post-camera devices return success without any command being sent or any field being
        // changed.
        if (dev.isPostCamDev()) {
            return 0;
        }
        AppLib.getInstance().fcMgr.updateData("link");
        //Connected, set the tag to auto-connect
        dev.isNeedAutoReConn = true;
        dev.loginLevel = level;
        dev.uCode = 0;
        // check if device is connected.
        if (level > 0 && dev.isConnected) {
            return 0;
        }
        if (curConnectDev != null && !silent) {
            // 切换了wifi
            deviceDisconnected(curConnectDev);
        }
        // Step1:获得会话session.
        int faultNo = 0;
        if (needSession) {
            // The Wi-Fi helper is consulted before the session request, as it is in
            // reAuthOnSessionTimeOut.
            IOVWifiUtils.getThirdPartyWifi(dev);
            faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo;
            if (faultNo != 0) {
                VLog.v(TAG, "get session failed.");
                if (!silent) {
                    notifyMessage(262148, dev);
                }
                dev.uCode = 131330;
                return faultNo;
            }
        }
        // Step2:auth.
        faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo;
        // On successful auth the version is read, and for silent logins the auto-download flag is
        // copied from config. The thread then sleeps one second whatever deviceConnected returned.
        if (faultNo == 0) {
            getVersion(dev);
            if (silent) {
                dev.isAutoDown = AppLib.getInstance().configMgr.config.isAutoDownFileOnWifi;
            }

            faultNo = deviceConnected(dev, isSynGeneralParams, silent);
            TimeUtils.sleep(1000);
        } else {
            // Auth fault 1996488784 also turns off automatic reconnection. Fault 1996488783 maps
            // to uCode 131334, and every other auth fault maps to 131332.
            if (faultNo == 1996488784) {
                dev.isNeedAutoReConn = false;
            }
            VLog.w(TAG, "auth falied.");
            if (!silent) {
                notifyMessage(262148, dev);
            }
            if (faultNo == 1996488783) {
                dev.uCode = 131334;
            } else {
                dev.uCode = 131332;
            }
        }
        return faultNo;
    }

    public boolean sendUpdateCmd(Device dev) {
        // True only when the device answers with fault 0.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_UPDATE_CMD, null).faultNo == 0;
    }

    /**
     * 将MD5码下发给设备端
     */
    public RspMsg sendUpdateFileMD5Code(Device dev,
                                        UpdateInfo updateInfo) {
        // Sends the MD5 taken from updateInfo and returns the device's reply unchanged, so callers
        // see the fault number too.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_MD5_CODE, updateInfo);
        if (rspMsg.faultNo != 0) {
            VLog.v(TAG, "send File MD5 Code fail.");
        } else {
            VLog.v(TAG, "send File MD5 Code success.");
        }
        return rspMsg;
    }

    public RspMsg sendUpdatePartFileMD5code(Device dev, UpdateInfo updateInfo) {
        // Same as sendUpdateFileMD5Code but with the per-part command, for updates sent in parts.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_MD5_CODE_FOR_DEPART, updateInfo);
        if (rspMsg.faultNo != 0) {
            VLog.v(TAG, "send Part File MD5 Code fail.");
        } else {
            VLog.v(TAG, "send Part File MD5 Code success.");
        }
        return rspMsg;
    }

    /**
     * 发送登录信息(手机型号和imei作为登陆信息)
     */
    public void setLogonInfo(Device dev) {
        // Fills the device's own logonInfo object in place before sending, so the phone model,
        // IMEI, formatted time and the position "Unknown" stay on dev after the call. A failed
        // send is only logged.
        LogonInfo logonInfo = dev.logonInfo;
        logonInfo.devName = AppLib.getInstance().phoneMgr.getModelName();
        logonInfo.imei = AppLib.getInstance().phoneMgr.getImei();
        logonInfo.logonTime = TimeUtils.formatFull(System.currentTimeMillis(),
                true);
        logonInfo.logonPostion = "Unknown";
        if (RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_LOGON_INFO, logonInfo).faultNo != 0) {
            VLog.v(TAG, "send logon info to device fail.");
        } else {
            VLog.v(TAG, "send logon info to device success.");
        }
    }

    public List<LogonInfo> getLogonInfos(Device dev) {
        // A non-null cached list is returned as is, without contacting the device. Otherwise the
        // fetched list is returned with its first entry removed, and this method does not store it
        // in dev.logonInfos. A failed fetch returns null.
        if (dev.logonInfos !=null)
            return dev.logonInfos;
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GetLogonInfo, null);
        if (rspMsg.faultNo != 0) {
            VLog.v(TAG, "get logon info to device fail.");
            return null;
        }
        VLog.v(TAG, "get logon info to device success.");
        List<LogonInfo> logonInfos = (List<LogonInfo>) rspMsg.cusObj;
        if (logonInfos.size() > 0)
            logonInfos.remove(0);
        return logonInfos;
    }

    /**
     * Query remote storage space information
     */
    public RemoteResStatis getRemoteStorageStatis(Device dev) {
        // The result is whatever dev.resStatis holds after the command, even when the query
        // failed. A failed query therefore returns the earlier value, or the empty object that
        // connection code puts there.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetStorageInfo, null);
        if (rspMsg.faultNo != 0) {
            VLog.v(TAG, "get device storage fail.");
        } else {
            VLog.v(TAG, "get device storage success.");
        }
        return dev.resStatis;
    }

    public RspMsg getDevParkingEventList(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_PARKING_EVENT_LIST, null);
    }

    public RspMsg clearDevParkingEventList(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_CLEAR_PATKING_EVENT_LIST, null);
    }

    public RspMsg enableButtonPairMode(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.SETTING_ButtonMatch, null);
    }

    public Boolean getFirstConnect(){
        // Boxes the flag into a Boolean.
        return firstConnect;
    }

    public void setFirstConnect(boolean firstConnect){
        this.firstConnect = firstConnect;
    }

    public void registerDeviceStateListener(IDeviceStateListener listener) {
        // Null is ignored and duplicates are not checked, so registering the same listener twice
        // means two callbacks.
        if (listener == null) {
            return;
        }
        synchronized (devStateListeners) {
            devStateListeners.add(listener);
        }
    }

    public void registerDeviceUpdateListener(IDeviceUpdateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (deviceUpdateListeners) {
            deviceUpdateListeners.add(listener);
        }
    }

    public void notifyDeviceCheckUpdate(final Device device) {
        VLog.d(TAG, "notifyDeviceCheckUpdate");
        // Runs the update-check callbacks on a new VRunnable thread and returns at once. An
        // exception from one listener is logged by its message and does not stop the others.
        new VRunnable("start_check_device_udpate") {
            @Override
            public void vrun() {
                 for (IDeviceUpdateListener listener : deviceUpdateListeners) {
                   try {
                     listener.checkDeviceUpdate(device);
                   } catch (Exception e) {
                     VLog.e(DeviceService.this.TAG, e.getMessage());
                   }
                 }
            }
        }.start();
    }

    public void unRegisterDeviceStateListener(IDeviceStateListener listener) {
        // Null is ignored; removes one registration of the listener if present.
        if (listener == null) {
            return;
        }
        synchronized (devStateListeners) {
            devStateListeners.remove(listener);
        }
    }

    public void unRegisterDeviceUpdateListener(IDeviceUpdateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (deviceUpdateListeners) {
            deviceUpdateListeners.remove(listener);
        }
    }

    /**
     * 将当前配置相关操作记录上报到服务器
     */
    private void statisticDeviceSetting(JSONObject dataObj){
        // Builds setting-status statistics from a general-query result. The events are tagged with
        // the current device's uuid, not the uuid of the device that was queried. Nothing is
        // recorded without a current device that has a uuid. Each section is added only when its
        // key is present. -1000 is the sentinel for an absent integer key.
        if (curConnectDev == null || StringUtils.isEmpty(curConnectDev.devUuid)) {
            VLog.e(TAG, "statisticDeviceSetting curConnectDev == null || StringUtils.isEmpty(curConnectDev.devUuid) return");
            return ;
        }
        StatisticService statisticMgr = AppLib.getInstance().statisticMgr;
        List statisticInfos = new ArrayList<>();
        String devUuid = curConnectDev.devUuid;
        //1. 录音功能
        String namePrefix = "mic_switch";
        String micSwitch = dataObj.optString(namePrefix);
        if(!StringUtils.isEmpty(micSwitch)){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_RECORDING_SESSION, devUuid,
                    statisticMgr.getConfigValue(micSwitch)));
        }

        //2. 停车监控
        namePrefix = "parking_power_mgr";
        int monitorDura = statisticMgr.getParkingMonitoringTime(dataObj, namePrefix);
        // getParkingMonitoringTime reports a missing or unusable value as -1000, and in that case
        // the entry is skipped.
        if(monitorDura != -1000){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PARKING_MONITORING, devUuid,
                    monitorDura+""));
        }

        //3. 拍摄模式
        namePrefix = "display_mode";
        int displayMode = dataObj.optInt(namePrefix, -1000);
        // 0 maps to FULL_SCREEN, 1 to BLUE_CINEMA and any other present value to
        // NOT_SUPPORT_SETTING. Example: display_mode 3 is recorded as the not-supported value.
        if(displayMode != -1000){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PHOTOGRAPHY_MODE, devUuid,
                    displayMode == 0?StatisticConstant.STATUS_DISPLAY_MODE.FULL_SCREEN.value:
                            (1 == displayMode?StatisticConstant.STATUS_DISPLAY_MODE.BLUE_CINEMA:
                                    StatisticConstant.STATUS_DISPLAY_MODE.NOT_SUPPORT_SETTING).value));
        }

        //4. 开机提示音
        namePrefix = "start_sound_switch";
        String startSoundSwitch = dataObj.optString(namePrefix);
        if(!StringUtils.isEmpty(startSoundSwitch)){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_BOOTPROMPT_TONE, devUuid,
                    statisticMgr.getConfigValue(startSoundSwitch)));
        }

        //5. 时间水印
        namePrefix = "osd_switch";
        String osdSwitch = dataObj.optString(namePrefix);
        if(!StringUtils.isEmpty(osdSwitch)){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_TIME_WATERMARK, devUuid,
                    statisticMgr.getConfigValue(osdSwitch)));
        }

        //6. 事件录像
        String preTimeName = "event_before_time";
        int preTime = dataObj.optInt(preTimeName, -1000);
        String endTimeName = "event_after_time";
        int endTime = dataObj.optInt(endTimeName, -1000);
        // Both times must be present. 0 and 0 records OFF. Any other pair records ON plus the
        // summed duration; for example before 10 and after 20 records "30".
        if(preTime == -1000 || endTime == -1000)
            ;
        else if(preTime == 0 && endTime == 0){
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, devUuid,
                    StatisticConstant.STATUS_ON_OFF.OFF.value));
        }else{
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, devUuid,
                    StatisticConstant.STATUS_ON_OFF.ON.value));
            statisticInfos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_TIME, devUuid,
                    (preTime + endTime)+""));
        }

        // The collected list is handed over in one call, even when it is empty.
        AppLib.getInstance().statisticMgr.addStatisticEventList(statisticInfos);
    }

    /**
     * Always returns a JsonRspMsg. A non-JSON reply is copied field by field into a new one whose
     * jsonRstData is an empty JSONObject, so callers can unpack it without null checks.
     */
    public JsonRspMsg generalQueryParams(final Device dev, String[] items) {
        final RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GENERAL_QUERY_PARAM, items);
        JsonRspMsg jsonRspMsg;
        if (rspMsg instanceof JsonRspMsg) {
            jsonRspMsg = (JsonRspMsg) rspMsg;
        } else {
            jsonRspMsg = new JsonRspMsg();
            jsonRspMsg.cusObj = rspMsg.cusObj;
            jsonRspMsg.dataStr = rspMsg.dataStr;
            jsonRspMsg.device = rspMsg.device;
            jsonRspMsg.faultNo = rspMsg.faultNo;
            jsonRspMsg.jsonRstData = new JSONObject();
        }
        // The background step unpacks the raw reply with unpackGeneralRes2Comm and passes the
        // result to statisticDeviceSetting when it is not null; doPost has nothing to do.
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                JSONObject dataObj = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) rspMsg).jsonRstData);
                if(dataObj != null) {
                    statisticDeviceSetting(dataObj);
                }
                return null;
            }

            @Override
            protected void doPost(Integer arg) {

            }
        };
        return jsonRspMsg;
    }

    public RspMsg generalSaveParams(final Device dev, GeneralParam generalParam) {
        // The GeneralParam's integer and string maps carry the key and value pairs to save on the
        // device.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GENERAL_SAVE_PARAM, generalParam);
    }

    public void queryImgQc(Device dev) {
        // Only API type 0 devices are queried. Mappings: image_quality high, middle, low become 0,
        // 1, 2; tar_download_mode na, single, tgz, privateformat become 0 to 3; video_codec na,
        // h265, h264 become 0, 1, 2. Example: "tgz" stores 2. Nothing is changed when the query
        // fails.
        if (dev.devApiType == 0) {
            String[] params4QueryParam = new String[]{"image_quality", "record_resolution", "tar_download_mode", "video_codec"};
            JsonRspMsg rspMsg = generalQueryParams(dev, params4QueryParam);
            if (rspMsg.faultNo == 0) {
                JSONObject dataObj = JsonUtils.unpackGeneralRes2Comm(rspMsg.jsonRstData);
                DeviceParamInfo devParam = dev.params;
                // VDO QC
                devParam.graphicQC = JsonUtils.turnString2Int(dataObj, "image_quality",
                        new String[] { "high", "middle", "low" },
                        new int[] { 0, 1, 2 });
                devParam.setQueryQuality(dataObj.optString("record_resolution"));
                devParam.tar_download_mode = JsonUtils.turnString2Int(dataObj, "tar_download_mode",
                        new String[] { "na", "single", "tgz", "privateformat" },
                        new int[] { 0, 1, 2, 3 });
                devParam.video_codec = JsonUtils.turnString2Int(dataObj, "video_codec",
                        new String[] { "na", "h265", "h264" },
                        new int[] { 0, 1, 2 });

            }
        }
    }

    public void queryRecordStatus(Device dev) {
        // API type 0 reads three general keys. record_status "on" becomes true, and
        // continuous_recording na, on, off become 0, 1, 2. Message 264449 then carries the boxed
        // recording flag. API type 1 sends its own status command, and any other type does
        // nothing.
        if (dev.devApiType == 0) {
            String[] params4QueryParam = new String[]{"record_status", "ifcan_set_eventTime", "continuous_recording"};
            JsonRspMsg rspMsg = generalQueryParams(dev, params4QueryParam);
            if (rspMsg.faultNo == 0) {
                JSONObject dataObj = JsonUtils.unpackGeneralRes2Comm(rspMsg.jsonRstData);
                dev.recordInfo.isStarted = JsonUtils.turn2Boolean(dataObj, "record_status", "on");
                DeviceParamInfo devParam = dev.params;
                devParam.ifcan_set_eventTime = dataObj.optInt("ifcan_set_eventTime");
                devParam.continuous_recording = JsonUtils.turnString2Int(dataObj, "continuous_recording",
                        new String[]{"na", "on", "off"},
                        new int[]{0, 1, 2});
                notifyMessage(264449, Boolean.valueOf(dev.recordInfo.isStarted));
            }
        }else if(dev.devApiType == 1){
            RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_RECORD_STATUS_QUERY, null);
        }
    }
    /**
     * 登陆session超时后重新获取session并登陆认证
     * @param dev
     * @param loginLevel
     * @param silent    是否静默模式(true or false)
     * @return
     */
    public int reAuthOnSessionTimeOut(final Device dev, final int loginLevel, boolean silent) {
        // Re-login after a session timeout. A non-silent call returns -1 unless dev is non-null
        // and the phone is on its Wi-Fi. A failed session request is only logged, and auth is
        // still tried. Unlike connectDev, this never calls deviceConnected, so curConnectDev and
        // the listeners are left as they were. The result is 0 or the first auth or base-info
        // fault.
        if(!silent) {
            WifiHandler wifiHandler = AppLib.getInstance().phoneMgr.netMgr.wifiHandler;
            if (dev == null || !wifiHandler.isCameraWifiOK(dev.bssid, dev.ssid, dev.ipAddrStr)) {
                // 非本设备wifi
                return -1;
            }
        }
        dev.loginLevel = loginLevel;
        IOVWifiUtils.getThirdPartyWifi(dev);
        //重新获取session
        int faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo;
        if (faultNo != 0) {
            VLog.v(TAG, "get session failed.");
        }
        faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_AUTH, null).faultNo;
        if (faultNo != 0) {
            VLog.v(TAG, "authentication dev failed.");
            if (!silent)
                notifyMessage(262148, dev);
            return faultNo;
        }
        // Devices whose SSID matches the IOV prefix get their authorization re-queried, and the
        // result is stored in the database.
        if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
            //查询权限设备
            getDevieAuthQuery(dev);
            //识别后存储
            AppLib.getInstance().devMgr.devDao.update(dev);

        }
        //清空剩余空间，再查询剩余空间
        dev.resStatis = new RemoteResStatis();
        AppLib.getInstance().devMgr.getRemoteStorageStatis(dev);

        // The storage object is emptied and refetched before base info, so a base-info failure
        // still leaves a fresh storage result.
        faultNo = getDevBaseInfo(dev);
        if (faultNo != 0) {
            VLog.e(TAG, "get device base info failed.");
            if (!silent)
                notifyMessage(262148, dev);
            return faultNo;
        }
        AppLib.getInstance().liveMgr.queryPlaybackList(dev);
        queryRecordStatus(dev);

        // Local resources, update checks and Wi-Fi network info are refreshed only for non-silent
        // calls; the track list query runs in both cases.
        if (!silent) {
            AppLib.getInstance().localResMgr.connected(dev);
            // 检测设备更新
            AppLib.getInstance().updateMgr.connected(dev);

            // 获取设备wifi网络信息
            getWifiNetWorkInfo(dev);
        }
        AppLib.getInstance().trackMgr.queryTrackTarList();
        return 0;
    }

    public RspMsg setDeviceWifiAccount(Device dev, String wifiAccount) {
        // Sends the same command as setSSIDName.
        return RemoteOptor
                .synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_MODIFY_AUTH_USER, wifiAccount);

    }

    /**
     * Finishes a login after auth. A base-info failure only sets uCode 131331 and the method goes
     * on. An illegal device returns 8194 and a failed capability negotiation returns 8193; an IOV
     * device whose authorization query fails returns 131329. When fromParent is true, only message
     * 265220 is posted for the parent. Otherwise this device becomes current, takes the last-login
     * mark and triggers the first and second listeners and message 263425. The remaining queries
     * run afterwards, and 0 is returned.
     */
    private int deviceConnected(final Device dev, boolean isSynGeneralParams, final boolean fromParent) {
        // 重新获取最新的设备信息
        if (isSynGeneralParams) {
            int errNo = getDevBaseInfo(dev);
            if (errNo != 0) {
                VLog.e(TAG, "get device:" + dev.deviceName + " base info failed.");
                dev.uCode = 131331;
            } else if (!dev.isLegal) {
                dev.uCode = 131841;
                return 8194;
            }
        }
        if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
            //识别3方通道类型
            int errNo = getDevieAuthQuery(dev);
            if (errNo != 0) {
                VLog.e(TAG, "get device:" + dev.deviceName + " getDevieAuthQuery failed.");
                dev.uCode = 131329;
                return 131329;
            }

            // getDevs returns the live list, so iterator.remove here changes deviceList directly.
            // The stored row is deleted in the database as well. This drops any stored device
            // whose bssid equals the third-party bssid the device reported.
            Iterator<Device> iterator = getDevs().iterator();
            while (iterator.hasNext()) {
                Device o = iterator.next();
                if (!StringUtils.isEmpty(dev.thirdDeviceBssid) && o.bssid.equals(dev.thirdDeviceBssid)) {
                    devDao.deleteDeviceByBSSID(o.bssid);
                    iterator.remove();
                }
            }
        }

        // 与设备进行能力协商
        boolean capRst = deviceCapNegotiation(dev);
        if (!capRst) {
            VLog.w(TAG, "device Cap Negotiation failed.");
            if (dev.capacity != null) {
                VLog.w(TAG, "" + dev.capacity.toString());
            }
            dev.uCode = 131333;
            return 8193;
        }
        // 更新最最后访问时间,和设备连接状态，设备剩余空间更新
        dev.lastAccessDate = System.currentTimeMillis();
        devDao.updateByBssid(dev);
        dev.isConnected = true;
        dev.resStatis = new RemoteResStatis();
        // 上报统计
        StatisticConstant.STATISTIC_COUNT_INFO statisticInfo = StatisticConstant.STATISTIC_COUNT_INFO.CAMERA_CONNECT_COUNT;
        // The name is set on the shared enum constant before the count event is built, so each
        // connection renames it with the current model.
        statisticInfo.setStatisticName("cameraConnectCount_"+dev.model);
        AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticCountInfo(statisticInfo));
        if (fromParent) {
            notifyMessage(265220, dev.getParentDev());
        } else {
            // Only deviceList members have isLastLogin cleared, so getLastLoginDev finds at most
            // one flagged top-level device.
            for (Device o : deviceList){
                o.isLastLogin = false;
            }
            setCurConnectDev(dev);
            dev.isLastLogin = true;
            if (firstListener != null) {
                firstListener.connected(dev);
            }
            if (secondListener != null) {
                secondListener.connected(dev);
            }
            notifyMessage(263425, dev);
        }
        setDisplayMode(dev);
        // 检测图像质量
        queryImgQc(dev);
        getWifiCapacity(dev);
        // ETC support is inferred from whether the OBU info query succeeds. Message 265480 carries
        // the result, and the error-log fetch starts on its own thread only when it succeeded.
        boolean isSupportETC = AppLib.getInstance().devMgr.getEtcObuInfo(dev).faultNo == 0;
        if (isSupportETC) {
            dev.withETC = true;
            AppLib.getInstance().devMgr.notifyMessage(265480, true);
            getEtcTradeErrorLog(dev);
        } else {
            dev.withETC = false;
            AppLib.getInstance().devMgr.notifyMessage(265480, false);
        }

    // The follow-up queries in queryDeviceState, and the state-listener callbacks at their end,
    // run on a pooled thread, so this method returns before they finish.
    VThreadPool.start(new VRunnable("asyn_prepare_data_thread") {
            @Override
            public void vrun() {
                //连接成功后清除当前设备重置SSID和密码标志
                VParams.putParam(String.format("app_reset_ssid_password%s_tagboolean", dev.bssid), false);
                //连接成功后清除首次连接Android10 wifi标志
                VParams.putParam("app_first_connect_android10_wifi_vivo_oppo_tagboolean", false);
                queryDeviceState(dev, fromParent);
            }
        });
        //判断是否做过关联
        if (dev.isSupportAssociated() && !fromParent) {
            getWifiNetWorkInfo(dev);
            if (dev.isAssociated()) {
                RspMsg rspMsg = getAssociatedRelationShip(dev);
                if (rspMsg.faultNo == 0) {
                    VLog.v(TAG, "dev.params.layAside = " + dev.params.layAside);
                    //位置
                    switch (dev.params.layAside) {

                        case 1:
                            if (!dev.getCurConnectDev().equals(dev)) {
                                dev.setCurOprDev(dev);
                            }
                            break;
                        case 2:
                            VLog.v(TAG, "dev.getSlaveDev() != null : " + (dev.getSlaveDev() != null) + ", dev.isSupportSwitch() = " + dev.isSupportSwitch());
                            if (dev.getSlaveDev() != null && dev.isSupportSwitch()) {
                                if (!dev.getCurConnectDev().equals(dev.getSlaveDev())) {
                                    dev.setCurOprDev(dev.getSlaveDev());
                                }
                            }
                            break;
                    }
                }
            }
        }
        //是否添加的后置摄像头
        getPostpositiveCameraInfo(dev);

        //获取远程相机视图
        getCameraPreview(dev);

        return 0;
    }

    public boolean isAllowLoginAuth(Device dev) {
        // True for any non-null device.
        boolean isCamera = dev != null;
        return isCamera;
    }

    public int letShareLinkNoUse(Device dev) {
        // Always returns 0 and sends nothing.
        return 0;
    }

    public Device getDeviceByCid(String cid) {
        // Returns the first device whose vodRelativeDev.deviceCId equals cid; a null or empty cid
        // returns null at once.
        if (StringUtils.isEmpty(cid))
            return null;
        List<Device> devList = getDevs();
        for (Device d : devList) {
            if (cid.equals(d.vodRelativeDev.deviceCId)) {
                return d;
            }
        }
        return null;
    }

    public Device getDevByUuidAndBssid(String uuid, String bssid) {
        List<Device> devList = getDevs();
        // Both uuid and bssid must match; devices missing either field are skipped.
        for (Device d : devList) {
            if (d.devUuid != null && d.bssid != null && d.devUuid.equals(uuid) && d.bssid.equals(bssid)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Get Internal Cameras View
     * @param dev
     */
    public RspMsg getCameraPreview(Device dev) {
        // The reply is returned to the caller as is.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_CAMERA_PREVIEW, null);
    }

    /**
     * Get Rear Camera View
     * @param dev
     */
    public RspMsg getPostpositiveCameraInfo(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_REAR_CAM_CONNECT_INFO, null);
    }

    /**
     * Reads uuid, deviceBssid and flow from the push message's extend JSON. The same flow value is
     * written to both the alarm threshold and the remaining traffic before the row is updated.
     * Unknown devices are ignored, and any parse or lookup error is logged and swallowed.
     */
    public void hand4GAlarmMsg(VPushMsg msg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg.extend);
            Device temp = AppLib.getInstance().devMgr.getDevByUuidAndBssid(jsonObject.getString("uuid"), jsonObject.getString("deviceBssid"));
            if (temp != null) {
                temp.simCardParamInfo.dateAlarmThreashold = jsonObject.getDouble("flow");
                temp.simCardParamInfo.dataRemainTraffic = jsonObject.getDouble("flow");
                AppLib.getInstance().devMgr.devDao.update(temp);
            }
        } catch (Exception e) {
            VLog.e(TAG,e.getMessage());
        }
    }

    /**
     * Runs on the pool thread after deviceConnected. It updates the last-login row and then
     * queries run time, storage, file sizes, live mode, logon info, playback list, record status,
     * track info, module state, test date and the SIM and 4G state. The SIM and 4G calls return
     * null without contacting devices whose model has no data network.
     */
    private void queryDeviceState(Device dev, boolean fromParent) {
        devDao.updateLastLoginByBssid(dev);
        // miliage、occptTime
        queryDeviceRunTime(dev);

        RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetStorageInfo, null);
        getDevieStorageFileSize(dev);
        // 获取直播模式 提前请求
        AppLib.getInstance().liveMgr.liveModeQuery();
        // login to device.
        setLogonInfo(dev);

        // 通知设备获取回放列表
        AppLib.getInstance().liveMgr.queryPlaybackList(dev);

        // 请求是否采集过记录仪日志
        if (dev.isNedDownEquipLog()) {
            deviceAssistMgr.downLoadEquipLogs(dev);
        }

        //获取录像状态
        queryRecordStatus(dev);

        //从设备中查询行程信息
        queryDeviceTrackInfo(dev);
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_MODULE_STATE, null);
        // Query Test Date
        getDevTestDate(dev);

        // Query Net data
        getNetDataInfo(dev);

        // Query Sim Card
        getSimCardState(dev);

        //Set Sime Card Data
        setSimCardState(dev);


        // Query 4G Camera Status
        get4gCameraWorkingStatus(dev);
        //查询视频当前状态
        queryVodStatusInfo(dev);
        // 查询gps和gsensor按键状态
        queryGpsAndGsensorRefresh(dev);
        // query vod sim flow info
        getSimCardFlow(dev);
        VLog.d(TAG, "dev.isFirstAdded:" + dev.isFirstAdded);
        // The first-added notice is sent on every connection while isFirstAdded stays set; this
        // method does not clear it.
        if (dev.isFirstAdded) {
            notifyMessage(263172, dev);
        }
        RspMsg devParkingEventList = getDevParkingEventList(dev);
        // The parking list is cleared only when it could be read; a failed clear is retried once
        // and the second result is not checked.
        if (devParkingEventList.faultNo == 0) {
            if (clearDevParkingEventList(dev).faultNo != 0) {
                //否则重试一次
                clearDevParkingEventList(dev);
            }
        }

        synGpsStarAlmanac(dev);
        synchronized (devStateListeners) {
            // Listeners hear about the connection only for top-level logins, and only when the
            // device is still connected after all the queries above. A disconnect during those
            // queries therefore skips the callbacks.
            if (!fromParent && dev.isConnected) {
                for (IDeviceStateListener listener : devStateListeners) {
                    try {
                        listener.connected(dev);
                    } catch (Exception e) {
                        VLog.e(TAG, "============Must repair=================="
                                +listener.getClass().getSimpleName()+" IDeviceStateListener.connected()\n" +dev, e);
                    }
                }
            }
        }
        //检查关联关系，如果不合理自动恢复正确的关联关系
        if (dev.isAssociaChildSelf()) {
            VLog.d(TAG, "dev.isAssociaChildSelf():" + dev.isAssociaChildSelf() + "  checkDeviceIsReset():" + checkDeviceIsReset());
            // The relation query here refreshes layAside and relationShip before the reset check
            // that follows. The value printed in the log line above was computed from the values
            // held before this refresh.
            getAssociatedRelationShip(dev);
            if (checkDeviceIsReset()) {
                checkFrontandRelationship();
            }

        }

    }

    /**
     * When every device in the pair matches "BelteTix M6Plus", a device counts as reset only when
     * both location and relationship read 0 ("na"). For mixed models, a location of 0 alone is
     * enough. Both values come from the mapping in getAssociatedRelationShip.
     */
    private boolean checkDeviceIsReset() {
        // Returns true as soon as one device of the pair meets the reset condition. isReset is
        // never changed, so every other case ends in false. Example for a mixed pair: the rear
        // camera reports wifi_location "na", which maps to layAside 0, so the pair counts as
        // reset.
        boolean isReset = false;
        List<Device> doubleDevs = getDoubleDevs();
        boolean allM6 = judgeDevsIsAllType("BelteTix M6Plus", doubleDevs);
        VLog.i(TAG,"isAllM6p:"+allM6);
        //针对是否是两个同型号的关联设备
        if(allM6){
            for (Device dev : doubleDevs){
                DeviceParamInfo devPms = dev.params;
                if(devPms.layAside == 0 && devPms.relationShip == 0)
                    return true;
            }
        } else{
            for (Device dev : doubleDevs){
                DeviceParamInfo devPms = dev.params;
                if(devPms.layAside == 0)
                    return true;
            }
        }
        return isReset;
    }

    public void checkFrontandRelationship(){
        VLog.d(TAG,"checkFrontandRelationship");
        //根据保存的固定前后的设备下发主从前后关系
        Set<String> frontsets = (Set<String>) VParams.getParam("associated_device_front_tagset", new HashSet<>());
        List<Device> doubleDevs = getDoubleDevs();
        Device frontDevice = getDeviceFromSets(doubleDevs, frontsets);
        if(frontDevice ==null) return;
        VLog.v(TAG,frontDevice.model+"  frontDevice.bssid:"+frontDevice.bssid);
        //两个同型号设备时通知重置主从关系，否则设置前后摄像头的位置
        if (judgeDevsIsAllType("BelteTix M6Plus", doubleDevs)) {
            Set<String> mainsets = (Set<String>) VParams.getParam("associated_device_main_tagset", new HashSet<>());
            Device mainDevice = getDeviceFromSets(doubleDevs, mainsets);
            if(mainDevice ==null) return;
            if (!doubleDevs.get(0).bssid.equals(mainDevice.bssid)) {
                notifyMessage(265477, null);
            }
        } else {
            VLog.d(TAG, "setDeviceLocation");
            setDeviceLocation(doubleDevs, frontDevice);
        }
    }

    /**
     * The current device is always index 0, followed by its associated devices;
     * checkFrontandRelationship relies on that order. curConnectDev must be non-null here.
     */
    private List<Device> getDoubleDevs(){
        List<Device> doubles = new ArrayList<>();
        doubles.add(curConnectDev);
        doubles.addAll(curConnectDev.associationdevList);
        return doubles;
    }
    /**
     * Devices with no parent MAC are treated as parents. Every device whose parent MAC equals such
     * a parent's macAddr is linked both ways. Example: A has macAddr X and no parent MAC, and B's
     * parent MAC is X; B gets A as parent and A lists B. The scan is quadratic in the number of
     * devices.
     */
    private void initAssociatedRelation(List<Device> devList){
        for (Device parentDev: devList ) {

            String parentDevMac = parentDev.getParentDevMac();
            if (parentDevMac == null || parentDevMac.isEmpty()) {
                for (Device childDev : devList) {
                    if (parentDev.macAddr.equals(childDev.getParentDevMac())) {
                        childDev.setParentDev(parentDev);
                        parentDev.addAssociatedDev(childDev);
                    }
                }
            }
        }
    }

    /**
     * Camera information updates
     *
     * @param dev
     */
    public void queryDeviceRunTime(Device dev) {
        // The reply is not read here; only the command is sent.
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_RUN_TIME, null);
    }

    /**
     * Access to avi file information file
     *
     * @param dev
     */
    public void getDevieStorageFileSize(Device dev) {
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_GET_EACH_FILE_SIZE, null);
    }

    public String getCamerasInfo() {
        // Each device's toString is followed by a blank line.
        StringBuilder infoBuilder = new StringBuilder();
        for (Device o : getDevs()) {
            infoBuilder.append(o.toString()).append("\n\n");
        }
        return infoBuilder.toString();
    }

    /**
     *
     * @param devList
     * @param bool 前摄像头
     */
    public boolean setDeviceLocation(final List<Device> devList, final Device bool) {
        // Each device is told "forward" when it equals the chosen front device, otherwise
        // "backside". The first failure returns false, and devices already written keep their new
        // location. curFrontDev changes only after every write succeeds.
        if (bool == null || devList == null || devList.size() == 0) {
            return false;
        }
        for (Device d : devList) {
            RspMsg rspMsg = setAssFrontOrBackCarmera(d, bool.equals(d)?"forward":"backside");
            if (rspMsg.faultNo != 0) {
                return false;
            }
        }
        setCurFrontDev(bool);
        return true;
    }

    /**
     * 关联设置指令：
     * wifi_relationship 关联关系：master 主设备 slave 从设备 na 未关联
     * wifi_location 当前摄像头位置：forward 前 backside 后 na 未关联
     */
    public RspMsg getAssociatedRelationShip(Device dev) {
        // The query is retried once. wifi_relationship master, slave, na map to 1, 2, 0, and
        // wifi_location forward, backside, na map to 1, 2, 0. curFrontDev becomes dev, or its
        // slave when dev reports backside and has one. Example: dev reports backside with slave S,
        // so curFrontDev is S. On failure nothing changes and the failed reply is returned.
        String[] associationItems = new String[] { "wifi_relationship", "wifi_location" };
        JsonRspMsg jsonRspMsg = generalQueryParams(dev, associationItems);
        if (jsonRspMsg.faultNo != 0) {
            jsonRspMsg = generalQueryParams(dev, associationItems);//异常重试一次
        }
        if (jsonRspMsg.faultNo == 0) {
            JSONObject dataObj = JsonUtils.unpackGeneralRes2Comm(jsonRspMsg.jsonRstData);
            DeviceParamInfo devParam = dev.params;
            devParam.relationShip = JsonUtils
                    .turnString2Int(dataObj, "wifi_relationship", new String[]{"master",
                            "slave", "na"},
                            new int[]{1, 2, 0});
            devParam.layAside = JsonUtils.turnString2Int(dataObj, "wifi_location",
                    new String[]{"forward", "backside",
                            "na"},
                    new int[]{1, 2, 0});
            setCurFrontDev(dev);
            if (1 == devParam.layAside) {
                setCurFrontDev(dev);
            } else if (2 == devParam.layAside && dev.getSlaveDev() != null) {
                setCurFrontDev(dev.getSlaveDev());
            }
            VLog.d(TAG,"after query curFrontDev:"+curFrontDev.toString());
        }
        return jsonRspMsg;
    }

    public Device getCurConnectDev() {
        return curConnectDev;
    }

    /**
     * Mirrors the selection into the association: a parent records itself, and a child is recorded
     * on its parent. When clearing, the previous device's parent record is cleared instead.
     * phoneMgr is told in both cases.
     */
    private void setCurConnectDev(Device dev) {
        VLog.v(TAG, "setCurConnectDev dev = " + ((dev != null) ? dev.deviceName : "null"));
        if (dev != null) {
            if (dev.isAssociated()) {
                if (dev.isAssociaParentSelf()) {
                    dev.setCurConnectDev(dev);
                } else if (dev.isAssociaChildSelf() && dev.getParentDev() != null) {
                    dev.getParentDev().setCurConnectDev(dev);
                }
            }
        } else {
            if (curConnectDev != null) {
                if (curConnectDev.isAssociated()) {
                    if (curConnectDev.isAssociaParentSelf()) {
                        curConnectDev.setCurConnectDev(null);
                    } else if (curConnectDev.isAssociaChildSelf() && curConnectDev.getParentDev() != null) {
                        curConnectDev.getParentDev().setCurConnectDev(null);
                    }
                }
            }
        }
        curConnectDev = dev;
        //set connect device
        AppLib.getInstance().phoneMgr.setConnectDevice(dev);
    }

    /**
     * Get the camera base information updates
     *
     * @param dev
     */
    public int getDevBaseInfo(Device dev) {
        //设置设备端当前系统日期
        synDateTime2Device(dev);
        // Date and time are pushed before base info is read, and the update-source query follows.
        // Only the base-info fault number is returned.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BASE_INFO, null);
        //请求远端允许的最大升级的版本
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_UPDATE_SOURCE, null);
        return rspMsg.faultNo;
    }

    public RspMsg getVersion(Device dev) {
        // The reply is returned unchanged, and callers use its fault number.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_VERSION, null);
    }

    public RspMsg getDevGeneralType(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.G_DEV_TYPE, null);
    }

    /**
     * In the custom DOD mode the type query is skipped and the fault is forced to -1, so the
     * default manufacturer fields are always applied there. The DOD mode then returns -4097 unless
     * the device's API type is 1. In every other case the API type is recomputed from the
     * manufacturer and model table, which overrides even the default. The returned fault is the
     * query's, so nonzero means defaults were used.
     */
    public int initDevGeneralType(Device dev) {
        GlobalConfig.APP_MODE appMode = GlobalConfig.appMode;
        GlobalConfig.APP_MODE dodMode = GlobalConfig.APP_MODE.Custom_DOD;
        int faultNo;
        if (appMode == dodMode) {
            faultNo = -1;
        } else {
            faultNo = getDevGeneralType(dev).faultNo;
        }
        // 查询失败时按默认设备类型处理
        if (faultNo != 0) {
            ManufacturerEnum defaultType = ManufacturerEnum.VYOU_WIFI_NOR;
            dev.mfgr = defaultType.mfgr;
            dev.devType = 1;
            dev.model = defaultType.model;
            dev.devApiType = defaultType.apitType;
        }
        if (dev.devApiType != 1 && GlobalConfig.appMode == dodMode) {
            return -4097;
        }
        if (dev.devType == 2) {
            getRouterStatus(dev);
        }
        dev.devApiType = ManufacturerEnum.getInfo(dev.mfgr, dev.model).apitType;
        return faultNo;
    }

    public Device getLastLoginDevice(){
        if (deviceList==null || deviceList.isEmpty()){
            return null;
        }
        // Sorts a copy by lastAccessDate, newest first, so the stored order is untouched. Example:
        // 100, 300 and 200 return the device with 300. A null or empty list returns null.
        List<Device> cpDeviceList = new ArrayList<>(deviceList);
        Collections.sort(cpDeviceList, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                if (o1 != null && o2 != null) {
                    if (o1.lastAccessDate>o2.lastAccessDate){
                        return -1; // 最大的在最上
                    }else if (o1.lastAccessDate<o2.lastAccessDate){
                        return 1;
                    }else {
                        return 0;
                    }
                }
                return 0;
            }
        });
        return cpDeviceList.get(0);
    }

    public Device getLastLoginDev(){
        // Uses the isLastLogin flag that deviceConnected sets, not the access time, so the answer
        // can differ from getLastLoginDevice.
        for (Device tmpDev:deviceList) {
            if (tmpDev.isLastLogin){
                return  tmpDev;
            }
        }
        return null;
    }

    public RspMsg formatDeviceSDCard(Device dev) {
        return formatDeviceSDCard(dev, 0);
    }

    public RspMsg formatDeviceSDCard(Device dev,int formatType){
        RspMsg rspMsg;
        //formatType为1时格式化第二张卡,否则格式化主卡
        if(formatType==1){
            rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SDCARD_FORMAT_SECOND, null);
        }else {
            rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SDCARD_FORMAT, null);
        }
        if (rspMsg.faultNo == 0) {
            notifyMessage(263169, dev);
        }
        return rspMsg;
    }

    public int getRouterStatus(final Device device) {
        // Returns only the fault number of the status query.
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_ROUTER_STATUS_QUERY, null).faultNo;
    }

    public int setRouterAuth(final Device device, WifiHandler.VWifi authInfo) {
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_ROUTER_AUTH_SET, authInfo).faultNo;
    }

    public void queryDeviceTrackInfo(final Device dev){
        // On success the database row is updated with the totals held on dev after the query. A
        // null device returns at once.
        if(dev == null )return;
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev,AbsApi.DEV_QUERY_TrackInfo,null);
        if (rspMsg.faultNo == 0){
            // refresh dev track data
            devDao.updateTrackInfoByBssid(dev.bssid, dev.totalTime, dev.totalMileage, dev.avgSpeed);
        }
    }

    /**
     * 重启摄像头
     */
    public RspMsg reBootCamera(Device dev) {
        // The reply is returned unchanged so setDeviceReboot can retry on its fault number.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_REBOOT, null);
        return rspMsg;
    }
    /**
     * 关联成功，相机重启
     *
     * @param devList
     *            关联的设备
     * @return false when a device still refuses after REBOOT_TRIES tries
     */
    private boolean setDeviceReboot(List<Device> devList) {
        // Each device gets up to REBOOT_TRIES reboot commands: one before the loop, then retries
        // while the fault is nonzero. With 3 that is at most three sends per device. The first
        // device that still refuses ends the method with false, and the devices after it are not
        // sent the reboot.
        for (Device d : devList) {
            RspMsg rspMsg = reBootCamera(d);
            for (int tries = 1; rspMsg.faultNo != 0 && tries < REBOOT_TRIES; tries++) {
                rspMsg = reBootCamera(d);
            }
            if (rspMsg.faultNo != 0) {
                return false;
            }
        }
        return true;
    }




    /**
     * 全屏显示时把设备显示模式设为0
     * @param dev
     */
    private void setDisplayMode(final Device dev) {
        // Acts only in full-screen mode; the save result is ignored.
        if(!PhoneMgr.IS_FULL_SCREEN)
            return;
        GeneralParam dataObj = new GeneralParam();
        dataObj.intParam.put("display_mode", 0);
        generalSaveParams(dev, dataObj);
    }

    private DeviceCap getAppCap(Device dev) {
        // Changes the device's own capacity object in place, setting the stream type to 0, and
        // returns that same object.
        DeviceCap cap = dev.capacity;
        cap.curStreamType = 0;
        return cap;
    }

    public boolean deviceCapNegotiation(Device dev) {
        // True only when the capability request succeeds and liveMgr then accepts the adjusted
        // capacity; a failed set is logged with the capacity.
        int faultNo = RemoteOptor.synSendCtrlCmd(dev, AbsApi.LIVE_VIDEO_CAP_REQ, null).faultNo;
        boolean result = false;
        if (faultNo == 0) {
            DeviceCap appCap = getAppCap(dev);
            if (AppLib.getInstance().liveMgr.setDeviceCapacity(dev, appCap).faultNo != 0) {
                VLog.w(TAG, "set capacity failed:" + appCap.toString());
            } else {
                result = true;
            }
        }
        return result;
    }

    public RspMsg setAssFrontOrBackCarmera(Device dev, String wifiLocation) {
        // Writes the location string as a string parameter through the general save command.
        GeneralParam dataObj = new GeneralParam();
        dataObj.strParam.put("wifi_location", wifiLocation);
        RspMsg rspMsg = generalSaveParams(dev, dataObj);
        return rspMsg;
    }

    public RspMsg setAssMianOrAttachCarmera(Device dev, String association) {
        // Writes the relationship string as a string parameter through the general save command.
        GeneralParam dataObj = new GeneralParam();
        dataObj.strParam.put("wifi_relationship", association);
        RspMsg rspMsg = generalSaveParams(dev, dataObj);
        return rspMsg;
    }

    /**
     * 释放关联的相机
     *
     * @param dev
     *            关联的设备
     * @return
     */
    public boolean releaseAssCarmera(Device dev) {
        VLog.d(TAG, "releaseAssCarmera:" + "dev:" + dev.toString());
        // True when the device acknowledges the release with fault 0.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_REALEASE_ASSOCIATION_OPT, null);
        return rspMsg.faultNo == 0;
    }

    public boolean judgeDevsIsAllType(String cmpType, List<Device> devList) {
        //判断设备是否都是该型号
        for (Device dev : devList) {
            String model = VerConstant.modeMatchMethod(dev.model);
            if (!cmpType.equals(model)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saved pair entries have the form "first/second" bssid. Both orders are built from the
     * current device and its first association, and the current-first order is preferred when both
     * are saved. Example: current is aa, association is bb and the set holds "bb/aa"; "bb" is
     * taken and the device with that bssid in devList is returned. When neither order is saved,
     * the result is null.
     */
    public Device getDeviceFromSets(List<Device> devList, Set<String> aSets) {

        String strDevs = curConnectDev.bssid + "/" + curConnectDev.associationdevList.get(0).bssid;
        String strDevs2 = curConnectDev.associationdevList.get(0).bssid + "/" + curConnectDev.bssid;
        if (!(aSets.contains(strDevs) || aSets.contains(strDevs2))) {
            return null;
        }
        if (!aSets.contains(strDevs)) {
            strDevs = aSets.contains(strDevs2) ? strDevs2 : strDevs;
        }
        String front = strDevs.substring(0, strDevs.indexOf("/"));
        for (Device dev : devList) {
            if (dev.bssid.equals(front)) {
                return dev;
            }
        }
        return null;
    }

    public boolean setDevicerRelationship(List<Device> devList, Device bool) {
        if (bool == null || devList == null || devList.size() == 0) {
            return false;
        }
        // Each device is told "master" when it equals the chosen device, otherwise "slave". The
        // first failure returns false before the saved set is touched.
        for (Device d : devList) {
            RspMsg rspMsg = setAssMianOrAttachCarmera(d, bool.equals(d)?"master":"slave");
            if (rspMsg.faultNo != 0) {
                return false;
            }
        }
        Set<String> aSets = (Set<String>) VParams.getParam("associated_device_main_tagset", null);
        if (aSets == null) {
            aSets = new HashSet<>();
        }
        // Saves "master/other" and removes the reversed entry, so only one order for the pair
        // stays stored. Example: master aa and other bb remove "bb/aa" and add "aa/bb". With a
        // one-device list the entry is just the master's bssid.
        Device front = bool;
        String front_rear = front.bssid;
        for (Device d : devList) {
            if (!front.equals(d)) {
                front_rear = front.bssid + "/" + d.bssid;
                aSets.remove(d.bssid + "/" + front.bssid);
                break;
            }
        }
        aSets.add(front_rear);
        VLog.v(TAG, "sets:" + aSets.toString());
        VParams.putParam("associated_device_main_tagset", aSets);
        return true;
    }

    /**
     * Runs location, then relationship, then reboot, stopping at the first step that returns
     * false. A pair with no saved front or master entry fails at the first step without any
     * command.
     */
    public boolean setM6PRelationAndLocationReboot() {
        List<Device> devList = getDoubleDevs();
        Set<String> aSets = (Set<String>) VParams.getParam("associated_device_front_tagset", new HashSet<>());
        Set<String> oSets = (Set<String>) VParams.getParam("associated_device_main_tagset", new HashSet<>());
        Device front = getDeviceFromSets(devList, aSets);
        Device master = getDeviceFromSets(devList, oSets);
        return setDeviceLocation(devList, front) && setDevicerRelationship(devList, master) && setDeviceReboot(devList);
    }

    /**
     * Returns the live list, not a copy, so a caller who changes it changes the service's state.
     */
    public List<Device> getDevs() {
        return deviceList;
    }

    public Device getDevBySSID(String ssid) {
        // First device whose ssid equals the argument; null gives null.
        if (ssid == null) {
            return null;
        }
        for (Device o : deviceList) {
            if (o.ssid != null && o.ssid.equals(ssid)) {
                return o;
            }
        }
        return null;
    }

    public Device getDevByBSSID(String bssid) {
        // First device whose bssid equals the argument; null gives null.
        if (bssid == null) {
            return null;
        }
        for (Device o : deviceList) {
            if (o.bssid != null && o.bssid.equals(bssid)) {
                return o;
            }
        }
        return null;
    }

    public Device getDevByUuid(String devUuid) {
        // A null uuid matches nothing, because equals(null) is false, so the result is null.
        for (Device o : deviceList) {
            if (o.devUuid != null && o.devUuid.equals(devUuid)) {
                return o;
            }
        }
        return null;
    }

    @Override
    public void preInit() {
        // Creates the empty list and the listener lists first, then replaces the list with the
        // database contents. It also registers for the three message ids handled in msgArrival.
        deviceList = new ArrayList<Device>();
        devStateListeners = new CopyOnWriteArrayList<IDeviceStateListener>();
        deviceUpdateListeners = new CopyOnWriteArrayList<IDeviceUpdateListener>();
        devDao = new DeviceDao(context);
        boughtRatePlanDao = new BoughtRatePlanDao(context);
        deviceList = devDao.queryAll();
        deviceAssistMgr = new DeviceAssistMgr();
        AppLib.getInstance().phoneMgr.register(131587, 1000, this);
        AppLib.getInstance().localResMgr.register(197892, 1000, this);
        LanguageMgr.getInstance().register(65538, this);
    }

    @Override
    public void init() {
        // Loads the list from the database again, replacing the one from preInit. It is then
        // shared with phoneMgr, sorted and linked into associations.
        deviceList = devDao.queryAll();
        AppLib.getInstance().phoneMgr.setDevcieList(deviceList);
        doSortDevs(deviceList);
        initAssociatedRelation(deviceList);
        boolean isLocalAutoDldOnWifi = false;
        // When reading the config throws, the flag stays false and every device gets auto-download
        // turned off.
        try {
            isLocalAutoDldOnWifi = AppLib.getInstance().configMgr.config.isAutoDownFileOnWifi;
        }catch (Exception e){
            VLog.e(TAG,e);
        }
        // 本地存储相册
        for (Device o : deviceList){
            StorageMgr.createTrunkPathByDevice(o);
            // Storage paths are created for each device. The global GPS flag is raised when any
            // device supports GPS and is never lowered here.
            if(!GlobalConfig.IS_SUPPORT_GPS && FeatureSupportChecker.isSuporGps(o)){
                GlobalConfig.IS_SUPPORT_GPS = true;
            }
            o.isAutoDown = isLocalAutoDldOnWifi;
        }
        VLog.v(TAG, "app launch, all device set isAutoDown: "+isLocalAutoDldOnWifi);
    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        // Runs after init, so the covers are compared against the freshly loaded device list.
        cleanCover();
    }

    public Device getDevByBssidFlag(String flagStr) {
        if (flagStr == null) {
            return null;
        }
        for (Device o : deviceList) {
            // Compares against the bssid in its file-name form from forceTrimFileName, which is
            // how bssids appear in local file names.
            if (o.bssid != null && flagStr.equals(FileUtils.forceTrimFileName(o.bssid))) {
                return o;
            }
        }
        return null;
    }

    public String getUuidByBssidFlag(String bssid) {
        if (bssid == null) {
            return null;
        }
        for (Device o : deviceList) {
            // Same lookup as getDevByBssidFlag, returning only the uuid.
            if (o.bssid != null && bssid.equals(FileUtils.forceTrimFileName(o.bssid))) {
                return o.devUuid;
            }
        }
        return null;
    }

    public String getDevLogName(String fileName) {
        for (Device o : getDevs()) {
            // Picks the first device whose trimmed bssid appears anywhere in fileName. The result
            // has the form ssid, underscore, trimmed uuid, ".log"; no match gives null.
            if (fileName.contains(FileUtils.forceTrimFileName(o.bssid))) {
                return o.ssid + "_" + FileUtils.forceTrimFileName(o.devUuid) + ".log";
            }
        }
        return null;
    }

    public Device getCurFrontDev() {
        return curFrontDev;
    }

    public void setCurFrontDev(Device curFrontDev) {
        this.curFrontDev = curFrontDev;
    }


    /**
     * 录音开关设置接口
     */
    public RspMsg setMicStatus(Device dev, String isON) {
        // The on/off string goes to the device as the command payload unchanged, and the reply is
        // returned.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_MIC_SWITCH, isON);
        return rspMsg;

    }

    /**
     * 录像叠加时间戳接口
     */
    public RspMsg setDateImprintStatus(Device dev, String isON) {
        // Passes the timestamp switch value through unchanged.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_DATA_IMPRINT_SWITCH, isON);
        return rspMsg;
    }

    /**
     * 移动侦测开关接口
     */

    public RspMsg setMotionDetStatus(Device dev, String isON) {
        // Passes the motion-detection switch value through unchanged.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_MOTION_DET_SWITCH, isON);
        return rspMsg;
    }

    /**
     * 宽动态范围接口
     */
    public RspMsg setWdrStatus(Device dev, String isON) {
        // Passes the wide-dynamic-range switch value through unchanged.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_WDR_SWITCH, isON);
        return rspMsg;

    }

    /**
     * 设置设备自动录像开关
     *
     * @param dev
     * @param value
     * @return
     */
    public RspMsg setAutoRecordStatus(Device dev, String value) {

        // The value string is sent as is; no check is made on it.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_AUTO_RECODE_SWITCH, value);
        return rspMsg;
    }

    /**
     *设置录像视频时间间隔
     */

    public RspMsg setRecordIntervalTime(Device dev, String video_time) {
        // The interval string is sent as is.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_RECORD_INTERVAL_TIME, video_time);
        return rspMsg;
    }
    /**
     * 设置GSensor灵敏度
     */

    public RspMsg setGsensorSensitivity(Device dev, String gslevel) {
        // The level string is sent as is.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_GSENSOR_SENSITIVITY, gslevel);
        return rspMsg;

    }

    /**
     * 回放视频按键刷新
     */
    public RspMsg queryGpsAndGsensorRefresh(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_GET_GPS_GSENSOR_REFRESH, null);
    }

    /**
     * 获得遥控器中电池的电量状态
     */
    public RspMsg getBatteryStatus(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_BATTERY_STATUS, null);
    }

    /**
     * SSID_Name设置
     */
    public RspMsg setSSIDName(Device dev, String ssid_name) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_MODIFY_AUTH_USER, ssid_name);
    }

    /**
     * SSID_password设置
     */
    public RspMsg setSSIDPwd(Device dev, String ssid_password) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGIN_MODIFY_AUTH_PWD, ssid_password);
    }

    /**
     * 数据连接测试设置SIM卡
     */
    public RspMsg setSimCardState(Device dev) {
        // Returns null without contacting the device when its model has no data network, so
        // callers must check for null.
        if (!VerConstant.isSuportDataNet(dev.model)) {
            return null;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_SIM_STATE, null);
    }

    /**
     * 数据连接测试设置SIM卡暂停，pause
     */
    public RspMsg pauseSimCardState(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_PAUSE_SIMCARD_STATE, null);
    }

    /**
     * 数据连接测试获取SIM卡是否插入
     */
    public RspMsg getSimCardState(Device dev) {
        // Same model gate as setSimCardState, with the model logged when the call is skipped.
        if (!VerConstant.isSuportDataNet(dev.model)) {
            VLog.v(TAG, "getSimCardState VerConstant.isSuportDataNet: false; dev.model = " + dev.model);
            return null;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_SIM_STATE, null);
    }

    /**
     * 查询SD卡是否插入
     */
    public RspMsg sdcardPresentQuery(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SDCARD_STATUS_QUERY, null);
    }

    /**
     * 4G相机工作状态
     * @param dev
     * @return
     */
    public RspMsg get4gCameraWorkingStatus(Device dev){
        // Same data-network gate; null means the query was not sent.
        if (!VerConstant.isSuportDataNet(dev.model)) {
            return null;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_4G_CAMERA_STATUS, null);
    }
    /**
     * 根据设备信息查询视频当前状态
     */
    public RspMsg queryVodStatusInfo(Device dev){
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_VOD_STATUS_INFO, null);
        return rspMsg;
    }

    /**
     * 查询SIM卡流量状态
     */
    public RspMsg getSimCardFlow(Device dev){
        // Same data-network gate; null means the query was not sent.
        if (!VerConstant.isSuportDataNet(dev.model)) {
            return null;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_SIM_FLOW_INFO, null);
    }

    /**
     * 通话应答命令
     */
    public RspMsg responeCallRequest(Device dev, String action) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_OPR_CALLREQUEST_ACTION, action);
    }

    /**
     * 获取设备测试日期
     */
    public RspMsg getDevTestDate(Device dev) {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_TEST_DATE, null);
        return rspMsg;
    }

    /**
     * 设置TV制式
     */
    public RspMsg setTvMode(Device dev, String tvtype) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_TVMODE, tvtype);
    }

    /**
     * 重启设备端WIFI
     */
    public RspMsg reBootWIFI(Device dev) {
        // Only a successful Wi-Fi restart notifies netMgr of a network switch change.
        // reConnectDevWifi sends the same command without that notice.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_REBOOT_WIFI, null);
        if (rspMsg.faultNo == 0) {
            AppLib.getInstance().phoneMgr.netMgr.notifyNetworkSwitchChange(1, Boolean.TRUE);
        }
        return rspMsg;
    }

    /**
     * 停止VOD直播
     */
    public RspMsg stopTopvdnLive(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_STOP_VOD_LIVE_ACTION, null);
    }

    /**
     * 重连设备端WIFI
     */
    public RspMsg reConnectDevWifi(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_REBOOT_WIFI, null);
    }

    public boolean isCurConnectDevNedShowAuthorityDlg() {
        // The field is read once into a local variable, so every check below sees the same device.
        // The dialog is shown only when all of these hold: the user has not dismissed the tip, the
        // device supports a SIM and needs no SIM-enable tip, and the phone is on its Wi-Fi. The
        // device must also be connected, and the user must not be authorized for it.
        Device curConnectDev = this.curConnectDev;
        if (curConnectDev != null) {
            VLog.v(TAG, "isCurConnectDevNedShowAuthorityDlg curConnectDev.isUserClick4GAuthorityTip = " + curConnectDev.isUserClick4GAuthorityTip
                    + ", curConnectDev.isSupportSim() = " + curConnectDev.isSupportSim()
                    + ", curConnectDev.simCardParamInfo.isNeedSimEnableTip() = " + curConnectDev.simCardParamInfo.isNeedSimEnableTip()
                    + ", AppLib.getInstance().phoneMgr.netMgr .isCameraWifiConnected(curConnectDev)" + AppLib.getInstance().phoneMgr.netMgr .isCameraWifiConnected(curConnectDev)
                    + ", curConnectDev.isConnected = " + curConnectDev.isConnected
                    + ", AppLib.getInstance().vodService.isDevUserAuthoritied(curConnectDev)" + AppLib.getInstance().vodService.isDevUserAuthoritied(curConnectDev));
            return !curConnectDev.isUserClick4GAuthorityTip && curConnectDev.isSupportSim() && !curConnectDev.simCardParamInfo.isNeedSimEnableTip()
                    && AppLib.getInstance().phoneMgr.netMgr .isCameraWifiConnected(curConnectDev) && curConnectDev.isConnected
                    && !AppLib.getInstance().vodService.isDevUserAuthoritied(curConnectDev);
        } else {
            VLog.v(TAG, "isCurConnectDevNedShowAuthorityDlg curConnectDev == null");
        }
        return false;
    }

    public boolean isConnectDevice() {
        // True only when a current device exists and its connected flag is set.
        return curConnectDev != null && curConnectDev.isConnected;
    }

    /**
     * Counts devices that have a Wi-Fi mode above 0 and are not yet associated, multiplying their
     * modes together. At least two such devices and a product of at least 2 are needed. Example:
     * modes 1 and 1 give 1 and fail, while 1 and 2 give 2 and pass. Null lists and lists with
     * fewer than two devices fail at once.
     */
    public boolean isDevsSupportAssociated(List<Device> devList) {
        boolean isSupport = false;
        if (devList != null && devList.size() >= 2) {
            int wifiModeProduct = 0;
            int count = 0;
            for (Device dev : devList) {
                if (dev.capacity.wifiMode > 0 && !dev.isAssociated()) {
                    if (wifiModeProduct == 0) {
                        wifiModeProduct = dev.capacity.wifiMode;
                    } else {
                        wifiModeProduct *= dev.capacity.wifiMode;
                    }
                    count++;
                }
            }
            if (wifiModeProduct >= 2 && count >= 2) {
                isSupport = true;
            }
        }
        return isSupport;
    }

    public boolean isExistDevSupportCloudConnect() {
        // True as soon as any stored device supports the cloud connection.
        for (Device o : deviceList) {
            if (o.isSupportCloudConnect()) {
                return true;
            }
        }
        return false;
    }

    public boolean isHasDevSimNedEnable(List<Device> devList) {
        // True as soon as any device in the given list needs the SIM-enable tip.
        for (Device o : devList) {
            if (o.simCardParamInfo.isNeedSimEnableTip()) {
                return true;
            }
        }
        return false;
    }

    public List<Device> findSimSupportDevs() {
        // Collects every stored device that supports a SIM into a new list.
        List<Device> simDevs = new ArrayList<>();
        for (Device o : deviceList) {
            if (o.isSupportSim()) {
                simDevs.add(o);
            }
        }
        return simDevs;
    }

    public List<Device> getDevNedEnbSimList() {
        // Collects every stored device that needs the SIM-enable tip into a new list.
        List<Device> simDevs = new ArrayList<>();
        for (Device o : deviceList) {
            if (o.simCardParamInfo.isNeedSimEnableTip()) {
                simDevs.add(o);
            }
        }
        return simDevs;
    }

    public List<Device> getDevSupSimFromDevs() {
        List<Device> simDevs = new ArrayList<>();
        for (Device o : deviceList) {
            SimCardParamInfo simCardParamInfo = o.simCardParamInfo;
            // A device is kept when simSupport is 1 or it needs the SIM-enable tip.
            if (simCardParamInfo.simSupport != 1 && !simCardParamInfo.isNeedSimEnableTip()) {
                continue;
            }
            simDevs.add(o);
        }
        return simDevs;
    }

    /**
     * 过滤掉无SSID、已关联的子设备及后置摄像头
     */
    public List<Device> getAllToShowDevList(List<Device> devList) {
        // Works on a copy of the input, so the caller's list is never changed. Devices with no
        // SSID, associated children that have a parent, and SSIDs ending in "_ddp_rear" are
        // dropped. && binds tighter than ||, so the child test needs both conditions.
        List<Device> showDevs = new ArrayList<>();
        if (devList != null && !devList.isEmpty()) {
            List<Device> copyDevs = new ArrayList<>(devList);
            for (Device o : copyDevs) {
                if (StringUtils.isEmpty(o.ssid)
                        || o.isAssociated() && o.getParentDev() != null
                        || o.ssid.endsWith("_ddp_rear")) {
                    continue;
                }
                showDevs.add(o);
            }
        }
        return showDevs;
    }

    /**
     * A failed logout is only logged. Connected associated devices are then logged out
     * recursively, one level per association list.
     */
    public void logOutDev(Device dev) {
        if (RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_LOGOUT, null).faultNo != 0) {
            VLog.v(TAG, "log out failed,dev:" + dev.deviceName + ", session:" + dev.session);
        } else {
            VLog.v(TAG, "log out ok,dev:" + dev.deviceName + ", session:" + dev.session);
        }
        for (Device assDev : dev.associationdevList) {
            if (assDev.isConnected) {
                logOutDev(assDev);
            }
        }
    }

    public void updateFileNumByBssid(String bssid, int remoteFileNum) {
        // Only the first device with this bssid is updated, both in memory and in the database.
        for (Device o : deviceList) {
            if (o.bssid != null && o.bssid.equals(bssid)) {
                o.remoteFileNum = remoteFileNum;
                devDao.updateFileNumByBssid(bssid, remoteFileNum);
                break;
            }
        }
    }

    /**
     * Downloads a parking-event picture from the device's address into the temp parkingalarm
     * folder on a new thread. onFinish accepts the file only when the size announced in onStart
     * was at least 1000 bytes and the local file is missing or has exactly that length. Accepted
     * files post 917510 with the local path; rejected ones are deleted. Example: announced 800
     * bytes means the file is rejected.
     */
    public void downParkingEventPic(Device dev, String fileName) {
        if (dev == null) {
            VLog.e(TAG, "downParkingEventPic dev == null");
            return;
        }
        final HttpDownloader downloader = new HttpDownloader(true, 25);
        downloader.bandwidthMode = 2;
        final String remoteUrl = "http://" + dev.ipAddrStr + "/" + fileName;
        final String localPath = StorageMgr.CACHE_PATH_TEMP + "/parkingalarm/" + fileName;
        final File localFile = new File(localPath);
        final DownloadProgressListener listener = new DownloadProgressListener() {
            long fileSize = 0L;

            @Override
            public boolean isInterrupt() {
                VLog.v(DeviceService.this.TAG, "isInterrupt remoteUrl = " + remoteUrl);
                // Always false, so the listener never interrupts the download.
                return false;
            }

            @Override
            public void onDownError(TransportException e) {
                VLog.v(DeviceService.this.TAG, "onDownError remoteUrl = " + remoteUrl);
            }

            @Override
            public void onFinish(String path) {
                VLog.v(DeviceService.this.TAG, "onFinish remoteUrl = " + remoteUrl + ", fileSize = " + fileSize);
                if (fileSize >= 1000L && (!localFile.exists() || localFile.length() == fileSize)) {
                    DeviceService.this.notifyMessage(917510, localPath);
                } else {
                    onDownError(null);
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
            }

            @Override
            public void onStart(long size) {
                VLog.v(DeviceService.this.TAG, "onStart remoteUrl = " + remoteUrl);
                fileSize = size;
            }

            @Override
            public void onStopped(String path) {
                VLog.v(DeviceService.this.TAG, "onStopped remoteUrl = " + remoteUrl);
            }

            @Override
            public void onDownloadSize(long size) {}
        };
        new VRunnable("down_parking_") {
            @Override
            public void vrun() {
                try {
                    downloader.downloadFile(remoteUrl, localFile, listener, false);
                } catch (Exception e) {
                    VLog.e(DeviceService.this.TAG, e);
                }
            }
        }.start();
    }

    /**
     * Returns false for every message. 197892 copies a device's new remote file count. 131587
     * matches nearby Wi-Fi entries to devices by BSSID and adopts a changed SSID, unless the
     * device's stored SSID is in that scan entry's repeatSsidList. The new SSID is written to the
     * database and the first album's display name. 65538 pushes date and time to the connected
     * devices on a background thread.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        switch (msgId) {
            case 197892:
                if (obj != null && obj instanceof Device) {
                    Device dev = (Device) obj;
                    // 替换为新的文件数量
                    updateFileNumByBssid(dev.bssid, dev.remoteFileNum);
                }
                break;
            case 131587:
                if (isChangingDevName) {
                    break;
                }
                List<WifiHandler.VWifi> wifiList = AppLib.getInstance().phoneMgr.netMgr.wifiHandler.getNearbyWifis();
                // Top-level devices and their associated devices are gathered into one set, so
                // pair members are matched against the scan as well.
                HashSet<Device> devSet = new HashSet<Device>();
                for (Device o : deviceList) {
                    devSet.add(o);
                    if(o.associationdevList != null){
                        devSet.addAll(o.associationdevList);
                    }
                }
                for (WifiHandler.VWifi o : wifiList) {
                    for (Device o1 : devSet) {
                        // After the first device with a matching BSSID is handled, the loop moves
                        // on to the next scan entry.
                        if (!o.BSSID.equals(o1.bssid)){
                            continue;
                        }
                        if (!o.SSID.equals(o1.ssid)) {
                            if(o.repeatSsidList != null && o.repeatSsidList.contains(o1.ssid)){
                                //寻找下一个设备
                                break;
                            }
                            o1.ssid = o.SSID;
                            devDao.updateByBssid(o1);
                            List<VAlbum> albums = AppLib.getInstance().localResMgr.albumDao.queryByDevName(o1.bssid);
                            if (!albums.isEmpty()) {
                                VAlbum album = albums.get(0);
                                album.name = VerConstant.getShowWifiName(o1.ssid,o1);
                                AppLib.getInstance().localResMgr.albumDao.update(album);
                            }
                        }
                        //寻找下一个设备
                        break;
                    }
                }
                break;
            case 65538:
                new VRunnable("LANGUAGE_TIME_FORMAT_CHANGE_synDateTime2Device") {
                    @Override
                    public void vrun() {
                        Device dev = getCurConnectDev();
                        if (dev == null) return;
                        // A device without a pair gets date and time directly. For a pair, the
                        // current device is always included; the parent's association list is
                        // added unless the association type is hard. Only connected devices are
                        // synced, and 265488 is posted after a 500 ms pause.
                        if (!dev.isAssociated()) {
                            synDateTime2Device(dev);
                        } else {
                            List<Device> devices = new ArrayList<>();
                            Device parentDev = dev.isAssociaParentSelf() ? dev : dev.getParentDev();
                            if (parentDev.associationType != Device.ASSOCIATION_TYPE_HARD){
                                devices.addAll(parentDev.associationdevList);
                            }
                            devices.add(dev);
                            for (Device o : devices) {
                                if (o.isConnected) {
                                    synDateTime2Device(o);
                                }
                            }
                        }
                        TimeUtils.sleep(500);
                        DeviceService.this.notifyMessage(265488, dev);
                    }
                }.start();
        }
        return false;
    }

    /** 获取剩余流量 */
    public RspMsg getNetDataInfo(Device dev) {
        // Null without a query when the model has no data network.
        if (!VerConstant.isSuportDataNet(dev.model)) {
            return null;
        }
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_NET_DATA_INFO, null);
        return rspMsg;
    }

    public RspMsg setEtcSound(Device dev, int level) {
        // The level is sent as its decimal string.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_EtcSound, String.valueOf(level));
    }

    public RspMsg getETCChangeInfo(Device dev, int state) {
        // The state is sent as a boxed Integer payload.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcChargeInfo, Integer.valueOf(state));
    }

    public RspMsg getWifiCapacity(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_CAM_WIFI_CAPACITY, null);
    }

    public RspMsg getWifiNetWorkInfo(Device dev){
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_WIFI_NETWORK_INFO, null);
    }

    public boolean setSuperDownloadEnable(Device dev, boolean isEnable) {
        // When modeMatchMethod names the model compared here, the command is skipped and success
        // is reported.
        if (VerConstant.modeMatchMethod(dev).equals("VOLVO M6")) {
            VLog.v(TAG, "619 setSuperDownloadEnable4RspMsg");
            return true;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SUPER_DOWNLOAD, Boolean.valueOf(isEnable)).faultNo == 0;
    }

    public RspMsg setSuperDownloadEnable4RspMsg(Device dev, boolean isEnable) {
        // Same model shortcut, but it builds a reply with fault 0 so callers of either overload
        // see success.
        if (VerConstant.modeMatchMethod(dev).equals("VOLVO M6")) {
            VLog.v(TAG, "619 setSuperDownloadEnable4RspMsg");
            RspMsg rspMsg = new RspMsg();
            rspMsg.faultNo = 0;
            return rspMsg;
        }
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SUPER_DOWNLOAD, Boolean.valueOf(isEnable));
    }

    public RspMsg getEtcTagInfo(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcTagInfo, null);
    }

    public RspMsg getEtcObuInfo(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcObuInfo, null);
    }

    public RspMsg getEtcObuStatusInfo(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcObuStatusInfo, null);
    }

    public RspMsg getEtcCardInfo(Device dev) {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcCardInfo, null);
        return rspMsg;
    }

    public RspMsg getEtcTradeErrorCode(Device dev) {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcTradeErrorCode, null);
        return rspMsg;
    }

    /**
     * Fetches ETC trade error logs page by page on a new thread, starting at index 1. The first
     * page supplies totalErrorLog and the OBU fields. Each page adds its errorLog, and the loop
     * ends at index totalErrorLog, at a failed or non-JSON reply, or when the total is 0 or less.
     * Example: a total of 3 fetches indexes 1, 2 and 3. The result is stored and 265481 posted
     * only when at least one log was collected, and any throwable is logged.
     */
    public void getEtcTradeErrorLog(final Device dev) {

        new VRunnable("getEtcTradeErrorLog") {
            @Override

            public void vrun() {
                try {
                    RspMsg rspMsg;
                    JSONObject resJson = new JSONObject();
                    JSONArray errLogsJson = new JSONArray();
                    int totalErrorLog = 0;
                    for (int index = 1; ; index++) {
                        rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcTradeErrorLog, Integer.valueOf(index));
                        if (rspMsg instanceof JsonRspMsg && rspMsg.faultNo == 0) {
                            JSONObject jsonObject = ((JsonRspMsg) rspMsg).jsonRstData;
                            if (index == 1) {
                                totalErrorLog = jsonObject.optInt("totalErrorLog");
                                if (totalErrorLog <= 0)
                                    break;
                                resJson.put("obuType", jsonObject.optString("obuType"));
                                resJson.put("obuMacId", jsonObject.optString("obuMacId"));
                                resJson.put("obuSn", jsonObject.optString("obuSn"));
                                resJson.put("plateNo", jsonObject.optString("plateNo"));
                            }
                            errLogsJson.put(jsonObject.optString("errorLog"));
                            if (index >= totalErrorLog) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (errLogsJson.length() > 0) {
                        resJson.put("errorLogs", errLogsJson);
                        VParams.putParam("etc_error_log_tagstring",resJson.toString());
                        AppLib.getInstance().devMgr.notifyMessage(265481, null);
                    }
                } catch (Throwable e) {
                    VLog.e(DeviceService.this.TAG, "getEtcTradeErrorLog", e);
                }
            }
        }.start();
    }

    public RspMsg getEtcIssueStatusInfo(Device dev) {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcObuIssueStatus, null);
        return rspMsg;
    }


    public RspMsg getEtcSound(Device dev) {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.API_GetEtcSound, null);
        return rspMsg;
    }

    public int getDevieAuthQuery(Device device) {
        // Only the fault number is returned; deviceConnected treats any nonzero value as a failed
        // authorization query.
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_GET_AUTHQUERY, null).faultNo;
    }

    public int getPostCamDevBaseInfo(Device device) {
        // Returns only the fault number.
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_GET_POST_CAM_BASE_INFO, null).faultNo;
    }

    public void getDeviceEventNum(Device device) {
        // The reply is not read here.
        RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_GET_EVENT_NUM_FOR_STATIS, null);
    }

    public RspMsg heartbeatCheck(Device device) {
        // The reply is returned unchanged.
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_HEARTBEAT, null);
    }

    public RspMsg awsS3AuthGet(Device device) {
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_S3_BUCKET_AUTH_GET, null);
    }

    public RspMsg awsS3AuthSet(Device device, S3AuthInfo authInfo) {
        return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_S3_BUCKET_AUTH_SET, authInfo);
    }

    /**
     * 恢复出厂设置，成功后重新获取设备基本信息
     */
    public RspMsg resetSystemCfg(Device device) {
        // On a successful reset the base-info reply is returned in place of the reset reply; a
        // failed reset returns its own reply and base info is not requested.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_RESET_FACTORY, null);
        return rspMsg.faultNo == 0 ? RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_GET_BASE_INFO, null) : rspMsg;
    }

}
