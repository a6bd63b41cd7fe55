/*
 * Talks to the server about shared story fragments: the latest, followed-user and per-category
 * lists, category summaries, one fragment's details and view count, fragment messages, likes and
 * favorites. Each public method builds its JSON body with pageParam or idParam, sends it with
 * ServerUtils.postForJson to ServerApiV1.API_VER_PRE plus an endpoint path, and checks faultNo.
 * The list methods return null on a nonzero faultNo, the detail and message methods throw
 * CommNetworkException, and the action methods return false. Reply objects pass through parseFrag
 * and parseUser, which fill the models with org.json opt* defaults so missing keys never throw.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.exception.CommNetworkException;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 路况(分享片段)的服务器数据操作：热门、关注、分类列表，片段详情与浏览数，片段消息。
 * <p>
 * Every request is a JSON POST under ServerApiV1.API_VER_PRE; lists come back as {"data":[...]}
 * whose items use the model field names, e.g. {"id":1,"title":"..","commitDate":ms,"user":{"id":..,
 * "nickName":..},"resobjs":[{"id":..,"type":1,"remotePath":..}]}.
 */
public class ResfragNao {
    /**
     * Tag passed to VLog in every log call here.
     */
    private static final String TAG = "ResfragNao";

    /**
     * Endpoint paths; each is appended to ServerApiV1.API_VER_PRE at call time, for example
     * API_VER_PRE + "resfrag/hot".
     */
    public static final String RESFRAG_HOT = "resfrag/hot";
    public static final String RESFRAG_ATTENTION = "resfrag/attention";
    public static final String RESFRAG_CATEGORY_LIST = "resfrag/category/list";
    public static final String RESFRAG_CATEGORY_FRAGS = "resfrag/category/frags";
    public static final String RESFRAG_GET = "resfrag/get";
    public static final String RESFRAG_VIEW = "resfrag/view";
    public static final String RESFRAG_MSG_COUNT = "resfrag/msg/count";
    public static final String RESFRAG_MSG_QUERY = "resfrag/msg/query";
    public static final String RESFRAG_FAV = "resfrag/fav";
    public static final String RESFRAG_ENSHRINE = "resfrag/enshrine";

    /**
     * 最新片段第page页，最多size个；null表示网络错误
     */
    public List<Resfrag> queryHotFrag(int page, int size, long cityCode) {
        // Passes lastFid -1, meaning the first page is counted from the newest fragment.
        return queryHotFrag(-1, page, size, cityCode);
    }

    /**
     * 比lastFid更早的最新片段(lastFid为-1时从最新开始)；null表示网络错误
     */
    public List<Resfrag> queryHotFrag(long lastFid, int page, int size, long cityCode) {
        // Sends {"lastId","page","size","cityCode"}; the city code goes out as a long.
        return queryFrags(RESFRAG_HOT, pageParam(lastFid, page, size, "cityCode", cityCode));
    }

    /**
     * 用户关注的人的片段；uid为-1表示未登录。null表示网络错误
     */
    public List<Resfrag> queryAttentionTrendFrags(long lastFid, int page, int size, long uid) {
        // Same body shape as the latest-fragment list but keyed "uid", so -1 is sent as is for a
        // user who is not logged in.
        return queryFrags(RESFRAG_ATTENTION, pageParam(lastFid, page, size, "uid", uid));
    }

    /**
     * 一个分类下的片段；null表示网络错误
     */
    public List<Resfrag> queryCategoryById(int page, long lastFid, int size, int categoryType) {
        // Parameters come in the order page, lastFid, unlike the other list methods; the category
        // goes out under "type".
        return queryFrags(RESFRAG_CATEGORY_FRAGS, pageParam(lastFid, page, size, "type", categoryType));
    }

