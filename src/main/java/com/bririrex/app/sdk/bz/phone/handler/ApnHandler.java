package com.bririrex.app.sdk.bz.phone.handler;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 移动网络(APN)处理: holds the context and connectivity manager NetworkMgr gives it for the
 * mobile-data side of the phone's networking.
 */
public class ApnHandler {
    private final Context context;
    private final ConnectivityManager netConnMgr;

    public ApnHandler(Context context, ConnectivityManager netConnMgr) {
        this.context = context;
        this.netConnMgr = netConnMgr;
    }
}
