/*
 * Tracks and controls the phone's Wi-Fi and cellular links so the process can reach device access
 * points that VerConstant recognizes. The constructor starts a background registration of
 * ConnectivityManager callbacks. These keep wifiNetwork and mobileNetwork current, bind the
 * process to Wi-Fi when it appears, and report connect, loss and failure to devMgr. Connection
 * requests go either through a WifiNetworkSpecifier on API 29+, which reuses the same Wi-Fi
 * callback, or through legacy WifiConfiguration entries added and enabled with WifiManager. Scan
 * helpers fold scan results into VWifi entries cached in nearbyWifiList, and the state checks
 * combine the callback fields with WifiInfo and NetworkInfo queries. The callback fields, devSSID,
 * camNetid and the password error counter are written from both callback threads and pool threads.
 */
package com.bririrex.app.sdk.bz.phone.handler;

import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.bz.phone.model.VNetworkInfo;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.LiveEventBusUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.RomUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the Wi-Fi side of NetworkMgr; one instance owns the registered network callbacks, so a
 * second instance would register a second, independent pair of requests.
 */
public class WifiHandler {
    private static final String TAG = "WifiHandler";
    /**
     * Upper bound in milliseconds for the enable-wait loop in getCameraWifiList(int), which polls
     * every 300 ms and so gives up after about 34 polls.
     */
    public static final int WIFI_ENABLE_TIMEOUT = 10000;

    private NetworkMgr netMgr;
    /**
     * Set by the Wi-Fi callback in onAvailable and cleared in onLost; isConnectedWifi trusts a
     * non-null value before it asks the legacy NetworkInfo API.
     */
    public Network wifiNetwork;
    /**
     * Encryption type passed to createConfig on the legacy path; 3 selects the WPA branch there.
     */
    public static final int APP_WIFI_ENCY_TYPE_FLAG = 3;
    /**
     * Priority written into every WPA config built by createConfig, and used again by
     * removeDeviceWifis to recognise those configs when it deletes them.
     */
    public static final int DEFAULT_CONFIG_PRIORITY = 49577;

    /**
     * The plain Wi-Fi request and callback are kept so that requestNetwork and
     * connectToWifiAndroidQLater can unregister and re-register the same callback object.
     */
    private NetworkRequest request;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Cellular network with internet capability, kept current by the listener from
     * initMobileNetworkListener; null while no such network is available.
     */
    private Network mobileNetwork;
    /**
     * Network id that isConnectedWifi2Camera compares against the connected WifiInfo; -1 means
     * none, and onLost resets it to -1.
     */
    public int camNetid = -1;
    
    
	public WifiManager wifiMgr;
    private ConnectivityManager netConnMgr;
    /**
     * Reset to 0 whenever Wi-Fi becomes available; isPasswordErrorNumberOfReach treats 2 or more
     * as the limit.
     */
    public int wifiPasswordErrorCount;
    /**
     * Timestamp of the last internet notification sent by checkInteretNetwork, used to throttle
     * repeats inside a 3000 ms window.
     */
    private long lastCheckInternetOkTimeMs;
    /**
     * Network snapshot passed in at construction; isCameraWifiOK compares the connected SSID and
     * BSSID against its ssid, bssid and macAddress.
     */
    private VNetworkInfo originalNet;
    /**
     * Last full deduplicated scan list, replaced on every getCameraWifiList call and returned
     * as-is by getNearbyWifis.
     */
    private List<VWifi> nearbyWifiList;

    /**
     * Registration starts right away on a pool thread, so request and networkCallback can still be
     * null for a short time after construction.
     */
    public WifiHandler(NetworkMgr netMgr, WifiManager wifiMgr, ConnectivityManager netConnMgr,  VNetworkInfo currentNetworkInfo) {
        this.netMgr = netMgr;
        this.wifiMgr = wifiMgr;
        this.netConnMgr = netConnMgr;
        this.originalNet = currentNetworkInfo;
        nearbyWifiList = new ArrayList<>();

         forceUseWifiSendRequest();
    }

    /**
     * One scanned or connected access point; ordering is by display name, so a list sorted with
     * Collections.sort shows devices alphabetically regardless of raw SSID case.
     */
    public static class VWifi implements Comparable<VWifi> {
        public String SSID = "";
        public String BSSID = "";
        public String wifiPwd = "1234567890";
        /**
         * Null unless getCameraWifiList saw more than one SSID for this BSSID; it then holds every
         * SSID seen for that BSSID, in scan order.
         */
        public ArrayList<String> repeatSsidList;

        @Override
        public int compareTo(VWifi item) {
            // Any instance sorts after null.
            if (item == null) {
                return 1;
            }

            // The display name from VerConstant is preferred; when it returns null the raw SSID is
            // compared instead, so non-device networks still have a stable order.
            String showName1 = VerConstant.getShowWifiName(this.SSID, null);
            String showName2 = VerConstant.getShowWifiName(item.SSID, null);
            if (showName1 == null)
                showName1 = this.SSID;

            if (showName2 == null)
                showName2 = item.SSID;

            int result = showName1.compareToIgnoreCase(showName2);
            // The result is squashed to -1, 0 or 1; for example, "b" against "A" ignoring case
            // gives a positive difference, which becomes 1.
            result = result < 0 ? -1 : (result > 0 ? 1 : result);
            return result;
        }

    }

    /**
     * 检查wifi信息的合法性
     */
    public static boolean checkWifiInfoValidate(VWifi wifi) {
        // Valid means VerConstant.getVyouWifi recognises the SSID; the wifi argument must be
        // non-null because its SSID is read directly.
        return VerConstant.getVyouWifi(wifi.SSID, null) != null;
    }

