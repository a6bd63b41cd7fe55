/*
 * Drives a camera device through synchronous control commands sent with RemoteOptor: taking
 * photos, starting and stopping recording, switching between live view and playback, and setting
 * video sizes and capacity. It also keeps in-memory state per Device: playback time segments,
 * first-storage lists, device video file lists and one PlaybackMgr each. The list and manager
 * getters create an entry on first lookup. preInit must run before any other method, because it
 * creates these maps and listener collections and registers for messages; init then subscribes to
 * device state events. Playback list changes are pushed to registered ILiveStateListeners, usually
 * only when the device is the current operated device.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceCap;
import com.bririrex.app.sdk.bz.livemgr.IResolutionRatioListenner;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.XmlRspMsg;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Receives the message codes registered in preInit through msgArrival, and connect and disconnect
 * events through the IDeviceStateListener registered in init.
 */
public class LiveVideoService extends AbsService implements IMsgObserver, IDeviceStateListener {
    private static final String TAG = "LiveVideoService";
    /**
     * Created in preInit and notified in insertion order by notifyResRatioChanged; the same
     * listener added twice is called twice.
     */
    List<IResolutionRatioListenner> resolutionRatioListeners;
    /**
     * Keyed by the int passed to registeLiveListener, so registering again under the same key
     * replaces the earlier listener. startLiveVideo looks a listener up under dev.id.
     */
    SparseArray<ILiveStateListener> liveStateListeners;
    /** 点播文件列表 */
    private HashMap<Device, List<PlaybackFileInfo>> playbackFileLists;
    /**
     * Filled only through setDevFirstStorageFileLists or the lazy getter; per-device
     * cleanPlaybackList leaves it untouched, and only the null-device variant empties it.
     */
    private HashMap<Device, List<PlaybackFileInfo>> firstStorageFileLists;
    /**
     * Sorted by start time by updateDevVideoFileList, which replaces the stored list instead of
     * editing it in place.
     */
    private HashMap<Device, List<DevFileInfo>> devVideoFileLists;
    private HashMap<Device, List<DevFileInfo>> firstDevVideoFileLists;

    /**
     * Holds one PlaybackMgr per device, created on demand by getDevPlaybackMgr; cleanThumb(null)
     * empties the whole map, so later lookups create fresh managers.
     */
    private HashMap<Device, PlaybackMgr> playbackMgrs;

    /** 视频设备状态模式:待机点播 */
    public static final int NTK_MODE_PLAYBACK = 2;
    /** 视频设备状态模式:拍照 */
    public static final int NTK_MODE_CAPTURE = 0;
    /** 视频设备状态模式:录像 */
    public static final int NTK_MODE_MOVIE = 1;
    public static final int LIVE_NORMAL_TYPE = 3;
    /**
     * On a successful switch, LIVE_SWITCH_TYPE or PLAYBACK_SWITCH_TYPE is copied into
     * dev.capacity.curLiveMode by playbaclLiveSwitch.
     */
    public static final int PLAYBACK_SWITCH_TYPE = 2;
    public static final int LIVE_SWITCH_TYPE = 1;

    /** 视频锁列表 */
    public List<VVideo> videoLocklist;
    /**
     * A single value for the whole service rather than per device; set by playbaclLiveSwitch to
     * PLAY_MODE_LIVE or PLAY_MODE_PLAYBACK.
     */
    private int playMode = 0;
    public static final int LOCK_VIDEO_NUM_LIMIT = 10;
    public static final int PLAY_MODE_NONE = 0;
    public static final int PLAY_MODE_LIVE = 1;
    public static final int PLAY_MODE_PLAYBACK = 2;

    public LiveVideoService(Context context) {
        super(context);
    }

