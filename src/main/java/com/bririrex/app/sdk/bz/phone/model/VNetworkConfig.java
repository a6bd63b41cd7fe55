/*
 * Keeps isInternetWifi true while a validated Wi-Fi network with internet is known. initNetwork
 * seeds it from the active network, and requestNetWork's callback then updates it as Wi-Fi
 * networks change. The network that set the flag is remembered, so only that network losing
 * internet or disappearing clears it.
 */
package com.bririrex.app.sdk.bz.phone.model;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.bririrex.app.sdk.utils.VLog;

/**
 * 网络配置: tracks whether the Wi-Fi the phone is on reaches the internet (a validated Wi-Fi
 * network), as opposed to a camera hotspot without internet. isInternetWifi holds the answer.
 */
public class VNetworkConfig {
    private static final String TAG = "VNetworkConfig";
    private final ConnectivityManager netConnMgr;
    /** 当前wifi是否可以访问外网 */
    public volatile boolean isInternetWifi;
    /**
     * The Wi-Fi network last seen with internet and validation, or null when there is none.
     */
    private Network internetWifi;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            // A hotspot with Wi-Fi transport but no VALIDATED gives false here, so the flag stays
            // as it was unless that hotspot is the tracked network.
            boolean internet = isInternetWifi(caps);
            VLog.v(TAG, "onCapabilitiesChanged " + network + " internet wifi:" + internet);
            if (internet) {
                internetWifi = network;
                isInternetWifi = true;
            } else if (network.equals(internetWifi)) {
                internetWifi = null;
                isInternetWifi = false;
            }
        }

        @Override
        public void onLost(Network network) {
            VLog.v(TAG, "onLost " + network);
            if (network.equals(internetWifi)) {
                internetWifi = null;
                isInternetWifi = false;
            }
        }
    };

    public VNetworkConfig(ConnectivityManager netConnMgr) {
        this.netConnMgr = netConnMgr;
    }

    /** Reads the state of the current active network. */
    public void initNetwork() {
        // With no active network, caps stays null and the flag becomes false. An active mobile
        // network also gives false because it lacks the Wi-Fi transport.
        Network active = netConnMgr.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : netConnMgr.getNetworkCapabilities(active);
        isInternetWifi = isInternetWifi(caps);
        internetWifi = isInternetWifi ? active : null;
        VLog.i(TAG, "initNetwork isInternetWifi:" + isInternetWifi);
    }

    /** Follows Wi-Fi networks from now on, keeping isInternetWifi current. */
    public void requestNetWork() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Only Wi-Fi transport networks reach the callback, so mobile data changes never alter the
        // flag after this.
        netConnMgr.registerNetworkCallback(request, callback);
    }

    private static boolean isInternetWifi(NetworkCapabilities caps) {
        // All three must hold: Wi-Fi transport, the internet capability, and validation by the
        // system.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
