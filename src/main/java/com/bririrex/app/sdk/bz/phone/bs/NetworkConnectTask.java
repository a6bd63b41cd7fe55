/*
 * Runs one attempt to put the phone on a device's network on a background thread and reports the
 * outcome on the main thread. vrun stores the code returned by connectWifi in resultCode, and
 * notifyResultOnMainThread posts reportResult with that stored value. connectWifi polls the wifi
 * manager, the WifiHandler and the listener every 500 ms, and listener.onConnecting() returning
 * true ends it early. On timeout it reads NetworkMgr.curWifiState, which NetworkMgr's broadcast
 * receiver keeps updated, to pick a failure code.
 */
package com.bririrex.app.sdk.bz.phone.bs;

import android.net.NetworkInfo;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

class NetworkConnectTask extends VRunnable {
    private static final String TAG = "NetworkMgr";
    
    final NetworkMgr networkMgr;
    final NetworkConnectListener listener;
    final Device device;
    final long connectTimeout;
    /**
     * Written by vrun on the task's thread and read inside the posted runnable, so reportResult
     * sees whatever connectWifi returned.
     */
    int resultCode;
    
    NetworkConnectTask(NetworkMgr networkMgr, String threadName, NetworkConnectListener listener, Device bindedDevice, long connectTimeout) {
        super(threadName);
        this.networkMgr = networkMgr;
        this.listener = listener;
        device = bindedDevice;
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * 抛到主线程通知结果,投递失败时稍后重试一次
     */
    @Override
    protected void notifyResultOnMainThread() {
        // If posting throws, waits 100 ms and posts once more; a second failure is swallowed and
        // the listener never hears the result.
        try {
            AppLib.getInstance().globalHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportResult(resultCode);
                }
            });
        }catch (Exception e){
            TimeUtils.sleep(100);
            try {
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportResult(resultCode);
                    }
                });
            }catch (Exception e1){}
        }
    }
    
    /**
     * Returns 65792 on success, the only code reportResult treats as success; every other value is
     * passed through to the listener as a failure or abort code.
     */
    int connectWifi() {
        try {
            //wifi未开启则先开启,最多等待10秒
            if (!networkMgr.wifiMgr.isWifiEnabled()) {
                long start = System.currentTimeMillis();
                networkMgr.wifiHandler.openWifi();
                // Checks for abort before checking state, so a cancel during the wait returns
                // 65801 even if wifi has come up; at 500 ms per pass this gives about 20 checks in
                // the 10 s window.
                do {
                    if (listener.onConnecting()) {
                        return 65801;
                    }

                    if (networkMgr.wifiMgr.isWifiEnabled()) {
                        break;
                    }
                    TimeUtils.sleep(500);
                } while (System.currentTimeMillis() - start < 10_000);
            }

            if (listener.onConnecting()) {
                return 65801;
            }
            if (!networkMgr.wifiMgr.isWifiEnabled()) {
                VLog.v(TAG, "wait wifi enable failed.");
                return 65799;
            }
            
            // For devType 2, success means internet wifi is reachable, so the phone is sent back
            // to its recorded network instead of joining the device's SSID.
            if (device.devType == 2) {
                if (networkMgr.wifiHandler.isInternetWifiOK()) {
                    return 65792;
                }
                networkMgr.restoreOriginalNetwork(true);
            }
            //连接摄像头
            else {
                if (networkMgr.wifiHandler.isCameraWifiOK(device.bssid, device.ssid, device.ipAddrStr)) {
                    return 65792;
                }
                networkMgr.wifiHandler.connectToWifi(device.ssid, device.wifiPwd , device.bssid);
            }

            // 每6次轮询尝试一次弱连接
            int failCnt = 0;
            long startTime = System.currentTimeMillis();

            // Polls until connectTimeout elapses; e.g. with 20000 ms and 500 ms sleeps there are
            // about 40 passes, and passes 6, 12, 18 and so on call weakConnToWifi before checking.
            while (System.currentTimeMillis() - startTime < connectTimeout) {
                if (listener.onConnecting()) {
                    return 65801;
                }

                failCnt++;
                VLog.v(TAG, "连接 connTimeout " + connectTimeout + " app wifi don't connected, wait "
                        + (System.currentTimeMillis() - startTime));
                if (device.devType == 2) {
                    if (networkMgr.wifiHandler.isInternetWifiOK())
                        return 65792;
                } else {
                    if(failCnt%6==0){
                        networkMgr.wifiHandler.weakConnToWifi(device.ssid);
                    }
                    if(networkMgr.wifiHandler.isCameraWifiOK(device.bssid, device.ssid, device.ipAddrStr)) {
                        return 65792;
                    }
                }
                TimeUtils.sleep(500);
            }

            // After the timeout the failure is classified in this order: SSID not nearby, last
            // connection detail 3 for that SSID, then the last wifi state recorded by NetworkMgr's
            // receiver; the first match wins.
            if (!networkMgr.wifiHandler.isNearby(device.ssid)) {
                return 65797;
            } else if (3 == networkMgr.wifiHandler.getWifiLastConnDetailsBySsid(device.ssid)) {
                return 65794;
            } else if (NetworkInfo.DetailedState.OBTAINING_IPADDR == networkMgr.curWifiState) {
                return 65795;
            } else if (NetworkInfo.DetailedState.AUTHENTICATING == networkMgr.curWifiState) {
                return 65793;
            } else {
                return 65796;
            }
        } catch (Exception e) {
            // Any exception in the attempt becomes 65808, so vrun always stores a code.
            VLog.e(TAG, "connect wifi exception.", e);
            return 65808;
        }
    }
    
    /**
     * 在主线程上报连接结果
     * @param code
     */
    void reportResult(int code) {
        boolean connectOk = 65792 == code;
        try {
            listener.setUCode(code);
            // setUCode runs before onException so the listener reads back the code it was just
            // given.
            if (!connectOk) {
	            //如果异常,针对异步ui处理
	            listener.onException(listener.getUCode());
            }
            // AP设备连接失败时再检测外网是否可用
            if (!connectOk && device.devType == 2) {
                // For devType 2 a failed code can still end as success if internet wifi or mobile
                // data is up; the listener has then already received onException but gets a true
                // result.
                connectOk = networkMgr.wifiHandler.isInternetWifiOK() || networkMgr.isMobileNetworkConnected();
            }
            VLog.i(TAG,device.ssid+" is connected?" + connectOk + " errcode:" + code);
            // 连接结果的回调处理
            listener.onConnectResult(connectOk, connectOk || (networkMgr.wifiHandler.isWifiConnected()));
        } catch (Exception e) {
            VLog.e(TAG, "");
        } finally {
            // Runs even if a listener call throws, so switch listeners hear of the connection
            // whenever connectOk was true by then; force is set so a repeated CONNECTED still goes
            // out.
            if (connectOk) {
                networkMgr.notifyCameraNetworkOk(true, device);
            }
        }
    }
    
    @Override
    public void vrun() {
        resultCode = connectWifi();
    }
}
