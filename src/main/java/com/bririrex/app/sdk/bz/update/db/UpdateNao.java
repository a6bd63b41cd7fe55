/*
 * Asks the update server which versions are available. It packs the app's own package name and
 * version, followed by one entry per device item, into a JSON body and posts it to the
 * version-check endpoint. It hands back the raw response body wrapped with a status code. The
 * method is synchronized, so concurrent checks on the same instance run one after another.
 */
package com.bririrex.app.sdk.bz.update.db;

import android.content.Context;
import android.text.TextUtils;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据操作类
 */
public class UpdateNao {
    private static final String tag = "UpdateNao";
    private Context             mContext;

    public UpdateNao(Context context) {
        this.mContext = context;
    }

    /**
     * 检查更新
     */
    public synchronized SvrRstWrapper<String> udpateVersionCheck(List<UpdateInfo> updatableList) {
        String url = ServerApiV1.update_version_check;
        String apiUrl = url;

        HttpRequest request = HttpRequest.post(apiUrl);
        request.contentType("application/json");
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONArray datas = new JSONArray();
            //APP版本
            JSONObject appJson = new JSONObject();
            appJson.put("model", mContext.getApplicationContext().getPackageName());
            appJson.put("version", AppLib.getInstance().appVer);
            // Index 0 always holds the app entry, so device entries start at index 1 and item i-1
            // lands at index i; with two items the array fills indices 0, 1 and 2.
            datas.put(0, appJson);

            for (int i = 1; i <= updatableList.size(); i++) {
                //设备固件版本
                UpdateInfo item = updatableList.get(i - 1);
                JSONObject firmwareJson = new JSONObject();
                firmwareJson.put("model", item.model);
                firmwareJson.put("version", item.version);
                // Each identifier key is added only when it is non-empty, so a null or empty sn,
                // uuid, devid or iccid is left out of the entry instead of being sent as a blank
                // value.
                if (!TextUtils.isEmpty(item.sn)) {
                    firmwareJson.put("sn", item.sn);
                }
                if (!TextUtils.isEmpty(item.uuid)) {
                    firmwareJson.put("uuid", item.uuid);
                }
                if (!TextUtils.isEmpty(item.devid)) {
                    firmwareJson.put("devid", item.devid);
                }
                if (!TextUtils.isEmpty(item.iccid)) {
                    firmwareJson.put("iccid", item.iccid);
                }
                datas.put(i, firmwareJson);
            }
            param.put("data", datas);

            // The body ends up as an object with a data array and an ostype field fixed to
            // android.
            param.put("ostype", "android");

            request.send(param.toString());

            // Only HTTP 200 counts as success: it returns the body with status 0, and any other
            // code returns a null result with status -1.
            int code = request.code();
            String body = request.body();
            // The body and the code are concatenated without a separator, so a body of {} with
            // code 200 is logged as {}200.
            String info = String.format("url:%s|param:%s|rsp:%s", apiUrl, param, body + code);
            VLog.v(tag, info);
            if (code == 200) {
                return new SvrRstWrapper<String>(body, 0);
            }
            return new SvrRstWrapper<String>(null, -1);
        } catch (Exception e) {
            // Any exception while building or sending is logged and reported as the same -1 result
            // as a non-200 reply, including the one a null list causes at size(). Callers cannot
            // tell the two apart.
            VLog.e(tag, e.getMessage());
            return new SvrRstWrapper<String>(null, -1);
        }
    }

}