    /**
     * Asks the system for a cellular network with internet capability and keeps mobileNetwork in
     * step with it; on pre-Lollipop builds nothing is registered and mobileNetwork stays null.
     */
    private void initMobileNetworkListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                NetworkRequest request = builder.build();

                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        VLog.i(TAG, "[NetworkCallback.onAvailable] internet and cellular: " + network);
                        mobileNetwork = network;
                        // A newly available cellular link can mean internet is reachable again, so
                        // the throttled internet check runs.
                        checkInteretNetwork();
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        VLog.i(TAG, "[NetworkCallback.onLost] internet and cellular: " + network);
                        mobileNetwork = null;
                    }
                };
                // Any failure to register is only logged, and isConnectedMobile then falls back to
                // the legacy NetworkInfo query.
                netConnMgr.requestNetwork(request, callback);
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * 强制使用wifi网络，用来绑定和移除绑定以及保存wifi绑定状态
     */
    public void forceUseWifiSendRequest(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Registration runs on the pool, so callers must not expect request or networkCallback
            // to be set when this method returns.
            VThreadPool.start(new VRunnable("forceUseWifiSendRequest") {
                @Override
                public void vrun() {
                    initMobileNetworkListener();
                    // Matches any Wi-Fi network without a specifier; connectToWifiAndroidQLater
                    // later moves the same callback onto a specifier request.
                    request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network newNetwork) {
                            super.onAvailable(newNetwork);
                            VLog.i(TAG, "[NetworkCallback.onAvailable] wifi: " + newNetwork);
                            // A successful Wi-Fi connection clears the password error count before
                            // and after the binding work below.
                            wifiPasswordErrorCount = 0;
                            wifiNetwork = newNetwork;

                            checkInteretNetwork();
                            // Binding the whole process routes later sockets over this Wi-Fi
                            // network even if it has no internet, which device access points
                            // usually lack.
                            bindProcessToNetwork(newNetwork);
                            netMgr.showNetInfo();
                            wifiPasswordErrorCount = 0;
                            // devSSID is set only by connectToWifiAndroidQLater; when the network
                            // that came up carries that SSID, devMgr is told once and devSSID is
                            // cleared so later reconnects do not repeat the message.
                            if (!StringUtils.isEmpty(devSSID) && devSSID.equals(removeDoubleQue(wifiMgr.getConnectionInfo().getSSID()))) {
                                AppLib.getInstance().devMgr.notifyMessage(143426, devSSID);
                                devSSID = null;
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            VLog.i(TAG, "[NetworkCallback.onLost] wifi: " + network);
                            // Losing Wi-Fi clears both the network handle and camNetid, so
                            // isConnectedWifi2Camera cannot match an old network id.
                            wifiNetwork = null;
                            camNetid = -1;
                            bindProcessToNetwork(null);
                            // Re-registers the callback so the next Wi-Fi network that appears is
                            // delivered again.
                            requestNetwork();
                            netMgr.showNetInfo();
                            AppLib.getInstance().devMgr.notifyMessage(143412, null);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            VLog.i(TAG, "onUnavailable");
                            AppLib.getInstance().devMgr.notifyMessage(143413, null);
                            netMgr.showNetInfo();
                        }
                    };
                    netConnMgr.requestNetwork(request, networkCallback);
                }
            });
        }
    }

    /**
     * Replaces the current registration of networkCallback with the plain Wi-Fi request; before
     * the background registration has set both fields, the exception is caught and only logged.
     */
    public void requestNetwork() {
        try {
            netConnMgr.unregisterNetworkCallback(networkCallback);
            netConnMgr.requestNetwork(request, networkCallback);
        } catch (Exception e) {
            VLog.e(TAG, e.toString());
        }
    }

    /**
     * Strips surrounding quotes that WifiManager adds to SSIDs. For example, the quoted form of
     * Cam, 5 chars long, becomes Cam. Empty or null input gives "", and strings of 2 chars or
     * fewer are returned unchanged.
     */
    public static String removeDoubleQue(String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        return s.startsWith("\"") && s.length() > 2 ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * API 23+ uses the instance method and older builds use the static one; passing null removes
     * the process binding.
     */
    public void bindProcessToNetwork(Network network){
        VLog.v(TAG, "bindProcessToNetwork " + network);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            netConnMgr.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * 将wifi网络绑定到进程
     */
    public void bindProcessToWifiNetwork(){
        // Uses the handle saved by the Wi-Fi callback; if Wi-Fi is not currently available, this
        // passes null and so removes any binding.
        bindProcessToNetwork(wifiNetwork);
    }

    public void unbindProcessToNetwork() {
        VLog.v(TAG, "unbindProcessToNetwork");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(netConnMgr != null)
                netConnMgr.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * SSID the API 29+ connect path is waiting for; read and cleared in the Wi-Fi onAvailable
     * callback.
     */
    private String devSSID;
    /**
     * 连接wifi,实现连接效果
     */
    public void connectToWifi(final String ssid, final String password, final String bssid) {
        connectToWifi(ssid, password, bssid, false);
    }

    /**
     * Does nothing if already on ssid. Otherwise it starts a scan on a separate thread and picks
     * the path: the specifier request on API 29+, or the legacy WPA config.
     */
    public void connectToWifi(final String ssid, final String password, final String bssid, boolean isTryAgain) {
        if (isConnected2Wifi(ssid))
            return;
        VLog.v(TAG, "connectToWifi");
        new VRunnable("startScan") {
            @Override
            public void vrun() {
                // Goes through the global AppLib instance instead of this, so the scan runs on
                // whichever handler NetworkMgr currently holds.
                AppLib.getInstance().phoneMgr.netMgr.wifiHandler.startScan();
            }
        }.start();

        if(isUseWifiNetworkSpecifier()) {
            connectToWifiAndroidQLater(ssid, password, bssid, isTryAgain);
        } else {
            connectToWifi(ssid, password, APP_WIFI_ENCY_TYPE_FLAG);
        }
    }

    /**
     * 29 is the API level of Build.VERSION_CODES.Q, matching the guard inside
     * connectToWifiAndroidQLater.
     */
    public static boolean isUseWifiNetworkSpecifier() {
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    private void connectToWifiAndroidQLater(String ssid, String pwd, String bssid, boolean isTryAgain) {
        VLog.v(TAG, "ssid:"+ssid);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On the ROMs matched by RomUtils.isOppoAndVivoAndOnePlus, the first attempt is handed
            // off as a LiveEventBus event while the stored flag is still true. A retry with
            // isTryAgain, or a false flag, takes the specifier path instead.
            if(RomUtils.isOppoAndVivoAndOnePlus() && !isTryAgain && (boolean)VParams.getParam("app_first_connect_android10_wifi_vivo_oppo_tagboolean", true)){
                Device device = new Device();
                device.ssid = ssid;
                device.wifiPwd = pwd;
                device.bssid = bssid;
                LiveEventBusUtils.postEvent("oppo_vivo_connect_wifi_android10", Device.class, device);
                VLog.v(TAG, "RomUtils.isOppoAndVivoAndOnePlus");
                return;
            } else {
                VLog.v(TAG, "connectToWifiAndroidQLater");
                if(StringUtils.isEmpty(pwd))
                    pwd = "1234567890";
                devSSID = ssid;
                // bssid must be a valid MAC string, since MacAddress.fromString throws on
                // malformed input and nothing here catches it.
                WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(pwd)
                        .setBssid(MacAddress.fromString(bssid))
                        .build();
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build();
                // Moving the shared callback onto this specifier request means the existing
                // onAvailable handler, with devSSID set above, reports the result.
                netConnMgr.unregisterNetworkCallback(networkCallback);
                netConnMgr.requestNetwork(networkRequest, networkCallback);
            }
        }
    }

    public void releaseLock() {
        // Call only after acquireLock has created mWifiLock.
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }

    public void acquireLock() {
        // The lock is created once and then reused for every later acquire.
        if (mWifiLock == null) {
            mWifiLock = wifiMgr.createWifiLock(TAG);
        }
        mWifiLock.acquire();
    }

    private WifiManager.WifiLock mWifiLock;

    /**
     * 关闭wifi
     */
    public void closeWifi() {
        if (wifiMgr.isWifiEnabled()) {
            VLog.v(TAG, "[wifi]setWifiEnabled - false");
            wifiMgr.setWifiEnabled(false);
        }
    }

    /**
     * 打开wifi
     */
    public void openWifi() {
        if (!wifiMgr.isWifiEnabled()) {
            VLog.v(TAG, "[wifi]setWifiEnabled - true");
            wifiMgr.setWifiEnabled(true);
        }
    }

    /**
     * Retries setWifiEnabled every 500 ms until Wi-Fi reports enabled or waitTimeOut ms pass; for
     * example, 2000 ms allows about 4 attempts. It returns the final enabled state.
     */
    public boolean openWifi(long waitTimeOut) {
        if (wifiMgr.isWifiEnabled()) {
            return true;
        }
        long startTime = System.currentTimeMillis();
        while (!wifiMgr.isWifiEnabled() && System.currentTimeMillis() - startTime < waitTimeOut) {
            VLog.v(TAG, "[wifi]setWifiEnabled - true");
            wifiMgr.setWifiEnabled(true);
            TimeUtils.sleep(500);
        }
        return wifiMgr.isWifiEnabled();
    }

    /**
     * 启动WiFi原生扫描，失败时最多重试3次
     */
    public void startScan() {
            VLog.v(TAG, "startScan : " + 0);
            try {
                int count = 0;
                // The first call plus up to 3 retries, 500 ms apart, so at most 4 startScan calls
                // and about 1.5 s of waiting.
                while (!wifiMgr.startScan() && count < 3) {
                    count++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    VLog.v(TAG, "startScan : " + count);
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
    }

    /**
     * Reconnects to ssid without creating a config. If it is the current network, that network is
     * re-enabled; otherwise the first saved config with the same unquoted SSID is enabled.
     */
    public void weakConnToWifi(String ssid) {
        if(ssid == null)
            return ;

        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSSID() != null
                && ssid.equals(removeDoubleQue(wifiInfo.getSSID())) && wifiInfo.getNetworkId() > -1) {
            try {
                this.wifiMgr.enableNetwork(wifiInfo.getNetworkId(), true);
            } catch (Exception e) {
                VLog.v(TAG, e.toString());
            }
        } else {
            try {
                List<WifiConfiguration> wifiConfigurations = wifiMgr.getConfiguredNetworks();
                if(!(wifiConfigurations == null || wifiConfigurations.isEmpty())){
                    for (WifiConfiguration config : wifiConfigurations) {

                            if (ssid.equals(removeDoubleQue(config.SSID))) {
                                this.wifiMgr.enableNetwork(config.networkId, true);
                                break;
                            }
                    }
                }
            } catch (Exception e) {
                VLog.i(TAG, e.toString());
            }
        }

    }

    /**
     * Runs on a separate thread and, when the SDK is initialised and NetworkMgr sees internet,
     * tells NetworkMgr about the switch. Calls within 3000 ms of the last success are dropped, so
     * a Wi-Fi and a cellular callback arriving together give one notification.
     */
    public void checkInteretNetwork(){
        new VRunnable("checkInteretNetwork") {
            @Override
            public void vrun() {
                VLog.i(TAG, "[checkInteretNetwork]  ipv4:"+netMgr.getLocalIp(false));
                if (AppLib.getInstance().isInit() && netMgr.isInternetConnected()) {
                    if(System.currentTimeMillis()- lastCheckInternetOkTimeMs<3000)
                        return;
                    lastCheckInternetOkTimeMs = System.currentTimeMillis();
                    netMgr.notifyNetworkSwitchChange(3, 0);
                }
            }
        }.start();
    }

    /**
     * Reads the cached scan results without starting a scan, stores the full deduplicated list in
     * nearbyWifiList and returns only entries VerConstant can show. Any failure leaves an empty
     * list.
     */
    public List<VWifi> getCameraWifiList() {
        List<VWifi> result = new ArrayList<>();
        try {
            List<ScanResult> scanResults = this.wifiMgr.getScanResults();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.BSSID == null || scanResult.SSID == null)
                        continue;
                    boolean repeat = false;
                    // Deduplicates by BSSID; for example, scans AA with SSID X and then AA with
                    // SSID Y give one entry with SSID Y and repeatSsidList [X, Y].
                    for(VWifi wifi : result){
                        if(wifi.BSSID.equals(scanResult.BSSID)){
                            repeat = true;
                            if(wifi.repeatSsidList == null){
                                wifi.repeatSsidList = new ArrayList<>();
                                wifi.repeatSsidList.add(wifi.SSID);
                            }
                            wifi.repeatSsidList.add(scanResult.SSID);
                            // The most recent SSID for a BSSID overwrites the earlier one.
                            wifi.SSID = scanResult.SSID;
                            break;
                        }
                    }

                    if(!repeat){
                        VWifi vWifi = new VWifi();
                        vWifi.SSID = scanResult.SSID;
                        vWifi.BSSID = scanResult.BSSID;
                        result.add(vWifi);
                    }
                }
            } else {
                VLog.e(TAG, "null == scanList");
            }

        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        this.nearbyWifiList = result;
        List<VWifi> cameraWifis = new ArrayList<>();
        for (VWifi wifi : this.nearbyWifiList) {
            if (VerConstant.getShowWifiName(wifi.SSID, null) != null)
                cameraWifis.add(wifi);
        }
        return cameraWifis;
    }

    /**
     * 打开wifi并扫描，返回附近的设备wifi; timeout in ms
     */
    public List<VWifi> getCameraWifiList(int timeout) {
        long startTime = System.currentTimeMillis();
        openWifi();
        int scanSeconds = 0;
        int enableWaitMs = 0;
        while (!wifiMgr.isWifiEnabled()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            enableWaitMs += 300;
            if (enableWaitMs > WIFI_ENABLE_TIMEOUT)
                break;
        }
        List<VWifi> result = new ArrayList<>();
        // If Wi-Fi never came on, the cached list is cleared and an empty list is returned without
        // scanning.
        if (!wifiMgr.isWifiEnabled()) {
            this.nearbyWifiList = result;
            return result;
        }
        startScan();
        List<ScanResult> scanResults = null;
        // Counts whole 3 s steps; with timeout 10000 the loop runs at scanSeconds 0, 3, 6 and 9,
        // so at most 4 polls and about 12 s of sleep.
        while (scanSeconds * 1000 < timeout) {
            try {
                scanResults = this.wifiMgr.getScanResults();
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            if (scanResults != null && scanResults.size() > 0) {
                result = getCameraWifiList();
                if (!result.isEmpty())
                    break;
                // If a fresh scan request fails right away, startScan retries it with backoff.
                if (!wifiMgr.startScan())
                    startScan();
            }
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                // An interrupt ends polling early and keeps whatever result the last poll
                // produced.
                break;
            }
            scanSeconds += 3;
            VLog.v(TAG, "Scanning network not found wifi, wait one second. time: " + scanSeconds);
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Pads fast returns to 1 s, for example sleeping 700 ms when only 300 ms have passed.
        if (elapsed < 1000) {
            try {
                Thread.sleep(1000 - elapsed);
            } catch (InterruptedException e) {
            }
        }
        List<VWifi> cameraWifis = new ArrayList<>();
        for (VWifi wifi : result) {
            if (VerConstant.getShowWifiName(wifi.SSID, null) != null)
                cameraWifis.add(wifi);
        }
        return cameraWifis;
    }

    /**
     * 得到当前连接内容Wifi的信息
     *
     * @return wifi
     */
    public VWifi getCurrentConnectWifiInfo() {
        // 如果wifi没有打开，则返回空
        if (!wifiMgr.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiinfo = this.wifiMgr.getConnectionInfo();
        if (wifiinfo == null)
            return null;
        String ssid = wifiinfo.getSSID();
        String bssid = wifiinfo.getBSSID();
        // Both SSID and BSSID must be present; the returned entry holds them with quotes stripped.
        if (StringUtils.isEmpty(bssid) || StringUtils.isEmpty(ssid)) {
            return null;
        } else {
            VWifi connectedWifi = new VWifi();
            connectedWifi.SSID = removeDoubleQue(ssid);
            connectedWifi.BSSID = removeDoubleQue(bssid);
            return connectedWifi;
        }
    }

    /**
     * Counts as a device link when the connected network id equals camNetid, or when NetworkMgr's
     * config says the current Wi-Fi is not an internet Wi-Fi. Without any Wi-Fi connection it is
     * false.
     */
    public boolean isConnectedWifi2Camera() {
        if(isConnectedWifi()){
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                int currentNetid = wifiInfo.getNetworkId();
                if (currentNetid == camNetid && camNetid > -1) {
                    VLog.v(TAG, "isConnectedWifi2Camera wifiInfo.getNetworkId() == camNetid");
                    return true;
                }
            }
            if(!netMgr.networkConfig.isInternetWifi) {
                VLog.v(TAG, "isConnectedWifi2Camera isInternetWifi");
                return true;
            }
        }
        VLog.v(TAG, "isConnectedWifi2Camera false");
        return false;
    }

    /**
     * 是否连接2互联网
     */
    public boolean isConnectedWifi2Intenet(){
        // True only for a Wi-Fi link that isConnectedWifi2Camera does not treat as a device link.
        return isConnectedWifi()&&!isConnectedWifi2Camera();
    }

    /**
     * Requires an active Wi-Fi connection and an exact, case-sensitive match of the unquoted SSID.
     */
    public boolean isConnected2Wifi(String ssid) {
        if (ssid == null)
            return false;
        if (isConnectedWifi()) {
            WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
            if (wifiInfo != null && ssid.equals(removeDoubleQue(wifiInfo.getSSID())))
                return true;
        }
        return false;
    }

    /**
     * Unlike isConnected2Wifi, this does not check connection state, so it can be true while
     * WifiInfo still reports an SSID that is being associated.
     */
    public boolean isConnectSSIDChecked(String ssid) {
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            String connSsid = wifiInfo.getSSID();
            if (connSsid != null && removeDoubleQue(connSsid).equals(ssid))
                return true;
        }
        return false;
    }

    public boolean isSystemOptSsid(String ssid) {
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            String connSsid = wifiInfo.getSSID();
            if (connSsid != null && removeDoubleQue(connSsid).equals(ssid))
                return true;
        }
        return false;
    }

    public boolean isConnectedMobile() {
        // A live cellular callback network counts only while Wi-Fi is down; otherwise the legacy
        // TYPE_MOBILE state decides.
        if (mobileNetwork != null && !isConnectedWifi())
            return true;
        NetworkInfo netInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null) {
            VLog.v(TAG, "netInfo.isConnected():" + netInfo.isConnected());
            return netInfo.isConnected();
        }
        return false;
    }

    /**
     * The callback handle takes priority; the legacy TYPE_WIFI state is only a fallback.
     */
    public boolean isConnectedWifi() {
        if (wifiNetwork != null)
            return true;
        NetworkInfo netInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null) {
            VLog.v(TAG, "netInfo.isConnected():" + netInfo.isConnected());
            return netInfo.isConnected();
        }
        return false;
    }

    /**
     * Uses only the legacy NetworkInfo, ignoring wifiNetwork, so it can differ from
     * isConnectedWifi while callbacks are pending.
     */
    public boolean isWifiConnected() {
        NetworkInfo netInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null)
            return netInfo.isConnected();
        return false;
    }

    /**
     * Wi-Fi is reported as an internet link only when NetworkMgr does not consider the current
     * Wi-Fi to be a device network.
     */
    public boolean isInternetWifiOK() {
        NetworkInfo netInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null && !netMgr.isCameraWifiConnected())
            return netInfo.isConnected();
        return false;
    }

    /**
     * Re-reads the cached scan results, which also refreshes nearbyWifiList, and looks for an
     * exact SSID among recognised device networks.
     */
    public boolean isNearby(String ssid) {
        List<VWifi> currentConfigs = getCameraWifiList();
        if (ssid == null || currentConfigs == null)
            return false;
        for (WifiHandler.VWifi scanResult : currentConfigs) {
            if (ssid.equals(scanResult.SSID)) {
                return true;
            }
        }
        return false;
    }

    public List<VWifi> getNearbyWifis(){
        return nearbyWifiList;
    }

    /**
     * 创建一个wifi配置
     */
    public WifiConfiguration createConfig(String ssid, String password, int type, boolean isTryAgain) {
        VLog.v(TAG, "createConfig isTryAgain = "+ isTryAgain);
        // 初始化WifiConfiguration
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // When this flag is true the SSID is stored unquoted, and when false it is wrapped in
        // quotes; isTryAgain flips it so a failed addNetwork can be retried in the other form.
        boolean configADDQuote = false;
        // 指定对应的SSID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.MANUFACTURER.toLowerCase().contains("meizu")) {
            configADDQuote = true;
        }

        if (isTryAgain) {
            configADDQuote = !configADDQuote;
        }

        if (configADDQuote) {
            config.SSID = StringUtils.removeDoubleQue(ssid);
        } else {
            config.SSID = "\"" + ssid + "\"";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// android 8.0 or newer needs a quoted SSID
            // On API 26+ an SSID with no quote at either end is always re-quoted. For example, Cam
            // stays unquoted on API 24, but on API 26 it ends up in quotes whatever isTryAgain is.
            if (!config.SSID.startsWith("\"") && !config.SSID.endsWith("\"")) {
                config.SSID = "\"" + ssid + "\"";
            }

            VLog.v(TAG, "createConfig android 8.0 or newer, config.SSID = "+ config.SSID);
        }

        WifiConfiguration tempConfig = isExsitsConfig(ssid);
        VLog.v(TAG, "createConfig tempConfig = "+ tempConfig);

        // The lookup uses the raw ssid, so a saved config matches only when its unquoted SSID
        // equals ssid exactly.
        if (tempConfig != null && AppLib.getInstance().configMgr.config.autoWifiCtrl) {
            this.wifiMgr.removeNetwork(tempConfig.networkId);
            VLog.v(TAG, "createConfig wifiMgr.removeNetwork(tempConfig.networkId) tempConfig.networkId = " + tempConfig.networkId);
        }

        // 分为三种情况：1没有密码 2用wep加密 3用wpa加密
        if (type == 1)// WIFICIPHER_NOPASS
        {
            config.wepKeys[0] = null;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (type == 2)// WIFICIPHER_WEP
        {
            config.hiddenSSID = true;
            // The WEP key and the WPA pre-shared key are stored inside quotes, which
            // WifiConfiguration treats as an ASCII passphrase.
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (type == 3)// WIFICIPHER_WPA
        {
            VLog.v(TAG, "--------SSID:" + ssid + ", config.ssid : " + config.SSID);
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.status = WifiConfiguration.Status.ENABLED;
            // This priority is what removeDeviceWifis later looks for when it deletes configs
            // created here.
            config.priority = DEFAULT_CONFIG_PRIORITY;
        }
        return config;
    }

    public static final String DEFAULT_BSSID = "00:00:00:00:00:00";

    /**
     * Returns the first saved config whose unquoted SSID equals SSID, or null when there is no
     * match or no saved configs.
     */
    private WifiConfiguration isExsitsConfig(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiMgr.getConfiguredNetworks();
        if (existingConfigs != null && !existingConfigs.isEmpty()) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (removeDoubleQue(existingConfig.SSID).equals(SSID)) {
                    VLog.v(TAG, "isExsitsConfig return existingConfig = " + existingConfig);
                    return existingConfig;
                }
            }

            VLog.v(TAG, "isExsitsConfig 222 return null.");
            return null;
        } else {
            VLog.v(TAG, "isExsitsConfig 111 return null.");
            return null;
        }
    }

    /**
     * Treats two MACs as alike when they are equal, or when both split into the same number of
     * colon-separated groups, at least 4, and 4 or more groups at the same positions are equal.
     * For example, aa:bb:cc:dd:ee:ff and aa:bb:cc:dd:00:11 match on 4 groups.
     */
    public static boolean isBssidLikeMatch(String connBssid, String bssid) {
        try {
            connBssid = removeDoubleQue(connBssid);
            bssid = removeDoubleQue(bssid);
            // Quotes are stripped first, so a quoted and an unquoted form of the same address
            // compare equal.
            if(connBssid == bssid)
                return true;

            if(connBssid == null || bssid == null)
                return false;

            if(connBssid.equals(bssid))
                return true;

            int count = 0;
            boolean result = false;
            String[] connBssidArr = connBssid.split(":");
            String[] bssidArr = bssid.split(":");
            if (connBssidArr != null && bssidArr != null && connBssidArr.length == bssidArr.length
                    && connBssidArr.length >= 4) {
                for (int i = 0; i < connBssidArr.length; i++) {
                    if (connBssidArr[i].equals(bssidArr[i]))
                        count++;
                }
                if (count >= 4) {
                    result = true;
                }
            }
            return result;
        }catch (Exception e){
            // Any exception during the comparison is logged and treated as no match.
            VLog.e(TAG, "[isMatchBSSID]", e);
        }

        return false;
    }

    /**
     * 根据SSID连接Wifi
     */
    public boolean connectToWifi(String SSID, String Password, int Type) {
        VLog.v(TAG, "[wifi]start enableNetwork - " + SSID);
        WifiConfiguration config = null;
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        // Already being on SSID, compared ignoring case, returns true without touching saved
        // configs.
        if (wifiInfo != null && removeDoubleQue(wifiInfo.getSSID()).equalsIgnoreCase(SSID)
                && isConnectedWifi()) {
            VLog.v(TAG, "[wifi] is connected - " + SSID);
            return true;
        }

        config = createConfig(SSID, Password, Type, false);
        updateWlanConfig(config);

        // With autoWifiCtrl on, NetworkMgr removes device configs before the new one is added.
        if (AppLib.getInstance().configMgr.config.autoWifiCtrl) {
            netMgr.removeDeviceWifis();
        }
        int netId = wifiMgr.addNetwork(config);
        VLog.v(TAG, "connectToWifi netId = "+ netId);
        // A negative id means addNetwork rejected the config; the retry flips the SSID quoting
        // through createConfig.
        if (netId < 0) {
                config = (createConfig(SSID, Password, Type, true));
                updateWlanConfig(config);
                if (AppLib.getInstance().configMgr.config.autoWifiCtrl) {
                    netMgr.removeDeviceWifis();
                }
                netId = wifiMgr.addNetwork(config);
        }
        // If both attempts failed, an existing saved config for SSID is used; without one, netId
        // stays negative.
        if (netId < 0) {
                WifiConfiguration existingConfig = isExsitsConfig(SSID);
                if (existingConfig != null) {
                    VLog.v(TAG, "connectToWifi existingConfig = " + existingConfig);
                    netId = existingConfig.networkId;
                    config = existingConfig;
                }
        }
        wifiInfo =  this.wifiMgr.getConnectionInfo();
        VLog.v(TAG, "wifiMgr.getConnectionInfo = " + this.wifiMgr.getConnectionInfo());
        if (wifiInfo != null
                && wifiInfo.getNetworkId() != -1 && wifiInfo.getNetworkId()!=netId) {


            // Another network is disabled first so it does not win reconnection; if disabling
            // fails, disconnect is used instead.
            boolean disableNetwork = this.wifiMgr.disableNetwork(wifiInfo.getNetworkId());
            if(!disableNetwork){
                VLog.v(TAG, "disableNetwork wifi.getNetworkId() = " + wifiInfo.getNetworkId() + " result = " + disableNetwork);
                boolean disconnect = this.wifiMgr.disconnect();
                VLog.v(TAG, "disconnect  result = " + disconnect);
            }

        }
        // The true argument asks WifiManager to disable other networks while this one connects.
        boolean isEnable = this.wifiMgr.enableNetwork(netId, true);
        VLog.v(TAG, "[wifi]end enableNetwork - " + config.SSID + "  netID: " + netId + ",isEnable:" + isEnable);
        return isEnable;
    }

    /**
     * Removes saved Wi-Fi configs tied to devices and then saves. These are the current network
     * when its BSSID is in VAlbum, configs marked with DEFAULT_CONFIG_PRIORITY whose SSID
     * VerConstant sees as device Wi-Fi, configs created or last updated by this package, and
     * configs whose SSID matches a known device.
     */
    public void removeDeviceWifis() {
        LogcatUtils.printStack(TAG, "removeDeviceWifis");
        // NetworkMgr is told about the switch before the configs are removed.
        netMgr.notifyNetworkSwitchChange(1, true);
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            if (VAlbum.isContain(removeDoubleQue(wifiInfo.getBSSID()))) {
                this.wifiMgr.disconnect();
                this.wifiMgr.removeNetwork(wifiInfo.getNetworkId());
            }
        }

        String myPackageName = netMgr.context.getPackageName();
        List<WifiConfiguration> configs = this.getWifiConfigs();
        for (WifiConfiguration config : configs) {
            if (config.priority == DEFAULT_CONFIG_PRIORITY && VerConstant.isCameraWifi(removeDoubleQue(config.SSID))) {
                this.wifiMgr.disconnect();
                this.wifiMgr.removeNetwork(config.networkId);
                continue;
            }

            // These names are read from non-public WifiConfiguration fields by reflection; when
            // the fields are missing, both stay null and the package-name test below is simply
            // false.
            Object creatorName = null;
            Object lastUpdateName = null;
            try {
                Field declaredFieldCreatorName = config.getClass().getDeclaredField("creatorName");
                declaredFieldCreatorName.setAccessible(true);
                creatorName = declaredFieldCreatorName.get(config);
                Field declaredFieldLastUpdateName = config.getClass().getDeclaredField("lastUpdateName");
                declaredFieldLastUpdateName.setAccessible(true);
                lastUpdateName = declaredFieldLastUpdateName.get(config);
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            // Configs created or edited by this app are removed even when their SSID does not look
            // like a device network.
            if (myPackageName.equals(creatorName) ||  myPackageName.equals(lastUpdateName)) {
                this.wifiMgr.disconnect();
                this.wifiMgr.removeNetwork(config.networkId);
                continue;
            }

            // Each saved config is compared against every known device, and at most one removal is
            // made per config.
            List<Device> devices = netMgr.phoneMgr.deviceList;
            if(devices != null) {
                for (Device device : devices) {
                    if (!StringUtils.isEmpty(device.ssid) && device.ssid.equals(removeDoubleQue(config.SSID))) {
                        this.wifiMgr.disconnect();
                        this.wifiMgr.removeNetwork(config.networkId);
                        break;
                    }
                }
            }
        }
        // Commits the removals to the system's stored configuration.
        this.wifiMgr.saveConfiguration();
    }

    /**
     * Returns a copy, so callers can iterate while configs are removed; any failure or null list
     * gives an empty list.
     */
    public List<WifiConfiguration> getWifiConfigs() {
        try {
            List wifis = wifiMgr.getConfiguredNetworks();
            if(wifis != null)
                return new ArrayList(wifis);
        } catch (Exception e){}
        return new ArrayList();
    }

    /**
     * 查询上次连接失败的原因代码
     */
    public int getWifiLastConnDetailsBySsid(String ssid) {
        int disableReason = 0;
        if (StringUtils.isEmpty(ssid))
            return 0;
        List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
        if (configs == null || configs.isEmpty())
            return disableReason;
        for (WifiConfiguration config : configs) {
            if (config == null || !removeDoubleQue(config.SSID).equals(ssid)
                    || config.status != WifiConfiguration.Status.DISABLED)
                continue;
            try {
                Field declaredField = Class.forName(WifiConfiguration.class.getName()).getDeclaredField("disableReason");
                declaredField.setAccessible(true);
                disableReason = declaredField.getInt(config);
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            break;
        }
        VLog.i(TAG, "WI-FI Connect failed detail code: " + disableReason);
        return disableReason;
    }

    /**
     * Sets the non-public field connectToCellularAndWLAN to 1 when the platform's
     * WifiConfiguration has it; on builds without it, the failure is logged and the config is used
     * unchanged.
     */
    private void updateWlanConfig(WifiConfiguration config){
        try {
            Field f = config.getClass().getDeclaredField("connectToCellularAndWLAN");
            f.setAccessible(true);
            f.set(config, 1);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Returns every saved Wi-Fi config, not only device ones, or an empty list when WifiManager
     * gives null.
     */
    public List<WifiConfiguration> getCameraWifiConfigs(){
        List list = this.wifiMgr.getConfiguredNetworks();//需要ACCESS_WIFI_STATE权限
        if(list == null)
            return Collections.emptyList();
        return list;
    }

    /**
     * Non-strict mode matches saved configs to recognised device scans by BSSID. Strict mode
     * matches all saved configs to raw scan results by SSID. A config is added once for each
     * matching scan entry.
     */
    public List<WifiConfiguration> getNearbyWifiConfigs(boolean strict){
        if(!strict){
            List<WifiConfiguration> result = new ArrayList<>();
            List<WifiConfiguration> configs = getCameraWifiConfigs();
            List<VWifi> scans = getCameraWifiList();
            for(VWifi wifi: scans) {
                for (WifiConfiguration config : configs) {
                    if(wifi.BSSID.equals(removeDoubleQue(config.BSSID)))
                        result.add(config);
                }
            }
            return result;
        }


        List<WifiConfiguration> result = new ArrayList<>();
        List<WifiConfiguration> configs =  wifiMgr.getConfiguredNetworks();//需要ACCESS_WIFI_STATE权限
        if(configs == null || configs.isEmpty())
            return result;
        List<ScanResult> scanResults = null;
        try {
            scanResults = this.wifiMgr.getScanResults();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if(scanResults == null || scanResults.isEmpty())
            return result;

        for(WifiConfiguration config: configs){
            String ssid = removeDoubleQue(config.SSID);
            for(ScanResult scanResult: scanResults){
                if(ssid.equals(scanResult.SSID))
                    result.add(config);
            }
        }
        return result;
    }

    /**
     * 在scanTime内反复扫描，之后等待结果直到waitTimeOut
     */
    public List<WifiConfiguration> getNearbyWifiConfigs(boolean strict, long scanTime, long waitTimeOut) {
        long startTime = System.currentTimeMillis();
        long elapsed = 0;
        // A negative scanTime skips scanning and waiting and returns the current match at once.
        if (scanTime < 0)
            return getNearbyWifiConfigs(strict);
        while (elapsed < waitTimeOut) {
            elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < scanTime) {
                startScan();
            } else if (!getNearbyWifiConfigs(strict).isEmpty()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        return getNearbyWifiConfigs(strict);
    }

    /**
     * Compares both the connected BSSID and WifiInfo's MAC address against both given BSSIDs with
     * isBssidLikeMatch, so any of the four pairs matching is enough.
     */
    public boolean isConnectedWifi2Camera(String bssid, String bssidNew) {
        getWifiConfigs();

        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if(wifiInfo == null){
            VLog.i(TAG, "[isCameraWifiOk] wifi info is null. BSSID: "+bssid+" --- MAC: "+bssidNew);
            return false;
        }else {
            String connBssid = wifiInfo.getBSSID();
            String connMac = wifiInfo.getMacAddress();

            return isBssidLikeMatch(connBssid,bssid) || isBssidLikeMatch(connMac,bssid) || isBssidLikeMatch(connBssid,bssidNew) || isBssidLikeMatch(connMac,bssidNew);
        }
    }

    /**
     * Decides whether the current Wi-Fi is the expected device network. A different BSSID is still
     * accepted when the SSID matches and the BSSID equals the original network's address. The link
     * must also be connected by the legacy state or answer a ping to destIp.
     */
    public boolean isCameraWifiOK(String bssid, String ssid, String destIp) {
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            String ssid1 = wifiInfo.getSSID();
            String bssid1 = wifiInfo.getBSSID();
            if(ssid1 == null || bssid1 == null){
                VLog.v(TAG,  ssid + " @@@camera wifi not match. bssid:-" + bssid1 + " ssid:-" + ssid1);
                return false;
            }
            // On the main thread destIp is set to null, so no address is handed to the ping helper
            // there.
            if(SystemUtils.isInMainThread()){
                destIp = null;
            }
            // Binding first makes the ping checks below go over the Wi-Fi network.
            AppLib.getInstance().phoneMgr.netMgr.wifiHandler.bindProcessToWifiNetwork();
            boolean isOldBssidRemain = false;

            if (!removeDoubleQue(bssid1).equals(bssid)) {
                // A changed BSSID is accepted only when the SSID matches, the raw connected SSID
                // differs from the original network's SSID, and the BSSID equals the original
                // network's MAC or BSSID.
                boolean isMatch = removeDoubleQue(ssid1).equals(ssid) && !ssid1.equals(originalNet.ssid) && (removeDoubleQue(bssid1).equals(removeDoubleQue(originalNet.macAddress)) || bssid1.equals(originalNet.bssid));
                if(!isMatch) {
                    // A connected BSSID equal to DEFAULT_BSSID still counts as the device network
                    // when destIp answers the ping.
                    if(removeDoubleQue(bssid1).equals(DEFAULT_BSSID) && netMgr.pingHostByQueryInfo(destIp)) {
                        VLog.v(TAG, ssid + " @@@camera wifi not match. bssid-:" + bssid1 + " isOldBssidRemain:" + isOldBssidRemain + " and isConnected:" + true);
                        return true;
                    }
                    VLog.v(TAG, ssid + " @@@camera wifi not match. bssid-:" + bssid1 + " ssid:" + ssid1);
                    return false;
                }
                isOldBssidRemain = true;
            }
            boolean isConnected = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || netMgr.pingHostByQueryInfo(destIp);
            VLog.v(TAG, ssid + " @@@camera wifi match. isConnected:" + isConnected + " isOldBssidRemain:" + isOldBssidRemain);
            return isConnected;
        }else {
            VLog.v(TAG, "@@@camera wifi not match.");
            return false;
        }
    }

    /**
     * Polls isCameraWifiOk(ssid, destIp) about once a second until waitTimeOut ms pass, then
     * checks one last time. Any exception during polling ends with false.
     */
    public boolean isCameraWifiOk(String ssid, final long waitTimeOut, String destIp) {
        if (StringUtils.isEmpty(ssid))
            return false;
        if(SystemUtils.isInMainThread()){
            destIp = null;
        }
        try {
            AppLib.getInstance().phoneMgr.netMgr.wifiHandler.bindProcessToWifiNetwork();
            long requestTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - requestTime) < waitTimeOut) {
                if (isCameraWifiOk(ssid, destIp)) {
                    return true;
                }
                TimeUtils.sleep(1000);
            }
            return isCameraWifiOk(ssid, destIp);
        }catch (Exception e){
            VLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Requires the unquoted connected SSID to equal ssid. It then accepts a DEFAULT_BSSID link
     * that answers the ping, or any link the legacy state reports connected or that answers the
     * ping.
     */
    private boolean isCameraWifiOk(String ssid, String destIp) {
        WifiInfo wifiInfo = this.wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            String ssid1 = wifiInfo.getSSID();
            String bssid1 = wifiInfo.getBSSID();
            if(ssid1 == null || bssid1 == null || !removeDoubleQue(ssid1).equals(ssid)){
                return false;
            }
            if (removeDoubleQue(bssid1).equals(DEFAULT_BSSID) && netMgr.pingHostByQueryInfo(destIp)) {
                return true;
            }

            return netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || netMgr.pingHostByQueryInfo(destIp);
        }else {
            return false;
        }
    }

    /**
     * Needs at least 2 counted password errors and a true per-SSID flag in VParams, whose key is
     * built by inserting ssid into a fixed name pattern.
     */
    public boolean isPasswordErrorNumberOfReach(String ssid){
        return wifiPasswordErrorCount >= 2 && (boolean)(VParams.getParam(String.format("app_reset_ssid_password%s_tagboolean",ssid), false));
    }
}
