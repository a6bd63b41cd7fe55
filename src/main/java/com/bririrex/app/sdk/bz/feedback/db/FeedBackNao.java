/*
 * Talks to the feedback server. Each query or submit builds a JSON parameter object and posts it
 * through ServerUtils; when faultNo is 0, the reply is parsed with parseFeedback, parseMsg and
 * parseUser. Failures come back as an empty list, null or a non-zero fault code, and a JSON error
 * while building a request is logged and mapped to ServerUtils.ERR_NETWORK or an empty result.
 * Submitting a theme or a message writes the id the server returns into the caller's object. The
 * log upload does not go through ServerUtils: it streams a multipart body over its own
 * HttpURLConnection and reports through an ISvrUploadListener.
 */
package com.bririrex.app.sdk.bz.feedback.db;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 意见反馈的服务器访问。
 * <p>
 * Every call POSTs JSON with the logon cookie (ServerUtils) to a ServerApiV1.FEEDBACK_* address;
 * HTTP 200 is success. A feedback is sent and read as {"id","des","date"(ms),"user":{...},
 * "terminalClient":{...},"terminalDev":{...}}, a message as {"id","feedbackId","msg",
 * "commitDate"(ms),"isNew","user":{...},"replyToUser":{...}}, a user as {"id","loginName",
 * "nickName","coverPath"}. Lists come as {"feedbacks":[...]} or {"msgs":[...]}, one feedback as
 * {"feedback":{...}}; submit and add answer {"id":n} (add also "commitDate"). The log file is
 * sent as multipart/form-data.
 */
public class FeedBackNao {
    private static final String TAG = "FeedBackNao";