    /**
     * 全部分类及各分类的置顶片段；null表示网络错误
     */
    public List<ResfragCategory> queryCategorys() {
        // An empty JSON body: the category list takes no arguments.
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_CATEGORY_LIST, new JSONObject());
        // A nonzero faultNo gives null, so callers can tell a failed request from an empty
        // category list.
        if (rst.faultNo != 0) {
            return null;
        }
        List<ResfragCategory> list = new ArrayList<ResfragCategory>();
        JSONArray ja = rst.obj.optJSONArray("data");
        // A reply without "data" gives an empty list; items that are not objects are skipped.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            ResfragCategory category = new ResfragCategory();
            category.type = jo.optInt("type");
            category.title = jo.optString("title");
            category.des = jo.optString("des");
            category.sortIndex = jo.optInt("sortIndex");
            // A missing topResFrag array adds nothing, because parseFrags turns null into an empty
            // list.
            category.topResFrag.addAll(parseFrags(jo.optJSONArray("topResFrag")));
            list.add(category);
        }
        return list;
    }

    /**
     * 片段详情(行程故事的上级故事)；找不到时为null
     */
    public Resfrag queryTravelFrag(long fragId) throws CommNetworkException {
        // Body is {"id": fragId}.
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_GET,
                idParam(fragId));
        // Unlike the list methods, a failed request throws, carrying the server's fault number and
        // the fragment id in the message.
        if (rst.faultNo != 0) {
            throw new CommNetworkException(rst.faultNo, "query frag " + fragId + " failed");
        }
        JSONObject jo = rst.obj.optJSONObject("data");
        // A successful reply without a "data" object means no such fragment and gives null rather
        // than an exception.
        return jo == null ? null : parseFrag(jo);
    }

    /**
     * 片段浏览数加一，返回新的浏览数；失败时为-1
     */
    public long addFragViewCount(long fragId) {
        // Body is {"id": fragId}; the server raises the count and replies with the new value.
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_VIEW, idParam(fragId));
        if (rst.faultNo != 0) {
            return -1;
        }
        // The default of -1 makes a reply without viewCount look the same as a failed request.
        return rst.obj.optLong("viewCount", -1);
    }

    /**
     * 当前登录用户的未读片段消息数
     */
    public int countFragMsg() throws CommNetworkException {
        // Empty body; the server works out the user on its own side.
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_MSG_COUNT, new JSONObject());
        if (rst.faultNo != 0) {
            throw new CommNetworkException(rst.faultNo, "count frag msg failed");
        }
        // optInt gives 0 when the reply has no "count".
        return rst.obj.optInt("count");
    }

    /**
     * 用户的片段消息(评论、点赞等)，比lastId更早的一页
     */
    public List<ResfragMsg> queryFragMsg(long lastId, int page, int size, long uid) throws CommNetworkException {
        // Same paging body as the fragment lists, with the user id under "uid".
        JSONObject param = pageParam(lastId, page, size, "uid", uid);
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_MSG_QUERY, param);
        if (rst.faultNo != 0) {
            throw new CommNetworkException(rst.faultNo, "query frag msg failed");
        }
        List<ResfragMsg> list = new ArrayList<ResfragMsg>();
        JSONArray ja = rst.obj.optJSONArray("data");
        // Items that are not objects are skipped, so the list can be shorter than the reply's
        // array.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            ResfragMsg msg = new ResfragMsg();
            msg.id = jo.optLong("id");
            msg.fragId = jo.optLong("fragId");
            msg.type = jo.optInt("type");
            msg.content = jo.optString("content");
            msg.occurTime = jo.optLong("occurTime");
            // parseUser gives null when occurUser is missing.
            msg.occurUser = parseUser(jo.optJSONObject("occurUser"));
            msg.isNew = jo.optBoolean("isNew");
            list.add(msg);
        }
        return list;
    }

    /**
     * 点赞(isFav)或取消点赞，comment为附言；服务器接受时为true
     */
    public boolean favFrag(long fragId, boolean isFav, String comment) {
        JSONObject param = idParam(fragId);
        try {
            param.put("fav", isFav);
            // A null comment goes out as "", so the "comment" key is always present.
            param.put("comment", comment == null ? "" : comment);
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent with whatever fields were
            // set.
            VLog.e(TAG, e);
        }
        // True only when faultNo is 0; the reply body is not read.
        return ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_FAV, param).faultNo == 0;
    }

    /**
     * 收藏(isEnshrine)或取消收藏；服务器接受时为true
     */
    public boolean enshrineFrag(long fragId, boolean isEnshrine) {
        JSONObject param = idParam(fragId);
        try {
            // Same body as the like call, with "enshrine" in place of "fav" and no comment.
            param.put("enshrine", isEnshrine);
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        return ServerUtils.postForJson(ServerApiV1.API_VER_PRE + RESFRAG_ENSHRINE, param).faultNo == 0;
    }

    /**
     * Shared by the three fragment-list methods: failure is logged with the endpoint and fault
     * number and gives null; success parses the "data" array.
     */
    private List<Resfrag> queryFrags(String api, JSONObject param) {
        SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.API_VER_PRE + api, param);
        if (rst.faultNo != 0) {
            VLog.w(TAG, api + " failed " + rst.faultNo);
            return null;
        }
        return parseFrags(rst.obj.optJSONArray("data"));
    }

    /**
     * For example pageParam(-1, 1, 20, "uid", 7) gives {"lastId":-1,"page":1,"size":20,"uid":7}.
     */
    private static JSONObject pageParam(long lastId, int page, int size, String key, long value) {
        JSONObject param = new JSONObject();
        try {
            param.put("lastId", lastId);
            param.put("page", page);
            param.put("size", size);
            param.put(key, value);
        } catch (JSONException e) {
            // A put that fails is logged, and the partly filled object is still returned and sent.
            VLog.e(TAG, e);
        }
        return param;
    }

    private static JSONObject idParam(long id) {
        JSONObject param = new JSONObject();
        try {
            param.put("id", id);
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        return param;
    }

    /**
     * Null array gives an empty list; items that are not objects are skipped, so the result keeps
     * the server's order but may be shorter.
     */
    private static List<Resfrag> parseFrags(JSONArray ja) {
        List<Resfrag> list = new ArrayList<Resfrag>();
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            if (jo != null) {
                list.add(parseFrag(jo));
            }
        }
        return list;
    }

    /**
     * Missing keys do not throw: numbers become 0, booleans false and strings "" through the opt*
     * defaults, so a fragment with no id reads back with id 0.
     */
    private static Resfrag parseFrag(JSONObject jo) {
        Resfrag frag = new Resfrag();
        frag.id = jo.optLong("id");
        frag.title = jo.optString("title");
        frag.des = jo.optString("des");
        frag.coverPath = jo.optString("coverPath");
        frag.averageColor = jo.optString("averageColor");
        frag.location = jo.optString("location");
        frag.contentType = jo.optInt("contentType");
        frag.storyShowType = jo.optInt("storyShowType");
        frag.parentStoryId = jo.optLong("parentStoryId");
        frag.commitDate = jo.optLong("commitDate");
        frag.favCount = jo.optLong("favCount");
        frag.commentCount = jo.optLong("commentCount");
        frag.enshrineCount = jo.optLong("enshrineCount");
        frag.showViewedCount = jo.optLong("showViewedCount");
        frag.weight = jo.optInt("weight");
        frag.favByMe = jo.optBoolean("favByMe");
        frag.enshrineByMe = jo.optBoolean("enshrineByMe");
        frag.adLink = jo.optString("adLink");
        frag.user = parseUser(jo.optJSONObject("user"));
        // Resource objects are appended to frag.resobjs in the server's order; entries that are
        // not objects are skipped.
        JSONArray jres = jo.optJSONArray("resobjs");
        for (int i = 0; jres != null && i < jres.length(); i++) {
            JSONObject jr = jres.optJSONObject(i);
            if (jr == null) {
                continue;
            }
            ResObj obj = new ResObj();
            obj.id = jr.optLong("id");
            obj.type = jr.optInt("type");
            obj.name = jr.optString("name");
            obj.remotePath = jr.optString("remotePath");
            obj.resourcePath = jr.optString("resourcePath");
            obj.thumbPath = jr.optString("thumbPath");
            obj.averageColor = jr.optString("averageColor");
            obj.location = jr.optString("location");
            obj.createTime = jr.optLong("createTime");
            obj.duration = jr.optLong("duration");
            frag.resobjs.add(obj);
        }
        return frag;
    }

    /**
     * Null input gives null; otherwise missing string fields become "" and a missing id becomes 0.
     */
    private static User parseUser(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        User user = new User();
        user.id = jo.optLong("id");
        user.loginName = jo.optString("loginName");
        user.nickName = jo.optString("nickName");
        user.coverPath = jo.optString("coverPath");
        user.des = jo.optString("des");
        return user;
    }
}
