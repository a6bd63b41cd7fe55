/*
 * Fetches server-suggested image subtitles, each with Chinese and English text, one page at a
 * time. A failed request and any exception give null, and a page past the end gives an empty list.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片字幕的服务器访问：分页取服务器推荐的中英文字幕。
 * <p>
 * POST {"pageIndex","pageSize"} (pages start at 1) to ServerApiV1.API_VER_PRE + "subtitles/query";
 * the reply is {"subtitles":[{"cn":"...","en":"..."}]}, an empty list after the last page.
 */
public class SubtitlesNao {
    private static final String TAG = "SubtitlesNao";

    /**
     * 一页字幕；请求失败时为null，没有更多时为空列表
     */
    public List<ImgSubtitles> queryEnshireFrag(int pageIndex, int pageSize) {
        // Any exception, including a JSONException while building the body or parsing the reply,
        // is logged and gives null.
        try {
            JSONObject param = new JSONObject();
            param.put("pageIndex", pageIndex);
            param.put("pageSize", pageSize);
            // The endpoint is fixed here rather than kept as a constant.
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + "subtitles/query", param);
            if (rst.faultNo != 0) {
                return null;
            }
            List<ImgSubtitles> list = new ArrayList<ImgSubtitles>();
            // A reply without "subtitles" gives an empty list, the same as the end of the data.
            JSONArray array = rst.obj.optJSONArray("subtitles");
            for (int i = 0; array != null && i < array.length(); i++) {
                // getJSONObject throws for an item that is not an object, so one bad item makes
                // the whole page null instead of being skipped.
                JSONObject o = array.getJSONObject(i);
                ImgSubtitles st = new ImgSubtitles();
                st.cn = o.optString("cn");
                st.en = o.optString("en");
                list.add(st);
            }
            return list;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }
}
