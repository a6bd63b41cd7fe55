/*
 * Parses a call request delivered as JSON into public fields for the requester, the target cid and
 * the request time.
 */
package com.bririrex.app.sdk.bz.vod.model;

import org.json.JSONObject;

/**
 * 远程通话请求：其他用户请求与摄像头通话，由摄像头转来
 */
public class CallRequestMsg {
    /** 请求id */
    public String requestId;
    /** 请求者用户id */
    public long   userid;
    /** 请求者昵称 */
    public String nick;
    /** 目标摄像头云id */
    public String cid;
    /** 请求时间 */
    public long   time;

    public static CallRequestMsg fromJson(JSONObject json) {
        CallRequestMsg msg = new CallRequestMsg();
        msg.requestId = json.optString("requestid");
        msg.userid = json.optLong("userid");
        msg.nick = json.optString("nick");
        msg.cid = json.optString("cid");
        // A missing time becomes the moment of parsing. Other missing keys give "" or 0. The id is
        // read from the lowercase key "requestid".
        msg.time = json.optLong("time", System.currentTimeMillis());
        return msg;
    }

    @Override
    public String toString() {
        return "CallRequestMsg{requestId='" + requestId + "', userid=" + userid + ", nick='" + nick + "', cid='" + cid
                + "', time=" + time + '}';
    }
}
