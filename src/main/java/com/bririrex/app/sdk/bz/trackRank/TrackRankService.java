/*
 * Asks the business server for the signed-in user's and friends' mileage and driving-time rankings
 * without blocking the caller. queryRank runs the request on a VThreadPool worker through
 * ServerUtils.postForJson, parses a successful reply into an AllTrackRank, and posts the fault
 * code and the result to AppLib's global handler, where the Callback runs. Nothing is kept between
 * calls, so every queryRank is a separate request.
 */
package com.bririrex.app.sdk.bz.trackRank;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友行程排名：向业务服务器查询当前登录用户与好友的里程榜和时长榜
 * <p>
 * The server answers {"mileageRank":[...],"timeRank":[...],"isNoFriend":bool}; each list starts
 * with the signed-in user's own entry, then the ranked entries, best first.
 */
public class TrackRankService {
    private static final String TAG = "TrackRankService";

    /** 查询结果，在主线程回调；faultNo为0时rank有效，否则rank为null */
    public interface Callback {
        void onResult(int faultNo, AllTrackRank rank);
    }

    /** 在线程池中查询排名，结果经callback送回主线程 */
    public static void queryRank(final Callback callback) {
        VThreadPool.start(new VRunnable("query_track_rank") {
            @Override
            public void vrun() {
                // The body is an empty JSON object; no field in it names the user.
                SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.TRACK_RANK, new JSONObject());
                final int faultNo = rst.faultNo;
                // parse runs only when faultNo is 0; for any other code the callback receives rank
                // as null.
                final AllTrackRank rank = faultNo == 0 ? parse(rst.obj) : null;
                VLog.v(TAG, "queryRank " + faultNo);
                // faultNo and rank are final locals because the anonymous Runnable captures them;
                // posting moves the callback off the pool thread onto the handler's thread.
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(faultNo, rank);
                    }
                });
            }
        });
    }

    /**
     * Copies the reply into a new AllTrackRank, keeping the server's list order. A missing or
     * non-array list leaves that list empty, because each loop tests arr before its first pass.
     * Missing entry keys take org.json's defaults: 0 for numbers, an empty string for text, and
     * false for isNoFriend. Example: {"mileageRank":[{"rank":1,"mileage":1200.5}]} gives one
     * MileageRank with rank 1, userId 0, nickName "" and mileage 1200.5, and an empty timeRank.
     */
    private static AllTrackRank parse(JSONObject json) {
        AllTrackRank all = new AllTrackRank();
        all.isNoFriend = json.optBoolean("isNoFriend");
        JSONArray arr = json.optJSONArray("mileageRank");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            MileageRank r = new MileageRank();
            r.rank = o.optInt("rank");
            r.userId = o.optLong("userId");
            r.nickName = o.optString("nickName");
            r.coverPath = o.optString("coverPath");
            r.mileage = o.optDouble("mileage", 0);
            all.mileageRank.add(r);
        }
        arr = json.optJSONArray("timeRank");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            TimeRank r = new TimeRank();
            r.rank = o.optInt("rank");
            r.userId = o.optLong("userId");
            r.nickName = o.optString("nickName");
            r.coverPath = o.optString("coverPath");
            // optLong cuts a fractional time to its whole part.
            r.time = o.optLong("time");
            all.timeRank.add(r);
        }
        return all;
    }
}
