/*
 * Keeps the signed-in account and its server session. logon posts the credentials, stores the
 * returned cookie and the user row, and publishes the user in a volatile field that the other
 * calls read; logout clears that state locally. Profile, avatar, points and counts are fetched or
 * pushed through ServerUtils and, for the current user, saved back through UserDao. Role, lock
 * time and share span are held both in fields and in VParams beside the cookie, and init restores
 * them together with the logged-on row at start-up.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;
import android.os.Build;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.cloud.CloudService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 账号服务：登录、注销，当前用户（保存在UserDao），用户资料与积分
 * <p>
 * Messages: 655361 logon (obj User), 655362 logout (obj User), 655363 avatar changed (obj User),
 * 655364 user info changed (obj User), 655617 a shared fragment was deleted (obj Long id).
 */
public class AccountService extends AbsService {
    private static final String TAG = "AccountService";
    /** 登录Cookie的保存键 */
    private static final String PARAM_COOKIE = "account_cookie_tagstring";
    /** 当前用户的角色、禁言截止时间与分享间隔，随Cookie保存，重启后仍然有效 */
    private static final String PARAM_ROLE = "account_role_tagint";
    private static final String PARAM_LOCK_TIME = "account_lock_time_tagstring";
    private static final String PARAM_SHARE_SPAN = "account_share_span_taglong";
    /** 管理员角色 */
    public static final int ROLE_ADMIN = 1;

    /** 当前登录的Cookie，请求业务服务器时带上 */
    public String cookie;
    public UserDao userDao;
    /** 分享片段存储服务 */
    public StorageService storageMgr;
    /** 头像上传用的云服务 */
    public CloudService cloudMgr;
    /** 设备uuid -> 设备模块告警信息，登录时由服务器下发 */
    public Map<String, List<String>> devModuleAlarmInfos = new ConcurrentHashMap<String, List<String>>();

    /**
     * volatile, so a thread that reads it sees the latest User assigned by logon or init; methods
     * copy it into a local first, so a concurrent change cannot swap it between the null check and
     * the use.
     */
    private volatile User user;
    /** 当前用户角色 */
    private int role;
    /** 禁言截止时间（yyyy-MM-dd HH:mm:ss），为空表示没有禁言 */
    private String lockTime;
    /** 两次分享到路况的最小间隔，单位秒 */
    private long shareTimeSpan;

