/*
 * Receives HttpRequest's create, response-code and body events, filtered by URL prefix; isMatch
 * checks each event's URL against a private copy of the host list.
 */
package com.bririrex.app.sdk.transport.listener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * HttpRequest 的请求监听：只收到 url 以 hosts 中某一项开头的请求。index 是请求的序号，
 * 同一个请求的三个回调带同一个 index。
 */
public abstract class OnHttpRequestCreateListener {

    protected final List<String> hosts = new ArrayList<String>();

    /**
     * Copies the list, so later changes to the caller's list do not change matching. A null list
     * gives no hosts, so nothing matches.
     */
    public OnHttpRequestCreateListener(List<String> hosts) {
        if (hosts != null) {
            this.hosts.addAll(hosts);
        }
    }

    /** url 是否属于本监听关心的主机 */
    public boolean isMatch(String url) {
        if (url == null) {
            return false;
        }
        for (String host : hosts) {
            if (host != null && url.startsWith(host)) {
                return true;
            }
        }
        return false;
    }

    /** 请求创建 */
    public abstract void onRequestCreate(int index, String url, String method);

    /** 收到应答码 */
    public abstract void onResponseCode(int index, String url, String method, int code, HttpURLConnection conn);

    /** 读完应答内容 */
    public abstract void onResponseBody(int index, String url, String method, String resp);
}
