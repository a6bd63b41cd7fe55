package com.bririrex.app.sdk.bz.usermgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * 业务服务器请求工具：发送JSON请求，解析错误应答
 * <p>
 * The server answers HTTP 200 with a JSON body on success. On failure it answers another HTTP
 * code with a body {"errno":N,"msg":"..."}.
 */
public class ServerUtils {
    private static final String TAG = "ServerUtils";
    /** 网络不通或应答无法解析 */
    public static final int ERR_NETWORK = -1;

    /**
     * 解析错误应答，返回其中的errno；应答为空或不是JSON时返回ERR_NETWORK
     */
    public static int handleErrRsp(String body) {
        if (StringUtils.isEmpty(body)) {
            return ERR_NETWORK;
        }
        try {
            JSONObject json = new JSONObject(body);
            int errno = json.optInt("errno", ERR_NETWORK);
            VLog.w(TAG, "server error " + errno + ": " + json.optString("msg"));
            return errno;
        } catch (Exception e) {
            VLog.e(TAG, "handleErrRsp " + body, e);
            return ERR_NETWORK;
        }
    }

    /**
     * POST一个JSON参数，带上当前登录的Cookie。成功时obj为应答体、faultNo为0；失败时obj为null，
     * faultNo为handleErrRsp的结果
     */
    public static SvrRstWrapper<String> postJson(String url, JSONObject param) {
        try {
            HttpRequest request = HttpRequest.post(url);
            request.contentType("application/json");
            String cookie = AppLib.getInstance().userMgr != null ? AppLib.getInstance().userMgr.cookie : null;
            if (!StringUtils.isEmpty(cookie)) {
                request.header("Cookie", cookie);
            }
            String p = param == null ? "{}" : param.toString();
            request.send(p);
            int code = request.code();
            String body = request.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|body:%s", url, p, code, body));
            if (code == 200) {
                return new SvrRstWrapper<String>(body, 0);
            }
            return new SvrRstWrapper<String>(null, handleErrRsp(body));
        } catch (Exception e) {
            VLog.e(TAG, url, e);
            return new SvrRstWrapper<String>(null, ERR_NETWORK);
        }
    }

    /**
     * 同postJson，应答体解析为JSON对象；应答不是JSON时faultNo为ERR_NETWORK
     */
    public static SvrRstWrapper<JSONObject> postForJson(String url, JSONObject param) {
        SvrRstWrapper<String> rst = postJson(url, param);
        if (rst.faultNo != 0) {
            return new SvrRstWrapper<JSONObject>(null, rst.faultNo);
        }
        try {
            return new SvrRstWrapper<JSONObject>(new JSONObject(StringUtils.isEmpty(rst.obj) ? "{}" : rst.obj), 0);
        } catch (Exception e) {
            VLog.e(TAG, url, e);
            return new SvrRstWrapper<JSONObject>(null, ERR_NETWORK);
        }
    }
}