    public AccountService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
        // preInit builds the collaborators; init below needs userDao and storageMgr, so preInit
        // must run first.
        userDao = new UserDao(context);
        storageMgr = new StorageService(context);
        storageMgr.preInit();
        cloudMgr = new CloudService(context);
        cloudMgr.preInit();
    }

    @Override
    public void init() {
        // The last logged-on user is restored with the cookie kept from that logon.
        user = userDao.queryLogonUser();
        // The casts assume VParams returns each value in the type it was stored with; the defaults
        // are an empty cookie, role 0, no lock time and a span of 0.
        cookie = (String) VParams.getParam(PARAM_COOKIE, "");
        role = (Integer) VParams.getParam(PARAM_ROLE, 0);
        lockTime = (String) VParams.getParam(PARAM_LOCK_TIME, null);
        shareTimeSpan = (Long) VParams.getParam(PARAM_SHARE_SPAN, 0L);
        VLog.v(TAG, "init user = " + user);
        storageMgr.init();
    }

    @Override
    public void initData() {
        storageMgr.initData();
    }

    @Override
    public void destroy() {
        storageMgr.destroy();
        super.destroy();
    }

    public User getUser() {
        return user;
    }

    public boolean isLogon() {
        User u = user;
        return u != null && u.isLogon;
    }

    /**
     * 登录。成功返回0并发出655361；账号或密码错误时返回服务器的errno，网络不通返回-1
     */
    public int logon(String loginName, String password) {
        // Both JSON errors and failures thrown by the request land in the catch and come back as
        // ServerUtils.ERR_NETWORK.
        try {
            JSONObject param = new JSONObject();
            param.put("loginName", loginName);
            param.put("password", password);
            param.put("ostype", "android");
            param.put("phoneModel", Build.MODEL);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.USER_LOGON, param);
            if (rst.faultNo != 0) {
                VLog.w(TAG, "logon failed " + rst.faultNo);
                return rst.faultNo;
            }
            JSONObject rsp = rst.obj;
            cookie = rsp.optString("cookie");
            VParams.putParam(PARAM_COOKIE, cookie);

            // The row is looked up by login name, so a repeat logon under the same name updates
            // that row and keeps local-only fields such as localCoverPath, which fillUser never
            // touches.
            User u = userDao.queryByLoginName(loginName);
            boolean isNew = u == null;
            if (isNew) {
                u = new User();
            }
            // fillUser runs before loginName is set, so the name the user typed, not the server's
            // loginName, is stored and used as the row key by userDao.update.
            fillUser(u, rsp.optJSONObject("user"), true);
            u.loginName = loginName;
            u.isLogon = true;
            u.isManualLogout = false;
            if (isNew) {
                userDao.insert(u);
            } else {
                userDao.update(u);
            }
            fillDevAlarmInfos(rsp.optJSONObject("devAlarmInfos"));
            // user is assigned only after the row is saved and the alarm infos are filled, and the
            // logon message goes out last.
            user = u;
            notifyMessage(655361, u);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 注销当前用户。本地状态总是清掉，服务器应答不影响结果
     */
    public void logout() {
        // The server's answer is not read; local state is cleared whatever it says.
        User u = user;
        if (u == null) {
            return;
        }
        ServerUtils.postJson(ServerApiV1.USER_LOGOUT, new JSONObject());
        // With isLogon false, the row no longer matches queryLogonUser, so init will not restore
        // it; user still points at this object, so getUser keeps returning it while isLogon()
        // returns false.
        u.isLogon = false;
        u.isManualLogout = true;
        userDao.update(u);
        cookie = "";
        VParams.putParam(PARAM_COOKIE, cookie);
        devModuleAlarmInfos.clear();
        role = 0;
        lockTime = null;
        VParams.putParam(PARAM_ROLE, role);
        VParams.putParam(PARAM_LOCK_TIME, null);
        notifyMessage(655362, u);
    }

    /**
     * 查询用户资料，返回服务器的用户；失败返回null
     */
    public User queryUser(User who) {
        // Only who.id is sent; the returned User is a new object built from the reply, separate
        // from who.
        try {
            JSONObject param = new JSONObject();
            param.put("id", who.id);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.USER_QUERY, param);
            if (rst.faultNo != 0) {
                return null;
            }
            User u = new User();
            // isCurrent false keeps this lookup from changing the stored role, lock time and share
            // span.
            fillUser(u, rst.obj.optJSONObject("user"), false);
            User cur = user;
            // The current user's own record is refreshed locally too.
            if (cur != null && cur.id == u.id) {
                // The same reply is applied again to the current User with isCurrent true, which
                // also refreshes and stores role, lock time and share span.
                fillUser(cur, rst.obj.optJSONObject("user"), true);
                userDao.update(cur);
            }
            return u;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    /**
     * 修改用户资料（昵称、签名、头像地址）。只提交到服务器，本地保存由调用者在成功后完成
     */
    public int updateUser(User u) {
        try {
            // JSONObject.put drops a key whose value is null, so the server receives only the
            // fields that are set.
            JSONObject param = new JSONObject();
            param.put("id", u.id);
            param.put("nickName", u.nickName);
            param.put("des", u.des);
            param.put("coverPath", u.coverPath);
            return ServerUtils.postJson(ServerApiV1.USER_UPDATE, param).faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 修改当前用户的头像：图片上传到云存储，地址随user/update提交；成功后保存（localCoverPath
     * 为该图片）并发出655363。等上传结束才返回，不可在主线程调用。返回0或错误码
     */
    public int updateCover(File picture) {
        // Without a current user there is nothing to update, and ERR_NETWORK is returned.
        User u = user;
        if (u == null) {
            return ServerUtils.ERR_NETWORK;
        }
        // The one-slot array and the latch let the listener hand the remote path back and wake
        // this thread; countDown before await returns also makes the write to remotePath[0]
        // visible here.
        final String[] remotePath = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Under avatar/ in the data bucket, a new name per change so caches never show the old one.
        String name = UploadInfo.getTypePath(4) + "/" + u.getFlag() + "_" + System.currentTimeMillis() + "_" + picture.getName();
        // onFinish and onUpError both release the latch, so await returns on either outcome; a
        // failure leaves remotePath[0] null.
        cloudMgr.upload2ALiYun(picture, name, new ISvrUploadListener() {
            @Override
            public void onStart(Object who) {
            }

            @Override
            public void onUploadSize(Object who) {
            }

            @Override
            public void onFinish(Object who) {
                remotePath[0] = ((UploadInfo) who).remotePath;
                done.countDown();
            }

            @Override
            public void onUpError(Object who, Exception e) {
                done.countDown();
            }
        }, false);
        try {
            // await has no timeout, so this thread waits for as long as the upload takes.
            done.await();
        } catch (InterruptedException e) {
            return ServerUtils.ERR_NETWORK;
        }
        if (remotePath[0] == null) {
            return ServerUtils.ERR_NETWORK;
        }
        // The old address is kept so that a rejected user/update leaves the in-memory user as it
        // was.
        String oldCover = u.coverPath;
        u.coverPath = remotePath[0];
        int faultNo = updateUser(u);
        if (faultNo != 0) {
            u.coverPath = oldCover;
            return faultNo;
        }
        // localCoverPath is set to the chosen file only after the server has accepted the new
        // address, and it is saved together with coverPath in one update.
        u.localCoverPath = picture.getAbsolutePath();
        userDao.update(u);
        notifyMessage(655363, u);
        return 0;
    }

    /**
     * 从服务器刷新用户积分，写入user.points与user.point并保存
     */
    public int updateUserPoints(User u) {
        try {
            JSONObject param = new JSONObject();
            param.put("id", u.id);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.USER_POINTS, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            // A missing key reads as 0. Example: totalPoints 320, curWeekPoints 40 and curWeekSort
            // 3 give point with those three values and points 320.
            Points points = new Points();
            points.totalPoints = rst.obj.optInt("totalPoints");
            points.curWeekPoints = rst.obj.optInt("curWeekPoints");
            points.curWeekSort = rst.obj.optInt("curWeekSort");
            u.point = points;
            // points mirrors totalPoints, so code that reads either field sees the same total.
            u.points = points.totalPoints;
            userDao.update(u);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 查询粉丝数和关注数：[0]粉丝，[1]关注；失败返回null
     */
    public int[] queryAttentonNums(User u) {
        try {
            JSONObject param = new JSONObject();
            param.put("id", u.id);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.USER_ATTENTION_NUMS, param);
            if (rst.faultNo != 0) {
                return null;
            }
            // Missing counts read as 0, so a reply without them gives {0, 0} rather than null.
            return new int[]{rst.obj.optInt("fans"), rst.obj.optInt("follows")};
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    /**
     * 查询当前用户的金币与优惠券数，写入当前用户并保存
     */
    public int queryGoldAndCouponNums() {
        User u = user;
        if (u == null) {
            return ServerUtils.ERR_NETWORK;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("id", u.id);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.USER_GOLD_COUPON_NUMS, param);
            if (rst.faultNo != 0) {
                return rst.faultNo;
            }
            // Gold is written only when grade is set, while the coupon count is written in either
            // case.
            if (u.grade != null) {
                u.grade.gold = rst.obj.optInt("gold");
            }
            u.couponNum = rst.obj.optInt("coupon");
            userDao.update(u);
            return 0;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 删除自己分享的片段，成功后发出655617（obj为片段id）
     */
    public int delFrag(long fragId) {
        try {
            JSONObject param = new JSONObject();
            param.put("id", fragId);
            int faultNo = ServerUtils.postJson(ServerApiV1.RESFRAG_DELETE, param).faultNo;
            if (faultNo == 0) {
                // The message goes out only on success, so listeners drop the fragment only after
                // the server has deleted it.
                notifyMessage(655617, Long.valueOf(fragId));
            }
            return faultNo;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 是否有新的反馈回复
     */
    public boolean queryWhetherHasNewMsg() {
        return AppLib.getInstance().fbserver.queryWhetherHasNewFeedbackMsg();
    }

    /**
     * 两次分享到路况的最小间隔（秒），由服务器随登录下发
     */
    public long getShareToOnroadTimeSpan() {
        return shareTimeSpan;
    }

    public String getLockTime() {
        return lockTime;
    }

    /**
     * 禁言截止时间还没到时为true
     */
    public boolean isBannedToPost() {
        // Not logged on, or no lock time, means not banned; a lock time that fails to parse also
        // counts as not banned.
        if (!isLogon() || StringUtils.isEmpty(lockTime)) {
            return false;
        }
        try {
            // The pattern has no zone, so the time is read in the device's default time zone.
            // Example: a lock time one hour ahead gives a later end than now, so the result is
            // true; an hour after that it is false.
            Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(lockTime);
            return end != null && end.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            VLog.e(TAG, e);
            return false;
        }
    }

    /**
     * 只有当前登录用户的角色已知，其他用户不是管理员
     */
    public boolean isAdmin(User u) {
        User cur = user;
        return u != null && cur != null && cur.isLogon && cur.id == u.id && role == ROLE_ADMIN;
    }

    /**
     * 当前手机客户端
     */
    public TerminalDevice getTerminalClient() {
        TerminalDevice client = new TerminalDevice();
        // uuid and sn stay null for the phone, so toJson leaves those keys out.
        client.type = TerminalDevice.TYPE_PHONE;
        client.model = Build.MODEL;
        client.name = Build.MANUFACTURER;
        client.version = AppLib.getInstance().appVer;
        client.osVersion = Build.VERSION.RELEASE;
        return client;
    }

    /**
     * 已添加的摄像头
     */
    public ArrayList<TerminalDevice> getTerminalDevices() {
        ArrayList<TerminalDevice> terminals = new ArrayList<TerminalDevice>();
        List<Device> devs = AppLib.getInstance().devMgr.getDevs();
        if (devs == null) {
            return terminals;
        }
        // The loop works on a copy of the device list, so later changes to the manager's list do
        // not affect this pass.
        for (Device dev : new ArrayList<Device>(devs)) {
            TerminalDevice t = new TerminalDevice();
            t.type = TerminalDevice.TYPE_CAMERA;
            t.model = dev.model;
            t.version = dev.version;
            t.name = dev.deviceName;
            t.uuid = dev.devUuid;
            t.sn = dev.sn;
            terminals.add(t);
        }
        return terminals;
    }

    /**
     * Copies the server's user JSON into u. Keys missing from the reply leave the field as it
     * was, so a partial reply does not wipe local values. Role, lock time and share span are
     * kept for the current user only, and stored with the cookie.
     */
    private void fillUser(User u, JSONObject json, boolean isCurrent) {
        if (json == null) {
            return;
        }
        // The current id is the fallback when the key is missing, the same pattern used below for
        // loginDays and points.
        u.id = json.optLong("id", u.id);
        if (json.has("loginName")) {
            u.loginName = json.optString("loginName");
        }
        if (json.has("nickName")) {
            u.nickName = json.optString("nickName");
        }
        if (json.has("coverPath")) {
            u.coverPath = json.optString("coverPath");
        }
        if (json.has("des")) {
            u.des = json.optString("des");
        }
        if (json.has("serverUserId")) {
            u.serverUserId = json.optString("serverUserId");
        }
        if (json.has("cloudName")) {
            u.cloudName = json.optString("cloudName");
        }
        if (json.has("cloudPassword")) {
            u.cloudPassword = json.optString("cloudPassword");
        }
        u.loginDays = json.optInt("loginDays", u.loginDays);
        u.points = json.optInt("points", u.points);
        // Example: a reply with points 500 for a user whose point is null gives a new Points with
        // totalPoints 500 and week fields 0.
        if (json.has("points")) {
            // The total the reply gives; the week's figures come with updateUserPoints.
            if (u.point == null) {
                u.point = new Points();
            }
            u.point.totalPoints = u.points;
        }
        if (isCurrent) {
            role = json.optInt("role", role);
            if (json.has("lockTime")) {
                lockTime = json.optString("lockTime");
            }
            shareTimeSpan = json.optLong("shareTimeSpan", shareTimeSpan);
            // VParams is written on every call for the current user, even when the reply carries
            // none of the three keys, in which case the unchanged values are stored again.
            VParams.putParam(PARAM_ROLE, role);
            VParams.putParam(PARAM_LOCK_TIME, lockTime);
            VParams.putParam(PARAM_SHARE_SPAN, shareTimeSpan);
        }
    }

    private void fillDevAlarmInfos(JSONObject json) {
        // Clearing first means a logon reply without devAlarmInfos leaves no entries from an
        // earlier logon.
        devModuleAlarmInfos.clear();
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uuid = keys.next();
            JSONArray arr = json.optJSONArray(uuid);
            if (arr == null) {
                continue;
            }
            List<String> infos = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                infos.add(arr.optString(i));
            }
            // Keys whose value is not an array, or is an empty array, get no entry. Example:
            // {"uuidA":["x","y"],"uuidB":[]} leaves one entry, uuidA mapped to [x, y].
            if (!infos.isEmpty()) {
                devModuleAlarmInfos.put(uuid, infos);
            }
        }
    }
}
