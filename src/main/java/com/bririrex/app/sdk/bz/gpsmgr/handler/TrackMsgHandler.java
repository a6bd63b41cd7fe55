/*
 * Turns GPS replies and pushed mail messages from a device into calls on the app's track manager.
 * A track list query reply without a fault is parsed into an ordered map of file name to size,
 * which is left in the reply's cusObj for the caller. Pushed messages are dispatched by type: GPS
 * state, raw RMC text, event points and ready track files each go to a matching trackMgr method,
 * and other types are ignored.
 */
package com.bririrex.app.sdk.bz.gpsmgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GPS模块下处理各API消息响应：轨迹文件列表查询，及设备推送的GPS状态、GPS数据、运动点、轨迹文件就绪消息。
 * <p>
 * Mail bodies read: MSG_GpsState {"state":0-3,"satellites":n}; MSG_GpsData {"rmc":"$GPRMC,..."} (one
 * or more sentences separated by line breaks); MSG_SportPointData {"time":utc ms,"rmc":"$GPRMC,...",
 * "type":n,"file":"name"}; MSG_GpsDataReady and MSG_AddGpxFile {"name":"GPS_yyyyMMddHHmmss_sec.txt",
 * "size":bytes}. The track list reply is {"file":[{"name":...,"size":...}]}.
 */
public class TrackMsgHandler implements IMsgHandler {
    private static final String TAG = "TrackMsgHandler";

    @Override
    public String getRealCmd(AbsApi api) {
        return api.cmdName;
    }

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        return "";
    }

    /**
     * The track list reply is handed back through cusObj as file name -> size, in reply order.
     */
    @Override
    public void handleSynMsg(AbsApi api, RspMsg rspMsg) {
        // A faulted reply leaves cusObj untouched, so a caller that expects a Map finds none.
        if (rspMsg.faultNo != 0) {
            VLog.w(TAG, "faultNo:" + rspMsg.faultNo);
            return;
        }
        switch (api) {
            case GPS_TRACK_LIST_QUERY:
                // LinkedHashMap keeps the reply's file order. A repeated name keeps its first
                // position but takes the last size.
                Map<String, Long> files = new LinkedHashMap<String, Long>();
                if (rspMsg instanceof JsonRspMsg && ((JsonRspMsg) rspMsg).jsonRstData != null) {
                    JSONArray ja = ((JsonRspMsg) rspMsg).jsonRstData.optJSONArray("file");
                    for (int i = 0; ja != null && i < ja.length(); i++) {
                        JSONObject jfile = ja.optJSONObject(i);
                        // Entries without a name are dropped; a missing size becomes 0 through
                        // optLong.
                        if (jfile != null && !StringUtils.isEmpty(jfile.optString("name"))) {
                            files.put(jfile.optString("name"), jfile.optLong("size"));
                        }
                    }
                }
                // An empty map is still set when the reply has no JSON body or no file array, so
                // callers can tell success with no files from failure.
                rspMsg.cusObj = files;
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMailMsg(Device dev, Object msgKey, JSONObject detail) {
        switch ((VYMailMsg) msgKey) {
            case MSG_GpsState:
                AppLib.getInstance().trackMgr.onGpsState(dev, detail.optInt("state"), detail.optInt("satellites"));
                break;
            case MSG_GpsData:
                AppLib.getInstance().trackMgr.onGpsData(dev, detail.optString("rmc"));
                break;
            case MSG_SportPointData:
                AppLib.getInstance().trackMgr.onSportPoint(dev, detail);
                break;
            case MSG_GpsDataReady:
            // Both message types report a finished track file and share one path with its name and
            // size.
            case MSG_AddGpxFile:
                AppLib.getInstance().trackMgr.onTrackFileReady(dev, detail.optString("name"), detail.optLong("size"));
                break;
            default:
                break;
        }
    }
}
