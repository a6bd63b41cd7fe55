/*
 * Hands out upload credentials. getQiniu keeps one Qiniu token per resource type in a static map
 * and returns the cached token while its isOk check passes; otherwise it asks the server and
 * caches the new answer. init empties the cache. getS3 builds an S3 object name from the resource
 * type's folder and the key.
 */
package com.bririrex.app.sdk.bz.cloud;

import com.beltetix.cloudutils.VTokenQiniu;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 云存储上传凭证与对象名：七牛token按资源类型缓存，过期或要求刷新时向服务器重新申请
 */
public class TokenMgr {
    private static final String TAG = "TokenMgr";
    /** 七牛 */
    public static final int CLOUD_TYPE_QINIU = 1;

    /**
     * Shared static cache keyed by UploadInfo.resType; if two threads refresh at once, both ask
     * the server and the last put wins.
     */
    private static final Map<Integer, VTokenQiniu> qiniuTokens = new ConcurrentHashMap<Integer, VTokenQiniu>();

    public static void init() {
        qiniuTokens.clear();
    }

    /**
     * 取该资源类型的七牛上传凭证；isRefresh为true时不用缓存。失败返回null
     */
    public static VTokenQiniu getQiniu(UploadInfo uInfo, boolean isRefresh) {
        VTokenQiniu token = qiniuTokens.get(uInfo.resType);
        if (!isRefresh && token != null && token.isOk()) {
            return token;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("cloudType", CLOUD_TYPE_QINIU);
            param.put("resType", uInfo.resType);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.STO_UPTOKEN_QINIU, param);
            // On a server fault the cached entry is left as it was and null is returned.
            if (rst.faultNo != 0) {
                VLog.w(TAG, "getQiniu failed " + rst.faultNo);
                return null;
            }
            token = new VTokenQiniu();
            token.token = rst.obj.optString("token");
            token.upHost = rst.obj.optString("upHost");
            token.downPrePath = rst.obj.optString("downPrePath");
            long expireSec = rst.obj.optLong("expire");
            // expire is in seconds from now: 3600 gives now + 3,600,000 ms, while a missing or
            // non-positive value gives expireTime 0.
            token.expireTime = expireSec > 0 ? System.currentTimeMillis() + expireSec * 1000 : 0;
            // Only a successfully built token replaces the cached one for this resource type.
            qiniuTokens.put(uInfo.resType, token);
            return token;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    /**
     * S3对象名：资源类型目录/按GMT日期的yyyy/MM/dd/key
     */
    public static String getS3(UploadInfo uInfo, String key) {
        return CloudService.doCreateCommRelativePath(UploadInfo.getTypePath(uInfo.resType), key);
    }
}
