/*
 * Wraps the cloud-video and 4G SIM server requests for devices. Most public methods build a JSON
 * body, post it through ServerUtils, copy reply fields onto the VodDevice, Device or
 * SimCardParamInfo passed in, and return the server fault number; any exception is logged and
 * turned into ServerUtils.ERR_NETWORK. The cloud login (cloudOnline and cloudToken, set by
 * startCloudService and cleared by stopCloudService) is shared state that startRemotePicDown
 * depends on. A map of devices feeds one background loop that polls share state. Two local DAOs,
 * created in preInit, hold per-device authority records and queued authorize operations. Results
 * that others react to are broadcast with notifyMessage.
 */
package com.bririrex.app.sdk.bz.vod.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.bz.vod.db.DevUserAuthorityModelDao;
import com.bririrex.app.sdk.bz.vod.db.LocalSaveUserOptBeanDao;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.DeviceEvent;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程视频与4G SIM卡服务：云服务登录、远程设备状态与唤醒、直播与分享、设备授权、
 * SIM卡状态流量与套餐、远程事件与抓拍
 * <p>
 * Messages: 1114117 share state of a device changed (obj Device), 1114118 share list updated
 * (obj VodDevice), 1114121 call request (obj CallRequestMsg), 1114122 call request cancelled,
 * 264705 the devices' authority list changed.
 */
public class VodService extends AbsService {
    private static final String TAG = "VodService";

    /** 设备已被其他用户授权 */
    public static final int ERR_DEV_AUTHORITY_BY_OTHER = 629143;
    /** 授权状态：未授权 */
    public static final int AUTH_NONE  = 0;
    /** 授权状态：已授权给当前用户 */
    public static final int AUTH_SELF  = 1;
    /** 授权状态：已授权给其他用户 */
    public static final int AUTH_OTHER = 2;
    /** 本地操作：取消授权 */
    public static final int OPT_UNAUTHORIZE = 0;
    /** 本地操作：授权 */
    public static final int OPT_AUTHORIZE   = 1;
    /** 分享状态轮询间隔 */
    private static final long SHARE_STATE_PERIOD = 5000;

    /** 摄像头转来的云消息的处理 */
    public final VodMsgHandler msgHandler = new VodMsgHandler();

    /**
     * Null until preInit runs, so the local-operation methods need preInit to have been called
     * first.
     */
    private LocalSaveUserOptBeanDao localOptDao;
    private DevUserAuthorityModelDao devAuthDao;
    /**
     * Volatile because it is written by login and logout calls and read by startRemotePicDown on
     * the caller's thread.
     */
    private volatile boolean cloudOnline;
    /**
     * Sent with each snapshot request; null after stopCloudService.
     */
    private String cloudToken;
    /** 正在轮询分享状态的设备：uuid -> 设备 */
    private final Map<String, Device> shareQueryDevs = new ConcurrentHashMap<String, Device>();
    /**
     * True while a polling thread is alive; it stops a second start from launching another loop.
     */
    private volatile boolean isShareQueryRunning;

    public VodService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        localOptDao = new LocalSaveUserOptBeanDao(context);
        devAuthDao = new DevUserAuthorityModelDao(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void destroy() {
        // Emptying the map makes a running polling loop exit after its current sleep.
        shareQueryDevs.clear();
        stopCloudService();
        super.destroy();
    }

    /************************************* 云服务 ***************************************/

    /**
     * 登录云服务。账号为空时以匿名身份登录（只能做抓拍等不需要账号的请求）
     */
    public int startCloudService(String cloudName, String cloudPassword) {
        try {
            JSONObject param = new JSONObject();
            param.put("cloudName", cloudName == null ? "" : cloudName);
            param.put("cloudPassword", cloudPassword == null ? "" : cloudPassword);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_CLOUD_LOGON, param);
            if (rst.faultNo != 0) {
                cloudOnline = false;
                return rst.faultNo;
            }
            cloudToken = rst.obj.optString("token");
            // The online flag defaults to true when the reply lacks it. A reply with online false
            // still stores the token but returns ERR_NETWORK.
            cloudOnline = rst.obj.optBoolean("online", true);
            VLog.v(TAG, "startCloudService online = " + cloudOnline);
            return cloudOnline ? 0 : ServerUtils.ERR_NETWORK;
        } catch (Exception e) {
            VLog.e(TAG, e);
            cloudOnline = false;
            return ServerUtils.ERR_NETWORK;
        }
    }