    /**
     * 拍照
     */
    public RspMsg captureImg(final Device dev,  final VCallBack callBack) {
        // Returns a message whose dataStr is an HTTP URL to the captured image, and calls callBack
        // with it on success. The path used depends on dev.devApiType.
        RspMsg msg;
        // Devices with devApiType 1 must be put into capture mode first. If that switch fails, the
        // method returns null, no callback fires and the mode is not switched back.
        if(dev.devApiType == 1){
            if (!playModeSwitch(dev,NTK_MODE_CAPTURE)) {
                return null;
            }
            msg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.LIVE_CAMERACAPTURE, null);
            // The transport faultNo is checked first, then replaced by the number in the first
            // Status element of the XML reply. A non-numeric Status makes parseInt throw
            // NumberFormatException.
            if(msg.faultNo == 0){
                if (msg instanceof XmlRspMsg){
                    Document xmlDom = ((XmlRspMsg) msg).rstDom;
                    NodeList snDom = xmlDom.getElementsByTagName("Status");
                    if (snDom.getLength() > 0) {
                        msg.faultNo = Integer.parseInt(snDom.item(0).getTextContent());
                    }
                    if(msg.faultNo == 0){
                        NodeList fpathDom = xmlDom.getElementsByTagName("FPATH");
                        // The URL is the device IP followed by FPATH, with backslashes turned into
                        // slashes and the result passed through FileUtils.getFilePathNoDriver.
                        // Without an FPATH element, faultNo becomes -1 and no callback fires.
                        if(fpathDom.getLength() > 0){
                            //http://192.168.43.1/A_20160705152139.jpg
                            msg.dataStr = "http://" + dev.ipAddrStr+
                                    FileUtils.getFilePathNoDriver(fpathDom.item(0).getTextContent().replace("\\", "/"));
                            msg.device = dev;
                            callBack.callBack(msg);
                        }else{
                            msg.faultNo = -1;
                        }
                    }
                }
            }
            // Runs whether the capture succeeded or not, and its result is ignored. It passes
            // PLAY_MODE_LIVE, whose value 1 equals NTK_MODE_MOVIE.
            playModeSwitch(dev,PLAY_MODE_LIVE);
        }else{
            // Other devices get no command. The URL is built locally from the device IP, a "/B_"
            // prefix for a post camera or "/A_" otherwise, and the current local time as 14 digits
            // in yyyyMMddHHmmss form. faultNo keeps the RspMsg default.
            msg = new RspMsg();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // For a post camera, the reply's device is the parent device, while the URL still uses
            // the post camera's own IP address.
            Device mainDev = dev.isPostCamDev() ? dev.getParentDev() : dev;
            String type = dev.isPostCamDev() ? "/B_" : "/A_";
            msg.dataStr = "http://" + dev.ipAddrStr
                    + type
                    + sdf.format(new Date()) + ".jpg";
            msg.device = mainDev;
            callBack.callBack(msg);
        }
        return msg;
    }

    /**
    * 更新录像分辨率
    */
    public RspMsg setRecordVideoSize(Device dev,String size) {
        // Passes the size string through unchanged and updates no local state; the two setters
        // below work the same way for capture and live sizes.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.SET_RECORD_SIZE, size);
    }

    /**
     * 更新拍照分辨率
     */
    public RspMsg setImgCaptureSize(Device dev,String size) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.SET_CAPTURE_SIZE, size);
    }

    /**
     * 更新直播分辨率
     */
    public RspMsg setLiveVideoSize(Device dev,String size) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.SET_LIVE_SIZE, size);
    }

    /**
     * 视频模式切换
     *
     * @param dev
     * @param mode 0-拍照模式 1-录像模式 2-点播模式
     */
    public boolean playModeSwitch(Device dev, int mode) {
        // The mode is sent as a decimal string, and the method returns true only when faultNo is
        // 0; no local state is recorded.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.PLAY_MODE_SWITCH,
                String.valueOf(mode));
        if (rspMsg.faultNo == 0) {
            return true;
        }
        return false;
    }

    /**
     * 开始录像/停止录像
     *
     * @param dev
     * @param operate 0-停止录像，其他-开始录像
     * @return
     */
    public RspMsg recordOperate(Device dev,int operate) {
        // On success, the device's recordInfo is updated. queryPlaybackList reads
        // recordInfo.isStarted to refuse listing on devApiType 1 devices while recording.
        RspMsg msg =  RemoteOptor.synSendCtrlCmd(dev, AbsApi.VIDEO_RECORD_OPT,String.valueOf(operate));
        if(msg.faultNo == 0){
            if(operate == 0){
                dev.recordInfo.stoped();
            }else{
                dev.recordInfo.started();
            }
        }
        return msg;
    }



    /**
     * 请求视频流
     */
    public void startLiveVideo(Device dev, DisplayMetrics displayMetrics) {
        //查询设备能力集
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.LIVE_VIDEO_CAP_REQ, null);
        // The capacity query reply is not parsed; only its faultNo decides whether a new DeviceCap
        // with its default field values is sent.
        if(rspMsg.faultNo == 0) {
            DeviceCap cap = new DeviceCap();
            //设置设备能力集
            RspMsg setCapRspMsg = setDeviceCapacity(dev, cap);
            // A failed capacity set is only logged, and the live-started callback still fires.
            if (setCapRspMsg.faultNo != 0) {
                VLog.w(TAG, "set capacity failed:" + cap.toString());
            }
            // Requires an ILiveStateListener registered under dev.id. The second argument is
            // always 0 here.
            liveStateListeners.get(dev.id).liveVideoStarted(dev.channelId, 0);
        }else{
            VLog.w(TAG,"query capacity failed:" + rspMsg.toString());
        }
    }

    /**
     * 停止视频流
     *
     * @throws TransportException
     */
    public void stopLiveVideo() throws TransportException {
            throw new TransportException("avTransport is not exist.");
    }
    /**
     * 恢复视频流
     */
    public void resumeLiveVideo() {

    }

    /**
     * 暂停视频流
     */
    public void pauseLiveVideo() {

    }

    public RspMsg ctrlLiveVideo(Device dev,String ctrlCmd) {
        // Sends ctrlCmd unchanged and returns the raw reply.
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.LIVE_LIVE_CTRL,ctrlCmd);

    }

    /**
     * 截图
     *
     * @return
     */
    public RspMsg snapShotFormCamera() {
        return null;
    }


    public void registeLiveListener(int reason,ILiveStateListener l){
        // SparseArray.put overwrites any listener already stored under the same reason.
        liveStateListeners.put(reason, l);
    }

    public void unRegisteLiveListener(int reason){
        liveStateListeners.remove(reason);
    }

    public void unAllRegisteLiveListener(){
        // Drops every live state listener; later notifications then reach nobody until
        // registration happens again.
        liveStateListeners.clear();
    }


    public void registeRatioListener(IResolutionRatioListenner l){
        // Duplicates are not checked, so unregistering removes only one occurrence per call.
        resolutionRatioListeners.add(l);
    }
    public void unRegisteRatioListener(IResolutionRatioListenner l){
        resolutionRatioListeners.remove(l);
    }
    /**
     * 切换普通录像
     *
     * @param destDev 视频设备
     */
    public void playbackLiveSwitchNormal(final Device destDev) {
        // Runs on a separate VRunnable thread and returns at once. The reply is only logged, and a
        // JSON error is logged and swallowed.
        new VRunnable("playbackLiveSwitchNormal") {
            @Override
            public void vrun() {
                try {
                    JSONObject reqBodyJson = new JSONObject();
                    reqBodyJson.put("switch", "normal");
                    reqBodyJson.put("playtime", "");
                    RspMsg msg = RemoteOptor.synSendCtrlCmd(destDev, AbsApi.PLAYBACK_LIVE_SWITCH,
                            reqBodyJson);
                    VLog.v(TAG, "playbackLiveSwitchNormal:" + msg);
                } catch (JSONException e) {
                    VLog.e(TAG, e);
                }

            }
        }.start();
    }

    /**
     * 点播和直播切换
     *
     * @param dev 视频设备
     * @param switchType:参照{@link #LIVE_SWITCH_TYPE},{@link #PLAYBACK_SWITCH_TYPE}
     * @param playtime 当switchType等于{@link #PLAYBACK_SWITCH_TYPE}时，该参数有效，表示切换到点播后点播的起始时间
     */
    public boolean playbaclLiveSwitch(Device dev, int switchType, String playtime) {
        // The PlaybackMgr time is set before the command goes out. Live uses Long.MAX_VALUE;
        // playback parses playtime, and a null or non-numeric playtime falls back to
        // Long.MAX_VALUE. For example, "1500" sets 1500. Any other switchType leaves the JSON body
        // empty but still sends it.
        RspMsg msg;
        JSONObject reqBodyJson = new JSONObject();
        try {
            if (switchType == LIVE_SWITCH_TYPE) {
                // 在切换实时直播提前设置PlaybackMgr的currentPlaybackTime
                getDevPlaybackMgr(dev).setCurrentPlayTime(Long.MAX_VALUE);
                reqBodyJson.put("switch", "live");
                if (playtime == null) {
                    reqBodyJson.put("playtime", "");
                } else {
                    reqBodyJson.put("playtime", playtime);
                }
            } else if (switchType == PLAYBACK_SWITCH_TYPE) {
                // 在切换播放时提前设置PlaybackMgr的currentPlaybackTime
                try {
                    getDevPlaybackMgr(dev).setCurrentPlayTime(Long.parseLong(playtime));
                } catch (Exception e) {
                    // Catching Exception covers both NumberFormatException for bad text and a null
                    // playtime.
                    getDevPlaybackMgr(dev).setCurrentPlayTime(Long.MAX_VALUE);
                }

                reqBodyJson.put("switch", "playback");
                reqBodyJson.put("playtime", playtime);
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        // MP4-capable devices switching to playback get no PLAYBACK_LIVE_SWITCH command.
        // setSuperDownloadEnable4RspMsg is called instead, so playtime only reaches the local
        // PlaybackMgr.
        if (dev.isSupportMp4() && switchType == PLAYBACK_SWITCH_TYPE) {
            msg = AppLib.getInstance().devMgr.setSuperDownloadEnable4RspMsg(dev, true);
        } else {
            msg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.PLAYBACK_LIVE_SWITCH, reqBodyJson);
        }
        // Mode state is recorded only on success. The return value then comes from
        // devMgr.isAllowLoginAuth, so a switch that succeeded can still return false.
        if (msg.faultNo == 0) {
            dev.capacity.curLiveMode = switchType;
            setPlayMode(switchType == PLAYBACK_SWITCH_TYPE ? PLAY_MODE_PLAYBACK : PLAY_MODE_LIVE);
            return AppLib.getInstance().devMgr.isAllowLoginAuth(dev);
        } else {
            // Under the GlobalConfig version check, this one fault code also posts message 265478
            // through notifyMessage.
            if (GlobalConfig.isVolvoVersion() && msg.faultNo == 1996488797) {
                notifyMessage(265478, null);
            }
            VLog.e(TAG, "swith to type:" + switchType + " failed.");
        }
        return false;
    }

    /**
     * 点播状态查询
     */
    public boolean liveModeQuery() {
        return false;
    }

    /**
     * 点播文件列查询
     */
    public void queryPlaybackList(Device destDev) {
        // Only devApiType 1 devices are blocked while recording; other devices are queried
        // regardless.
        if(destDev.devApiType == 1){
            if(destDev.recordInfo.isStarted){//正在录像中，无法执行查询
                return;
            }
        }

        // Post cameras use their own list query. Only faultNo is read here; the notification
        // carries whatever getDevPlaybackList currently holds for the device.
        RspMsg msg = destDev.isPostCamDev() ? RemoteOptor.synSendCtrlCmd(destDev,
                AbsApi.PLAYBACK_FILE_LIST_QUERY_POST_CAM, null) : RemoteOptor.synSendCtrlCmd(
                destDev, AbsApi.PLAYBACK_FILE_LIST_QUERY, null);
        if (destDev.isHasExtStorage()) {
            // The first-storage query result, including failure, is ignored and does not affect
            // the notification below.
            RemoteOptor.synSendCtrlCmd(destDev, AbsApi.FIRSTSTORAGE_FILELIST_QUERY, null);
        }
        if (msg.faultNo == 0) {
            // Event type 0 means the playback list changed, and it is sent only for the device
            // currently being operated.
            if (destDev.equals(destDev.getCurOprDev())) {
                notifyPlaybackListChanged(0, getDevPlaybackList(destDev));
            }
        }
    }

    /**
     * 查询视频锁记录
     */
    public List<VVideo> queryVideoLock(Device destDev) {
        // On failure, a new empty list is returned and videoLocklist keeps its previous contents.
        RspMsg msg = RemoteOptor.synSendCtrlCmd(destDev, AbsApi.QUERY_VIDEO_LOCK_LIST, null);
        if (msg.faultNo != 0) {
            return new ArrayList<>();
        }
        // The reply object replaces the shared field, so the returned list is the same one
        // setVideoLock and isVideoLocked later use and change.
        videoLocklist = (ArrayList<VVideo>) msg.cusObj;
        return videoLocklist;
    }

    /**
     * 设置视频设置视频锁
     * @param destDev
     * @param fileVideo
     *
     * @return
     */
    public boolean setVideoLock(Device destDev, VVideo fileVideo) {
        // Toggles the lock state of fileVideo and returns true when it changed. A null fileVideo
        // returns false without sending anything.
        boolean ret = false;
        if (fileVideo == null) {
            return ret;
        }
        VVideo tempVideo = null;
        // Matches entries by name only, taking the first match.
        for (VVideo vv : videoLocklist) {
            if (vv.name.equals(fileVideo.name)) {
                tempVideo = vv;
                break;
            }
        }
        // An unlocked file whose name is already in the lock list is just marked locked locally,
        // without contacting the device.
        if (tempVideo != null && !fileVideo.isLocked) {
            fileVideo.isLocked = true;
            ret = true;
            return ret;
        }
        // On success, an unlocked file becomes locked and is inserted at the front. A locked file
        // becomes unlocked, and its matching list entry, if any, is also unlocked and removed.
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(destDev, AbsApi.SET_VIDEO_LOCK, fileVideo);
        if (rspMsg.faultNo == 0) {
            if (!fileVideo.isLocked) {
                fileVideo.isLocked = true;
                videoLocklist.add(0, fileVideo);
            } else {
                fileVideo.isLocked = false;
                if (tempVideo != null) {
                    tempVideo.isLocked = false;
                    videoLocklist.remove(tempVideo);
                }
            }
            ret = true;
        }
        return ret;
    }

    public boolean isVideoLocked(VVideo vv) {
        // Compares by name, so a different VVideo object with the same name counts as locked.
        for (VVideo v : videoLocklist) {
            if (v.name.equals(vv.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and stores an empty list on first use and returns the live stored instance, so
     * callers' changes affect the service state. The three getters below follow the same pattern.
     */
    public List<PlaybackFileInfo> getDevPlaybackList(Device dev) {
        List<PlaybackFileInfo> list = playbackFileLists.get(dev);
        if (list == null) {
            list = new ArrayList<PlaybackFileInfo>();
            playbackFileLists.put(dev, list);
        }
        return list;
    }

    public void setDevFirstStorageFileLists(Device dev, List<PlaybackFileInfo> firstStorageFileLists) {
        this.firstStorageFileLists.put(dev, firstStorageFileLists);
    }

    public List<PlaybackFileInfo> getDevfirstStorageFileLists(Device dev) {
        List<PlaybackFileInfo> list = firstStorageFileLists.get(dev);
        if (list == null) {
            list = new ArrayList<PlaybackFileInfo>();
            firstStorageFileLists.put(dev, list);
        }
        return list;
    }

    public void setDevPlaybackList(Device dev, List<PlaybackFileInfo> lists) {
        // Replaces the stored reference; a list handed out earlier keeps its old contents and is
        // no longer tracked.
        playbackFileLists.put(dev, lists);
    }

    public List<DevFileInfo> getDevVideoFiles(Device dev) {
        List<DevFileInfo> list = devVideoFileLists.get(dev);
        if (list == null) {
            list = new ArrayList<DevFileInfo>();
            devVideoFileLists.put(dev, list);
        }
        return list;
    }

    public void setDevVideoFiles(Device dev, List<DevFileInfo> lists){
        devVideoFileLists.put(dev,lists);
    }

    public void setFirstDevVideoFiles(Device dev, List<DevFileInfo> list) {
        firstDevVideoFileLists.put(dev, list);
    }

    public List<DevFileInfo> getFirstDevVideoFiles(Device dev) {
        List<DevFileInfo> list = firstDevVideoFileLists.get(dev);
        if (list == null) {
            list = new ArrayList<DevFileInfo>();
            firstDevVideoFileLists.put(dev, list);
        }
        return list;
    }


    public void notifyResRatioChanged(int ratio){
        // Calls listeners in insertion order with the same ratio value.
        for(int index = 0; index < resolutionRatioListeners.size(); index++){
            resolutionRatioListeners.get(index).resolutionRatioChanged(ratio);
        }
    }
    public void notifyPlaybackListChanged(int eventType, Object eventValue) {
        VLog.v(TAG, "notifyPlaybackListChanged,eventType:" + eventType + ",eventValue:"
                + eventValue);
        // Every registered live state listener gets the event. Event type 0 is used for list
        // changes and 2 for playback status from updatePlaybackStatus.
        for (int index = 0; index < liveStateListeners.size(); index++) {
            ILiveStateListener l = liveStateListeners.valueAt(index);
            l.playbackListUpdate(eventType, eventValue);
        }
    }

    public boolean isPlaybackMode() {
        return playMode == PLAY_MODE_PLAYBACK;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void updatePlaybackStatus(ILiveStateListener.PLAYBACK_STATUS status) {
        // Unknown status is dropped silently rather than forwarded to listeners.
        if (status == ILiveStateListener.PLAYBACK_STATUS.unknown) {
            return;
        }
        notifyPlaybackListChanged(2, status);
    }

    public PlaybackMgr getDevPlaybackMgr(Device dev) {
        // Creates and stores a new PlaybackMgr on first lookup, so this never returns null.
        PlaybackMgr playbackMgr = playbackMgrs.get(dev);
        if (null == playbackMgr) {
            playbackMgr = new PlaybackMgr();
            playbackMgrs.put(dev, playbackMgr);
        }
        return playbackMgr;
    }

    /**
     * 设置缩略图操对象
     */
    public void setDevPlaybackMgr(Device dev, PlaybackMgr mgr) {
        playbackMgrs.put(dev, mgr);
    }

    public void starDownloadThumbTask(Device dev) {
        // With null, thumbnail download starts for every device that already has a manager,
        // connected or not. Otherwise it starts for dev and only its connected associated devices,
        // creating managers if needed.
        if (dev == null) {
            for (Map.Entry<Device, PlaybackMgr> playback : playbackMgrs.entrySet()) {
                playback.getValue().startDownloadThumbTask(playback.getKey());
            }
        } else {
            getDevPlaybackMgr(dev).startDownloadThumbTask(dev);
            for(Device associationDev : dev.associationdevList){
                if(associationDev.isConnected){
                    getDevPlaybackMgr(associationDev).startDownloadThumbTask(associationDev);
                }
            }
        }
    }

    public void stopDownloadThumbTask(Device dev) {
        // Unlike the start method, associated devices are stopped whether connected or not.
        if (dev == null) {
            for (Map.Entry<Device, PlaybackMgr> playback : playbackMgrs.entrySet()) {
                playback.getValue().stopDownloadThumbTask();
            }
        } else {
            getDevPlaybackMgr(dev).stopDownloadThumbTask();
            for(Device associationDev : dev.associationdevList){
                getDevPlaybackMgr(associationDev).stopDownloadThumbTask();
            }
        }
    }

    // device == null : clear the lists of all devices
    public void cleanPlaybackList(Device dev) {
        // With null, each list is emptied before its map is cleared, so anyone still holding a
        // list sees it empty. Listeners are then notified with a null list.
        if (dev == null) {
            for (Map.Entry<Device, List<DevFileInfo>> playback : devVideoFileLists.entrySet()) {
                playback.getValue().clear();
            }
            devVideoFileLists.clear();
            for (Map.Entry<Device, List<PlaybackFileInfo>> playback : playbackFileLists.entrySet()) {
                playback.getValue().clear();
            }
            playbackFileLists.clear();
            if (!firstStorageFileLists.isEmpty()) {
                for (Map.Entry<Device, List<PlaybackFileInfo>> playback : firstStorageFileLists.entrySet()) {
                    playback.getValue().clear();
                }
                firstStorageFileLists.clear();
            }
            if (!firstDevVideoFileLists.isEmpty()) {
                for (Map.Entry<Device, List<DevFileInfo>> playback : firstDevVideoFileLists.entrySet()) {
                    playback.getValue().clear();
                }
                firstDevVideoFileLists.clear();
            }
                notifyPlaybackListChanged(0, null);
        } else {
            // For one device, only the playback and video file lists are emptied; the
            // first-storage lists keep their contents.
            getDevPlaybackList(dev).clear();
            getDevVideoFiles(dev).clear();
            // update UI when the device is the current one
            if (dev.getCurOprDev().equals(dev)) {
                notifyPlaybackListChanged(0, null);
            }
        }
    }

    /**
     * @param dev == null : clear thumbnail cache and stop download thumbnail of all devices.
     * @param needDeleteFile passed to {@link PlaybackMgr#clearThumb}
     */
    public void cleanThumb(Device dev, boolean needDeleteFile) {
        // A failure on one manager is logged and skipped so the remaining managers are still
        // cleaned. The map is cleared afterwards, so later lookups create new managers.
        if (dev == null) {
            Iterator<Map.Entry<Device, PlaybackMgr>> iterator = playbackMgrs.entrySet().iterator();
            while (iterator.hasNext()) {
                try {
                    Map.Entry<Device, PlaybackMgr> playback = iterator.next();
                    playback.getValue().clearThumb(needDeleteFile);
                    playback.getValue().stopDownloadThumbTask();
                } catch (Exception e) {
                    VLog.v(TAG, e.toString());
                }
            }
            playbackMgrs.clear();
        } else {
            getDevPlaybackMgr(dev).clearThumb(needDeleteFile);
            getDevPlaybackMgr(dev).stopDownloadThumbTask();
        }
    }


    @Override
    public void preInit() {
        // Everything else in the service dereferences these collections, so this must run before
        // any other method.
        liveStateListeners = new SparseArray<ILiveStateListener>();
        resolutionRatioListeners = new ArrayList<IResolutionRatioListenner>();
        playbackFileLists = new HashMap<Device, List<PlaybackFileInfo>>();
        firstStorageFileLists = new HashMap<Device, List<PlaybackFileInfo>>();
        devVideoFileLists = new HashMap<Device, List<DevFileInfo>>();
        firstDevVideoFileLists = new HashMap<Device, List<DevFileInfo>>();

        videoLocklist = new ArrayList<VVideo>();

        playbackMgrs = new HashMap<Device, PlaybackMgr>(); // 每个videoDev对应一个
        // The codes registered here, 198401 and 265220, are the two cases handled in msgArrival.
        AppLib.getInstance().localResMgr.register(198401, 1000, this);
        AppLib.getInstance().devMgr.register(265220, this);
    }

    @Override
    public void init() {
        // Registers for connected and disconnected callbacks, both handled below.
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
    }

    @Override
    public void initData() {
        // Passes the current device list so PlaybackMgr can clear folders of devices not in it.
        PlaybackMgr.clearInexistentDeviceFolder(AppLib.getInstance().devMgr.getDevs());
    }

    @Override
    public void connected(Device dev) {
        // Resets the playback time to Long.MAX_VALUE, as a switch to live does.
        getDevPlaybackMgr(dev).setCurrentPlayTime(Long.MAX_VALUE);
    }

    @Override
    public void disconnected(Device dev) {
        // Any single device disconnecting wipes the lists and thumbnails of every device;
        // thumbnail files are not deleted because false is passed.
        cleanPlaybackList(null);
        cleanThumb(null, false);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Always returns false, whichever code arrives.
        switch (what) {
            case 198401: {
                // Handled only in the Custom_NE app mode. Each removed VVideo becomes a deletion
                // entry whose duration is endTime minus startTime, and other file types are
                // skipped. If reading "list" fails, the list stays empty and updatePlaybackList
                // returns without change.
                if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
                    // 移除本地文件的时候更新点播列表的数据，以便点播列表显示
                    JSONObject js = (JSONObject) obj;
                    List<VBaseFile> list = new ArrayList<VBaseFile>();
                    Device dev = null;
                    try {
                        list = (List<VBaseFile>) js.get("list");
                        dev = (Device) js.get("dev");
                    } catch (JSONException e) {
                        VLog.e(TAG, e);
                    }
                    List<PlaybackFileInfo> newPlaybackFileInfos = new ArrayList<PlaybackFileInfo>();
                    for (VBaseFile file : list) {
                        if (file instanceof VVideo) {
                            VVideo video = (VVideo) file;
                            PlaybackFileInfo filevideo = new PlaybackFileInfo(video.startTime,
                                    video.endTime, video.endTime - video.startTime, 1.0f);
                            filevideo.isDelete = true;
                            newPlaybackFileInfos.add(filevideo);
                        }
                    }
                    updatePlaybackList(dev, newPlaybackFileInfos);
                }
            }
                break;
            case 265220: {
                Device dev = (Device) obj;
                if (dev == null) {
                    break;
                }
                // Disconnected associated devices lose their lists and thumbnails; connected ones
                // just have their playback time reset.
                for (Device associationDev : dev.associationdevList) {
                    if (false == associationDev.isConnected) {
                        cleanPlaybackList(associationDev);
                        cleanThumb(associationDev, false);
                    }else{
                        getDevPlaybackMgr(associationDev).setCurrentPlayTime(Long.MAX_VALUE);
                    }
                }
            }
                break;
        }
        return false;
    }

    /**
     * 更新点播列表
     *
     * @param newPlaybackFileInfo
     */
    public synchronized void updatePlaybackList(Device dev, PlaybackFileInfo newPlaybackFileInfo) {
        // Wraps the single entry so it goes through the same merge logic as a batch.
        List<PlaybackFileInfo> newPlaybackFileInfos = new ArrayList<PlaybackFileInfo>();
        newPlaybackFileInfos.add(newPlaybackFileInfo);
        updatePlaybackList(dev, newPlaybackFileInfos);
    }

    /**
     * 将新增或删除的文件合并到本地列表数据
     *
     * @param newPlaybackFileInfos
     */
    private synchronized void updatePlaybackList(Device dev, List<PlaybackFileInfo> newPlaybackFileInfos) {
        // Edits clones of the stored entries, so lists already handed to listeners are not
        // changed. The stored list is replaced only at the end.
        if (newPlaybackFileInfos == null || newPlaybackFileInfos.isEmpty()) {
            return;
        }
        List<PlaybackFileInfo> localPlaybackFileInfos = new ArrayList<PlaybackFileInfo>(
                getDevPlaybackList(dev).size());
        for (PlaybackFileInfo playbackInfo : getDevPlaybackList(dev)) {
            localPlaybackFileInfos.add((PlaybackFileInfo) playbackInfo.clone());
        }

        for (PlaybackFileInfo fileInfo : newPlaybackFileInfos) {
            long localStartTime = fileInfo.startTime;
            long localEndTime = fileInfo.endTime;
            // A deletion applies to the first segment containing the whole range. An exact match
            // is removed; otherwise delPartFile trims that segment and may return a second piece.
            // For example, segment 100–400 with deletion 200–300 goes to delPartFile. The break
            // right after changing the list stops the for-each from continuing over it.
            if(fileInfo.isDelete){
                for (PlaybackFileInfo playbackInfo :localPlaybackFileInfos) {
                    if(localStartTime >= playbackInfo.startTime && localStartTime < playbackInfo.endTime){
                        if(localEndTime > playbackInfo.startTime && localEndTime <= playbackInfo.endTime){
                            if(localStartTime == playbackInfo.startTime && localEndTime == playbackInfo.endTime){
                                //完全相等，则移除
                                localPlaybackFileInfos.remove(playbackInfo);
                            }else{
                                //部分删除点播时间,需要分段
                                PlaybackFileInfo childfileInfo = playbackInfo.delPartFile(fileInfo);
                                if(null != childfileInfo){
                                    localPlaybackFileInfos.add(childfileInfo);
                                }
                            }
                            break;
                        }
                    }
                }
            }else {
                // An addition is compared only with the last entry in current order. If its start
                // equals that entry's end, the two are merged; for example, 100–200 followed by
                // 200–260 is appended. Otherwise it becomes a new entry, and the sort below
                // restores order.
                int index = localPlaybackFileInfos.size();
                if (index > 0) {
                    PlaybackFileInfo lastFileInfo = localPlaybackFileInfos.get(index - 1);
                    if (lastFileInfo.endTime == localStartTime) {
                        lastFileInfo.appendFile(fileInfo);
                    } else {
                        localPlaybackFileInfos.add(fileInfo);
                    }
                } else {
                    localPlaybackFileInfos.add(fileInfo);
                }
            }
        }
        //排序
        Collections.sort(localPlaybackFileInfos);
        // Listeners receive the same list object that is then stored.
        if (dev.equals(dev.getCurOprDev())) {
            notifyPlaybackListChanged(0, localPlaybackFileInfos);
        }
        setDevPlaybackList(dev, localPlaybackFileInfos);
    }

    /**
     * 更新录像文件列表
     */
    public synchronized void updateDevVideoFileList(Device dev, DevFileInfo devFileInfo,boolean isRemove) {
        // Works on a copy that replaces the stored list at the end. Removal drops only the first
        // entry with the same start and end times.
        List<DevFileInfo> localFileInfos = new ArrayList<DevFileInfo>();
        localFileInfos.addAll(getDevVideoFiles(dev));

        if(isRemove) {//从列表里面移除
            for (DevFileInfo file : localFileInfos) {
                if (file.startTime == devFileInfo.startTime && file.endTime == devFileInfo.endTime) {
                    localFileInfos.remove(file);
                    break;
                }
            }
        }else{
            // Skips an entry already present according to DevFileInfo.equals.
            if (getDevVideoFiles(dev) != null && getDevVideoFiles(dev).contains(devFileInfo)) {
                return;
            }

            //按开始时间插入到最后一个更早的文件之后
            int index = localFileInfos.size();
            // Inserts after the last entry with an earlier start. For example, with starts 10 and
            // 30, a new start 20 goes to index 1; with starts 10 and 20, a new start 20 lands
            // before the existing 20.
            for (int i = index-1;i>=0;i--) {
                if (localFileInfos.get(i).startTime< devFileInfo.startTime) {
                    localFileInfos.add(i+1, devFileInfo);
                    break;
                }
            }
            // An unchanged size means no earlier start was found, including on an empty list, so
            // the entry goes to the front.
            if(index == localFileInfos.size()){
                localFileInfos.add(0, devFileInfo);
            }
        }
        setDevVideoFiles(dev, localFileInfos);
    }

    public RspMsg setDeviceCapacity(Device dev, DeviceCap cap) {
        // Only on success are the frame rate and stream type copied into dev.capacity; other
        // DeviceCap fields are not copied.
        RspMsg msg = RemoteOptor.synSendCtrlCmd(dev, AbsApi.LIVE_VIDEO_CAP_SET, cap);
        if (msg.faultNo == 0) {
            dev.capacity.curFrameRate = cap.curFrameRate;
            dev.capacity.curStreamType = cap.curStreamType;
        }
        return msg;
    }

    public long getPlaybackAllTime(Device dev) {
        long alltime = 0;
        // Reads the list of dev.getCurOprDev() through AppLib.getInstance().liveMgr and sums
        // segment durations, so gaps are excluded. For example, 100–200 and 300–350 give 150.
        for (PlaybackFileInfo info : AppLib.getInstance().liveMgr.getDevPlaybackList(dev.getCurOprDev())) {
            alltime += info.duration;
        }
        return alltime;
    }

    public long getPlaybackStartTime(Device dev) {
        List<PlaybackFileInfo> PlaybackFileInfoList = AppLib.getInstance().liveMgr
                .getDevPlaybackList(dev.getCurOprDev());
        // Takes the first entry, which is the earliest start once updatePlaybackList has sorted
        // the list; an empty list gives 0.
        long startTime = PlaybackFileInfoList.isEmpty() ? 0
                : PlaybackFileInfoList.get(0).startTime;
        return startTime;
    }

    public long getPlaybackEndTime(Device dev) {
        List<PlaybackFileInfo> PlaybackFileInfoList = AppLib.getInstance().liveMgr
                .getDevPlaybackList(dev.getCurOprDev());
        // Takes the last entry's end time; an empty list gives 0.
        long endTime = PlaybackFileInfoList.isEmpty() ? 0
                : PlaybackFileInfoList.get(PlaybackFileInfoList.size() - 1).endTime;
        return endTime;
    }

}