    /**
     * 分页查询反馈主题（userId为-1时查当前登录用户的）；失败时为空列表
     */
    public List<Feedback> queryAllFeedBacks(long userId, int pageIndex, int pageSize) {
        List<Feedback> list = new ArrayList<Feedback>();
        try {
            JSONObject param = new JSONObject();
            param.put("userId", userId);
            param.put("pageIndex", pageIndex);
            param.put("pageSize", pageSize);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.FEEDBACK_QUERY, param);
            // rst.obj is read only when faultNo is 0; a missing feedbacks array leaves the list
            // empty.
            if (rst.faultNo == 0) {
                JSONArray array = rst.obj.optJSONArray("feedbacks");
                // The null check sits in the loop condition, so a missing array skips the loop. A
                // malformed element throws JSONException, and the themes parsed before it are
                // still returned.
                for (int i = 0; array != null && i < array.length(); i++) {
                    list.add(parseFeedback(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        return list;
    }

    /**
     * 查询一个反馈主题，没有或失败时为null
     */
    public Feedback queryFeedBack(long id) {
        try {
            JSONObject param = new JSONObject();
            param.put("id", id);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.FEEDBACK_QUERY_ONE, param);
            // A success reply without a feedback object is treated like a failure and gives null.
            if (rst.faultNo == 0 && rst.obj.optJSONObject("feedback") != null) {
                return parseFeedback(rst.obj.optJSONObject("feedback"));
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    /**
     * 分页查询主题下的消息；失败时为空列表
     */
    public List<FeedbackMsg> queryInteractionsByTheme(long userId, long feedbackId, int pageIndex, int pageSize) {
        try {
            JSONObject param = new JSONObject();
            param.put("userId", userId);
            param.put("feedbackId", feedbackId);
            param.put("pageIndex", pageIndex);
            param.put("pageSize", pageSize);
            List<FeedbackMsg> list = queryMsgs(ServerApiV1.FEEDBACK_MSG_QUERY, param);
            // queryMsgs returns null for a server fault, and this method turns that into an empty
            // list, whereas queryNewInteractions passes the null on.
            if (list != null) {
                return list;
            }
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        return new ArrayList<FeedbackMsg>();
    }

    /**
     * 当前用户的新消息；失败时为null
     */
    public List<FeedbackMsg> queryNewInteractions() {
        try {
            // An empty parameter object is posted; a server fault gives null here, while an empty
            // msgs array gives an empty list.
            return queryMsgs(ServerApiV1.FEEDBACK_MSG_NEW, new JSONObject());
        } catch (JSONException e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    /**
     * 设置消息的已读状态，返回0为成功
     */
    public int setFbMsgStatu(FeedbackMsg msg) {
        try {
            JSONObject param = new JSONObject();
            param.put("id", msg.id);
            param.put("feedbackId", msg.feedbackId);
            param.put("isNew", msg.isNew);
            return ServerUtils.postJson(ServerApiV1.FEEDBACK_MSG_STATUS, param).faultNo;
        } catch (JSONException e) {
            VLog.e(TAG, e);
            // ERR_NETWORK here stands for a JSON error while building the request, before anything
            // was sent.
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 提交一条消息；成功时返回0，msg.id与commitDate为服务器给的值
     */
    public int insertInteract(FeedbackMsg msg) {
        try {
            JSONObject param = new JSONObject();
            param.put("feedbackId", msg.feedbackId);
            param.put("msg", msg.msg);
            // replyToUserId is sent only when the message answers someone; otherwise the key is
            // absent.
            if (msg.replyToUser != null) {
                param.put("replyToUserId", msg.replyToUser.id);
            }
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.FEEDBACK_MSG_ADD, param);
            if (rst.faultNo == 0) {
                // The old id is kept if the reply has no id, and a missing commitDate falls back
                // to the local clock at the moment the reply is handled.
                msg.id = rst.obj.optLong("id", msg.id);
                msg.commitDate = rst.obj.optLong("commitDate", System.currentTimeMillis());
            }
            return rst.faultNo;
        } catch (JSONException e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 提交反馈；成功时返回0，feedback.id为服务器给的id
     */
    public int submitFeedback(Feedback feedback) {
        try {
            JSONObject param = new JSONObject();
            param.put("des", feedback.feedbackDes);
            // A theme without a date is sent with the current time, but the local feedbackDate
            // itself stays null.
            param.put("date", feedback.feedbackDate == null ? System.currentTimeMillis() : feedback.feedbackDate.getTime());
            if (feedback.terminalClient != null) {
                param.put("terminalClient", feedback.terminalClient.toJson());
            }
            if (feedback.terminalDev != null) {
                param.put("terminalDev", feedback.terminalDev.toJson());
            }
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.FEEDBACK_SUBMIT, param);
            if (rst.faultNo == 0) {
                feedback.id = rst.obj.optLong("id", feedback.id);
            }
            return rst.faultNo;
        } catch (JSONException e) {
            VLog.e(TAG, e);
            return ServerUtils.ERR_NETWORK;
        }
    }

    /**
     * 上传日志文件（multipart/form-data，字段名为actionName）。进度经listener通知：onUploadSize、
     * 成功时onFinish，失败时onUpError；who为上传的文件
     */
    public void upLoadLogFile2Server(File file, String actionName, ISvrUploadListener listener) {
        // The boundary separates the parts of the body; the current time makes it differ from one
        // upload to the next.
        String boundary = "----vylog" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServerApiV1.FEEDBACK_LOG_UPLOAD).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            // Chunked streaming sends the body as it is written, in chunks of 64 KB, so the file
            // is never held whole in memory.
            conn.setChunkedStreamingMode(64 * 1024);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The cookie comes from userMgr when one exists; without it, the request goes out with
            // no Cookie header.
            String cookie = AppLib.getInstance().userMgr != null ? AppLib.getInstance().userMgr.cookie : null;
            if (!StringUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // The body is laid out as the boundary line, the part headers naming the field and the
            // file, a blank line, the raw file bytes, and then the closing boundary written after
            // the loop.
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + actionName + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            String tail = "\r\n--" + boundary + "--\r\n";
            // Both streams are closed before getResponseCode, so the whole body has been written
            // before the status is read.
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head.getBytes("UTF-8"));
                byte[] buf = new byte[32 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    if (listener != null) {
                        // Called once per buffer read, up to 32 KB each, with the file rather than
                        // a byte count; a 100 KB file usually gives four calls.
                        listener.onUploadSize(file);
                    }
                }
                out.write(tail.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            VLog.v(TAG, "upload log " + file + " rsp:" + code);
            // Any status other than 200 is reported through onUpError with an IOException naming
            // the code, for example 500.
            if (code == 200) {
                if (listener != null) {
                    listener.onFinish(file);
                }
            } else if (listener != null) {
                listener.onUpError(file, new IOException("upload log failed, http " + code));
            }
        } catch (Exception e) {
            VLog.e(TAG, "upload log " + file, e);
            if (listener != null) {
                listener.onUpError(file, e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns null only for a server fault, so callers can tell it apart from an empty msgs array;
     * a JSON error in an element propagates to the caller.
     */
    private List<FeedbackMsg> queryMsgs(String url, JSONObject param) throws JSONException {
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(url, param);
        if (rst.faultNo != 0) {
            return null;
        }
        List<FeedbackMsg> list = new ArrayList<FeedbackMsg>();
        JSONArray array = rst.obj.optJSONArray("msgs");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(parseMsg(array.getJSONObject(i)));
        }
        return list;
    }

    private static Feedback parseFeedback(JSONObject json) {
        Feedback f = new Feedback();
        f.id = json.optLong("id");
        // optString with a null default keeps a missing field null instead of turning it into an
        // empty string.
        f.feedbackDes = json.optString("des", null);
        // A missing date becomes new Date(0), not null.
        f.feedbackDate = new Date(json.optLong("date"));
        f.user = parseUser(json.optJSONObject("user"));
        f.terminalClient = TerminalDevice.fromJson(json.optJSONObject("terminalClient"));
        f.terminalDev = TerminalDevice.fromJson(json.optJSONObject("terminalDev"));
        return f;
    }

    private static FeedbackMsg parseMsg(JSONObject json) {
        FeedbackMsg msg = new FeedbackMsg();
        msg.id = json.optLong("id");
        msg.feedbackId = json.optLong("feedbackId");
        msg.msg = json.optString("msg", null);
        msg.commitDate = json.optLong("commitDate");
        msg.isNew = json.optBoolean("isNew");
        msg.user = parseUser(json.optJSONObject("user"));
        msg.replyToUser = parseUser(json.optJSONObject("replyToUser"));
        return msg;
    }

    private static User parseUser(JSONObject json) {
        if (json == null) {
            return null;
        }
        User user = new User();
        user.id = json.optLong("id");
        user.loginName = json.optString("loginName", null);
        user.nickName = json.optString("nickName", null);
        user.coverPath = json.optString("coverPath", null);
        return user;
    }
}