    public void stopCloudService() {
        cloudOnline = false;
        cloudToken = null;
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    /************************************* 远程设备 ***************************************/

    /**
     * 查询远程设备在线状态：1在线，2休眠，3直播中；其他值为离线或失败。结果写入vodDev.isOnline
     */
    public int queryRemoteDevLineState(VodDevice vodDev, String devUuid) {
        try {
            JSONObject param = new JSONObject();
            param.put("devUuid", devUuid);
            // With no VodDevice, an empty cid is sent and only the device uuid identifies the
            // camera.
            param.put("cid", vodDev == null ? "" : vodDev.deviceCId);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_DEV_STATE, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            int status = rst.obj.optInt("status");
            if (vodDev != null) {
                // Only status 1 (online) and 3 (live) count as online; 2 (sleeping) does not. The
                // cid is overwritten only when the reply carries one.
                vodDev.isOnline = status == 1 || status == 3;
                if (rst.obj.has("cid")) {
                    vodDev.deviceCId = rst.obj.optString("cid");
                }
            }
            // On success the return is the status itself rather than 0.
            return status;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 通过短信通道唤醒休眠的设备
     */
    public int wakeUpRemoteDev(String iccid, String devUuid, int type) {
        try {
            JSONObject param = new JSONObject();
            param.put("iccid", iccid);
            param.put("devUuid", devUuid);
            param.put("type", type);
            // Only the fault number matters here, so the reply body is not read.
            return ServerUtils.postJson(ServerApiV1.VOD_DEV_WAKEUP, param).faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 开启或停止远程直播。The share's status comes from the camera (MSG_TopvdnStatus), whose change
     * starts or stops the share timers.
     */
    public int controlTopvdnLive(VodDevice vodDev, boolean isStop) {
        // A null device returns ERR_NETWORK without sending anything.
        if (vodDev == null) {
            return ServerUtils.ERR_NETWORK;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("cid", vodDev.deviceCId);
            param.put("devUuid", vodDev.devUuid);
            param.put("stop", isStop);
            return ServerUtils.postForJson(ServerApiV1.VOD_LIVE_CONTROL, param).faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 查询分享状态，写入isPublic、isShared与shareUrl，发出1114118
     */
    public int querySharedUrl(VodDevice vodDev) {
        if (vodDev == null) {
            return ServerUtils.ERR_NETWORK;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("cid", vodDev.deviceCId);
            param.put("devUuid", vodDev.devUuid);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_SHARE_QUERY, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            vodDev.isPublic = rst.obj.optBoolean("isPublic");
            vodDev.isShared = rst.obj.optBoolean("isShared");
            // The null fallback keeps a missing address null, which makes creatShareUrl build the
            // address from the prefix instead.
            vodDev.shareUrl = rst.obj.optString("shareUrl", null);
            // Sent after all three fields are written, so listeners read the new values.
            notifyMessage(1114118, vodDev);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 分享观看的总人数；失败返回-1
     */
    public int queryTotalWatchedNum(VodDevice vodDev) {
        if (vodDev == null) {
            return ServerUtils.ERR_NETWORK;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("cid", vodDev.deviceCId);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_SHARE_WATCHED, param);
            if (rst.faultNo != 0) {
                // Any server fault is reported as ERR_NETWORK rather than the server's own number.
                return ServerUtils.ERR_NETWORK;
            }
            return rst.obj.optInt("num");
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 开始每5秒查询一次分享的流量与时长，变化时发出1114117。delay为第一次查询前的等待，毫秒
     */
    public void startQueryRemoteDevStatus(final Device dev, final long delay) {
        // The uuid is the map key, so devices without one are ignored.
        if (dev == null || StringUtils.isEmpty(dev.devUuid)) {
            return;
        }
        // Added before the running check so that an already-running loop picks the device up on
        // its next pass.
        shareQueryDevs.put(dev.devUuid, dev);
        // Locking the map makes the test and set of the flag one step, so two concurrent starts
        // launch at most one thread.
        synchronized (shareQueryDevs) {
            if (isShareQueryRunning) {
                return;
            }
            isShareQueryRunning = true;
        }
        VThreadPool.start(new VRunnable("query_share_state") {
            @Override
            public void vrun() {
                try {
                    Thread.sleep(delay);
                    // The loop ends once the map is empty: queryShareState removes devices that
                    // stopped sharing, stopQueryRemoteDevStatus removes devices on request, and
                    // destroy clears the map.
                    while (!shareQueryDevs.isEmpty()) {
                        // Iterates over a snapshot, so devices removed during this pass are still
                        // queried once, and devices added during it wait for the next pass.
                        for (Device d : new ArrayList<Device>(shareQueryDevs.values())) {
                            queryShareState(d);
                        }
                        Thread.sleep(SHARE_STATE_PERIOD);
                    }
                } catch (InterruptedException e) {
                    VLog.w(TAG, "query_share_state interrupted");
                } finally {
                    // Cleared in finally, so a later start can launch a new loop even after an
                    // interrupt.
                    isShareQueryRunning = false;
                }
            }
        });
    }

    public void stopQueryRemoteDevStatus(VodDevice vodDev) {
        if (vodDev == null) {
            return;
        }
        // Iterating a ConcurrentHashMap while removing from it is allowed. An entry matches either
        // by the same VodDevice object or by the device uuid.
        for (Map.Entry<String, Device> e : shareQueryDevs.entrySet()) {
            if (e.getValue().vodRelativeDev == vodDev || e.getKey().equals(vodDev.devUuid)) {
                shareQueryDevs.remove(e.getKey());
            }
        }
    }

    private void queryShareState(Device dev) {
        VodDevice vodDev = dev.vodRelativeDev;
        try {
            JSONObject param = new JSONObject();
            param.put("cid", vodDev.deviceCId);
            param.put("devUuid", dev.devUuid);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_SHARE_STATE, param);
            if (rst.faultNo != 0) {
                return;
            }
            // Missing reply fields default to the current values, so an absent key never counts as
            // a change.
            long used = rst.obj.optLong("used", vodDev.shareInfo.currentUsed);
            long spare = rst.obj.optLong("spare", vodDev.shareInfo.currentSpareDataFlow);
            int status = rst.obj.optInt("status", vodDev.status);
            // Notifies only on a change: used traffic going from 1000 to 2048 bytes, with the
            // other values unchanged, sends one 1114117.
            if (used != vodDev.shareInfo.currentUsed || spare != vodDev.shareInfo.currentSpareDataFlow
                    || status != vodDev.status) {
                vodDev.shareInfo.currentUsed = used;
                vodDev.shareInfo.currentSpareDataFlow = spare;
                vodDev.status = status;
                notifyMessage(1114117, dev);
            }
            // A device whose status is no longer sharing leaves the poll. A faulted reply returns
            // earlier, so that device keeps being polled.
            if (!vodDev.isSharing()) {
                shareQueryDevs.remove(dev.devUuid);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * 解绑云视频设备
     */
    public int unBindCameras(String[] cids) {
        return postIds(ServerApiV1.VOD_DEV_UNBIND, "cids", cids);
    }

    /**
     * 从服务器删除远程设备
     */
    public int deleteRemoteDevs(String[] devUuids) {
        return postIds(ServerApiV1.VOD_DEV_DELETE, "devUuids", devUuids);
    }

    /** 把ids作为数组key提交到api，返回faultNo */
    private int postIds(String api, String key, String[] ids) {
        try {
            JSONObject param = new JSONObject();
            JSONArray arr = new JSONArray();
            // A null array throws inside the try and yields ERR_NETWORK; an empty array posts an
            // empty list.
            for (String id : ids) {
                arr.put(id);
            }
            param.put(key, arr);
            return ServerUtils.postJson(api, param).faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 设备的远程事件，新的在前；失败时为空列表
     */
    public List<DeviceEvent> queryDeviceEventList(String devUuid) {
        // Created before the try, so a failure partway returns the events parsed so far, unsorted.
        List<DeviceEvent> events = new ArrayList<DeviceEvent>();
        try {
            JSONObject param = new JSONObject();
            param.put("devUuid", devUuid);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_DEV_EVENTS, param);
            if (rst.faultNo != 0) {
                return events;
            }
            JSONArray arr = rst.obj.optJSONArray("events");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                events.add(DeviceEvent.fromJson(arr.getJSONObject(i)));
            }
            // The order comes from DeviceEvent's natural ordering.
            Collections.sort(events);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return events;
    }

    /**
     * 请求远程设备抓拍高清图。请求发出即返回0，应答在另一线程上经callback送达：
     * 在timeoutMs内收到应答时onResponse，超时onTimeOut，其他失败onError
     */
    public int startRemotePicDown(final VodDevice vodDev, final String fileName, final VodMsgCallback callback,
                                  final int timeoutMs) {
        // Needs a successful cloud login; otherwise it returns ERR_NETWORK and no thread starts.
        if (!cloudOnline || vodDev == null) {
            return ServerUtils.ERR_NETWORK;
        }
        VThreadPool.start(new VRunnable("remote_pic_down") {
            @Override
            public void vrun() {
                HttpURLConnection conn = null;
                try {
                    JSONObject param = new JSONObject();
                    param.put("devUuid", vodDev.devUuid);
                    param.put("fileName", fileName);
                    param.put("token", cloudToken);
                    conn = (HttpURLConnection) new URL(ServerApiV1.VOD_DEV_PIC).openConnection();
                    // The limit applies to connecting and to each read separately, so the total
                    // wait can exceed timeoutMs.
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(param.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the response code is what sends the request and waits for the reply.
                    // Any status other than 200 reports onError.
                    if (conn.getResponseCode() != 200) {
                        callback.onError();
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    String body = new String(readAll(in), "UTF-8");
                    in.close();
                    callback.onResponse(body);
                } catch (SocketTimeoutException e) {
                    callback.onTimeOut();
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    callback.onError();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        // Returns as soon as the task is queued; the callback later runs on the pool thread.
        return 0;
    }

    /**
     * 下载远程图片到localPath，进度与结果经listener回调
     */
    public void startDownRemotePic(String url, String localPath, DownloadProgressListener listener) {
        // Runs on the calling thread and blocks until the download ends.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) {
                listener.onDownError(new TransportException(conn.getResponseCode()));
                return;
            }
            // -1 when the server sends no length, and passed to onStart as is.
            long size = conn.getContentLength();
            listener.onStart(size);
            File file = new File(localPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Data goes to a ".tmp" file that is renamed at the end, so localPath only appears
            // once the file is complete.
            File tmp = new File(localPath + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            long done = 0;
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked once per chunk after a read: an interrupt deletes the partial file
                    // and reports onStopped instead of onFinish.
                    if (listener.isInterrupt()) {
                        out.close();
                        tmp.delete();
                        listener.onStopped(localPath);
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    listener.onDownloadSize(done);
                }
            } finally {
                in.close();
                out.close();
            }
            // A failed rename reports error 4097, and the temp file is left on disk.
            if (!tmp.renameTo(file)) {
                listener.onDownError(new TransportException(4097));
                return;
            }
            listener.onFinish(localPath);
        } catch (Exception e) {
            VLog.e(TAG, e);
            listener.onDownError(new TransportException(4097));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 回应通话请求
     */
    public int responeCallRequest(CallRequestMsg msg, boolean isAgree) {
        try {
            JSONObject param = new JSONObject();
            param.put("requestid", msg.requestId);
            param.put("userid", msg.userid);
            param.put("cid", msg.cid);
            param.put("agree", isAgree);
            return ServerUtils.postJson(ServerApiV1.VOD_CALL_RESPONSE, param).faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /************************************* 设备授权 ***************************************/

    /**
     * 设备对当前用户的授权状态（本地记录）：AUTH_NONE、AUTH_SELF或AUTH_OTHER
     */
    public int getDevUserAuthStatus(Device dev) {
        // With no local record the device counts as unauthorized, whoever the current user is.
        User user = AppLib.getInstance().userMgr.getUser();
        DevUserAuthorityModel auth = dev == null ? null : devAuthDao.queryByDevUuid(dev.devUuid);
        if (auth == null) {
            return AUTH_NONE;
        }
        // Both ids are compared as strings, so numeric and text forms match. When there is no
        // logged-in user, any existing record counts as another user's.
        if (user != null && String.valueOf(user.serverUserId).equals(String.valueOf(auth.serverUserId))) {
            return AUTH_SELF;
        }
        return AUTH_OTHER;
    }

    public boolean isDevUserAuthoritied(Device dev) {
        return getDevUserAuthStatus(dev) == AUTH_SELF;
    }

    /**
     * 授权该设备的用户昵称
     */
    public String getDevAuthUserNickName(Device dev) {
        DevUserAuthorityModel auth = dev == null ? null : devAuthDao.queryByDevUuid(dev.devUuid);
        return auth == null ? "" : auth.nickName;
    }

    /**
     * 本地记录设备与用户的授权关系（一个设备只有一个授权用户）
     */
    public void insertDevUserAuthRe(DevUserAuthorityModel auth) {
        // Deleting first keeps at most one record per device.
        devAuthDao.deleteByDevUuid(auth.devUuid);
        devAuthDao.insert(auth);
    }

    public void deleteDevUserAuthorityRa(Device dev) {
        if (dev != null) {
            devAuthDao.deleteByDevUuid(dev.devUuid);
        }
    }

    /**
     * 本地保存一条授权/取消授权操作，待sysnLocalSaveToServer提交
     */
    public void insertLocalSaveOptBean(LocalSaveUserOptBean bean) {
        localOptDao.insert(bean);
    }

    /**
     * 把本地保存的授权操作提交到服务器，提交成功的删除。isAsyn为true时在后台线程提交
     */
    public void sysnLocalSaveToServer(boolean isAsyn) {
        if (isAsyn) {
            VThreadPool.start(new VRunnable("sync_local_opt") {
                @Override
                public void vrun() {
                    doSyncLocalSave();
                }
            });
        } else {
            doSyncLocalSave();
        }
    }

    /**
     * Synchronized so that a background run and a direct call cannot post the same queue at once;
     * the second run reads the queue after the first has removed what it sent.
     */
    private synchronized void doSyncLocalSave() {
        List<LocalSaveUserOptBean> beans = localOptDao.queryAll();
        for (LocalSaveUserOptBean bean : beans) {
            try {
                JSONObject param = new JSONObject();
                param.put("serverUserId", bean.serverUserId);
                param.put("devUuid", bean.devUuid);
                param.put("opt", bean.optType);
                if (ServerUtils.postJson(ServerApiV1.VOD_DEV_AUTHORITY_SET, param).faultNo == 0) {
                    // Only beans that succeeded are removed; failed ones stay queued for the next
                    // sync.
                    localOptDao.delete(bean);
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
    }

    /**
     * 查询设备的授权状态：0未被其他用户授权（可用），629143已被其他用户授权，其他为网络错误
     */
    public int queryDevAuthorityStatus(User user, String devUuid) {
        try {
            JSONObject param = new JSONObject();
            param.put("serverUserId", user.serverUserId);
            param.put("devUuid", devUuid);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_DEV_AUTHORITY_QUERY, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            String authUserId = rst.obj.optString("serverUserId");
            // An empty holder id means no one holds the device, so the local record is dropped and
            // 0 is returned.
            if (StringUtils.isEmpty(authUserId)) {
                devAuthDao.deleteByDevUuid(devUuid);
                return 0;
            }
            // The holder is stored locally in both cases. The result is 0 when the holder is this
            // user and ERR_DEV_AUTHORITY_BY_OTHER otherwise.
            insertDevUserAuthRe(new DevUserAuthorityModel(devUuid, authUserId, rst.obj.optString("nickName")));
            return authUserId.equals(String.valueOf(user.serverUserId)) ? 0 : ERR_DEV_AUTHORITY_BY_OTHER;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 从服务器同步当前用户相关设备的授权关系，发出264705
     */
    public int queryRemoteDevAuthority(User user) {
        try {
            JSONObject param = new JSONObject();
            param.put("serverUserId", user.serverUserId);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.VOD_DEV_AUTHORITY_LIST, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            // Only devices listed in the reply are touched; local records for unlisted devices
            // remain.
            JSONArray arr = rst.obj.optJSONArray("auths");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String uuid = o.optString("devUuid");
                String authUserId = o.optString("serverUserId");
                if (StringUtils.isEmpty(authUserId)) {
                    devAuthDao.deleteByDevUuid(uuid);
                } else {
                    insertDevUserAuthRe(new DevUserAuthorityModel(uuid, authUserId, o.optString("nickName")));
                }
            }
            // Sent once after every record is updated, with no payload.
            notifyMessage(264705, null);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /************************************* SIM卡 ***************************************/

    /**
     * 从服务器刷新SIM卡状态（lifeState、assistantflag、卡类型），查询成功时返回0
     */
    public int checkSimcardLifeState(Device dev) {
        try {
            // A null Device or SIM info throws inside the try and yields ERR_NETWORK.
            SimCardParamInfo sim = dev.simCardParamInfo;
            SvrRstWrapper<JSONObject> rst = postSim(dev, ServerApiV1.VOD_SIM_STATE);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            JSONObject o = rst.obj;
            // Each field keeps its old value when the reply lacks its key, so a reply with only
            // "state" changes lifeState alone.
            sim.lifeState = o.optString("state", sim.lifeState);
            sim.assistantflag = o.optInt("assistantflag", sim.assistantflag);
            sim.simCardType = o.optInt("category", sim.simCardType);
            sim.lastModifyDate = o.optLong("date", sim.lastModifyDate);
            // Persists the whole Device, so the refreshed SIM fields survive a restart.
            AppLib.getInstance().devMgr.devDao.update(dev);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 从服务器刷新SIM卡流量
     */
    public int queryDevSimFlowFromServer(Device dev) {
        try {
            SimCardParamInfo sim = dev.simCardParamInfo;
            SvrRstWrapper<JSONObject> rst = postSim(dev, ServerApiV1.VOD_SIM_FLOW);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            JSONObject o = rst.obj;
            // Same keep-old-value rule as the state query; for example a missing "usedMonth"
            // leaves dataUsedThisMonth as it was.
            sim.dataTotalTraffic = o.optDouble("totalFlow", sim.dataTotalTraffic);
            sim.dataUsedTraffic = o.optDouble("usedFlow", sim.dataUsedTraffic);
            sim.dataRemainTraffic = o.optDouble("remainFlow", sim.dataRemainTraffic);
            sim.dataUsedThisMonth = o.optDouble("usedMonth", sim.dataUsedThisMonth);
            sim.dateAlarmThreashold = o.optDouble("alarmThreshold", sim.dateAlarmThreashold);
            sim.planStatus = o.optInt("planStatus", sim.planStatus);
            AppLib.getInstance().devMgr.devDao.update(dev);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 从服务器读取SIM卡已购套餐，填入simCardParamInfo.curMonthPlans（当月生效）与
     * boughtRatePlans（其他），并保存到本地
     */
    public int queryRatePlanFromSer(Device dev) {
        try {
            SimCardParamInfo sim = dev.simCardParamInfo;
            SvrRstWrapper<JSONObject> rst = postSim(dev, ServerApiV1.VOD_SIM_RATEPLAN);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            // Both lists are parsed before any store change, so a parse error returns ERR_NETWORK
            // with the stored plans untouched.
            List<BoughtRatePlan> cur = parseBoughtPlans(rst.obj.optJSONArray("curMonth"), sim.simCcid);
            List<BoughtRatePlan> other = parseBoughtPlans(rst.obj.optJSONArray("history"), sim.simCcid);
            sim.curMonthPlans = cur;
            sim.boughtRatePlans = other;
            // Clears every stored plan for this iccid, then inserts both lists, so the local store
            // mirrors the reply.
            AppLib.getInstance().devMgr.boughtRatePlanDao.deleteByIccid(sim.simCcid);
            for (BoughtRatePlan plan : cur) {
                AppLib.getInstance().devMgr.boughtRatePlanDao.insert(plan);
            }
            for (BoughtRatePlan plan : other) {
                AppLib.getInstance().devMgr.boughtRatePlanDao.insert(plan);
            }
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /** 以设备uuid与iccid请求SIM卡接口api（状态、流量或套餐） */
    private SvrRstWrapper<JSONObject> postSim(Device dev, String api) throws JSONException {
        JSONObject param = new JSONObject();
        param.put("devUuid", dev.devUuid);
        param.put("iccid", dev.simCardParamInfo.simCcid);
        return ServerUtils.postForJson(api, param);
    }

    private List<BoughtRatePlan> parseBoughtPlans(JSONArray arr, String iccid) throws Exception {
        List<BoughtRatePlan> plans = new ArrayList<BoughtRatePlan>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            BoughtRatePlan plan = BoughtRatePlan.fromJson(arr.getJSONObject(i));
            // Each plan is tagged with the card's iccid, which deleteByIccid later matches.
            plan.iccid = iccid;
            plans.add(plan);
        }
        return plans;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until end of stream, so the whole body is held in memory.
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * 处理摄像头转来的云消息。{"type":"call"}为通话请求（发出1114121），
     * {"type":"cancel"}为取消通话（发出1114122）
     */
    public class VodMsgHandler {

        public void handleTopvdnMsg(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // A message without "type" is treated as a call, and any type other than "cancel"
                // sends 1114121.
                String type = json.optString("type", "call");
                if ("cancel".equals(type)) {
                    notifyMessage(1114122, CallRequestMsg.fromJson(json));
                } else {
                    notifyMessage(1114121, CallRequestMsg.fromJson(json));
                }
            } catch (Exception e) {
                // Malformed JSON is only logged, and no message is sent.
                VLog.e(TAG, "handleTopvdnMsg " + jsonStr, e);
            }
        }
    }
}
